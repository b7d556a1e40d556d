/*
 * Caches, for one node, a degree value for each (relationship type, direction) slot in parallel
 * key and value arrays, and records which slots changed in a bitmap of long words. A Builder fills
 * the arrays once, and build() totals their deltas. After that, increment and rollback find a slot
 * by linear key search, store its new value with a release write and set its dirty bit; increment
 * also appends a slot the first time a key is seen. readDegrees sums the selected slots into a
 * Degrees.Mutator, and snapshotDirtySlots hands out the changed slots and clears their bits.
 * compact produces a new entry with every slot marked dirty, and weight() estimates heap use from
 * the slot and delta counts.
 */
package org.neo4j.internal.blockformat.counts;

import java.lang.invoke.VarHandle;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.neo4j.internal.helpers.VarHandleUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.storageengine.api.Degrees;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;

/**
 * Per-node cache entry holding the {@link BlockDegree} of each (relationship type, direction) slot of a node.
 *
 * <p>The identity {@code long} key is the encoded combination of relationship type and direction:
 * {@code (relationshipType << 2) | direction.id()}. Keys are aligned 1:1 with values.
 *
 * <p>Mutated slots are tracked in a dirty bitmap; {@link #snapshotDirtySlots()} returns them as
 * {@link DirtyDegrees} and clears their dirty bits.
 */
final class NodeDegreeCacheEntry {
    /**
     * Element VarHandles give acquire/release reads and writes and atomic read-modify-write on
     * single array cells, so a value stored with setRelease is seen whole by getAcquire readers,
     * and dirty bits can be set and cleared atomically.
     */
    private static final VarHandle VALUES = VarHandleUtils.arrayElementVarHandle(BlockDegree[].class);
    private static final VarHandle DIRTY_WORDS = VarHandleUtils.arrayElementVarHandle(long[].class);

    private static final BlockDegree[] NO_VALUES = new BlockDegree[0];

    /**
     * Slot i's dirty bit lives in word i / 64 at bit i % 64.
     */
    private static final int SLOTS_PER_DIRTY_WORD = Long.SIZE;
    private static final int DIRECTION_BITS = 2;
    /**
     * Equals 3 and selects the two low key bits that hold the direction id.
     */
    private static final long DIRECTION_MASK = (1L << DIRECTION_BITS) - 1L;
    private static final long ALL_DIRTY_MASK = -1L;

    // One slot's shallow structural memory: a long key, a BlockDegree reference in the values array,
    // a FullDegree instance and an aligned array header. The key, value and dirty-word arrays of the
    // entry itself are counted as aligned array headers. Each delta is accounted as 24 bytes.
    private static final int ARRAY_HEADER_BYTES = (int) HeapEstimator.alignObjectSize(HeapEstimator.ARRAY_HEADER_BYTES);
    /**
     * Three headers, one each for the keys, values and dirtyWords arrays.
     */
    private static final int SLOT_ARRAY_BYTES = 3 * ARRAY_HEADER_BYTES;
    private static final int BASE_BYTES =
            (int) HeapEstimator.shallowSizeOfInstance(NodeDegreeCacheEntry.class) + SLOT_ARRAY_BYTES;
    private static final int PER_SLOT_BYTES = (int) (Long.BYTES
            + HeapEstimator.OBJECT_REFERENCE_BYTES
            + HeapEstimator.shallowSizeOfInstance(BlockDegree.FullDegree.class)
            + ARRAY_HEADER_BYTES);
    private static final int PER_DELTA_BYTES = 24;

    // Replaced as a whole when a slot is appended.
    private volatile long[] keys;
    /**
     * Always replaced together with keys in append, keys first, so for a moment keys can be one
     * longer than values; readers clamp to the shorter length.
     */
    private volatile BlockDegree[] values;
    // one bit per slot mutated since the last snapshotDirtySlots()
    private volatile long[] dirtyWords;
    /**
     * Plain int updated by increment and replace, and read only by weight().
     */
    private int totalDeltas; // total delta count across all slots

    private NodeDegreeCacheEntry(long[] keys, BlockDegree[] values, int totalDeltas) {
        this.keys = keys;
        this.values = values;
        // Exactly enough words for one bit per slot, for example 65 slots need 2 words.
        this.dirtyWords = new long[dirtyWordsFor(keys.length)];
        this.totalDeltas = totalDeltas;
    }

