/*
 * Stores property values too large to inline as chains of records, each record spanning one or
 * more 64-byte units taken as a consecutive id range. The allocate methods split a value into
 * in-memory record buffers and link them by patching each earlier record's forward reference.
 * write then puts each buffer on its page behind a two-byte layout header and marks its ids used,
 * while delete clears the in-use bit and marks them unused. read and validate walk a chain from
 * its first id inside page cursor retry loops, checking the first/last marks and the owner.
 * visitAllRecordChains scans the id space between free ids and remembers the ranges already
 * visited, so that each chain is reported once.
 */
package org.neo4j.internal.blockformat;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.String.format;
import static org.neo4j.internal.blockformat.PageCursorUtil.checkPageCursorAfterInteraction;
import static org.neo4j.internal.blockformat.VByte.decodeIntValue;
import static org.neo4j.internal.blockformat.VByte.decodeLongValue;
import static org.neo4j.internal.blockformat.VByte.encodeIntValue;
import static org.neo4j.internal.blockformat.VByte.encodeLongValue;
import static org.neo4j.internal.blockformat.VByte.intValueSizeCode;
import static org.neo4j.internal.blockformat.VByte.longValueSizeCode;
import static org.neo4j.internal.blockformat.VByte.sizeOfIntSizeIndex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.collections.api.factory.Lists;
import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.list.MutableList;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.BlockStorageSettings;
import org.neo4j.configuration.Config;
import org.neo4j.exceptions.UnderlyingStorageException;
import org.neo4j.internal.blockformat.BigPropertyValueRecord.BigPropertyValueRecords;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.FreeIds;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.id.IdSlotDistribution;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.IdUpdateListener;
import org.neo4j.util.Preconditions;
import org.neo4j.util.VisibleForTesting;

/**
 * A store of property values that are too big to be inlined. A value is split into a chain of records, each record
 * made of one or more consecutive record units.
 *
 * <p>Every record starts with a 2 byte layout header: the layout version byte, whose highest bit marks the record as
 * in use, followed by the number of record units (ids) the record occupies. Then comes a format header byte holding
 * the "first" and "last" marks, the owner type and the size codes of the total length and of the owner token. A record
 * that is not the last one is followed by a 6 byte reference to the next record. The first record of a chain also holds
 * the {@link VByte} encoded total value length and owner token. The rest of the record is value data.
 */
