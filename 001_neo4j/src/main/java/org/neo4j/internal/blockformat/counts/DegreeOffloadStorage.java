/*
 * Stores older degree entries in version-storage blocks that form a linked list. Each block holds
 * a header (tail sum, tail max tx id and next pointer), a short entry count and the serialized
 * entries. flushBlock allocates a block under a visibility boundary and writes a header and a
 * slice of entries. readBlock decodes the full entry list, while readBlockSum only adds up the
 * deltas the reader can see. Both reads restart from a cursor mark while shouldRetry asks for it,
 * and a bad count or out-of-order entries are raised as cursor exceptions once the read is stable.
 */
package org.neo4j.internal.blockformat.counts;

import static org.neo4j.internal.blockformat.counts.DegreeSerialization.writeEntry;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.readVLong;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.readZigZagVLong;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.neo4j.internal.blockformat.counts.BlockDegree.FullDegree;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

/**
 * Internal linked list of offload blocks where older entries are moved to.
 */
final class DegreeOffloadStorage {
    /**
     * Three longs and a short, 26 bytes, before the first entry.
     */
    static final int BLOCK_HEADER_SIZE = Long.BYTES /* tail sum */
            + Long.BYTES /* tail max tx id */
            + Long.BYTES /* next pointer */
            + Short.BYTES; /* entry count */

    private DegreeOffloadStorage() {}

    record BlockHeader(long tailSum, long tailMaxTxId, long nextPointer) {
        static final BlockHeader EMPTY = new BlockHeader(0, 0, 0);

        static BlockHeader read(PageCursor cursor) {
            return new BlockHeader(cursor.getLong(), cursor.getLong(), cursor.getLong());
        }

        void write(PageCursor cursor) {
            cursor.putLong(tailSum);
            cursor.putLong(tailMaxTxId);
            cursor.putLong(nextPointer);
        }
    }

    record OffloadedBlock(BlockHeader header, FullDegree entries) {}

    record OffloadedBlockSum(BlockHeader header, long sum) {}

    /**
     * An upper bound on entries per block: the space left after the header divided by the smallest
     * possible entry. Reads reject any count above it.
     */
    static int maxEntriesCount(VersionStorageAccessor accessor) {
        return (accessor.maxAreaSize() - BLOCK_HEADER_SIZE) / DegreeSerialization.MIN_ENTRY_SIZE;
    }

    /**
     * Writes entries from..from+count-1 of deltas. The size argument must cover the header, the
     * count and those entries, because it alone decides how much is allocated. Returns the new
     * block's pointer.
     */
    static long flushBlock(
            VersionStorageAccessor accessor,
            long visibilityBoundary,
            BlockHeader tail,
            FullDegree deltas,
            int from,
            int count,
            int size)
            throws IOException {
        // write into new block
        final long pointer = accessor.allocate(visibilityBoundary, size);
        try (PageCursor cursor = accessor.writer(pointer, visibilityBoundary)) {
            tail.write(cursor);
            cursor.putShort((short) count);
            for (int i = from; i < from + count; i++) {
                writeEntry(cursor, deltas, i);
            }
        }
        return pointer;
    }

    /**
     * Reads block, retrieve both header and entries. The read is stable.
     *
     * @param maxCount maximum possible number of entries in the block, the block will be invalid if count is found to be bigger
     */
    static OffloadedBlock readBlock(VersionStorageAccessor accessor, long pointer, int maxCount) {
        try (PageCursor cursor = accessor.reader(pointer)) {
            FullDegree entries = null;
            BlockHeader header;
            // Each retry rereads the whole block from this mark.
            cursor.mark();
            do {
                cursor.setOffsetToMark();
                header = BlockHeader.read(cursor);
                int count = cursor.getShort();
                // Checked before the Builder is sized by count, so a torn or corrupt count never
                // drives allocation or the loop.
                if (count >= 0 && (count <= maxCount)) {
                    var builder = new FullDegree.Builder(count);
                    boolean ordered = true;
                    // Stops at the first entry the builder rejects as out of order, so a torn read
                    // ends early.
                    for (int i = 0; i < count && ordered; i++) {
                        long txId = cursor.getLong();
                        long chunkId = readVLong(cursor);
                        long delta = readZigZagVLong(cursor);
                        ordered = builder.add(txId, chunkId, delta);
                    }
                    if (!ordered) {
                        // Recorded on the cursor instead of thrown, so a retry can still succeed.
                        // It surfaces only if the final attempt also fails.
                        cursor.setCursorException("Degree entries are not sorted by unique transaction id");
                    } else {
                        entries = builder.build();
                    }
                } else {
                    cursor.setCursorException("Invalid count " + count);
                }
            } while (cursor.shouldRetry());
            // Throws if the last attempt had an error, so a returned block always has non-null
            // entries.
            cursor.checkAndClearCursorException();
            cursor.checkAndClearBoundsFlag();
            return new OffloadedBlock(header, entries);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads tail sum for a block. The read is stable.
     */
    static OffloadedBlockSum readBlockSum(
            VersionStorageAccessor accessor, long pointer, CursorContext cursorContext, int maxCount) throws IOException {
        long visibleSum;
        BlockHeader header;
        try (PageCursor cursor = accessor.reader(pointer)) {
            cursor.mark();
            do {
                cursor.setOffsetToMark();
                // Reset on every attempt, so a retried read does not add sums from an earlier
                // attempt.
                visibleSum = 0L;
                header = BlockHeader.read(cursor);
                int count = cursor.getShort();
                if (count >= 0 && (count <= maxCount)) {
                    for (int i = 0; i < count; i++) {
                        // Unlike readBlock, this decodes the stored transaction id before use,
                        // because it is compared for visibility.
                        long txId = FullDegree.decodeTxId(cursor.getLong());
                        @SuppressWarnings("unused")
                        var chunkId = readVLong(cursor);
                        final var delta = readZigZagVLong(cursor);
                        // Only deltas from transactions visible to this cursor context count. For
                        // example, entries +3 and +2 where the second transaction is not visible
                        // give a sum of 3.
                        if (!cursorContext.isNotVisibleVersion(txId)) {
                            visibleSum += delta;
                        }
                    }
                } else {
                    cursor.setCursorException("Invalid count " + count);
                }
            } while (cursor.shouldRetry());
            cursor.checkAndClearCursorException();
            cursor.checkAndClearBoundsFlag();
        }
        return new OffloadedBlockSum(header, visibleSum);
    }
}
