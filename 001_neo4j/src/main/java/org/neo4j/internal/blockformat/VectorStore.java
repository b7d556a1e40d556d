/*
 * Stores fixed-size vector records in a paged file, one record per id; each record holds a
 * one-byte layout header, an eight-byte owner id and the vector bytes, and a record may straddle
 * page boundaries. An id generator hands out record ids, and at start it is given a scan of every
 * header from which free slots can be rebuilt. The constructor opens the page-cache file and the
 * id generator together, and close releases them together. Reads, validation and header scans
 * fetch the header, owner and data piece by piece across pages inside shouldRetry loops. Writes,
 * deletes and owner rewrites use a write cursor and report id state to an IdUpdateListener, while
 * record placement is pure arithmetic: the id times the record size, split into page and offset by
 * the usable page size.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.graphdb.Resource;
import org.neo4j.graphdb.Vector;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.FreeIds;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.id.IdSlotDistribution;
import org.neo4j.io.IOUtils;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.kernel.lifecycle.LifecycleAdapter;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.IdUpdateListener;
import org.neo4j.util.VisibleForTesting;

/**
 * Lifecycle-managed: open builds it, start starts the id generator, and close or shutdown releases
 * the file and the generator. The implemented interfaces let block-format code read, write,
 * validate and delete vector values through it.
 */