public final class BigPropertyValueStore extends BareBoneSingleFileStore
        implements BigPropertyValueReader, NonInlineStorageContext.NonInlineValueStore {
    /**
     * Receives the records of one chain as a scan reads them. ownerToken is called once per chain,
     * before the first accept. accept is then called for each record with the id of its successor,
     * or -1 when the record is the last one.
     */
    public interface RecordChainVisitor {
        /**
         * Called with the owner data decoded from the first record, together with the value type
         * bits peeked from the first data bytes. A full scan also reports chains whose first
         * record is not in use, passing inUse as false.
         */
        default void ownerToken(
                long ownerToken, EntityType ownerType, boolean inUse, byte externalType, boolean isArray) {}

        /**
         * In a full scan the record buffer is null, because only targeted chain visits copy the
         * record bytes off the page.
         */
        void accept(BigPropertyValueRecord record, long nextId);

        /**
         * Called when a problem is found while visiting. By default the exception is rethrown.
         * @param e the {@link IOException} describing the problem.
         * @throws IOException to stop the scan.
         */
        default void error(IOException e) throws IOException {
            // Rethrowing ends the scan. visitAllRecordChains and visitRecordChain wrap the
            // exception in an UncheckedIOException.
            throw e;
        }
    }

    /**
     * Highest bit of the layout version byte. write sets it and delete clears it, and the free-id
     * page scan and validate test it.
     */
    private static final byte FLAG_IN_USE = (byte) 0x80; // 1000 0000
    /**
     * The layout version byte plus the unit count byte. Both are written by write and are not part
     * of the in-memory record buffers.
     */
    private static final int LAYOUT_HEADER_SIZE = 2;
    private static final int FORMAT_HEADER_SIZE = 1;
    /**
     * Used by create as the size of every record unit, and so also as the record alignment.
     */
    static final int MAX_RECORD_UNIT_SIZE = 64;

    /**
     * Bit 0 of the format header: the record ends its chain and carries no forward reference.
     */
    static final int HEADER_MARK_LAST = 1;
    /**
     * Bit 1 of the format header: the record starts its chain and carries the total length and the
     * owner token.
     */
    static final int HEADER_MARK_FIRST = 2;
    /**
     * Bit 2 of the format header: set when the owner is a relationship, clear when it is a node.
     */
    static final int HEADER_MASK_OWNER_TYPE = 4;
    /**
     * Width of the next-record id written with Bytes.put6BLong and read with Bytes.get6BLong.
     */
    private static final int FORWARD_REFERENCE_SIZE = 6;
    /**
     * Bits 4 and 5 of the format header hold the two-bit size code of the total value length.
     */
    private static final int TOTAL_LENGTH_MARK_SHIFT = 4;
    /**
     * Bits 6 and 7 of the format header hold the two-bit size code of the owner token.
     */
    private static final int OWNER_MARK_SHIFT = 6;
    /**
     * Caps the first buffer allocation in read, so a corrupt length field cannot cause a huge
     * allocation: 64 * 8192 = 524288 bytes. The buffer grows further only as real record data is
     * copied.
     */
    static final int
            DEFENSIVE_INITIAL_READ_BUFFER_ALLOCATION_MAX_PAGES = 64; // 64 pages, 512kB for 8kB pages

    /**
     * Passed to lowWasteGranularIdSlotSizes when create derives the id slot sizes.
     */
    private static final double SLOT_SIZE_GROWTH_FACTOR = 1.16;

    /**
     * Largest record in bytes, including both headers. The allocate loop uses it to decide whether
     * the remaining data fits in one last record.
     */
    private final int maxRecordSize;
    /**
     * Supplies free ids for an id rebuild. A null result makes freeIdsForRebuild fall back to the
     * superclass scan.
     */
    private final Function<CursorContext, FreeIds> idRebuildSupplier;
    private final BlockLayoutVersion blockLayoutVersion;
    /**
     * Passed unchanged to nextConsecutiveIdRange for every record allocation. The value depends on
     * the big_value_store_fragmentation setting.
     */
    private final int idAllocationFlags;

    /**
     * Result of fragmentationDegree. Both figures cover only records smaller than the maximum unit
     * count.
     */
    record FragmentationStats(double fragmentationDegree, double averageRecordSize) {}

    private BigPropertyValueStore(
            String databaseName,
            StoreFile storeFile,
            PageCache pageCache,
            IdGeneratorFactory idGeneratorFactory,
            IdSlotDistribution idSlotDistribution,
            boolean readOnly,
            int recordUnitSize,
            CursorContextFactory contextFactory,
            Config config,
            Monitor monitor,
            ImmutableSet<OpenOption> openOptions,
            Function<CursorContext, FreeIds> idRebuildSupplier,
            BlockLayoutVersion blockLayoutVersion)
            throws IOException {
        super(
                databaseName,
                storeFile,
                pageCache,
                idGeneratorFactory,
                BlockStoreIdType.BIG_PROPERTY_VALUE,
                Long.MAX_VALUE,
                idSlotDistribution,
                readOnly,
                recordUnitSize,
                recordUnitSize,
                BlockCursorTypes.BIG_PROPERTY_CURSOR,
                contextFactory,
                config,
                monitor,
                openOptions);
        // maxUnitsPerRecord comes from the superclass. The product is the byte limit the allocate
        // loop compares the remaining data against.
        this.maxRecordSize = recordUnitSize * this.maxUnitsPerRecord;
        this.idRebuildSupplier = idRebuildSupplier;
        this.blockLayoutVersion = blockLayoutVersion;
        final var allowFragmentation = config.get(BlockStorageSettings.big_value_store_fragmentation);
        this.idAllocationFlags =
                1 | (allowFragmentation ? 2 : 0);
    }

    /**
     * Fixes the unit size at MAX_RECORD_UNIT_SIZE. It derives the id slot distribution from how
     * many such units fit in one page payload, so that the allocated id ranges line up with
     * records per page.
     */
    static BigPropertyValueStore create(
            String databaseName,
            StoreFile storeFile,
            PageCache pageCache,
            IdGeneratorFactory idGeneratorFactory,
            boolean readOnly,
            CursorContextFactory contextFactory,
            Config config,
            Monitor monitor,
            ImmutableSet<OpenOption> openOptions,
            Function<CursorContext, FreeIds> idRebuildSupplier,
            BlockLayoutVersion blockLayoutVersion)
            throws IOException {
        final int recordSize = MAX_RECORD_UNIT_SIZE;
        final int recordsPerPage = recordsPerPageFrom(pageCache.pagePayloadSize(openOptions), recordSize);
        final int[] slotSizes = lowWasteGranularIdSlotSizes(recordsPerPage, SLOT_SIZE_GROWTH_FACTOR);
        final IdSlotDistribution idSlotDistribution = idSlotDistributionFrom(recordsPerPage, slotSizes);

        return new BigPropertyValueStore(
                databaseName,
                storeFile,
                pageCache,
                idGeneratorFactory,
                idSlotDistribution,
                readOnly,
                recordSize,
                contextFactory,
                config,
                monitor,
                openOptions,
                idRebuildSupplier,
                blockLayoutVersion);
    }

    /**
     * Prefers the injected supplier's free ids. It falls back to the superclass rebuild only when
     * the supplier returns null.
     */
    @Override
    protected FreeIds freeIdsForRebuild(CursorContext cursorContext, ProgressMonitorFactory progressMonitorFactory) {
        FreeIds freeIds = idRebuildSupplier.apply(cursorContext);
        return freeIds != null ? freeIds : super.freeIdsForRebuild(cursorContext, progressMonitorFactory);
    }

    /**
     * Writes records produced by allocate, each at its own id. A record that carries a specific
     * format version is written with that version from layoutVersion. A record tagged UNKNOWN is
     * written with versionIfNotSpecified.
     */
    public void write(
            PageCursor cursor,
            Iterable<BigPropertyValueRecord> records,
            BlockLayoutVersion layoutVersion,
            BlockFormatVersion versionIfNotSpecified,
            IdUpdateListener idUpdateListener,
            CursorContext cursorContext)
            throws IOException {
        for (BigPropertyValueRecord record : records) {
            long id = record.id();
            BlockByteBuffer data = record.buffer();
            write(
                    cursor,
                    id,
                    record.idSize(),
                    record.specificFormatVersion() != BlockFormatVersion.UNKNOWN.versionByte
                            ? layoutVersion.version(record.specificFormatVersion())
                            : versionIfNotSpecified,
                    data.array(),
                    0,
                    data.limit(),
                    idUpdateListener,
                    cursorContext);
        }
    }

    /**
     * Writes the layout header followed by the record buffer, then marks idSize ids starting at id
     * as used. The data begins with the format header, so the on-disk layout is the two layout
     * bytes followed by the buffer exactly as allocate built it.
     */
    private void write(
            PageCursor cursor,
            long id,
            int idSize,
            BlockFormatVersion version,
            byte[] data,
            int dataOffset,
            int dataSize,
            IdUpdateListener idUpdateListener,
            CursorContext cursorContext)
            throws IOException {
        goToId(cursor, id);
        // 0xFF << 7 is 0x7F80. After the cast to byte only the low eight bits remain, so this
        // writes FLAG_IN_USE together with the version byte, for example 0x80 | 0x03 gives 0x83.
        cursor.putByte((byte) (0xFF << Byte.SIZE - 1 | version.versionByte)); // inUse
        // The unit count byte. read and the scans use it to compute data lengths and to step to
        // the next record.
        cursor.putByte((byte) idSize);
        cursor.putBytes(data, dataOffset, dataSize);

        // Raises any error collected by the cursor before the ids are marked used, so a failed
        // write never marks its ids.
        checkPageCursorAfterInteraction(cursor, id);
        idUpdateListener.markId(idGenerator(), id, idSize, true, cursorContext);
    }

    /**
     * Marks each record of a chain as unused. Only the in-use bit is cleared; the record bytes
     * stay on the page.
     */
    public void delete(
            PageCursor cursor,
            Iterable<BigPropertyValueRecord> records,
            IdUpdateListener idUpdateListener,
            CursorContext cursorContext)
            throws IOException {
        for (BigPropertyValueRecord record : records) {
            delete(cursor, record.id(), record.idSize(), idUpdateListener, cursorContext);
        }
    }

    void delete(PageCursor cursor, long id, int idSize, IdUpdateListener idUpdateListener, CursorContext cursorContext)
            throws IOException {
        goToId(cursor, id);

        // The absolute getByte leaves the cursor offset at the record start, so the following
        // putByte overwrites the same layout version byte.
        byte header = cursor.getByte(cursor.getOffset());
        header &= ~FLAG_IN_USE;
        cursor.putByte(header);

        checkPageCursorAfterInteraction(cursor, id);
        idUpdateListener.markId(idGenerator(), id, idSize, false, cursorContext);
    }

    /**
     * Reads only the layout version byte of the record. It returns null when the id cannot be
     * positioned and UNKNOWN when the byte maps to no known version.
     */
    @VisibleForTesting
    public BlockFormatVersion getVersion(StoreCursors storeCursors, long recordId) {
        PageCursor cursor = readCursor(storeCursors);
        if (!positionCursor(cursor, recordId)) {
            return null;
        }
        return blockLayoutVersion.versionOrUnknown(cursor.getByte());
    }

    /**
     * Reassembles a whole value by following the chain from startId, checking the owner only on
     * the first record. Each record's header is decoded inside a shouldRetry loop, and its data is
     * then copied in a separate retry loop into a reusable buffer that grows as needed. The result
     * is flipped, so it holds exactly the total length given in the first record. Returns null
     * when a record id cannot be positioned.
     */
    @Override
    public BlockByteBuffer read(
            TrackedReusableBlockByteBuffer reusedBuffer,
            long expectedOwnerId,
            EntityType expectedOwnerType,
            StoreCursors storeCursors,
            long startId)
            throws IOException {
        PageCursor cursor = readCursor(storeCursors);
        // -1 means there is no next record. remainingBytesToRead starts as the total value length
        // and drops by each record's data length.
        long nextId = -1;
        int remainingBytesToRead = 0;
        int recordDataLength = 0;

        if (!positionCursor(cursor, startId)) {
            return null;
        }
        {
            int offset = cursor.getOffset();
            // Restarts from the same offset on every retry. The continue statements after
            // setCursorException jump to shouldRetry, and the exception is raised by
            // checkPageCursorAfterInteraction below.
            do {
                cursor.setOffset(offset);
                BlockFormatVersion version = blockLayoutVersion.versionOrUnknown(cursor.getByte());
                if (!blockLayoutVersion.validVersion(version)) {
                    cursor.setCursorException(version + " is not a valid version. Id: " + startId + ", offset: "
                            + offset);
                    continue;
                }

                // first record

                final int idSize = readIdSize(cursor);
                final byte header = cursor.getByte();

                if (!isFirst(header)) {
                    cursor.setCursorException(format("%d was expected to be first in chain, but wasn't", startId));
                    continue;
                }
                // The forward reference comes before the total length and the owner token,
                // matching the order in which allocate writes them.
                nextId = readNextId(cursor, header);
                remainingBytesToRead = getRemainingBytesToRead(cursor, header);

                final var ownerType = getEntityTypeFrom(header);
                final var ownerToken = decodeLongValue(getOwnerTokenSizeCode(header), cursor);
                if (!isOwnerValid(expectedOwnerId, expectedOwnerType, ownerToken, ownerType)) {
                    cursor.setCursorException(format(
                            "%d has a different owner expected:%s[%d] but was:%s[%d]",
                            startId, expectedOwnerType.name(), expectedOwnerId, ownerType, ownerToken));
                    continue;
                }

                // Data bytes left in the record after everything read so far. For example, with
                // idSize 2, an alignment of 64, and one-byte length and owner fields, the headers
                // take 2+1+6+1+1 = 11 bytes, leaving 128-11 = 117 bytes.
                recordDataLength = (recordAlignment * idSize) - (cursor.getOffset() - offset);
                if (isLast(header)) {
                    if (remainingBytesToRead > recordDataLength) {
                        cursor.setCursorException(format(
                                "%d with idSize:%d is marked as being last in chain, "
                                        + "but claims there are %d bytes left to read",
                                startId, idSize, remainingBytesToRead));
                        continue;
                    }
                    // A last record may have unused trailing space, so only the bytes still owed
                    // by the total length are taken.
                    recordDataLength = remainingBytesToRead;
                }
            } while (cursor.shouldRetry());
        }

        checkPageCursorAfterInteraction(cursor, startId);

        // The first allocation is min(total length, 524288) bytes. Longer values are handled by
        // grow in the loop below.
        BlockByteBuffer buffer = reusedBuffer.buffer(min(remainingBytesToRead, DEFENSIVE_INITIAL_READ_BUFFER_ALLOCATION_MAX_PAGES
                * 8192)); // there is a limit in place to avoid very large allocations
        copyFromCursorToBuffer(cursor, buffer, recordDataLength, startId);

        remainingBytesToRead -= recordDataLength;

        // here we worry about all the other records of this chain, but only if there's at least one more to read
        for (; remainingBytesToRead > 0; remainingBytesToRead -= recordDataLength) {
            if (nextId == -1) {
                throw new IllegalStateException(
                        format(
                                "Unexpected end of chain, chain started at %d with remaining bytes to read %d",
                                startId, remainingBytesToRead));
            }

            if (!positionCursor(cursor, nextId)) {
                return null;
            }

            long id = nextId;
            int offset = cursor.getOffset();
            do {
                cursor.setOffset(offset);

                // Only the first record's version is validated. Here the byte is read just to
                // advance past it.
                cursor.getByte(); // layout version, not checked for the rest of the chain

                final int idSize = readIdSize(cursor);
                final byte header = cursor.getByte();
                if (isFirst(header)) {
                    cursor.setCursorException(format(
                            "%d is marked as being first in chain, but should not be, chain started at %d",
                            nextId, startId));
                    continue;
                }

                nextId = readNextId(cursor, header);

                // Same formula as for the first record, but with only the layout header, the
                // format header and any forward reference before the data.
                recordDataLength = (recordAlignment * idSize) - (cursor.getOffset() - offset);
                if (isLast(header)) {
                    if (remainingBytesToRead > recordDataLength) {
                        cursor.setCursorException(format(
                                "%d with idSize:%d is marked as being last in chain, "
                                        + "but claims there are %d bytes left to read",
                                id, idSize, remainingBytesToRead));
                        continue;
                    }
                    recordDataLength = remainingBytesToRead;
                }
            } while (cursor.shouldRetry());

            checkPageCursorAfterInteraction(cursor, nextId);
            // Grows the buffer to hold the data already copied plus this record's data, before
            // copying.
            buffer = reusedBuffer.grow(buffer.position() + recordDataLength);
            copyFromCursorToBuffer(cursor, buffer, recordDataLength, nextId);
        }

        return buffer.flip();
    }

    /**
     * Rebuilds a value from in-memory record buffers, such as those made by allocate or read by
     * visitRecordChain. Those buffers start at the format header, without the layout header.
     * otherRecords resolves each forward reference, and a null result for a referenced id throws
     * IllegalStateException.
     */
    static BlockByteBuffer read(BigPropertyValueRecord record, LongFunction<BigPropertyValueRecord> otherRecords) {
        // Duplicates the buffers so that reading here leaves the records' own positions unchanged.
        BlockByteBuffer firstBuffer = record.buffer().duplicate();
        byte firstHeader = firstBuffer.get();
        boolean firstIsLast = isLast(firstHeader);
        long nextId = firstIsLast ? -1 : Bytes.get6BLong(firstBuffer);
        int totalLength = decodeIntValue(getTotalLengthSizeCode(firstHeader), firstBuffer);
        // The owner token must still be decoded, to move past it to the data.
        decodeLongValue(getOwnerTokenSizeCode(firstHeader), firstBuffer); // not used here

        if (firstIsLast) {
            // For a single-record chain the duplicate, now positioned at the data, is returned as
            // is, without copying.
            return firstBuffer;
        }

        // Sized from the total length stored in the first record. Each later record contributes
        // everything after its format header and forward reference.
        BlockByteBuffer buffer = BlockByteBuffer.allocate(totalLength);
        buffer.put(firstBuffer);

        // here we visit all the other records of this chain, but only if there's at least one more to read
        while (nextId != -1) {
            var nextRecord = otherRecords.apply(nextId);
            if (nextRecord == null) {
                throw new IllegalStateException(
                        format("'next' record %d missing from startId:%d", nextId, record.id()));
            }

            BlockByteBuffer nextBuffer = nextRecord.buffer().duplicate();
            byte nextHeader = nextBuffer.get();

            boolean nextIsLast = isLast(nextHeader);
            nextId = nextIsLast ? -1 : Bytes.get6BLong(nextBuffer);
            buffer.put(nextBuffer);
        }

        return buffer.flip();
    }

    /**
     * Replaces the owner token in the first record of a chain in place, keeping the chain's
     * layout. The owner type must match, and the new token must fit the width code the record was
     * written with, because widening it would shift the data behind it.
     */
    public void rewriteOwner(PageCursor cursor, long firstId, long ownerId, EntityType ownerType) throws IOException {
        goToId(cursor, firstId);
        // Skips the layout version byte and the unit count byte to reach the format header.
        cursor.setOffset(cursor.getOffset() + LAYOUT_HEADER_SIZE);
        byte header = cursor.getByte();
        if (!isFirst(header)) {
            throw new IllegalArgumentException("%d is not the first record of a chain".formatted(firstId));
        }
        if (getEntityTypeFrom(header) != ownerType) {
            throw new IllegalArgumentException(
                    "%d was written as owned by a %s, not a %s".formatted(firstId, getEntityTypeFrom(header), ownerType));
        }
        if (!isLast(header)) {
            cursor.setOffset(cursor.getOffset() + FORWARD_REFERENCE_SIZE);
        }
        // Skips the total length field. Its byte size follows from the size code in the header.
        cursor.setOffset(cursor.getOffset() + sizeOfIntSizeIndex(getTotalLengthSizeCode(header)));
        final var width = getOwnerTokenSizeCode(header);
        final var token = toOwnerToken(ownerId, ownerType);
        // Compares size codes, not byte counts. A larger code means the token would need more
        // bytes than were reserved.
        if (longValueSizeCode(token) > width) {
            throw new IllegalArgumentException("Owner %d of %d needs a wider token than the record was written with".formatted(ownerId, firstId));
        }
        encodeLongValue(token, width, cursor);
        checkPageCursorAfterInteraction(cursor, firstId);
    }

    /**
     * Opens a write cursor already positioned at the page of the id. The caller owns the cursor
     * and must close it. Throws UnderlyingStorageException when the id cannot be positioned.
     */
    public PageCursor openWriteCursorAtId(long id, CursorContext cursorContext) {
        PageCursor writeCursor = openWriteCursor(cursorContext);
        goToId(writeCursor, id);
        return writeCursor;
    }

    /**
     * Checks only the first record of a chain: that it is in use, has a valid version, is marked
     * first and has the expected owner. It also checks that its first data byte, masked with
     * maskForFirstDataByte, equals valueForFirstDataByte. Throws IOException when startId cannot
     * be positioned.
     */
    @Override
    public boolean validate(
            long expectedOwnerId,
            EntityType expectedOwnerType,
            StoreCursors storeCursors,
            long startId,
            byte maskForFirstDataByte,
            byte valueForFirstDataByte)
            throws IOException {
        long ownerToken = -1L;
        EntityType ownerType = null;

        byte firstDataByte = 0x00;
        PageCursor cursor = readCursor(storeCursors);

        if (!positionCursor(cursor, startId)) {
            throw new IOException(format("Unable to position the cursor for %d", startId));
        }
        boolean inUse;
        {
            int offset = cursor.getOffset();
            do {
                cursor.setOffset(offset);
                final var recordHeader = cursor.getByte();
                inUse = inUseFromHeader(recordHeader);
                // A record that is not in use ends the loop through shouldRetry. The method then
                // returns false without checking the owner.
                if (!inUse) {
                    continue;
                }
                BlockFormatVersion version = blockLayoutVersion.versionOrUnknown(recordHeader);
                if (!blockLayoutVersion.validVersion(version)) {
                    cursor.setCursorException(version + " is not a valid version. Id: " + startId + ", offset: "
                            + offset);
                    continue;
                }

                // first record

                readIdSize(cursor);
                final byte header = cursor.getByte();

                if (!isFirst(header)) {
                    cursor.setCursorException(format("%d was expected to be first in chain, but wasn't", startId));
                    continue;
                }
                readNextId(cursor, header);
                getRemainingBytesToRead(cursor, header);

                ownerType = getEntityTypeFrom(header);
                ownerToken = decodeLongValue(getOwnerTokenSizeCode(header), cursor);
                // The first data byte follows directly after the owner token.
                firstDataByte = cursor.getByte();

            } while (cursor.shouldRetry());
        }
        checkPageCursorAfterInteraction(cursor, startId);
        // The checks are ordered so that a record that is not in use never reaches isOwnerValid
        // with a null owner type.
        return inUse
                && isOwnerValid(expectedOwnerId, expectedOwnerType, ownerToken, ownerType)
                && (firstDataByte & maskForFirstDataByte) == valueForFirstDataByte;
    }

    /**
     * Only bit 2 is examined, so every header without it is read as a node owner.
     */
    public static EntityType getEntityTypeFrom(byte header) {
        return (header & HEADER_MASK_OWNER_TYPE) == 0 ? EntityType.NODE : EntityType.RELATIONSHIP;
    }

    /**
     * Decodes the total value length that follows the forward reference in a first record. The
     * cursor must be positioned just after that reference.
     */
    public static int getRemainingBytesToRead(PageCursor cursor, byte header) {
        return decodeIntValue(getTotalLengthSizeCode(header), cursor);
    }

    /**
     * Two-bit code from bits 4 and 5. The unsigned shift and the mask drop any sign extension from
     * the byte.
     */
    private static byte getTotalLengthSizeCode(byte header) {
        return (byte) (header >>> TOTAL_LENGTH_MARK_SHIFT & 0b11);
    }

    private static byte getOwnerTokenSizeCode(byte header) {
        return (byte) (header >>> OWNER_MARK_SHIFT & 0b11);
    }

    /**
     * Copies numBytes from the cursor into the buffer's backing array at the buffer's position,
     * retrying from the marked offset until the page read is consistent. The limit is opened to
     * the full capacity first, so that the position can then be set past the old limit.
     */
    private static void copyFromCursorToBuffer(PageCursor cursor, BlockByteBuffer buffer, int numBytes, long ref)
            throws IOException {
        int offset = buffer.position();
        buffer.limit(buffer.capacity());
        cursor.mark();
        do {
            cursor.setOffsetToMark();
            cursor.getBytes(buffer.array(), offset, numBytes);
        } while (cursor.shouldRetry());
        checkPageCursorAfterInteraction(cursor, ref);
        buffer.position(offset + numBytes);
    }

    /**
     * Reads the six-byte forward reference only for records not marked last. Otherwise it returns
     * -1 and leaves the cursor where it is.
     */
    private static long readNextId(PageCursor cursor, byte header) {
        return isLast(header) ? -1 : Bytes.get6BLong(cursor);
    }

    private static boolean inUseFromHeader(byte header) {
        return (header & FLAG_IN_USE) != 0;
    }

    private static boolean isFirst(byte header) {
        return (header & HEADER_MARK_FIRST) != 0;
    }

    public static boolean isLast(byte header) {
        return (header & HEADER_MARK_LAST) != 0;
    }

    /**
     * Reads the unit count as an unsigned byte, so counts from 128 to 255 are not read as
     * negative.
     */
    private static int readIdSize(PageCursor cursor) {
        return (int) cursor.getByte() & 0xFF;
    }

    /**
     * Node ids are stored as they are, while relationship ids are stored in RelationshipId's
     * compact form. The stored token is therefore only comparable for the same owner type.
     */
    public static long toOwnerToken(long ownerId, EntityType ownerType) {
        if (ownerType == EntityType.NODE) {
            return ownerId;
        }
        return RelationshipId.toCompact(ownerId);
    }

    static boolean isOwnerValid(
            long expectedOwnerId, EntityType expectedOwnerType, long ownerToken, EntityType ownerType) {
        // An expected owner id of -1 accepts any owner.
        if (expectedOwnerId == -1L) {
            return true;
        }
        if (expectedOwnerType != ownerType) {
            return false;
        }
        return toOwnerToken(expectedOwnerId, expectedOwnerType) == ownerToken;
    }

    @VisibleForTesting
    BigPropertyValueRecords allocate(
            long ownerNodeIdOrRelationshipId,
            EntityType ownerType,
            BlockByteBuffer data,
            CursorContext cursorContext,
            MemoryTracker memoryTracker) {
        return allocate(ownerNodeIdOrRelationshipId, ownerType, data, this::idGenerator, cursorContext, memoryTracker);
    }

    @Override
    public BigPropertyValueRecords allocate(
            long ownerNodeIdOrRelationshipId,
            EntityType ownerType,
            BlockByteBuffer data,
            IdSequenceProvider idSequenceProvider,
            CursorContext cursorContext,
            MemoryTracker memoryTracker) {
        return allocate(
                ownerNodeIdOrRelationshipId,
                ownerType,
                data,
                () -> idSequenceProvider.getIdSequence(BlockStoreIdType.BIG_PROPERTY_VALUE),
                cursorContext,
                memoryTracker);
    }

    /**
     * Splits the remaining bytes of data into a chain of record buffers, with ids taken from the
     * supplied id sequence. Records are not written here: the buffers go to write. The first
     * record gets the first mark, the length and the owner token. Every record except the last
     * leaves a six-byte gap that is filled with the id of the following record once that record is
     * allocated.
     */
    @VisibleForTesting
    BigPropertyValueRecords allocate(
            long ownerNodeIdOrRelationshipId,
            EntityType ownerType,
            BlockByteBuffer data,
            Supplier<IdSequence> idSequenceProvider,
            CursorContext cursorContext,
            MemoryTracker memoryTracker) {
        final int totalLength = data.remaining();
        List<BigPropertyValueRecord> records = new ArrayList<>();
        IdSequence idSequence = idSequenceProvider.get();

        final byte totalLengthSizeCode = intValueSizeCode(totalLength);
        final long ownerToken = toOwnerToken(ownerNodeIdOrRelationshipId, ownerType);
        final byte ownerTokenSizeCode = longValueSizeCode(ownerToken);

        int i = 0;
        // Each pass builds one record and consumes as much data as fits in it, so the loop stops
        // once the data has been fully copied.
        while (data.hasRemaining()) {
            byte header = 0;
            final boolean isFirst = i == 0;
            int additionalHeaderSize = 0;
            if (isFirst) {
                header |= HEADER_MARK_FIRST;
                header |= totalLengthSizeCode << TOTAL_LENGTH_MARK_SHIFT;
                header |= ownerTokenSizeCode << OWNER_MARK_SHIFT;
                header |= ownerType == EntityType.RELATIONSHIP ? HEADER_MASK_OWNER_TYPE : 0;
                // The extra bytes in the first record taken by the length field and the owner
                // token, whose sizes follow from their size codes.
                additionalHeaderSize =
                        sizeOfIntSizeIndex(totalLengthSizeCode) + VByte.sizeOfLongSizeIndex(ownerTokenSizeCode);
            }

            // For example, with 100 bytes left and one byte each for the length and the owner
            // token, the first record wants 100+2+1+2 = 105 bytes, measured without the forward
            // reference.
            int desiredSize =
                    data.remaining() + LAYOUT_HEADER_SIZE + FORMAT_HEADER_SIZE + additionalHeaderSize; // includes the headers
            int possibleSize = min(desiredSize, maxRecordSize); // the maximum possible size

            // True only when the remaining data plus the headers fit within maxRecordSize.
            final boolean isLast = desiredSize == possibleSize;

            // A last record asks for the fewest units that hold desiredSize, rounded up to a slot
            // size. For 105 bytes and 64-byte units, (105-1)/64+1 = 2 units before rounding. Any
            // other record asks for maxUnitsPerRecord units.
            final int desiredIdSize = isLast // if it is the last, tune down the record to the smallest possible fit
                    ? nearestHigherSlotSize((possibleSize - 1) / recordUnitSize + 1)
                    : maxUnitsPerRecord; // otherwise use the maximum record size
            final IdSequence.ConsecutiveId consecutiveId =
                    idSequence.nextConsecutiveIdRange(desiredIdSize, idAllocationFlags, cursorContext);

            long id = consecutiveId.id();
            int idSize = consecutiveId.numberOfIds();
            // The id sequence may return fewer ids than requested. The record is then not marked
            // last, keeps a forward reference, and the loop continues with the data that did not
            // fit.
            final boolean actuallyLast = isLast && (idSize >= desiredIdSize);
            // makes sure that if the current record is last and has the size requested, it is also marked last
            final int bufferSize = idSize * recordUnitSize - LAYOUT_HEADER_SIZE;
            memoryTracker.allocateHeap(bufferSize);
            BlockByteBuffer buffer = BlockByteBuffer.allocate(bufferSize);

            if (actuallyLast) {
                header |= HEADER_MARK_LAST;
            }
            buffer.put(header);
            if (!actuallyLast) {
                // Skips six bytes at offset FORMAT_HEADER_SIZE. The next record fills them through
                // put6BLong on this buffer.
                buffer.position(buffer.position() + FORWARD_REFERENCE_SIZE); // keep gap in place for forward reference
            }
            if (isFirst) {
                encodeIntValue(totalLength, totalLengthSizeCode, buffer);
                encodeLongValue(ownerToken, ownerTokenSizeCode, buffer);
            }

            // copy no more data than fits in the remaining space of the record buffer
            int prevLimit = data.limit();
            // data limit needs to change because put() below uses the limit
            data.limit(Integer.min(prevLimit, data.position() + buffer.remaining()));
            // Copies min(data left, space left in the record), because the data limit was lowered
            // just before.
            buffer.put(data);
            data.limit(prevLimit); // limit reconstituted to be usable in the next record iteration and for the caller
            // The limit now marks the bytes written. write passes this limit as the length to
            // store.
            buffer.flip();

            memoryTracker.allocateHeap(BigPropertyValueRecord.SHALLOW_SIZE);
            records.add(new BigPropertyValueRecord(id, idSize, BlockFormatVersion.UNKNOWN.versionByte, buffer));

            if (i > 0) {
                // Patches the gap of the previous record at offset 1, right after its format
                // header, so the chain links run from the first record to the last.
                Bytes.put6BLong(records.get(i - 1).buffer(), id, FORMAT_HEADER_SIZE);
                // the previous record now references this one as its next record
            }
            i++;
        }
        memoryTracker.releaseHeap(data.capacity());

        return new BigPropertyValueRecords(records);
    }

    /**
     * Concatenates the record buffers of a chain into a single buffer sized from the total length
     * in the first record. It reads the record buffers in place, advancing their positions and
     * trimming the limit of the last one, so they cannot be read again from the start afterwards.
     */
    static BlockByteBuffer chainToBigBuffer(Iterable<BigPropertyValueRecord> recordChain) {
        assert recordChain.iterator().hasNext();

        BlockByteBuffer bigBuffer = null;
        for (BigPropertyValueRecord record : recordChain) {
            BlockByteBuffer recordBuffer = record.buffer();
            byte header = recordBuffer.get(); // the header value
            if (!isLast(header)) {
                Bytes.get6BLong(recordBuffer);
            } // the nextId, we are not really interested in that

            if (bigBuffer == null) {
                assert isFirst(header);
                int totalSize = decodeIntValue(getTotalLengthSizeCode(header), recordBuffer);
                bigBuffer = BlockByteBuffer.wrap(new byte[totalSize]);
                decodeLongValue((byte) (header >>> OWNER_MARK_SHIFT & 0b11), recordBuffer); // not used here
            }
            // Trims the last record to the bytes still missing from the total. For example, a
            // 126-byte buffer with 20 bytes still owed stops after those 20 bytes.
            if (isLast(header)) { // in the last record the size of the capacity may well be longer than the actual data
                // we have to position the limit accordingly
                recordBuffer.limit(recordBuffer.position() + bigBuffer.remaining());
            }
            bigBuffer.put(recordBuffer);
        }
        bigBuffer.flip();

        return bigBuffer;
    }

    @Override
    int freeIdsInPage(PageCursor cursor, long baseId, long[] foundIds) {
        int foundIdsCursor = 0;
        int idSize;
        for (int i = 0; i < recordUnitsPerPage; i += idSize) {
            cursor.setOffset(i * recordAlignment);
            final byte layoutHeader = cursor.getByte();
            // A unit count of 0 would leave i unchanged on every pass of the loop.
            idSize = max(1, readIdSize(cursor)); // a value of zero would make the scan go on forever.
            if (!inUseFromHeader(layoutHeader)) {
                for (int j = 0; j < idSize; j++) {
                    if (foundIdsCursor >= foundIds.length) {
                        cursor.setCursorException("Unreasonable amount of free IDs in page " + cursor.getCurrentPageId());
                        return foundIds.length;
                    } else {
                        // Ids are numbered relative to the page's first id, baseId, with i being
                        // the unit offset within the page.
                        foundIds[foundIdsCursor++] = baseId + i + j;
                    }
                }
            }
        }
        return foundIdsCursor;
    }

    /**
     * @param fromInclusive first block record ID.
     * @param toExclusive first record id after the actual last.
     */
    private record Range(long fromInclusive, long toExclusive) {
        /**
         * True when id equals the first id of the range, meaning a scan at that id can jump over
         * the whole range.
         */
        boolean adjoinsStart(long id) {
            return id == fromInclusive;
        }

        /**
         * True when id directly follows the range, so a record starting there can extend the
         * range.
         */
        boolean adjoinsEnd(long id) {
            return id == toExclusive;
        }

        /**
         * True when the range ends at or before id, meaning the whole range lies behind the scan
         * position.
         */
        boolean isBefore(long id) {
            return id >= toExclusive;
        }

        /**
         * True when the range starts after id, meaning it still lies ahead of the scan position.
         */
        boolean isAfter(long id) {
            return id < fromInclusive;
        }

        Range extend(long count) {
            return new Range(fromInclusive, toExclusive + count);
        }
    }

    /**
     * Scans every chain from id 0 up to the highest written id.
     */
    public void visitAllRecordChains(
            StoreCursors storeCursors, boolean tagWithSpecificVersion, RecordChainVisitor visitor) {
        visitAllRecordChains(storeCursors, tagWithSpecificVersion, visitor, 0L, getHighWrittenId());
    }

    /**
     * @param storeCursors the store cursors in use,
     * @param tagWithSpecificVersion if the visitor must be sent the layout version as stored on disk or UNKNOWN.
     * @param visitor receiver of the visit calls (see {@link RecordChainVisitor}).
     * @param fromId first record id, included in the scan. Must be a multiple of the record units per page.
     * @param toId first record id not included in the scan.
     */
    public void visitAllRecordChains(
            StoreCursors storeCursors,
            boolean tagWithSpecificVersion,
            RecordChainVisitor visitor,
            long fromId,
            long toId) {
        // Ranges must start on a page boundary. For example, with 128 units per page, 256 is
        // accepted and 300 is rejected.
        Preconditions.checkArgument(
                fromId % recordUnitsPerPage == 0,
                "fromId must be a multiple of recordUnitsPerPage:%d, but was:%d",
                recordUnitsPerPage,
                fromId);
        Preconditions.checkArgument(toId > fromId, "toId:%d must be larger than fromId:%d", toId, fromId);

        MutableList<Range> inUseBlocks = Lists.mutable.empty();
        // wrap the visitor to gather the in use blocks
        visitor = new InUseBlocksTrackingVisitor(inUseBlocks, visitor);

        PageCursor cursor = readCursor(storeCursors);
        try {
            long recordId = fromId;
            final var idGenerator = idGenerator();
            try (var idsIterator = idGenerator.notUsedIdsIterator(fromId, toId)) {
                while (idsIterator.hasNext()) {
                    final long nextFree = idsIterator.next();
                    // Ids from recordId up to the next free id may hold chains, so they are
                    // scanned. The free id itself is then stepped over.
                    if (nextFree != recordId) { // there are records before the next free id
                        recordId = visitChainsBetweenRecords(
                                cursor, recordId, nextFree, inUseBlocks, tagWithSpecificVersion, visitor);
                    }
                    recordId = nextFree + 1;
                }
            }
            // catches the remaining blocks
            final var blockStart = recordId;
            // Used to report a chain whose records, as scanned, run past the highest written id.
            final var highId = idGenerator.getHighestWritten() + 1;
            recordId = visitChainsBetweenRecords(cursor, recordId, toId, inUseBlocks, tagWithSpecificVersion, visitor);
            if (recordId > highId) {
                visitor.error(
                        new IOException("The record chain [ %d , %d ] spans past the high ID %d"
                                .formatted(blockStart, recordId - 1, highId)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Visits a single chain from its first id, copying every record's bytes into freshly allocated
     * buffers charged to memoryTracker. Chain structure errors are reported through the visitor.
     * An id of -1 visits nothing.
     */
    void visitRecordChain(
            StoreCursors storeCursors,
            long id,
            boolean tagWithSpecificVersion,
            RecordChainVisitor visitor,
            MemoryTracker memoryTracker) {
        if (id == -1) {
            return;
        }
        PageCursor cursor = readCursor(storeCursors);
        try {
            visitRecordChain(cursor, id, false, tagWithSpecificVersion, visitor, memoryTracker);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The usable bytes of a one-unit record after both headers: 64 - 2 - 1 = 61 for the unit size
     * set by create.
     */
    public int recordUnitDataSize() {
        return recordUnitSize - LAYOUT_HEADER_SIZE - FORMAT_HEADER_SIZE;
    }

    /**
     * Scans ids from recordId up to nextFree. Each position either jumps over a block already
     * recorded as visited or visits the chain assumed to start there. Returns the id where the
     * scan stopped, which may be past nextFree when the last record crossed it.
     */
    private long visitChainsBetweenRecords(
            PageCursor cursor,
            long recordId,
            long nextFree,
            MutableList<Range> inUseBlocks,
            boolean tagWithSpecificVersion,
            RecordChainVisitor visitor)
            throws IOException {
        // Drops the recorded blocks that lie wholly behind recordId, so that the first remaining
        // block is the next one the scan can meet.
        clearPreviousInUseBlocks(recordId, inUseBlocks);
        while (recordId < nextFree) { // scan the records up to the next free id, skipping already visited blocks
            if (!inUseBlocks.isEmpty() && inUseBlocks.get(0).adjoinsStart(recordId)) {
                recordId = inUseBlocks.remove(0).toExclusive();
            } else {
                recordId = visitRecordChain(
                        cursor, recordId, true, tagWithSpecificVersion, visitor, EmptyMemoryTracker.INSTANCE);
            }
        }
        return recordId;
    }

    /**
     * Follows one chain from id, passing each record to the visitor, and returns the id just after
     * the first record. That return value is what full scans use as their next scan position. In
     * full-scan mode, first/last mismatches are not treated as errors, no record bytes are copied,
     * and a record that is not marked first ends the visit right away, so chain members met during
     * the scan are skipped.
     */
    private long visitRecordChain(
            PageCursor cursor,
            long id,
            boolean runningFullScan,
            boolean tagWithSpecificVersion,
            RecordChainVisitor visitor,
            MemoryTracker memoryTracker)
            throws IOException {
        final long startId = id;
        // Stays 1 if the first record cannot be read at all, so a scan still moves forward by at
        // least one id.
        int idSizeOfFirst = 1;
        long ownerToken = -1L;
        // Set to false after the first record has been accepted. It decides which header checks
        // and decodes apply to each record.
        boolean expectingFirst = true;

        int payloadSize = 0;
        int remainingBytesToRead = 0;
        EntityType ownerType = null;
        BlockByteBuffer buffer = null;
        MutableLongSet visitedRecordIds = null;
        // set when the first record of the chain could not be read
        boolean firstRecordFailed = false;
        for (long nextId; id != -1; id = nextId) {
            byte header = 0; // start empty to avoid unintended usages from undetected failures.
            nextId = -1;
            int idSize = 0;

            goToId(cursor, id);

            final int offset = cursor.getOffset();
            int headerSize = 0;
            boolean first = false;
            byte externalValueType = -1;
            boolean isArray = false;
            BlockFormatVersion version;
            boolean inUse;
            do {
                cursor.setOffset(offset);
                final var headerByte = cursor.getByte();
                version = blockLayoutVersion.versionOrUnknown(headerByte);
                inUse = (headerByte & FLAG_IN_USE) != 0;
                idSize = readIdSize(cursor);
                // Taken before the version check, so that even a record with an invalid version
                // gives the scan a size to step over.
                if (expectingFirst) {
                    idSizeOfFirst = idSize;
                }
                if (!blockLayoutVersion.validVersion(version)) {
                    cursor.setCursorException(version + " is not a valid version. Id: " + id + ", offset: " + offset);
                    continue;
                }

                header = cursor.getByte();
                first = isFirst(header);

                if (first != expectingFirst && !runningFullScan) {
                    String message = expectingFirst
                            ? format("%d was expected to be first in chain, but wasn't", id)
                            : format(
                                    "%d is marked as being first in chain, but should not be, chain started at %d",
                                    id, startId);
                    cursor.setCursorException(message);
                    continue;
                }

                nextId = readNextId(cursor, header);

                if (first) {
                    remainingBytesToRead = getRemainingBytesToRead(cursor, header);
                    ownerToken = decodeLongValue(getOwnerTokenSizeCode(header), cursor);
                    ownerType = getEntityTypeFrom(header);
                    // Peeks at the type bits at the start of the value data without moving the
                    // offset, so the data can still be copied from its start.
                    final int typeBits = keepTypeBits(cursor);
                    externalValueType = PropertyValueFormat.externalType(typeBits);
                    isArray = PropertyValueFormat.isArrayType(typeBits);
                }
                // Bytes after the layout header up to the data start: the format header, plus the
                // forward reference and, in a first record, the length and owner fields.
                headerSize = cursor.getOffset() - offset - LAYOUT_HEADER_SIZE;
                if (isLast(header)) {
                    // A last record holds exactly the bytes still owed, which may be less than its
                    // units could hold.
                    payloadSize = remainingBytesToRead;
                } else {
                    payloadSize = (recordAlignment * idSize) - (cursor.getOffset() - offset);
                }
            } while (cursor.shouldRetry());
            // Moves the cursor back so that the copy starts at the format header, giving the same
            // buffer layout that allocate produces and that read(record, otherRecords) expects.
            cursor.setOffset(cursor.getOffset() - headerSize); // back to just after the layout header, for copying.

            try {
                checkPageCursorAfterInteraction(cursor, id);
            } catch (IOException e) {
                // Noted only for the first record, because the full-scan recovery below depends on
                // how much of the first record can be trusted.
                firstRecordFailed = expectingFirst;
                visitor.error(e);
                break;
            }

            // Reached without an exception only in full-scan mode, when the scanned id holds a
            // chain member and not a chain start.
            if (expectingFirst && !first) {
                break; // failure here
            }

            if (!runningFullScan) {
                var capacity = payloadSize + headerSize;
                memoryTracker.allocateHeap(capacity);
                buffer = BlockByteBuffer.allocate(capacity);
                copyFromCursorToBuffer(cursor, buffer, payloadSize + headerSize, id);
                buffer.flip();
            }
            // For the last record this reaches 0, since its payload was set to the remaining
            // bytes.
            remainingBytesToRead -= payloadSize;

            memoryTracker.allocateHeap(BigPropertyValueRecord.SHALLOW_SIZE);
            if (expectingFirst) {
                expectingFirst = false;
                visitor.ownerToken(ownerToken, ownerType, inUse, externalValueType, isArray);
            }
            visitor.accept(
                    new BigPropertyValueRecord(
                            id,
                            idSize,
                            tagWithSpecificVersion ? version.versionByte : BlockFormatVersion.UNKNOWN.versionByte,
                            buffer),
                    nextId);
            // if the next record has previously been visited then we have a loop.
            if (nextId != -1) {
                // The set is created only when a chain has more than one record and starts with
                // the current id, so single-record chains allocate nothing.
                if (visitedRecordIds == null) {
                    visitedRecordIds = LongSets.mutable.empty();
                    visitedRecordIds.add(id);
                }
                // A next id already seen means the chain links loop. It is reported once and the
                // walk stops.
                if (!visitedRecordIds.add(nextId)) {
                    visitor.error(new IOException("Found loop in record chain starting at " + startId));
                    break;
                }
            }
        }
        if (firstRecordFailed && runningFullScan) {
            // First id of the following page. For example, with 128 units per page, startId 130
            // gives (130/128+1)*128 = 256.
            var nextPageStart = (startId / recordUnitsPerPage + 1) * recordUnitsPerPage;
            // the id size of a failed record can't be trusted if it is out of range or crosses the page boundary
            var idSizeIsSane =
                    (idSizeOfFirst >= 1 && idSizeOfFirst <= maxUnitsPerRecord) && (startId + idSizeOfFirst <= nextPageStart);
            if (!idSizeIsSane) {
                return nextPageStart; // in the case of a garbled record, we still want to move forward.
            }
        }
        // After a readable first record, the scan moves on by that record's unit count, even
        // though the rest of the chain lies elsewhere.
        return startId + idSizeOfFirst;
    }

    /**
     * Reads the type bits through a wrapper around the cursor, then restores the offset whether or
     * not the read throws.
     */
    private int keepTypeBits(PageCursor cursor) {
        final var offset = cursor.getOffset();
        try {
            return PropertyValueFormat.readTypeBits(ReadBuffer.wrap(cursor));
        } finally {
            cursor.setOffset(offset);
        }
    }

    /**
     * Counts the records smaller than maxUnitsPerRecord across all chains. The degree is 1 minus
     * the share of those records that end a chain. For example, 10 small records of which 8 are
     * last give 1 - 8/10 = 0.2. When no record is small, both figures are 0/0 and so NaN.
     */
    FragmentationStats fragmentationDegree(StoreCursors cursors) {
        final MutableLong numSmallRecords = new MutableLong(); // the ones whose #unit=#idSlot<max
        final MutableLong numLastRecords = new MutableLong(); // the small records that end a chain
        final MutableLong numSmallRecordUnits = new MutableLong();

        visitAllRecordChains(cursors, false, (record, nextId) -> {
            if (record.idSize() < maxUnitsPerRecord) {
                numSmallRecords.increment();
                numSmallRecordUnits.add(record.idSize());
                if (nextId == -1) {
                    numLastRecords.increment();
                }
            }
        });
        double fragmentationDegree = 1.0 - numLastRecords.doubleValue() / numSmallRecords.doubleValue();
        double averageRecordUnitSize = numSmallRecordUnits.doubleValue() / numSmallRecords.doubleValue();
        return new FragmentationStats(fragmentationDegree, averageRecordUnitSize);
    }

    /**
     * Wraps the caller's visitor. Before delegating, it merges the id range of every accepted
     * record into inUseBlocks, extending the last range when the record directly follows it.
     */
    private record InUseBlocksTrackingVisitor(MutableList<Range> inUseBlocks, RecordChainVisitor visitor)
            implements RecordChainVisitor {
        @Override
        public void ownerToken(
                long ownerId, EntityType ownerType, boolean inUse, byte externalType, boolean isArray) {
            visitor.ownerToken(ownerId, ownerType, inUse, externalType, isArray);
        }

        @Override
        public void accept(BigPropertyValueRecord record, long nextId) {
            long id = record.id();
            final var range = inUseBlocks.getLast();
            // getLast returns null on an empty list, so the first record accepted always starts a
            // new range.
            if (range != null && range.adjoinsEnd(id)) {
                inUseBlocks.set(inUseBlocks.size() - 1, range.extend(record.idSize()));
            } else {
                inUseBlocks.add(new Range(id, id + record.idSize()));
            }
            visitor.accept(record, nextId);
        }

        @Override
        public void error(IOException e) throws IOException {
            visitor.error(e);
        }
    }

    /**
     * Walks the ranges from the front, removing those that end at or before currentId. It stops at
     * the first range that starts after currentId, so later ranges are never examined.
     */
    private static void clearPreviousInUseBlocks(long currentId, List<Range> inUseBlocks) {
        var iterator = inUseBlocks.iterator();
        while (iterator.hasNext()) {
            final var range = iterator.next();
            if (range.isBefore(currentId)) {
                iterator.remove();
            }
            if (range.isAfter(currentId)) {
                break;
            }
        }
    }

    /**
     * Positions the cursor at the page and the in-page offset of the id. Returns false when the id
     * cannot be reached.
     */
    private boolean positionCursor(PageCursor cursor, long id) {
        return positionCursor(cursor, idPage(id), idOffset(id));
    }

    /**
     * Turns a failed positioning into an UnderlyingStorageException, for callers that need the id
     * to exist.
     */
    private void goToId(PageCursor cursor, long id) {
        if (!positionCursor(cursor, id)) {
            throw new UnderlyingStorageException("BigProperty ID " + id + " does not exist");
        }
    }
}
