/*
 * Order-independent hashes of entity ids grouped in ranges. Ids [0, highId) are split into
 * numRanges ranges of entitiesPerRange ids, and each range holds numTypes slots. A slot sums the
 * two halves of each hash added to it and counts the additions, so two slots fed the same pairs in
 * any order, from any thread or partition, end up equal. Checkers feed one slot from one side of a
 * relation and another slot from the other side, and then rescan only the ranges whose slots
 * differ.
 */
package org.neo4j.internal.blockformat.consistency;

import java.util.concurrent.atomic.AtomicLongArray;

import org.neo4j.hashing.HashFunction;

class Hashes {
    /**
     * Three longs per slot: the sum of the high halves, the sum of the low halves and the count.
     */
    private static final int LONGS_PER_SLOT = 3;
    private static final long MSB_SEED = 0x6A09E667F3BCC908L;
    private static final long LSB_SEED = 0xBB67AE8584CAA73BL;

    final int numRanges;
    final long entitiesPerRange;
    private final int numTypes;
    private final AtomicLongArray slots;

    Hashes(int numTypes, long highId, int maxNumberOfRanges) {
        this.numTypes = numTypes;
        this.entitiesPerRange = Math.max(1, Math.ceilDiv(highId, Math.max(1, maxNumberOfRanges)));
        this.numRanges = (int) Math.max(1, Math.ceilDiv(highId, entitiesPerRange));
        this.slots = new AtomicLongArray(numRanges * numTypes * LONGS_PER_SLOT);
    }

    /**
     * The most ranges, from 1 to maxNumRanges, whose slots fit in maxMemoryBytes when there is one
     * copy per partition.
     */
    static int numRanges(int maxNumRanges, int numTypes, int numPartitions, long maxMemoryBytes) {
        long bytesPerRange = (long) Math.max(1, numTypes) * LONGS_PER_SLOT * Long.BYTES * Math.max(1, numPartitions);
        return (int) Math.max(1, Math.min(maxNumRanges, maxMemoryBytes / bytesPerRange));
    }

    static long hashMSBDependentData(long... data) {
        return hash(MSB_SEED, data);
    }

    static long hashLSBDependentData(long... data) {
        return hash(LSB_SEED, data);
    }

    private static long hash(long seed, long[] data) {
        var hashFunction = HashFunction.incrementalXXH64();
        long hash = hashFunction.initialise(seed);
        for (long value : data) {
            hash = hashFunction.update(hash, value);
        }
        return hashFunction.finalise(hash);
    }

    /**
     * The range of an id; ids below 0 go to the first range and ids at or above the high id to
     * the last.
     */
    int rangeIndex(long id) {
        return Math.clamp(id / entitiesPerRange, 0, numRanges - 1);
    }

    long rangeStartId(int rangeIndex) {
        return rangeIndex * entitiesPerRange;
    }

    long rangeEndId(int rangeIndex) {
        return (rangeIndex + 1) * entitiesPerRange;
    }

    void update(int type, int rangeIndex, long msb, long lsb) {
        int slot = slot(type, rangeIndex);
        slots.addAndGet(slot, msb);
        slots.addAndGet(slot + 1, lsb);
        slots.incrementAndGet(slot + 2);
    }

    boolean hashesMatch(int typeA, int typeB, int rangeIndex) {
        int a = slot(typeA, rangeIndex);
        int b = slot(typeB, rangeIndex);
        return slots.get(a) == slots.get(b) && slots.get(a + 1) == slots.get(b + 1) && slots.get(a + 2) == slots.get(b + 2);
    }

    long getNumberOfUpdates(int type, int rangeIndex) {
        return slots.get(slot(type, rangeIndex) + 2);
    }

    /**
     * Adds the slots of another instance with the same types and ranges into this one.
     */
    void addAll(Hashes other) {
        for (int i = 0; i < slots.length(); i++) {
            slots.addAndGet(i, other.slots.get(i));
        }
    }

    private int slot(int type, int rangeIndex) {
        return (rangeIndex * numTypes + type) * LONGS_PER_SLOT;
    }

    Client newClient() {
        return new Client();
    }

    /**
     * A writer of one thread into these hashes; its updates go straight to the shared slots.
     */
    class Client implements AutoCloseable {
        void update(int type, int rangeIndex, long msb, long lsb) {
            Hashes.this.update(type, rangeIndex, msb, lsb);
        }

        @Override
        public void close() {}
    }
}