public final class VectorStore extends LifecycleAdapter
        implements
                VectorValueReaders.VectorValueReader,
                VectorValueWriters.VectorValueWriter,
                NonInlineStorageContext.NonInlineValueStore,
                Resource,
                BlockCachedStoreCursors.StorePageCursorSupplier {

    // Record layout
    //  layout header (1 byte): FLAG_IN_USE (bit 7), owner type (bit 6), format version (low bits)
    //  owner id (8 bytes)
    //  vector data

    private static final byte FLAG_IN_USE = -128;
    /**
     * Bit 6 of the layout header is clear for a node owner and set for a relationship owner. Bit
     * 7, the byte value -128, marks the record in use, and the remaining low bits carry the format
     * version.
     */
    private static final byte HEADER_MASK_OWNER_TYPE = 0x40;

    /**
     * Together with FORMAT_HEADER_SIZE, these nine bytes precede the vector data in every record,
     * so recordUnitDataSize subtracts both from recordUnitSize.
     */
    public static final int LAYOUT_HEADER_SIZE = 1;
    public static final int FORMAT_HEADER_SIZE = Long.BYTES;

    private final StoreFile storeFile;
    /**
     * Bytes per record, header included; the value is fixed for the store because every record is
     * sized from the same coordinate type and dimension count.
     */
    private final int recordUnitSize;
    private final VectorStoreIdType idType;
    private final CursorContextFactory contextFactory;
    private final BareBoneSingleFileStore.Monitor monitor;
    private final PagedFile mappedFile;
    private final IdGenerator idGenerator;
    private final BlockLayoutVersion blockLayoutVersion;
    /**
     * Payload bytes per page as reported by the page cache; all page and offset arithmetic divides
     * by this value, not by the raw page size.
     */
    private final int usablePageSize;
    /**
     * Key under which StoreCursors caches this store's read cursor.
     */
    private final VectorCursorType cursorType;

    /**
     * Starts true and only turns false at the end of a successful constructor, so a second close
     * returns early.
     */
    private volatile boolean closed = true;

    private VectorStore(
            String databaseName,
            StoreFile storeFile,
            PageCache pageCache,
            IdGeneratorFactory idGeneratorFactory,
            boolean readOnly,
            int recordUnitSize,
            CursorContextFactory contextFactory,
            Config config,
            BareBoneSingleFileStore.Monitor monitor,
            ImmutableSet<OpenOption> openOptions,
            BlockLayoutVersion blockLayoutVersion,
            VectorStoreIdType idType)
            throws IOException {
        this.storeFile = storeFile;
        this.recordUnitSize = recordUnitSize;
        this.idType = idType;
        this.cursorType = new VectorCursorType(idType);
        this.contextFactory = contextFactory;
        this.monitor = monitor;

        // Locals are used so the finally block can close whatever was opened before a failure; the
        // fields are assigned only after both resources are open.
        IdGenerator idGenerator = null;
        PagedFile mappedFile = null;
        boolean success = false;
        try {
            // The id generator is opened before the store file; SINGLE_IDS matches allocate, which
            // always asks for a range of one id.
            idGenerator = idGeneratorFactory.open(
                    pageCache,
                    BareBoneSingleFileStore.idFileStoreFile(storeFile),
                    idType,
                    () -> 0L,
                    Long.MAX_VALUE,
                    readOnly,
                    config,
                    contextFactory,
                    openOptions,
                    IdSlotDistribution.SINGLE_IDS);

            // READ is always requested; WRITE is added only when the store is not read-only.
            var storeOpenOptions = openOptions.newWith(StandardOpenOption.READ);
            mappedFile = pageCache.map(
                    storeFile,
                    databaseName,
                    readOnly ? storeOpenOptions : storeOpenOptions.newWithAll(List.of(StandardOpenOption.WRITE)));
            this.blockLayoutVersion = blockLayoutVersion;

            // The payload size depends on the open options, so it is read with the same options
            // the file was mapped with.
            this.usablePageSize = pageCache.pagePayloadSize(openOptions);
            success = true;

            this.idGenerator = idGenerator;
            this.mappedFile = mappedFile;
            closed = false;
        } finally {
            if (!success) {
                // Closes whichever of the two resources got opened before the failure.
                IOUtils.closeAllUnchecked(idGenerator, mappedFile);
            }
        }
    }

    static VectorStore open(
            Vector.CoordinateType coordinateType,
            int dimensions,
            String dbName,
            StoreFile storeFile,
            PageCache pageCache,
            IdGeneratorFactory idGeneratorFactory,
            boolean readOnly,
            CursorContextFactory contextFactory,
            Config config,
            BareBoneSingleFileStore.Monitor monitor,
            ImmutableSet<OpenOption> openOptions,
            BlockLayoutVersion blockLayoutVersion)
            throws IOException {
        // Record size is the one-byte layout header plus the eight-byte owner id plus the encoded
        // vector; for example, a 512-byte vector encoding gives 521-byte records.
        final var recordUnitSize = LAYOUT_HEADER_SIZE
                + FORMAT_HEADER_SIZE
                + VectorFormatSizes.sizeOfVector(coordinateType, dimensions);
        return new VectorStore(
                dbName,
                storeFile,
                pageCache,
                idGeneratorFactory,
                readOnly,
                recordUnitSize,
                contextFactory,
                config,
                monitor,
                openOptions,
                blockLayoutVersion,
                new VectorStoreIdType(coordinateType, dimensions));
    }

    @Override
    public void start() throws Exception {
        try (var cursorContext = contextFactory.create("Start ID generator")) {
            // The free-id source handed to the generator is the header scan built by
            // freeIdsForRebuild; the cursor context is closed once start returns.
            idGenerator.start(freeIdsForRebuild(cursorContext, ProgressMonitorFactory.NONE), cursorContext);
        }
    }

    @Override
    public PageCursor openReadCursor(CursorContext cursorContext, int extraPfFlags) {
        try {
            // Cursors start at page 0 and are moved to each record by positionCursor; extra flags
            // from the caller are OR-ed onto the shared read lock.
            return mappedFile.io(0L, PagedFile.PF_SHARED_READ_LOCK | extraPfFlags, cursorContext);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public PageCursor openWriteCursor(CursorContext cursorContext) {
        try {
            return mappedFile.io(0L, PagedFile.PF_SHARED_WRITE_LOCK, cursorContext);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reuses the read cursor cached in StoreCursors for this store's cursor type instead of
     * opening a new one. The assertion requires that a handed-out cursor carries no stale
     * out-of-bounds flag.
     */
    public PageCursor readCursor(StoreCursors storeCursors) {
        var cursor = storeCursors.readCursor(cursorType);
        assert !cursor.checkAndClearBoundsFlag() : "Should not be out of bounds when fetched";
        return cursor;
    }

    /**
     * Moves the cursor to the page and offset. It returns false when the page cannot be reached or
     * when the offset falls outside the page, which the bounds flag reports and this call clears.
     */
    private boolean positionCursor(PageCursor cursor, long pageId, int offset) {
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

    /**
     * Positions at the first byte of a record, which is its layout header.
     */
    private boolean positionCursor(PageCursor cursor, long id) {
        return positionCursor(cursor, idPage(id), idOffset(id));
    }

    /**
     * Builds the free-id source used by the id generator: it walks the file page by page, reads
     * the layout header of every record that starts on each page, and tracks the highest in-use
     * id. A free id is reported only once a higher in-use id has been seen, so free slots after
     * the last used record are never reported.
     */
    FreeIds freeIdsForRebuild(
            CursorContext cursorContext, ProgressMonitorFactory progressMonitorFactory) {
        return visitor -> {
            monitor.idRebuildRequired();

            long highestIdInUse = -1;
            // getLastPageId plus one is the page count; a negative count ends the scan with no ids
            // reported and a result of -1.
            long numPages = mappedFile.getLastPageId() + 1;
            if (numPages < 0) {
                return highestIdInUse;
            }

            try (PageCursor cursor = mappedFile.io(0L, 9, cursorContext);
                    ProgressListener progress =
                            progressMonitorFactory.singlePart("Rebuild ID generator", numPages)) {
                // Start the visiting from the beginning
                if (!cursor.next()) {
                    return highestIdInUse;
                }

                // Free ids found on the current page; the list is rebuilt on every retry, so a
                // retried read adds no duplicates.
                final var candidatesPerIteration = new LongArrayList();
                // Free ids carried over from earlier pages that are still above the highest in-use
                // id seen so far, kept in ascending order.
                final var candidates = new ArrayDeque<Long>();
                long id = 0;

                // Each round handles the page on which the next unvisited id starts. Because
                // records can straddle pages, that page can be the one just read or one further
                // on, and a record's header is always read on its own starting page.
                for (long targetPage = 0;
                        targetPage < numPages;
                        targetPage = VectorStore.this.idPage(id)) {
                    // Snapshot of the loop state, so the inner do/while can restart the page from
                    // the same id and highest-in-use value when shouldRetry reports an
                    // inconsistent read.
                    final var baseId = id;
                    final var baseHighestInUse = highestIdInUse;
                    final var basePage = cursor.getCurrentPageId();
                    // Move to the target page
                    if (!cursor.next(targetPage)) {
                        return highestIdInUse;
                    }

                    do {
                        candidatesPerIteration.clear();
                        id = baseId;
                        highestIdInUse = baseHighestInUse;
                        // Visits every id whose record starts on targetPage; with 100-byte records
                        // and 8192-byte pages, page 0 holds the starts of ids 0 to 81, since id 82
                        // starts at byte 8200, which is on page 1.
                        while (targetPage == VectorStore.this.idPage(id)) {
                            // Absolute read of the header byte at the record's offset; it does not
                            // move the cursor.
                            final byte header = cursor.getByte(idOffset(id));
                            if (isInUse(header)) {
                                // This record is in use
                                if (id > highestIdInUse) {
                                    highestIdInUse = id;
                                }
                            } else {
                                // This record is not in use
                                candidatesPerIteration.add(id);
                            }
                            id++;
                        }
                    } while (cursor.shouldRetry());
                    // Checks the cursor for errors or out-of-bounds access left by the reads above
                    // before any id from this page is reported.
                    PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);

                    // Progress counts the pages advanced since the previous round, so pages jumped
                    // over by a large record are still counted.
                    progress.add(targetPage - basePage);
                    // Candidates are appended in id order, which keeps the deque sorted ascending.
                    candidatesPerIteration.forEach(candidates::add);

                    // Only candidates below the highest in-use id are known to be holes; the first
                    // one above it stops the drain, and it waits with the rest for a later in-use
                    // id. Example: free ids 3 and 9 with a highest in-use id of 5 report 3 and
                    // keep 9.
                    while (!candidates.isEmpty()) {
                        final var val = candidates.peek();
                        if (val <= highestIdInUse) {
                            candidates.pop();
                            // This record has an id that is on a lower id than the highest found in-use
                            // id.
                            visitor.accept(val);
                            monitor.foundFreeIdDuringRebuild(val);
                        } else {
                            // This should be iterated at the next iteration round
                            break;
                        }
                    }
                }
                // The highest in-use id found, or -1 when no record is in use.
                return highestIdInUse;
            }
        };
    }

    public StoreFile storeFile() {
        return storeFile;
    }

    /**
     * Bytes held by ids the generator has free: the unused id count times the record size, so 10
     * unused ids of 521 bytes give 5210.
     */
    long estimateAvailableReservedSpace() {
        return idGenerator.getUnusedIdCount() * recordUnitSize;
    }

    /**
     * Bit 6 clear means a node owner and bit 6 set means a relationship owner, matching how write
     * sets the bit.
     */
    private static EntityType getEntityTypeFrom(byte header) {
        return (header & HEADER_MASK_OWNER_TYPE) == 0 ? EntityType.NODE : EntityType.RELATIONSHIP;
    }

    /**
     * The byte is sign-extended to int, so masking with ~0x7f keeps bit 7 and the extended sign
     * bits. With bit 7 set, as in 0xC1, the result is -128 and equals FLAG_IN_USE; with bit 7
     * clear, the result is 0.
     */
    private static boolean isInUse(byte header) {
        return (header & ~0x7f) == FLAG_IN_USE;
    }

    /**
     * Receives one call per record from scanHeaders; a record that is not in use arrives with a
     * null version and entity type and an owner id of -1.
     */
    public interface VectorStoreHeaderVisitor extends AutoCloseable {
        void visit(
                VectorStoreIdType type,
                long id,
                long ownerId,
                BlockFormatVersion version,
                EntityType entityType,
                boolean inUse);

        /**
         * By default a cursor error aborts the scan by rethrowing; an override that returns
         * instead lets the scan skip that record and continue.
         */
        default void error(IOException ioException) throws IOException {
            throw ioException;
        }

        @Override
        default void close() {}
    }

    /**
     * Scans every record from id 0 to the end of the file.
     */
    public void scanHeaders(
            CursorContext context, MemoryTracker mt, VectorStoreHeaderVisitor visitor) throws IOException {
        scanHeaders(context, mt, visitor, 0L, getHighId());
    }

    /**
     * Reads each record's layout header and owner id, possibly across pages, and hands them to the
     * visitor; the vector data itself is never read.
     */
    public void scanHeaders(
            CursorContext context,
            MemoryTracker mt,
            VectorStoreHeaderVisitor visitor,
            long fromId,
            long toId)
            throws IOException {
        try (var _t = mt.getScopedMemoryTracker()) {
            // Accounts for the eight-byte owner buffer; the scoped tracker releases it when the
            // scan ends.
            _t.allocateHeap(Long.BYTES);
            final var formatHeaderBuffer = BlockByteBuffer.allocate(Long.BYTES);
            BlockFormatVersion version = null;
            var firstPage = true;
            var ownerId = -1L;
            EntityType ownerType = null;
            var inUse = false;
            // Asking for the high id means scanning until the file ends: toId becomes unbounded,
            // and the loop stops when the cursor cannot reach a needed page.
            if (toId == getHighId()) {
                toId = Long.MAX_VALUE;
            }

            try (final var cursor = mappedFile.io(0L, 9, context)) {
                for (var id = fromId; id < toId; ++id) {
                    var error = false;
                    // Loops once per page that the header and owner id touch, so a record whose
                    // owner id crosses a page boundary takes two passes.
                    while (formatHeaderBuffer.hasRemaining()) {
                        // On the first pass the cursor jumps to the record's own page only if it
                        // is not already there, then moves to the record's offset; later passes
                        // continue on the following page.
                        if (firstPage) {
                            if (cursor.getCurrentPageId() != idPage(id)) {
                                if (!cursor.next(idPage(id))) {
                                    // Running out of pages ends the whole scan without visiting
                                    // this id.
                                    return;
                                }
                            }
                            cursor.setOffset(idOffset(id));
                        } else {
                            if (!cursor.next()) {
                                return;
                            }
                        }
                        // Saved so that every retry of the do/while re-reads from the same cursor
                        // and buffer positions.
                        final int cursorOffset = cursor.getOffset();
                        final int formatBufferOffset = formatHeaderBuffer.position();
                        do {
                            cursor.setOffset(cursorOffset);
                            formatHeaderBuffer.position(formatBufferOffset);

                            if (firstPage) {
                                final var layoutHeader = cursor.getByte();
                                inUse = isInUse(layoutHeader);
                                // A free record is reported with no version, owner type or owner.
                                // This continue goes to the shouldRetry check, and the break after
                                // the loop skips reading the owner id.
                                if (!inUse) {
                                    version = null;
                                    ownerType = null;
                                    ownerId = -1L;
                                    continue;
                                }

                                version = blockLayoutVersion.versionOrUnknown(layoutHeader);
                                // An invalid version is recorded on the cursor rather than thrown,
                                // so the read can still be retried; the check after the loop
                                // raises it as an IOException that goes to the visitor.
                                if (!blockLayoutVersion.validVersion(version)) {
                                    cursor.setCursorException(
                                            version + " is not a valid version" + ". Id: " + id + ", offset: "
                                                    + cursor.getOffset());
                                    continue;
                                }
                                ownerType = VectorStore.getEntityTypeFrom(layoutHeader);
                            }

                            // The owner id is read up to the end of this page; once all eight
                            // bytes are in, the buffer is flipped and decoded.
                            if (formatHeaderBuffer.hasRemaining()) {
                                readFromPageToBuffer(cursor, formatHeaderBuffer);
                                if (!formatHeaderBuffer.hasRemaining()) {
                                    formatHeaderBuffer.flip();
                                    ownerId = formatHeaderBuffer.getLong();
                                }
                            }
                        } while (cursor.shouldRetry());

                        // A failure goes to the visitor; if visitor.error returns, the record is
                        // skipped rather than visited.
                        try {
                            PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
                        } catch (IOException ioException) {
                            visitor.error(ioException);
                            error = true;
                        }
                        firstPage = false;
                        if (!inUse) {
                            break;
                        }
                    }
                    if (!error) {
                        visitor.visit(idType, id, ownerId, version, ownerType, inUse);
                    }
                    // Reset for each id, so the next record starts from its own header with an
                    // empty owner buffer.
                    firstPage = true;
                    formatHeaderBuffer.clear();
                }
            }
        }
    }

    /**
     * Reads one whole record into a new VectorPropertyValueRecord, following it over as many pages
     * as it spans, and returns null when the record's first page or a continuation page cannot be
     * reached. When expectedOwnerId is not -1, the stored owner id must match it, and when
     * expectedOwnerType is also given, the owner type must match too. A mismatch or an invalid
     * version surfaces as an IOException from the cursor check.
     */
    @Override
    public VectorPropertyValueRecord read(
            long id,
            long expectedOwnerId,
            EntityType expectedOwnerType,
            MemoryTracker mt,
            StoreCursors cursors)
            throws IOException {
        try (var _t = mt.getScopedMemoryTracker()) {
            var firstPage = true;
            var ownerId = -1L;
            EntityType ownerType = null;
            // Both buffers are charged to a scoped tracker, so they are released if the read fails
            // partway.
            _t.allocateHeap(Long.BYTES);
            final var formatHeaderBuffer = BlockByteBuffer.allocate(Long.BYTES);
            _t.allocateHeap(recordUnitDataSize());
            final var dataBuffer = BlockByteBuffer.allocate(recordUnitDataSize());

            BlockFormatVersion version = null;

            var cursor = readCursor(cursors);
            // Data is the last field read, so the loop ends once the vector bytes are complete;
            // the header and owner are consumed on the earlier passes.
            while (dataBuffer.hasRemaining()) {
                if (firstPage) {
                    if (!positionCursor(cursor, id)) {
                        // Not found
                        return null;
                    }
                } else {
                    if (!cursor.next()) {
                        // Notice, this definitely breaks atomicity and should probably be
                        // handled further up. Consider atomicity related things at some point
                        // in future and make a decision.
                        return null;
                    }
                }

                final int cursorOffset = cursor.getOffset();
                final int formatBufferOffset = formatHeaderBuffer.position();
                // All three positions are restored on each retry, so a read torn by a concurrent
                // write is redone from the same point.
                final int dataBufferOffset = dataBuffer.position();
                do {
                    cursor.setOffset(cursorOffset);
                    formatHeaderBuffer.position(formatBufferOffset);
                    dataBuffer.position(dataBufferOffset);

                    if (firstPage) {
                        final var layoutHeader = cursor.getByte();
                        version = blockLayoutVersion.versionOrUnknown(layoutHeader);
                        if (!blockLayoutVersion.validVersion(version)) {
                            cursor.setCursorException(
                                    version + " is not a valid version" + ". Id: " + id + ", offset: "
                                            + cursor.getOffset());
                            continue;
                        }
                        ownerType = VectorStore.getEntityTypeFrom(layoutHeader);
                        // The stored owner type has to match the expected one.
                        if (expectedOwnerId != -1L && expectedOwnerType != null && !ownerType.equals(expectedOwnerType)) {
                            cursor.setCursorException(
                                    "%d has a different owner type. Expected: %s but was: %s"
                                            .formatted(id, expectedOwnerType.name(), ownerType));
                            continue;
                        }
                    }

                    if (formatHeaderBuffer.hasRemaining()) {
                        readFromPageToBuffer(cursor, formatHeaderBuffer);
                        if (!formatHeaderBuffer.hasRemaining()) {
                            formatHeaderBuffer.flip();
                            ownerId = formatHeaderBuffer.getLong();
                            if (expectedOwnerId != -1L && ownerId != expectedOwnerId) {
                                cursor.setCursorException(
                                        "%d has a different owner ID. Expected: %d but was: %d"
                                                .formatted(id, expectedOwnerId, ownerId));
                                continue;
                            }
                        }
                    }
                    // Fills the data buffer with whatever this page still holds after the header
                    // and owner id, and the remainder comes from the next page on the next pass.
                    // Example: a record starting 50 bytes before the page end gets 41 data bytes
                    // here.
                    readFromPageToBuffer(cursor, dataBuffer);
                } while (cursor.shouldRetry());
                // Raises any cursor exception set above, such as a version or owner mismatch, as
                // an IOException before moving to the next page.
                PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
                firstPage = false;
            }
            assert version != null;
            // The finished record outlives this method, so its size is charged to the caller's
            // tracker. The data buffer's share is dropped from the scoped tracker, which keeps
            // only the owner buffer until it closes.
            mt.allocateHeap(VectorPropertyValueRecord.SHALLOW_SIZE
                    + VectorPropertyValueRecord.VectorRecordId.SHALLOW_SIZE
                    + dataBuffer.capacity());
            _t.releaseHeap(dataBuffer.capacity());
            return new VectorPropertyValueRecord(
                    new VectorPropertyValueRecord.VectorRecordId(idType, id),
                    ownerId,
                    ownerType,
                    version.versionByte,
                    dataBuffer.flip());
        }
    }

    /**
     * Checks that the record is in use and, unless both expectations are the -1 and null wildcard,
     * that its owner id matches and, when an owner type is given, that its owner type matches too.
     * Unlike read, it reads only the header and owner
     * id, and an unreachable page throws IOException instead of returning null.
     */
    @Override
    public boolean validate(long id, long expectedOwnerId, EntityType expectedOwnerType, StoreCursors cursors)
            throws IOException {
        var firstPage = true;
        var formatHeaderBuffer = BlockByteBuffer.allocate(Long.BYTES);
        var ownerId = -1L;
        EntityType ownerType = null;
        var inUse = false;
        var cursor = readCursor(cursors);
        // Loops until the eight-byte owner id is complete, which takes a second page when the id
        // crosses a boundary; a free record stops after the first page.
        while (formatHeaderBuffer.hasRemaining()) {
            if (firstPage) {
                if (!positionCursor(cursor, id)) {
                    // Not found
                    throw new IOException("Unable to position the cursor for " + id);
                }
            } else {
                if (!cursor.next()) {
                    // Notice, this definitely breaks atomicity and should probably be
                    // handled further up. Consider atomicity related things at some point
                    // in future and make a decision.
                    throw new IOException("Unable to position the cursor for " + id);
                }
            }

            final int cursorOffset = cursor.getOffset();
            final int formatBufferOffset = formatHeaderBuffer.position();
            do {
                cursor.setOffset(cursorOffset);
                formatHeaderBuffer.position(formatBufferOffset);

                if (firstPage) {
                    final var layoutHeader = cursor.getByte();
                    inUse = isInUse(layoutHeader);
                    if (!inUse) {
                        continue;
                    }

                    final var version = blockLayoutVersion.versionOrUnknown(layoutHeader);
                    if (!blockLayoutVersion.validVersion(version)) {
                        cursor.setCursorException(
                                version + " is not a valid version" + ". Id: " + id + ", offset: " + cursor.getOffset());
                        continue;
                    }
                    ownerType = VectorStore.getEntityTypeFrom(layoutHeader);
                }

                if (formatHeaderBuffer.hasRemaining()) {
                    readFromPageToBuffer(cursor, formatHeaderBuffer);
                    if (!formatHeaderBuffer.hasRemaining()) {
                        formatHeaderBuffer.flip();
                        ownerId = formatHeaderBuffer.getLong();
                    }
                }
            } while (cursor.shouldRetry());
            PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
            firstPage = false;
            if (!inUse) {
                break;
            }
        }

        return inUse && ((expectedOwnerId == -1L && expectedOwnerType == null)
                || (expectedOwnerId == ownerId
                        && (expectedOwnerType == null || expectedOwnerType.equals(ownerType))));
    }

    /**
     * Copies as many bytes as remain on this page, capped by what the buffer still needs, and
     * advances the buffer; at offset usablePageSize it copies nothing, leaving the rest for the
     * next page. Example: at offset 8190 of an 8192-byte payload with 8 owner bytes wanted, it
     * copies 2 and leaves 6.
     */
    private void readFromPageToBuffer(PageCursor cursor, BlockByteBuffer buffer) {
        final var dataLeftOnThisPage = usablePageSize - cursor.getOffset();
        final var remainingBytesToRead = buffer.remaining();
        if (dataLeftOnThisPage != 0) {
            final var bytesToRead = Math.min(remainingBytesToRead, dataLeftOnThisPage);
            cursor.getBytes(buffer.array(), buffer.position(), bytesToRead);
            buffer.position(buffer.position() + bytesToRead);
        }
    }

    /**
     * Reserves a new id and wraps the data without writing anything. The id comes from this
     * store's own generator rather than from the supplied provider, and the UNKNOWN format version
     * tells write to use its fallback version.
     */
    @Override
    public VectorPropertyValueRecord allocate(
            long ownerId,
            EntityType ownerType,
            BlockByteBuffer data,
            IdSequenceProvider idSequenceProvider,
            CursorContext cursorContext,
            MemoryTracker memoryTracker) {
        return allocate(
                ownerId, ownerType, data, (Supplier<IdSequence>) this::idGenerator, cursorContext, memoryTracker);
    }

    private VectorPropertyValueRecord allocate(
            long ownerId,
            EntityType ownerType,
            BlockByteBuffer data,
            Supplier<IdSequence> idSequenceProvider,
            CursorContext cursorContext,
            MemoryTracker memoryTracker) {
        memoryTracker.allocateHeap(
                VectorPropertyValueRecord.SHALLOW_SIZE + VectorPropertyValueRecord.VectorRecordId.SHALLOW_SIZE);
        // Takes a range of one id, matching the SINGLE_IDS slot distribution the generator was
        // opened with.
        final var id =
                idSequenceProvider.get().nextConsecutiveIdRange(1, 0, cursorContext).id();
        return new VectorPropertyValueRecord(
                new VectorPropertyValueRecord.VectorRecordId(idType, id),
                ownerId,
                ownerType,
                BlockFormatVersion.UNKNOWN.versionByte,
                data);
    }

    /**
     * Unpacks the record and picks the format version: the record's own version byte when it has
     * one, or else versionIfNotSpecified, which is what records from allocate get.
     */
    @Override
    public void write(
            PageCursor cursor,
            VectorPropertyValueRecord updateRecord,
            BlockLayoutVersion layoutVersion,
            BlockFormatVersion versionIfNotSpecified,
            IdUpdateListener idUpdateListener,
            CursorContext cursorContext,
            MemoryTracker memoryTracker)
            throws IOException {
        write(
                cursor,
                updateRecord.id(),
                updateRecord.ownerId(),
                updateRecord.ownerType(),
                updateRecord.buffer(),
                updateRecord.specificFormatVersion() != BlockFormatVersion.UNKNOWN.versionByte
                        ? layoutVersion.version(updateRecord.specificFormatVersion())
                        : versionIfNotSpecified,
                idUpdateListener,
                cursorContext,
                memoryTracker);
    }

    /**
     * Writes the header, owner id and data in that order, moving to following pages as needed; the
     * cursor must be a write cursor, since positionCursor only places it.
     */
    private void write(
            PageCursor cursor,
            long id,
            long ownerId,
            EntityType ownerType,
            BlockByteBuffer dataBuffer,
            BlockFormatVersion version,
            IdUpdateListener idUpdateListener,
            CursorContext cursorContext,
            MemoryTracker memoryTracker)
            throws IOException {
        try (var _t = memoryTracker.getScopedMemoryTracker()) {
            _t.allocateHeap(Long.BYTES);
            // The owner id is staged in a flipped eight-byte buffer, so it can be split across
            // pages in the same way as the data.
            final var formatHeaderBuffer =
                    BlockByteBuffer.allocate(Long.BYTES).putLong(ownerId).flip();

            var firstPage = true;
            while (dataBuffer.hasRemaining()) {
                if (firstPage) {
                    if (positionCursor(cursor, id)) {
                        // Example: a relationship owner with a version byte of 1 gives 0x80 | 0x01
                        // | 0x40 = 0xC1, and a node owner with the same version gives 0x81.
                        final var layoutHeader = (byte) (FLAG_IN_USE
                                | version.versionByte
                                | (ownerType == EntityType.RELATIONSHIP ? HEADER_MASK_OWNER_TYPE : 0));
                        cursor.putByte(layoutHeader);
                    } else {
                        // We cannot keep writing, abort
                        throw new IllegalStateException("Cannot keep writing");
                    }
                } else {
                    if (!cursor.next()) {
                        // We cannot keep writing, abort
                        throw new IllegalStateException("Cannot keep writing");
                    }
                }

                // When a page boundary falls inside the owner id, the rest of it goes to the next
                // page before any data is written there.
                if (formatHeaderBuffer.hasRemaining()) {
                    writeFromBufferToPage(cursor, formatHeaderBuffer);
                }
                // Uses whatever room this page has left after the header and owner; an unfinished
                // data buffer sends the loop to the next page.
                writeFromBufferToPage(cursor, dataBuffer);

                PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
                firstPage = false;
            }
            // Reports the id as used to the listener only after every byte has been written to the
            // page.
            idUpdateListener.markId(idGenerator, id, 1, true, cursorContext);
        }
    }

    /**
     * Overwrites only the eight owner-id bytes of an existing record, leaving its header and data
     * as they are.
     */
    public void rewriteOwner(PageCursor cursor, long id, long ownerId) throws IOException {
        final var owner = BlockByteBuffer.allocate(Long.BYTES).putLong(ownerId).flip();
        // Byte address of the owner id, one past the header. It is split into page and offset
        // directly because the owner starts on the next page when the header is the last byte of a
        // page. Example: 100-byte records on 8192-byte pages put id 81's owner at address 8101,
        // which is page 0, offset 8101.
        final var at = recordUnitSize * id + LAYOUT_HEADER_SIZE;
        if (!positionCursor(cursor, at / usablePageSize, (int) (at % usablePageSize))) {
            throw new IllegalStateException("Cannot position at the owner of " + id);
        }
        writeFromBufferToPage(cursor, owner);
        // If the owner straddled the page end, the rest goes at the start of the next page.
        while (owner.hasRemaining()) {
            if (!cursor.next()) {
                throw new IllegalStateException("Cannot keep writing the owner of " + id);
            }
            writeFromBufferToPage(cursor, owner);
        }
        PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
    }

    /**
     * Write counterpart of readFromPageToBuffer: it copies up to the room left on this page and
     * advances the buffer by the bytes written.
     */
    private void writeFromBufferToPage(PageCursor cursor, BlockByteBuffer buffer) {
        final var dataLeftOnThisPage = usablePageSize - cursor.getOffset();
        final var remainingBytesToWrite = buffer.remaining();
        if (dataLeftOnThisPage != 0) {
            final var bytesToWrite = Math.min(remainingBytesToWrite, dataLeftOnThisPage);
            cursor.putBytes(buffer.array(), buffer.position(), bytesToWrite);
            buffer.position(buffer.position() + bytesToWrite);
        }
    }

    @Override
    public void delete(long id, IdUpdateListener idUpdateListener, CursorContext cursorContext, PageCursor cursor)
            throws IOException {
        // Clears the in-use bit and reports the id as free through the listener; the record's
        // other bytes stay in place, so undelete can restore the record.
        setInUse(id, false, idUpdateListener, cursorContext, cursor);
    }

    @Override
    public void undelete(long id, IdUpdateListener idUpdateListener, CursorContext cursorContext, PageCursor cursor)
            throws IOException {
        setInUse(id, true, idUpdateListener, cursorContext, cursor);
    }

    /**
     * Flips only bit 7 of the header, keeping the owner-type and version bits, then tells the
     * listener the id's new state.
     */
    private void setInUse(
            long id, boolean inUse, IdUpdateListener idUpdateListener, CursorContext cursorContext, PageCursor cursor)
            throws IOException {
        if (!positionCursor(cursor, id)) {
            throw new IllegalStateException("Cannot set in-use");
        }
        // getByte with an explicit offset does not move the cursor, so the following putByte
        // writes back to the same header byte.
        final var header = cursor.getByte(cursor.getOffset());
        // Example: header 0xC1 becomes 0x41 when cleared, and 0x41 becomes 0xC1 when set.
        cursor.putByte(inUse ? (byte) (header | FLAG_IN_USE) : (byte) (header & ~FLAG_IN_USE));
        PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
        idUpdateListener.markId(idGenerator(), id, 1, inUse, cursorContext);
    }

    @VisibleForTesting
    boolean inUse(long id, StoreCursors cursors) throws IOException {
        var cursor = readCursor(cursors);
        if (!positionCursor(cursor, id)) {
            throw new IllegalStateException("Cannot check in-use");
        }
        byte header;
        do {
            cursor.setOffset(idOffset(id));
            header = cursor.getByte(cursor.getOffset());
        } while (cursor.shouldRetry());
        return isInUse(header);
    }

    /**
     * Page holding the record's first byte; for example, 100-byte records on 8192-byte pages put
     * id 82 at byte 8200, which is on page 1.
     */
    long idPage(long id) {
        return (recordUnitSize * id) / usablePageSize;
    }

    /**
     * Offset of the record's first byte within its page; id 82 in that example lands at offset 8.
     */
    int idOffset(long id) {
        return (int) ((recordUnitSize * id) % usablePageSize);
    }

    /**
     * Counts the pages a record touches. With 100-byte records on 8192-byte pages, id 81 starts on
     * page 0 and id 82 at offset 8 of page 1, so id 81 touches 2 pages. If the next record started
     * at offset 0, the current one would end exactly on a page boundary, and the page difference
     * alone would be the count.
     */
    int numberOfPagesForId(long id) {
        final var thisIdPage = idPage(id);
        final var nextIdPage = idPage(id + 1);
        if (thisIdPage == nextIdPage) {
            // The record does not stretch over to a new page
            return 1;
        }
        // The record does spill over to a new page
        final var nextIdStartsWithOffset0 = idOffset(id + 1) == 0;
        final var pageDiff = (int) (nextIdPage - thisIdPage);
        return nextIdStartsWithOffset0
                ? pageDiff
                : // the next id starts on a new page so the current one spills over unto that
                pageDiff + 1;
    }

    void checkpoint(FileFlushEvent.FileFlushEventProvider flushEvent, AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException {
        // Flushes and forces the store file before checkpointing the id generator, with both steps
        // under one flush event.
        try (var event = flushEvent.beginFileFlush()) {
            mappedFile.flushAndForce(event, asyncBlockAccessor);
            idGenerator.checkpoint(event, asyncBlockAccessor, cursorContext);
        }
    }

    public VectorStoreIdType idType() {
        return idType;
    }

    int recordUnitSize() {
        return recordUnitSize;
    }

    /**
     * Whole records per page, rounded down; records that straddle a boundary are not counted, so
     * 8192 / 100 gives 81.
     */
    public int recordUnitsPerPage() {
        return usablePageSize / recordUnitSize;
    }

    int recordUnitDataSize() {
        return recordUnitSize - LAYOUT_HEADER_SIZE - FORMAT_HEADER_SIZE;
    }

    /**
     * Lifecycle shutdown simply closes the store.
     */
    public void shutdown() {
        close();
    }

    @Override
    public void close() {
        if (closed) {
            // already closed
            return;
        }

        // Try-with-resources closes the id generator after the mapped file, even if closing the
        // file throws. closed is set in either case, so a failed close is not attempted again.
        try (var ign = idGenerator) {
            if (mappedFile != null) {
                mappedFile.close();
            }
        } finally {
            closed = true;
        }
    }

    public long getHighId() {
        // Returns -1 when no id generator is set.
        return idGenerator != null ? idGenerator.getHighId() : -1;
    }

    public IdGenerator idGenerator() {
        return idGenerator;
    }

    boolean containsVectorData() {
        if (idGenerator == null) {
            // The idGenerator must be open when checking contents
            return false;
        }
        // The store counts as holding vectors when the high id exceeds the generator's unused ids;
        // for example, a high id of 10 with 10 unused ids means the store is empty.
        return idGenerator.getHighId() - idGenerator.getUnusedIdCount() > 0;
    }

    @Override
    public String toString() {
        return String.format("VectorStore[highId:%d,%s]", getHighId(), storeFile);
    }
}
