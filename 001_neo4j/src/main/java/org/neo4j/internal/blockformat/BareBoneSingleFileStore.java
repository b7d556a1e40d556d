/*
 * Base of the block stores that keep records of fixed-size units in one paged file, with an id
 * generator beside it in an id file. An id names a unit: its page is the id divided by the units
 * per page and its offset the remainder times the record alignment, so a record never straddles
 * a page. A record of several units takes a consecutive id range; the largest range, and so the
 * largest record, is the largest slot of the id slot distribution. When the id file is missing the
 * generator is rebuilt at start from a scan of every page, in which each store reports the ids
 * its page holds free.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.configuration.Config;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.FreeIds;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSlotDistribution;
import org.neo4j.internal.id.IdType;
import org.neo4j.io.IOUtils;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.storageengine.api.cursor.CursorType;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public abstract class BareBoneSingleFileStore implements BlockCachedStoreCursors.StorePageCursorSupplier, AutoCloseable {
    public static final Monitor NO_MONITOR = new Monitor() {
        @Override
        public void idRebuildRequired() {}

        @Override
        public void foundFreeIdDuringRebuild(long id) {}
    };

    final StoreFile storeFile;
    final int recordUnitSize;
    final int recordAlignment;
    final int recordUnitsPerPage;
    final int maxUnitsPerRecord;
    private final int[] slotSizes;
    private final CursorType cursorType;
    private final CursorContextFactory contextFactory;
    private final Monitor monitor;
    private final PagedFile pagedFile;
    private final IdGenerator idGenerator;

    BareBoneSingleFileStore(
            String databaseName,
            StoreFile storeFile,
            PageCache pageCache,
            IdGeneratorFactory idGeneratorFactory,
            IdType idType,
            long maxId,
            IdSlotDistribution idSlotDistribution,
            boolean readOnly,
            int recordUnitSize,
            int recordAlignment,
            CursorType cursorType,
            CursorContextFactory contextFactory,
            Config config,
            Monitor monitor,
            ImmutableSet<OpenOption> openOptions)
            throws IOException {
        this.storeFile = storeFile;
        this.recordUnitSize = recordUnitSize;
        this.recordAlignment = recordAlignment;
        this.recordUnitsPerPage = recordsPerPageFrom(pageCache.pagePayloadSize(openOptions), recordAlignment);
        this.slotSizes = idSlotDistribution.slotSizes();
        this.maxUnitsPerRecord = slotSizes[slotSizes.length - 1];
        this.cursorType = cursorType;
        this.contextFactory = contextFactory;
        this.monitor = monitor;
        var fileOptions = openOptions.newWith(StandardOpenOption.READ);
        this.pagedFile = pageCache.map(
                storeFile,
                databaseName,
                readOnly ? fileOptions : fileOptions.newWithAll(List.of(StandardOpenOption.WRITE, StandardOpenOption.CREATE)));
        try {
            // A missing id file starts from the high id the file's pages can hold.
            this.idGenerator = idGeneratorFactory.open(
                    pageCache,
                    idFileStoreFile(storeFile),
                    idType,
                    () -> highIdOfPages(pagedFile, recordUnitsPerPage),
                    maxId,
                    readOnly,
                    config,
                    contextFactory,
                    openOptions,
                    idSlotDistribution);
        } catch (IOException | RuntimeException e) {
            pagedFile.close();
            throw e;
        }
    }

    private static long highIdOfPages(PagedFile pagedFile, int recordUnitsPerPage) {
        try {
            return (pagedFile.getLastPageId() + 1) * recordUnitsPerPage;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Counts the free ids in the page the cursor is on, from its first unit, into the scratch
     * array; baseId is the id of that first unit.
     */
    abstract int freeIdsInPage(PageCursor cursor, long baseId, long[] freeIdsScratchSpace) throws IOException;

    public void start(CursorContext cursorContext) throws IOException {
        idGenerator.start(freeIdsForRebuild(cursorContext, ProgressMonitorFactory.NONE), cursorContext);
    }

    /**
     * Visits the free ids of every page in order, leaving out those after the highest id in use,
     * and returns that id.
     */
    protected FreeIds freeIdsForRebuild(CursorContext cursorContext, ProgressMonitorFactory progressMonitorFactory) {
        return visitor -> {
            monitor.idRebuildRequired();
            long highestIdInUse = -1;
            long lastPageId = pagedFile.getLastPageId();
            long[] freeIds = new long[recordUnitsPerPage];
            long[] pending = new long[0];
            int numPending = 0;
            try (PageCursor cursor = pagedFile.io(0, PagedFile.PF_SHARED_READ_LOCK, cursorContext);
                    ProgressListener progress =
                            progressMonitorFactory.singlePart("Rebuild ID generator", lastPageId + 1)) {
                for (long pageId = 0; pageId <= lastPageId && cursor.next(pageId); pageId++) {
                    long baseId = pageId * recordUnitsPerPage;
                    int numFree;
                    do {
                        cursor.setOffset(0);
                        numFree = freeIdsInPage(cursor, baseId, freeIds);
                    } while (cursor.shouldRetry());
                    cursor.checkAndClearCursorException();
                    int free = 0;
                    for (long id = baseId; id < baseId + recordUnitsPerPage; id++) {
                        if (free < numFree && freeIds[free] == id) {
                            if (numPending == pending.length) {
                                pending = Arrays.copyOf(pending, Math.max(16, pending.length * 2));
                            }
                            pending[numPending++] = id;
                            free++;
                        } else {
                            // Free ids wait until an id in use comes after them.
                            for (int i = 0; i < numPending; i++) {
                                visitor.accept(pending[i]);
                                monitor.foundFreeIdDuringRebuild(pending[i]);
                            }
                            numPending = 0;
                            highestIdInUse = id;
                        }
                    }
                    progress.add(1);
                }
            }
            return highestIdInUse;
        };
    }

    public PageCursor readCursor(StoreCursors storeCursors) {
        return storeCursors.readCursor(cursorType);
    }

    public PageCursor readCursor(StoreCursors storeCursors, boolean includeChangesFromThisTransaction) {
        return storeCursors.readCursor(cursorType, includeChangesFromThisTransaction);
    }

    @Override
    public PageCursor openReadCursor(CursorContext cursorContext, int extraPfFlags) {
        try {
            return pagedFile.io(0, PagedFile.PF_SHARED_READ_LOCK | extraPfFlags, cursorContext);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public PageCursor openWriteCursor(CursorContext cursorContext) {
        try {
            return pagedFile.io(0, PagedFile.PF_SHARED_WRITE_LOCK, cursorContext);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Moves the cursor to the page and offset; false when the page cannot be reached, as past the
     * end of the file for a read cursor, or the offset is out of the page.
     */
    boolean positionCursor(PageCursor cursor, long pageId, int offset) {
        try {
            if (!cursor.next(pageId)) {
                return false;
            }
            cursor.setOffset(offset);
            return !cursor.checkAndClearBoundsFlag();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public long idPage(long id) {
        return id / recordUnitsPerPage;
    }

    int idOffset(long id) {
        return (int) (id % recordUnitsPerPage) * recordAlignment;
    }

    /**
     * The smallest slot size that holds the given number of units, or the largest slot.
     */
    int nearestHigherSlotSize(int units) {
        for (int slotSize : slotSizes) {
            if (slotSize >= units) {
                return slotSize;
            }
        }
        return maxUnitsPerRecord;
    }

    /**
     * Brings count pages from pageId into the page cache.
     */
    public void touch(long pageId, int count, CursorContext cursorContext) throws IOException {
        try (PageCursor cursor = pagedFile.io(pageId, PagedFile.PF_SHARED_READ_LOCK, cursorContext)) {
            for (int i = 0; i < count && cursor.next(pageId + i); i++) {}
        }
    }

    public int recordUnitsPerPage() {
        return recordUnitsPerPage;
    }

    public IdGenerator idGenerator() {
        return idGenerator;
    }

    public long getHighId() {
        return idGenerator.getHighId();
    }

    /**
     * The first id past the highest written one, the end (exclusive) of a scan of written records.
     */
    public long getHighWrittenId() {
        return idGenerator.getHighestWritten() + 1;
    }

    public void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException {
        try (var event = flushEvent.beginFileFlush()) {
            pagedFile.flushAndForce(event, asyncBlockAccessor);
            idGenerator.checkpoint(event, asyncBlockAccessor, cursorContext);
        }
    }

    @Override
    public void close() {
        IOUtils.closeAllUnchecked(idGenerator, pagedFile);
    }

    public static StoreFile idFileStoreFile(StoreFile storeFile) {
        Path path = storeFile.baseSegment();
        return new StoreFile(path.resolveSibling(path.getFileName() + ".id"));
    }

    public static int recordsPerPageFrom(int payloadSize, int recordSize) {
        return payloadSize / recordSize;
    }

    /**
     * Slot sizes from 1 up to recordsPerPage, each at least factor times the one before. Each is
     * the largest size that still fits as many records in a page as the size it grew to, so that
     * little of a page is left over: for 128 units a page, 11 grows to 13, which becomes
     * 128 / (128 / 13) = 14, and 25 grows to 29, which becomes 32.
     */
    public static int[] lowWasteGranularIdSlotSizes(int recordsPerPage, double factor) {
        int[] slots = new int[recordsPerPage];
        int count = 0;
        int size = 1;
        while (size < recordsPerPage) {
            slots[count++] = size;
            int grown = Math.max(size + 1, (int) Math.ceil(size * factor));
            size = grown >= recordsPerPage ? recordsPerPage : recordsPerPage / (recordsPerPage / grown);
        }
        slots[count++] = recordsPerPage;
        return Arrays.copyOf(slots, count);
    }

    /**
     * Ranges are kept within one page of records, so a record of several units stays on one page.
     */
    public static IdSlotDistribution idSlotDistributionFrom(int recordsPerPage, int[] slotSizes) {
        return new IdSlotDistribution(recordsPerPage, slotSizes);
    }

    public interface Monitor {
        void idRebuildRequired();

        void foundFreeIdDuringRebuild(long id);
    }
}
