/*
 * Keeps relationship id map records in one paged file at fixed 16-byte slots, so an id's page and
 * offset follow directly from the id. Ids come from the store's id generator through allocate.
 * write and delete position a caller-supplied cursor, change the slot, check the cursor, and then
 * report the id as used or free through the IdUpdateListener. read uses the read cursor from
 * StoreCursors, and freeIdsInPage scans a whole page for slots whose in-use bit is clear.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.configuration.Config;
import org.neo4j.exceptions.UnderlyingStorageException;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.internal.id.IdSlotDistribution;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.IdUpdateListener;

/**
 * Store of {@link RelationshipIdMapRecord}s, mapping a relationship id to its source node, target node and type.
 */
public class RelationshipIdMapStore extends BareBoneSingleFileStore {
    RelationshipIdMapStore(
            String databaseName, StoreFile storeFile, PageCache pageCache,
            IdGeneratorFactory idGeneratorFactory, BlockStoreIdType idType,
            boolean readOnly, CursorContextFactory contextFactory,
            Config config, Monitor monitor,
            ImmutableSet<OpenOption> openOptions) throws IOException {
        // SINGLE_IDS matches the layout, where every id names exactly one 16-byte slot.
        super(databaseName, storeFile, pageCache, idGeneratorFactory, idType, BlockLimitations.MAX_MAPPED_RELATIONSHIP_ID, IdSlotDistribution.SINGLE_IDS,
                readOnly, RelationshipIdMapRecord.SIZE, RelationshipIdMapRecord.SIZE, BlockCursorTypes.RELATIONSHIP_ID_CURSOR, contextFactory, config, monitor,
                openOptions);
    }


    long allocate(CursorContext cursorContext) {
        return allocate(cursorContext, idGenerator());
    }

    /**
     * This overload lets a caller draw ids from a sequence other than the store's own generator.
     */
    long allocate(CursorContext cursorContext, IdSequence idSequence) {
        return idSequence.nextId(cursorContext);
    }

    /**
     * @return number of ids found.
     */
    @Override
    int freeIdsInPage(PageCursor cursor, long baseId, long[] foundIds) {
        // Expects the cursor at the page's first slot and foundIds to have room for
        // recordUnitsPerPage entries. Only the high long carries the in-use bit, so the low long
        // is read just to advance. Example: baseId 256 with slots 0 and 3 free stores 256 and 259
        // and returns 2.
        int foundIdIndex = 0;
        for (int i = 0; i < recordUnitsPerPage; i++) {
            long high = cursor.getLong();
            cursor.getLong();
            if (!RelationshipIdMapRecord.inUse(high)) {
                foundIds[foundIdIndex++] = baseId + i;
            }
        }
        return foundIdIndex;
    }

    public boolean read(StoreCursors storeCursors, RelationshipIdMapRecord record, long id) {
        PageCursor cursor = readCursor(storeCursors);
        // If positioning fails, read returns false and the record keeps its previous contents.
        if (!positionCursor(cursor, idPage(id), idOffset(id))) {
            return false;
        }

        try {
            record.read(cursor, id);
            PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
            return true;
        } catch (IOException e) {
            // The cursor's IOException is rethrown unchecked, so callers of read handle no checked
            // exception.
            throw new UncheckedIOException(e);
        }
    }

    public void write(
            PageCursor cursor, RelationshipIdMapRecord record, IdUpdateListener idUpdateListener,
            CursorContext cursorContext) throws IOException {
        long id = record.id();
        // Failure to position aborts before anything is written or any id is marked.
        if (!positionCursor(cursor, idPage(id), idOffset(id))) {
            throw new UnderlyingStorageException("Unable to grow file for id: " + id);
        }
        record.write(cursor);
        PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
        // The id is marked with the record's own in-use flag, so writing a record whose inUse is
        // false also reports the id as free.
        idUpdateListener.markId(idGenerator(), id, 1, record.inUse(), cursorContext);
    }

    public void delete(PageCursor cursor, long id, IdUpdateListener idUpdateListener, CursorContext cursorContext) throws IOException {
        if (!positionCursor(cursor, idPage(id), idOffset(id))) {
            throw new UnderlyingStorageException("Mapped relationship " + id + " does not exist");
        }
        // Only the in-use bit is cleared and the other bits stay on the page; freeIdsInPage will
        // now count this slot as free.
        RelationshipIdMapRecord.delete(cursor);
        PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
        // Unlike write, delete always reports the id as not in use.
        idUpdateListener.markId(idGenerator(), id, 1, false, cursorContext);
    }
}
