/*
 * Keeps one packed long per node of the current node id range, holding a 12-bit counter in the top
 * bits and a relationship pointer plus one in the low 52 bits. setRange must be called before
 * writeRelationshipPointer or newScanner, because both turn absolute node ids into cache indexes
 * through the current range. Writers update slots with compare-and-set, so several threads can
 * update the same node's slot. A Scanner then walks a sub-span of the range and reads the packed
 * values back.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;

import org.neo4j.internal.batchimport.cache.LongArray;
import org.neo4j.internal.batchimport.cache.NumberArrayFactory;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.util.Preconditions;
import org.neo4j.util.VisibleForTesting;

class NodeRangeData implements Closeable {
    static final int SIZE_PER_NODE = Long.BYTES;

    private static final int NUMBER_OF_COUNTER_BITS = 12;

    private static final int NUMBER_OF_POINTER_BITS = 52;

    /**
     * Largest counter that fits in 12 bits, 4095.
     */
    static final int MAX_COUNTER_VALUE = (int) ((1L << NUMBER_OF_COUNTER_BITS) - 1);

    /**
     * The pointer is stored as pointer + 1, so 2^52 - 2 is the largest value that still fits in 52
     * bits, and -1 is stored as 0.
     */
    static final long MAX_POINTER_VALUE = (1L << NUMBER_OF_POINTER_BITS) - 2;

    private static final int NUMBER_OF_RELS_PTR_BITS = 52;

    static long relationshipPointerFromRangeData(long rangeData) {
        return relationshipPointerFromRangeData(rangeData, false);
    }

    static long relationshipPointerFromRangeData(long rangeData, boolean keepRaw) {
        // Shifting left then unsigned right by 12 clears the counter bits; the stored value is
        // then reduced by one unless keepRaw asks for it as stored.
        return ((rangeData << NUMBER_OF_COUNTER_BITS) >>> NUMBER_OF_COUNTER_BITS) - (keepRaw ? 0 : 1);
    }


    static int countFromRangeData(long rangeData) {
        // Unsigned shift leaves only the counter bits, for example (3L << 52 | 6) gives 3.
        return Math.toIntExact(rangeData >>> NUMBER_OF_RELS_PTR_BITS);
    }

    static long buildNodeRangeData(long pointer, int counter) {
        if (pointer > MAX_POINTER_VALUE || pointer < -1) {
            throw new IllegalStateException("Relationship pointer too big " + pointer);
        }
        if (counter > MAX_COUNTER_VALUE || counter < 0) {
            throw new IllegalStateException("Counter too big " + counter);
        }
        // Adding one lets -1, meaning no pointer, be stored as 0; buildNodeRangeData(5, 3) yields
        // 3L << 52 | 6, which decodes back to pointer 5 and count 3.
        long relsPtrToWrite = pointer + 1;
        return (long) counter << NUMBER_OF_RELS_PTR_BITS | relsPtrToWrite;
    }

    private final int maxCounter;
    private final LongArray cache;
    private NodeIdRange.Range range;

    NodeRangeData(NumberArrayFactory numberArrayFactory, NodeIdRange nodeIdRange) {
        this(numberArrayFactory, nodeIdRange, MAX_COUNTER_VALUE);
    }

    @VisibleForTesting
    NodeRangeData(NumberArrayFactory numberArrayFactory, NodeIdRange nodeIdRange, int maxCounter) {
        Preconditions.checkState(maxCounter <= MAX_COUNTER_VALUE && maxCounter > 0, "Invalid maxCounter %d", maxCounter);
        // One slot per node in a range; the fill value 0 decodes to counter 0 and pointer -1.
        cache = numberArrayFactory.newLongArray(nodeIdRange.numNodesPerRange(), 0, EmptyMemoryTracker.INSTANCE);
        this.maxCounter = maxCounter;
    }

    /**
     * Switching ranges wipes every slot, so values from the previous range never leak into the new
     * one.
     */
    void setRange(NodeIdRange.Range range) {
        this.range = range;
        this.cache.clear();
    }

    void clear() {
        cache.clear();
    }

    @Override
    public void close() {
        cache.close();
    }

    /**
     * Retries until the compare-and-set succeeds against the value it read, then returns that
     * previous packed value so the caller can recover the pointer it replaced and the old count.
     */
    long writeRelationshipPointer(long nodeId, long pointer) {
        final long index = range.toRelative(nodeId);
        while (true) {
            long prev = cache.get(index);

            int counterToWrite = countFromRangeData(prev);
            long pointerToWrite = pointer;

            assert counterToWrite <= maxCounter;
            // With maxCounter 2, successive writes give counts 1 and 2, and the third write resets
            // the slot to count 0 with no pointer instead of 3.
            if (counterToWrite == maxCounter) {
                counterToWrite = 0;
                pointerToWrite = -1L;
            } else {
                counterToWrite++;
            }
            long update = buildNodeRangeData(pointerToWrite, counterToWrite);
            if (cache.compareAndSet(index, prev, update))
                return prev;
        }
    }

    Scanner newScanner(long startInclusive, long endExclusive) {
        // Both ends must lie inside the current range, because value() indexes the cache relative
        // to it.
        if (!range.covers(startInclusive) || !range.covers(endExclusive - 1)) {
            throw new IllegalArgumentException("Range is " + range + ", but was requested to scan " + startInclusive
                    + "-" + endExclusive);
        }
        return new Scanner(startInclusive, endExclusive);
    }

    class Scanner {
        private final long endExclusive;
        private long currentAbsolute;

        Scanner(long startInclusive, long endExclusive) {
            // Starts one before the first id so that the first next() lands on startInclusive.
            currentAbsolute = startInclusive - 1;
            this.endExclusive = endExclusive;
        }

        /**
         * Forward to next node id. There's no asserting that it lands on a valid node id, that's a concern for usage.
         *
         * @return {@code true} if there are more entries to go, otherwise {@code false} signaling end.
         */
        boolean next() {
            if (currentAbsolute + 1 < endExclusive) {
                currentAbsolute++;
                return true;
            }
            return false;
        }

        long nodeId() {
            return currentAbsolute;
        }

        long value() {
            return cache.get(range.toRelative(currentAbsolute));
        }
    }
}
