/*
 * Holds a bloom filter over int relationship types in a long array. add sets four bits per type,
 * and mayHaveType answers false only when one of those bits is clear, so it can give false
 * positives but no false negatives. deserialize fills the array from a BlockByteBuffer or
 * PageCursor, and serialize writes it back in the same order. intersect ANDs two filters. Only add
 * sets the modified flag, so a caller can tell whether types were added since construction.
 */
package org.neo4j.internal.blockformat;

import java.util.Arrays;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.memory.HeapEstimator;

/**
 * Bloom filter over relationship types.
 */
public class RelationshipTypeBloomFilter {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(RelationshipTypeBloomFilter.class);

    /** Number of hash functions. */
    private static final int NUM_HASHES = 4;

    /**
     * The backing array.
     */
    private final long[] data;

    /** True if the bloom filter has been modified via an add operation. */
    private boolean modified;

    public static RelationshipTypeBloomFilter empty(int numLongs) {
        return new RelationshipTypeBloomFilter(new long[numLongs]);
    }

    /**
     * Stores the given array itself; raw returns that same array, so writes through either one
     * change the filter.
     */
    public static RelationshipTypeBloomFilter from(long[] longs) {
        return new RelationshipTypeBloomFilter(longs);
    }

    /**
     * Estimated heap footprint: the instance's shallow size plus the long payload, for example 32
     * extra bytes for 4 longs.
     */
    static long size(long numLongs) {
        return SHALLOW_SIZE + numLongs * Long.BYTES;
    }

    private RelationshipTypeBloomFilter(long[] data) {
        this.data = data;
    }

    /**
     * Overwrites every long in place, reading data.length longs from the buffer's current
     * position, and returns this for chaining. The modified flag is left unchanged.
     */
    public RelationshipTypeBloomFilter deserialize(BlockByteBuffer buffer) {
        for (int i = 0; i < data.length; i++) {
            data[i] = buffer.getLong();
        }
        return this;
    }

    public RelationshipTypeBloomFilter deserialize(PageCursor buffer) {
        for (int i = 0; i < data.length; i++) {
            data[i] = buffer.getLong();
        }
        return this;
    }

    /**
     * The copy owns a new array and starts with modified false.
     */
    RelationshipTypeBloomFilter copy() {
        return new RelationshipTypeBloomFilter(Arrays.copyOf(data, data.length));
    }

    /**
     * Adds an item to the filter.
     * @param type the item.
     */
    public void add(int type) {
        long hash = hash64(type);
        // The rotated hash's upper 32 bits pick the long through reduce, and its low 6 bits pick
        // the bit, because Java masks a long shift distance to 6 bits. Adding hash each round
        // gives the next of the four positions.
        long a = hash >>> 32 | (hash << 32); // rotate hash by 32 bits
        for (int i = 0; i < NUM_HASHES; i++) {
            data[reduce((int) (a >>> 32))] |= 1L << (int) a;
            a += hash;
        }
        modified = true;
    }

    /**
     * Must walk the same four positions as add; a single clear bit proves the type was never
     * added.
     */
    public boolean mayHaveType(int type) {
        long hash = hash64(type);
        long a = hash >>> 32 | (hash << 32);
        for (int i = 0; i < NUM_HASHES; i++) {
            if ((data[reduce((int) (a >>> 32))] & (1L << (int) a)) == 0L) {
                return false;
            }
            a += hash;
        }
        return true;
    }

    public boolean isModified() {
        return modified;
    }

    public void serialize(BlockByteBuffer buffer) {
        for (long piece : data) {
            buffer.putLong(piece);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RelationshipTypeBloomFilter that = (RelationshipTypeBloomFilter) o;
        // Only the bits are compared; the modified flag is ignored.
        return Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    /**
     * Adds a constant, then applies xor-shift and multiply rounds so that nearby type ids spread
     * over all 64 bits.
     */
    private static long hash64(long x) {
        x += 5653741133630908297L;
        x = (x ^ (x >>> 33)) * 0xFF51_AFD7_ED55_8CCDL;
        x = (x ^ (x >>> 33)) * 0xC4CE_B9FE_1A85_EC53L;
        x ^= x >>> 33;
        return x;
    }

    /**
     * Maps an unsigned 32-bit value onto [0, data.length) by multiplying and keeping the upper 32
     * bits, with no modulo. Example: 0x8000_0000 with 8 longs gives (2^31 × 8) >>> 32 = 4.
     */
    private int reduce(int hash) {
        return (int) (((hash & 0xFFFFFFFFL) * data.length) >>> 32);
    }

    public RelationshipTypeBloomFilter intersect(RelationshipTypeBloomFilter other) {
        // The result has this filter's length, and each long is ANDed with the long at the same
        // index in other; the new filter starts unmodified.
        long[] result = data.clone();
        for (int i = 0; i < other.data.length; i++) {
            result[i] &= other.data[i];
        }
        return new RelationshipTypeBloomFilter(result);
    }

    public static int numFilterLongs(int x1RelationshipDataSizeWithXd) {
        assert x1RelationshipDataSizeWithXd >= Long.BYTES;
        // Integer division, so 20 bytes gives 2 longs and the 4-byte remainder is dropped.
        return x1RelationshipDataSizeWithXd / Long.BYTES;
    }

    public long[] raw() {
        return data;
    }
}
