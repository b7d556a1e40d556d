/*
 * Keeps the XD records, the part of a node's or a node's relationships' data that does not fit in
 * its X1 record. A record spans idSize consecutive units of one page: a header byte with the
 * in-use bit and idSize, then the data the caller built (data header, owner id, payload), and in
 * the last two bytes of its last unit the length of that data, which a read sets as the limit. A
 * record grows up to maxUnitsPerRecord units when written; the relationships store reads that
 * limit from the dynamic_relationships_record_max_units setting. Records written under a larger
 * setting are still read, up to a whole page. Freeing a record clears the header of each of its
 * units.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.util.stream.IntStream;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.configuration.BlockStorageSettings;
import org.neo4j.configuration.Config;
import org.neo4j.exceptions.UnderlyingStorageException;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.IdUpdateListener;

public class DynamicStore extends BareBoneSingleFileStore {
    public static final int HEADER_SIZE = 1;
    private static final int LENGTH_SIZE = Short.BYTES;
    private static final byte FLAG_IN_USE = (byte) 0x80;
    private static final int ID_SIZE_MASK = 0x7F;
    /**
     * Ranges of a record stay within one entry of the id generator, which is one page.
     */
    private static final int ID_RANGE_WITHIN_PAGE = 1;

    private DynamicStore(
            String databaseName,
            StoreFile storeFile,
            PageCache pageCache,
            IdGeneratorFactory idGeneratorFactory,
            BlockStoreIdType idType,
            boolean readOnly,
            int recordUnitSize,
            int maxUnitsPerRecord,
            BlockCursorTypes cursorType,
            CursorContextFactory contextFactory,
            Config config,
            Monitor monitor,
            ImmutableSet<OpenOption> openOptions)
            throws IOException {
        super(
                databaseName,
                storeFile,
                pageCache,
                idGeneratorFactory,
                idType,
                Long.MAX_VALUE,
                idSlotDistributionFrom(
                        recordsPerPageFrom(pageCache.pagePayloadSize(openOptions), recordUnitSize),
                        IntStream.rangeClosed(1, maxUnitsPerRecord).toArray()),
                readOnly,
                recordUnitSize,
                recordUnitSize,
                cursorType,
                contextFactory,
                config,
                monitor,
                openOptions);
    }

    /**
     * Node records may fill a page; relationship records are capped by the setting.
     */
    static DynamicStore create(
            String databaseName,
            StoreFile storeFile,
            PageCache pageCache,
            IdGeneratorFactory idGeneratorFactory,
            BlockStoreIdType idType,
            boolean readOnly,
            int recordUnitSize,
            BlockCursorTypes cursorType,
            CursorContextFactory contextFactory,
            Config config,
            Monitor monitor,
            ImmutableSet<OpenOption> openOptions)
            throws IOException {
        int unitsPerPage = recordsPerPageFrom(pageCache.pagePayloadSize(openOptions), recordUnitSize);
        int maxUnitsPerRecord = idType == BlockStoreIdType.XD_RELATIONSHIP
                ? Math.min(unitsPerPage, config.get(BlockStorageSettings.dynamic_relationships_record_max_units))
                : unitsPerPage;
        return new DynamicStore(
                databaseName,
                storeFile,
                pageCache,
                idGeneratorFactory,
                idType,
                readOnly,
                recordUnitSize,
                maxUnitsPerRecord,
                cursorType,
                contextFactory,
                config,
                monitor,
                openOptions);
    }

    /**
     * The most units any record of this store can span, written under any setting.
     */
    public int maxIdSize() {
        return recordUnitsPerPage;
    }

    public int idSizeFromHeader(byte header) {
        return header & ID_SIZE_MASK;
    }

    /**
     * Data bytes of the largest record this store can hold.
     */
    public int getMaxDynamicRecordCapacity() {
        return maxIdSize() * recordUnitSize - HEADER_SIZE - LENGTH_SIZE;
    }

    public BlockByteBuffer allocateConfiguredMaxSizeReadBuffer(MemoryTracker memoryTracker) {
        int capacity = maxUnitsPerRecord * recordUnitSize - HEADER_SIZE - LENGTH_SIZE;
        memoryTracker.allocateHeap(BlockByteBuffer.estimateMemory(capacity));
        return BlockByteBuffer.allocate(capacity);
    }

    public BlockByteBuffer allocateMaxReadBuffer() {
        return BlockByteBuffer.allocate(getMaxDynamicRecordCapacity());
    }

    /**
     * An empty record with room for the largest record, to read into.
     */
    public DynamicRecord newRecord() {
        return new DynamicRecord(-1, 0, false, allocateMaxReadBuffer());
    }

    boolean positionCursor(PageCursor cursor, long id) {
        return positionCursor(cursor, idPage(id), idOffset(id));
    }

    /**
     * A record for the data, which starts at position 0 and ends at its limit. The previous
     * record of the entity keeps its id when the data fits in its units, shrinking to the units
     * needed; otherwise a new range is taken from the id sequence.
     */
    public DynamicRecord allocate(
            BlockByteBuffer data, DynamicRecord previous, CursorContext cursorContext, IdSequence idSequence) {
        int idSize = (HEADER_SIZE + data.limit() + LENGTH_SIZE - 1) / recordUnitSize + 1;
        if (idSize > maxUnitsPerRecord) {
            throw new IllegalArgumentException(
                    "Data of " + data.limit() + " bytes does not fit in a record of at most " + maxUnitsPerRecord
                            + " units of " + recordUnitSize + " bytes");
        }
        if (previous != null && previous.idSize >= idSize) {
            return new DynamicRecord(previous.id, idSize, true, data);
        }
        var range = idSequence.nextConsecutiveIdRange(idSize, ID_RANGE_WITHIN_PAGE, cursorContext);
        if (range.numberOfIds() != idSize) {
            throw new IllegalStateException("Got " + range.numberOfIds() + " ids for a record of " + idSize + " units");
        }
        return new DynamicRecord(range.id(), idSize, true, data);
    }

    /**
     * Reads the record into the given one, whose buffer is replaced when too small. False when
     * the id cannot be reached; a record that is not in use is read with no data.
     */
    public boolean read(StoreCursors storeCursors, DynamicRecord into, long id) {
        PageCursor cursor = readCursor(storeCursors);
        if (!positionCursor(cursor, id)) {
            return false;
        }
        int offset = cursor.getOffset();
        boolean inUse;
        int idSize;
        int length;
        try {
            do {
                cursor.setOffset(offset);
                byte header = cursor.getByte();
                inUse = (header & FLAG_IN_USE) != 0;
                idSize = idSizeFromHeader(header);
                length = 0;
                if (inUse) {
                    if (idSize < 1 || offset + idSize * recordUnitSize > recordUnitsPerPage * recordUnitSize) {
                        cursor.setCursorException("XD " + id + " has an invalid size of " + idSize + " units");
                        continue;
                    }
                    length = cursor.getShort(offset + idSize * recordUnitSize - LENGTH_SIZE) & 0xFFFF;
                    if (length > idSize * recordUnitSize - HEADER_SIZE - LENGTH_SIZE) {
                        cursor.setCursorException("XD " + id + " has an invalid data length of " + length);
                        continue;
                    }
                    if (into.data == null || into.data.capacity() < length) {
                        into.data = BlockByteBuffer.allocate(getMaxDynamicRecordCapacity());
                    }
                    cursor.getBytes(into.data.array(), into.data.arrayOffset(), length);
                }
            } while (cursor.shouldRetry());
            PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        into.id = id;
        into.idSize = idSize;
        into.inUse = inUse;
        if (into.data != null) {
            into.data.clear().limit(length);
        }
        return true;
    }

    /**
     * Writes a record in use with its data, or frees the units of one not in use, then marks its
     * ids.
     */
    public void write(PageCursor cursor, DynamicRecord record, IdUpdateListener idUpdateListener, CursorContext cursorContext)
            throws IOException {
        long id = record.id;
        if (!positionCursor(cursor, id)) {
            throw new UnderlyingStorageException("XD ID " + id + " does not exist");
        }
        if (record.inUse) {
            BlockByteBuffer data = record.data;
            int offset = cursor.getOffset();
            cursor.putByte((byte) (FLAG_IN_USE | record.idSize));
            cursor.putBytes(data.array(), data.arrayOffset(), data.limit());
            cursor.setOffset(offset + record.idSize * recordUnitSize - LENGTH_SIZE);
            cursor.putShort((short) data.limit());
        } else {
            int offset = cursor.getOffset();
            for (int unit = 0; unit < record.idSize; unit++) {
                cursor.setOffset(offset + unit * recordUnitSize);
                cursor.putByte((byte) 0);
            }
        }
        PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
        idUpdateListener.markId(idGenerator(), id, record.idSize, record.inUse, cursorContext);
    }

    @Override
    int freeIdsInPage(PageCursor cursor, long baseId, long[] freeIdsScratchSpace) {
        int numFree = 0;
        int idSize;
        for (int unit = 0; unit < recordUnitsPerPage; unit += idSize) {
            byte header = cursor.getByte(unit * recordUnitSize);
            idSize = Math.max(1, idSizeFromHeader(header));
            if ((header & FLAG_IN_USE) == 0) {
                idSize = 1;
                freeIdsScratchSpace[numFree++] = baseId + unit;
            }
        }
        return numFree;
    }

    @Override
    public String toString() {
        return String.format("DynamicStore[highId:%d,%s]", getHighId(), storeFile);
    }
}