    /**
     * Reports whether any slot has been marked since the last snapshot, reading each word with
     * acquire semantics.
     */
    boolean isDirty() {
        long[] words = dirtyWords;
        for (int i = 0; i < words.length; i++) {
            if ((long) DIRTY_WORDS.getAcquire(words, i) != 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a bit for exactly the existing slots and no more, so snapshotDirtySlots never indexes
     * past the keys. With 70 slots, word 0 becomes all ones and word 1 gets mask (1 << 6) - 1 = 63
     * for the 6 tail slots.
     */
    void markAllDirty() {
        int slots = keys.length;
        long[] words = dirtyWords;
        int fullWords = slots / SLOTS_PER_DIRTY_WORD;
        for (int i = 0; i < fullWords; i++) {
            DIRTY_WORDS.setVolatile(words, i, ALL_DIRTY_MASK);
        }
        int tailSlots = slots % SLOTS_PER_DIRTY_WORD;
        if (tailSlots != 0) {
            long mask = (1L << tailSlots) - 1L;
            DIRTY_WORDS.setVolatile(words, fullWords, mask);
        }
    }

    /**
     * Estimated heap size of this entry: base size, dirty words, per-slot size and the accumulated deltas.
     */
    int weight() {
        // The empty case returns BASE_BYTES alone. With 3 slots and 5 deltas the result is
        // BASE_BYTES + 1 * 8 + 3 * PER_SLOT_BYTES + 5 * 24.
        int slots = this.keys.length;
        if (slots == 0) {
            return BASE_BYTES;
        }
        int dirtyWordWeight = this.dirtyWords.length * Long.BYTES;
        return BASE_BYTES + dirtyWordWeight + slots * PER_SLOT_BYTES + this.totalDeltas * PER_DELTA_BYTES;
    }

    void readDegrees(
            Degrees.Mutator mutator,
            RelationshipSelection selection,
            CursorContext context,
            VersionStorageAccessor versionStorageAccessor) {
        // Read each array once so the iteration works on a single snapshot of them.
        final long[] ks = this.keys;
        final BlockDegree[] vs = this.values;
        // Clamping covers an append that has published the new keys but not yet the new values.
        final int slots = Math.min(ks.length, vs.length);
        for (int i = 0; i < slots; i++) {
            final long key = ks[i];
            final int relType = typeIdOf(key);
            final RelationshipDirection direction = directionOf(key);
            // Unselected slots are skipped before their value is read, so no degree is computed
            // for them.
            if (!selection.test(relType, direction)) {
                continue;
            }
            final BlockDegree value = (BlockDegree) VALUES.getAcquire(vs, i);
            // Resolves the versioned value against the cursor context and version storage into one
            // number, which goes into the mutator column for its direction.
            final long sum = DegreeValueOperations.calculateDegree(value, context, versionStorageAccessor);
            addToMutator(mutator, relType, direction, sum);
        }
    }

    void increment(
            int relationshipTypeId,
            RelationshipDirection direction,
            long transactionId,
            long writerId,
            long retireVersion,
            long delta,
            VersionStorageAccessor versionStorageAccessor) {
        // For example, type 5 gives the key (5 << 2) | direction.id(), that is 20 plus the
        // direction id.
        long key = slotKey(relationshipTypeId, direction);
        int idx = indexOf(this.keys, key);
        // First increment for this slot: the value is created from null, so its whole delta count
        // is added with nothing to subtract, and the new slot is appended and marked dirty.
        if (idx < 0) {
            BlockDegree created = DegreeValueOperations.incrementVersionedDelta(
                    null, transactionId, writerId, retireVersion, delta, versionStorageAccessor);
            this.totalDeltas += DegreeValueOperations.deltaCount(created);
            int appended = append(key, created);
            markDirty(appended);
            return;
        }

        BlockDegree current = this.values[idx];
        BlockDegree updated = DegreeValueOperations.incrementVersionedDelta(
                current, transactionId, writerId, retireVersion, delta, versionStorageAccessor);
        replace(idx, current, updated);
    }

    void rollback(
            int relationshipTypeId,
            RelationshipDirection direction,
            long transactionId,
            long writerId,
            long retireVersion,
            long delta,
            VersionStorageAccessor versionStorageAccessor) {
        long key = slotKey(relationshipTypeId, direction);
        int idx = indexOf(this.keys, key);
        // A rollback for a slot that was never created changes nothing and never appends.
        if (idx < 0) {
            return;
        }

        BlockDegree current = this.values[idx];
        BlockDegree updated = DegreeValueOperations.rollbackVersionedDelta(
                current, transactionId, writerId, retireVersion, delta, versionStorageAccessor);
        replace(idx, current, updated);
    }

    /**
     * Leaves this entry untouched and builds a new one from a single read of both arrays. Each
     * value is compacted against rollbackHorizon, the delta total is recounted from scratch, and
     * keys are trimmed to the same length as values. Every slot is marked dirty so that the next
     * snapshot reports them all.
     */
    NodeDegreeCacheEntry compact(long rollbackHorizon) {
        final long[] ks = this.keys;
        final BlockDegree[] vs = this.values;
        final int slots = Math.min(ks.length, vs.length);
        BlockDegree[] compactedValues = new BlockDegree[slots];
        int compactedDeltas = 0;
        for (int i = 0; i < slots; i++) {
            BlockDegree compacted = DegreeValueOperations.compactBlockDegree((BlockDegree) VALUES.getAcquire(vs, i), rollbackHorizon);
            compactedValues[i] = compacted;
            compactedDeltas += DegreeValueOperations.deltaCount(compacted);
        }
        NodeDegreeCacheEntry compacted = new NodeDegreeCacheEntry(Arrays.copyOf(ks, slots), compactedValues,
                compactedDeltas);
        compacted.markAllDirty();
        return compacted;
    }

    /**
     * getAndSet clears each word and keeps its bits in one atomic step, so a markDirty that lands
     * after the swap stays set for the next snapshot instead of being lost. Returns null when no
     * bit was set, so the result arrays are only allocated when needed.
     */
    DirtyDegrees snapshotDirtySlots() {
        long[] words = this.dirtyWords;
        long[] wordSnapshot = null;
        int dirtySlots = 0;
        for (int i = 0; i < words.length; i++) {
            long bits = (long) DIRTY_WORDS.getAndSet(words, i, 0L);
            if (bits != 0L) {
                if (wordSnapshot == null) {
                    wordSnapshot = new long[words.length];
                }
                wordSnapshot[i] = bits;
                dirtySlots += Long.bitCount(bits);
            }
        }
        if (wordSnapshot == null) {
            return null;
        }
        final long[] ks = this.keys;
        final BlockDegree[] vs = this.values;
        long[] resultKeys = new long[dirtySlots];
        BlockDegree[] resultValues = new BlockDegree[dirtySlots];
        int out = 0;
        // Visits set bits lowest first: numberOfTrailingZeros gives the bit position, and bits &=
        // bits - 1 clears it. Word 1 with bits 0b1010 yields slots 65 then 67, so results come out
        // in slot order.
        for (int word = 0; word < wordSnapshot.length; word++) {
            long bits = wordSnapshot[word];
            while (bits != 0) {
                int slot = word * SLOTS_PER_DIRTY_WORD + Long.numberOfTrailingZeros(bits);
                bits &= bits - 1;
                resultKeys[out] = ks[slot];
                resultValues[out] = (BlockDegree) VALUES.getAcquire(vs, slot);
                out++;
            }
        }
        return new DirtyDegrees(resultKeys, resultValues);
    }

    /**
     * Adjusts totalDeltas by the difference in delta counts, then publishes the value with a
     * release store before setting its dirty bit.
     */
    private void replace(int idx, BlockDegree current, BlockDegree updated) {
        int currentDeltas = DegreeValueOperations.deltaCount(current);
        int updatedDeltas = DegreeValueOperations.deltaCount(updated);
        this.totalDeltas += updatedDeltas - currentDeltas;
        VALUES.setRelease(this.values, idx, updated);
        markDirty(idx);
    }

    /**
     * Grows dirtyWords first when the new slot crosses a word boundary; with 64 slots the new
     * index 64 needs a second word. It then publishes copied keys before values and returns the
     * new slot's index.
     */
    private int append(long key, BlockDegree value) {
        int idx = this.keys.length;
        int wordsNeeded = dirtyWordsFor(idx + 1);
        if (wordsNeeded > this.dirtyWords.length) {
            this.dirtyWords = Arrays.copyOf(this.dirtyWords, wordsNeeded);
        }
        long[] newKeys = Arrays.copyOf(this.keys, idx + 1);
        newKeys[idx] = key;
        BlockDegree[] newValues = Arrays.copyOf(this.values, idx + 1);
        newValues[idx] = value;
        this.keys = newKeys;
        this.values = newValues;
        return idx;
    }

    /**
     * An atomic OR, so bits set at the same time for other slots in the same word are kept.
     */
    private void markDirty(int idx) {
        long previous =
                (long)
                        DIRTY_WORDS.getAndBitwiseOr(
                                this.dirtyWords,
                                idx / SLOTS_PER_DIRTY_WORD,
                                1L << (idx % SLOTS_PER_DIRTY_WORD));
        VarHandleUtils.consumeLong(previous);
    }

    /**
     * Ceiling division: 0 slots need 0 words, 1 to 64 need 1, and 65 needs 2.
     */
    private static int dirtyWordsFor(int slots) {
        return (slots + SLOTS_PER_DIRTY_WORD - 1) / SLOTS_PER_DIRTY_WORD;
    }

    /**
     * Linear scan that returns the first matching index, or -1 when the key is absent.
     */
    private static int indexOf(long[] keysSnapshot, long key) {
        for (int i = 0; i < keysSnapshot.length; i++) {
            if (keysSnapshot[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The type id is shifted above the two direction bits; widening to long first keeps the shift
     * from overflowing int.
     */
    private static long slotKey(int relationshipTypeId, RelationshipDirection direction) {
        return ((long) relationshipTypeId << DIRECTION_BITS) | direction.id();
    }

    /**
     * An unsigned shift drops the direction bits and recovers the type id.
     */
    private static int typeIdOf(long key) {
        return (int) (key >>> DIRECTION_BITS);
    }

    private static RelationshipDirection directionOf(long key) {
        return RelationshipDirection.ofId((int) (key & DIRECTION_MASK));
    }

    /**
     * mutator.add takes outgoing, incoming and loop counts in that order, so only the column
     * matching the direction gets the sum.
     */
    private static void addToMutator(
            Degrees.Mutator mutator, int relationshipTypeId, RelationshipDirection direction, long sum) {
        switch (direction) {
            case OUTGOING -> mutator.add(relationshipTypeId, sum, 0L, 0L);
            case INCOMING -> mutator.add(relationshipTypeId, 0L, sum, 0L);
            case LOOP -> mutator.add(relationshipTypeId, 0L, 0L, sum);
        }
    }

    /**
     * Collects slots in arrays whose capacity starts at 4 and doubles, and build() trims them to
     * size. Five adds grow the capacity from 4 to 8, and build copies it down to 5.
     */
    static final class Builder {
        private static final int INITIAL_CAPACITY = 4;

        private long[] keys = ArrayUtils.EMPTY_LONG_ARRAY;
        private BlockDegree[] values = NO_VALUES;
        private int size;

        void add(int relationshipTypeId, RelationshipDirection direction, BlockDegree value) {
            if (this.size == this.keys.length) {
                int newCapacity = Math.max(INITIAL_CAPACITY, this.size * 2);
                this.keys = Arrays.copyOf(this.keys, newCapacity);
                this.values = Arrays.copyOf(this.values, newCapacity);
            }
            this.keys[this.size] = slotKey(relationshipTypeId, direction);
            this.values[this.size] = value;
            this.size++;
        }

        NodeDegreeCacheEntry build() {
            int totalDeltas = 0;
            for (int i = 0; i < this.size; i++) {
                totalDeltas += DegreeValueOperations.deltaCount(this.values[i]);
            }
            // An exactly full array is handed to the entry as is, so after build the builder may
            // share its arrays with the entry.
            long[] finalKeys = this.size == this.keys.length ? this.keys : Arrays.copyOf(this.keys, this.size);
            BlockDegree[] finalValues =
                    this.size == this.values.length ? this.values : Arrays.copyOf(this.values, this.size);
            return new NodeDegreeCacheEntry(finalKeys, finalValues, totalDeltas);
        }
    }

    /**
     * Parallel arrays of the dirty slot keys and their values, with accessors that decode each key
     * back into type id and direction.
     */
    record DirtyDegrees(long[] slotKeys, BlockDegree[] degrees) {
        int size() {
            return slotKeys.length;
        }

        int typeIdAt(int index) {
            return NodeDegreeCacheEntry.typeIdOf(slotKeys[index]);
        }

        RelationshipDirection directionAt(int index) {
            return NodeDegreeCacheEntry.directionOf(slotKeys[index]);
        }

        BlockDegree degreeAt(int index) {
            return degrees[index];
        }
    }
}
