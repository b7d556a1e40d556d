/*
 * Holds the degree of one (node, type, direction) either as an ordered per-transaction list of
 * deltas or as a bare total with an offload pointer. FullDegree keeps its entries as (encoded tx
 * id, chunk id, delta) triples in one flat long array sorted by tx id. Every change builds a new
 * instance and leaves the old array untouched. Updates merge into an existing tx entry or insert
 * in order. Passing a visibility horizon folds every entry at or below it into one compacted head
 * entry, which keeps the list short.
 */
package org.neo4j.internal.blockformat.counts;

import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.neo4j.internal.blockformat.BlockLimitations;
import org.neo4j.internal.blockformat.RelationshipId;

/**
 * Compiled representation of all degree deltas of a given (node, type, direction).
 * 
 * The representation is either {@link FullDegree} or {@link OffloadedDegree}:
 * 
 * In the {@code FullDegree} representation, the degree is a collection of {@link DegreeDelta} sorted by transaction id,
 * where each entry holds the changes of a single transaction id. Entries at or below a given visibility horizon can be
 * added up into a single entry flagged as {@code compacted}.
 * 
 * The {@code OffloadedDegree} representation holds only the sum of all deltas together with an offload pointer.
 */
public sealed interface BlockDegree permits BlockDegree.FullDegree, BlockDegree.OffloadedDegree {
    long totalSum();

    final class FullDegree implements BlockDegree {

        /**
         * Longs per entry; entry i occupies deltas[i*3 .. i*3+2].
         */
        static final int STRIDE = 3;
        // Lowest 63 bits of this field encode the tx id, the most significant bit whether the entry is compacted.
        private static final int TX_ID_OFFSET = 0;
        // The greatest chunk id tracked by the entry
        private static final int CHUNK_ID_OFFSET = 1;
        // The delta
        private static final int DELTA_OFFSET = 2;

        // Most significant bit of the tx id field, set for compacted entries.
        private static final long COMPACTED_BIT = 0x8000_0000_0000_0000L;
        private static final long TX_ID_BITS = 0x7fff_ffff_ffff_ffffL;

        // Ref. RelationshipId
        private static final long MAX_DEGREE = RelationshipId.MAX_LOCAL_ID + 1L + (BlockLimitations.MAX_MAPPED_RELATIONSHIP_ID + 1L);
        /**
         * The number of bits needed to represent MAX_DEGREE; for example, a MAX_DEGREE of 1000 has
         * 54 leading zeros, so 10 bits.
         */
        static final int DELTA_MAGNITUDE_BITS = 64 - Long.numberOfLeadingZeros(MAX_DEGREE);

        /**
         * With 10 magnitude bits the supported deltas span -1024..1023, one extra step on the
         * negative side as in two's complement.
         */
        static final long MAX_SUPPORTED_DELTA = (1L << DELTA_MAGNITUDE_BITS) - 1;
        static final long MIN_SUPPORTED_DELTA = -(1L << DELTA_MAGNITUDE_BITS);

        static final FullDegree EMPTY = new FullDegree(ArrayUtils.EMPTY_LONG_ARRAY);

        /**
         * Strictly ordered by decoded tx id, which indexOf's binary search relies on; isOrdered
         * checks this.
         */
        private final long[] deltas;

        private FullDegree(long[] deltas) {
            this.deltas = deltas;
        }

        /** Create a {@link FullDegree} containing a single entry with the given values. */
        static FullDegree single(long txId, long chunkId, long delta, boolean compacted) {
            return new FullDegree(new long[] {
                    encodeTxId(txId, compacted),
                    chunkId,
                    delta });
        }

        /**
         * Tx ids must fit in 63 bits, because the top bit is overwritten by the compacted flag.
         */
        static long encodeTxId(long txId, boolean compacted) {
            return compacted ? txId | COMPACTED_BIT : txId;
        }

        static long decodeTxId(long encodedTxId) {
            return encodedTxId & TX_ID_BITS;
        }

        /** The sum of all deltas. */
        public long totalSum() {
            long sum = 0;
            for (int i = 0, size = size(); i < size; i++) {
                sum += deltaAt(i);
            }
            return sum;
        }

        int size() {
            return deltas.length / STRIDE;
        }

        boolean isEmpty() {
            return deltas.length == 0;
        }

        long encodedTxIdAt(int index) {
            return deltas[index * STRIDE + TX_ID_OFFSET];
        }

        long txIdAt(int index) {
            return decodeTxId(deltas[index * STRIDE + TX_ID_OFFSET]);
        }

        boolean compactedAt(int index) {
            return (deltas[index * STRIDE + TX_ID_OFFSET] & COMPACTED_BIT) != 0;
        }

        long chunkIdAt(int index) {
            return deltas[index * STRIDE + CHUNK_ID_OFFSET];
        }

        long deltaAt(int index) {
            return deltas[index * STRIDE + DELTA_OFFSET];
        }

        /**
         * Reads the last entry, so calling it on an empty degree fails with an index out of
         * bounds.
         */
        long lastTxId() {
            return txIdAt(size() - 1);
        }

        /**
         * Example: entries at tx 3 and 7 and an update for tx 5 give indexOf = -2, so insertion
         * point 1 and offset 3; tx 3 is copied, the new entry goes to offset 3, and tx 7 is
         * shifted after it.
         */
        FullDegree with(long transactionId, long chunkId, long delta) {
            var index = indexOf(transactionId);
            if (index >= 0) {
                // Change existing entry, by copying and merging with existing values.
                var combined = deltas.clone();
                mergeEntry(combined, index * STRIDE, chunkId, delta);
                return new FullDegree(combined);
            }
            // No existing, inserting a new entry.
            var offset = (-index - 1) * STRIDE;
            var combined = new long[deltas.length + STRIDE];
            System.arraycopy(deltas, 0, combined, 0, offset);
            setEntry(combined, offset, encodeTxId(transactionId, false), chunkId, delta);
            System.arraycopy(deltas, offset, combined, offset + STRIDE, deltas.length - offset);
            return new FullDegree(combined);
        }

        /**
         * Example: entries at tx 2, 4 and 9, horizon 5, update tx 7. compactable=2 and
         * uncompactable=1, so 3 result entries: a compacted head (tx 4, chunk of entry 1, sum of
         * both deltas), then the new tx 7 entry at insertion point 2, then tx 9 copied after it.
         */
        FullDegree with(long transactionId, long chunkId, long delta, long horizon) {
            // Updates must come from transactions the horizon has not passed, because their deltas
            // would otherwise land after the head that already summed them.
            if (transactionId <= horizon) {
                var message = "Transaction " + transactionId + " is still updating degrees although the visibility horizon " +
                        horizon + " has already moved past it";
                throw new IllegalStateException(message);
            }
            /* Entries at or below the horizon are compacted into a single head entry, the entries above the horizon
             * are copied as they are, and the update is either merged into its existing entry or inserted in order.
             */
            var index = indexOf(transactionId);
            var exactMatch = index >= 0;
            // Number of entries at or below the horizon, these get compacted.
            var compactable = countAtOrBelow(horizon);
            // Number of entries above the horizon.
            int uncompactable = size() - compactable;
            // One head entry if anything gets compacted
            int resultCountOffset = compactable > 0 ? 1 : 0;
            var resultSize = resultCountOffset + uncompactable + (exactMatch ? 0 : 1);
            // Here is where we construct the new array
            var result = new long[resultSize * STRIDE];
            if (compactable > 0) {
                // create the head by summing all the compactable entries' deltas
                setCompactedHead(result, compactable);
            }
            int resultOffset = resultCountOffset * STRIDE;
            if (exactMatch) {
                // just copy the entries above the horizon
                copyFrom(compactable, result, resultOffset, uncompactable);
                // and then merge in the update:
                var updateOffset = (index - compactable) * STRIDE;
                mergeEntry(result, resultOffset + updateOffset, chunkId, delta);
            } else {
                // Insertion point of the new entry
                var idx = -index - 1;
                var uncompactableBeforeUpdate = idx - compactable;
                copyFrom(compactable, result, resultOffset, uncompactableBeforeUpdate);
                var updateOffset = resultOffset + uncompactableBeforeUpdate * STRIDE;
                setEntry(result, updateOffset, encodeTxId(transactionId, false), chunkId, delta);

                var uncompactableAfterUpdate = size() - idx;
                copyFrom(idx, result, updateOffset + STRIDE, uncompactableAfterUpdate);
            }
            return new FullDegree(result);
        }

        /**
         * Removes one triple by copying the parts before and after it.
         */
        FullDegree without(int index) {
            var remaining = new long[deltas.length - STRIDE];
            var start = index * STRIDE;
            System.arraycopy(deltas, 0, remaining, 0, start);
            System.arraycopy(deltas, start + STRIDE, remaining, start, remaining.length - start);
            return new FullDegree(remaining);
        }

        /**
         * Replaces only the delta; tx id, compacted flag and chunk id are kept.
         */
        FullDegree withDeltaAt(int index, long delta) {
            var updated = deltas.clone();
            updated[index * STRIDE + DELTA_OFFSET] = delta;
            return new FullDegree(updated);
        }

        /**
         * Creates a new {@link FullDegree}, where all the entries at or below the given {@code horizon} are compacted
         * into a single head entry, or returns this instance if there is nothing to compact.
         */
        FullDegree compact(long horizon) {
            // Returns the same instance when nothing changes, so callers can compare by reference
            // to detect a no-op.
            if (nothingToCompact(horizon)) {
                return this;
            }

            // number of entries at or below the horizon, merged into the head entry
            int uncompactable = countAtOrBelow(horizon);
            // number of entries above the horizon, kept as they are
            int compacted = size() - uncompactable;

            // the +1 here is for the one compacted head entry
            var result = new long[(compacted + 1) * STRIDE];
            setCompactedHead(result, uncompactable);
            copyFrom(uncompactable, result, STRIDE, compacted);
            return new FullDegree(result);
        }

        /**
         * Count how many entries are at or lower than the given transaction id threshold.
         */
        private int countAtOrBelow(long txId) {
            var index = indexOf(txId);
            return index >= 0
                    ? index + 1
                    : -index - 1;
        }

        /** The sum of deltas of all entries below the given index. */
        private long sumOfFirst(int size) {
            long sum = 0;
            for (int i = 0; i < size; i++) {
                sum += deltaAt(i);
            }
            return sum;
        }

        /**
         * The head takes the tx id and chunk id of the last merged entry rather than the largest
         * chunk id, and it is marked compacted.
         */
        private void setCompactedHead(long[] newState, int uncompactable) {
            // The head takes the tx id and chunk id of the last merged entry and the sum of all merged deltas.
            setEntry(newState, 0, encodeTxId(txIdAt(uncompactable - 1), true), chunkIdAt(uncompactable - 1), sumOfFirst(uncompactable));
        }

        private void copyFrom(int sourceStartIndex, long[] result, int resultIndex, int uncompactable) {
            System.arraycopy(deltas, sourceStartIndex * STRIDE, result, resultIndex, uncompactable * STRIDE);
        }

        /**
         * Keeps the larger chunk id and sums the deltas.
         */
        private static void mergeEntry(long[] deltas, int offset, long chunkId, long delta) {
            deltas[offset + CHUNK_ID_OFFSET] = Long.max(chunkId, deltas[offset + CHUNK_ID_OFFSET]);
            deltas[offset + DELTA_OFFSET] += delta;
        }

        /**
         * Example: [compacted tx 4, tx 9] with horizon 5 needs no work, since only the head is at
         * or below 5; with horizon 9 both entries get merged.
         */
        private boolean nothingToCompact(long horizon) {
            return isEmpty() || txIdAt(0) > horizon || compactedAt(0) && (size() == 1 || txIdAt(1) > horizon);
        }

        /** Similar to {@link Arrays#binarySearch(long[], long)} but over the tx ids of the entries. */
        int indexOf(long txId) {
            int l = 0;
            int r = size() - 1;

            while (l <= r) {
                int m = (l + r) >>> 1;
                var comparison = Long.compare(txIdAt(m), txId);
                if (comparison < 0) {
                    l = m + 1;
                } else if (comparison > 0) {
                    r = m - 1;
                } else {
                    return m;
                }
            }
            return -(l + 1);
        }

        boolean isOrdered() {
            for (int i = 1; i < size(); i++) {
                if (txIdAt(i) <= txIdAt(i - 1)) {
                    return false;
                }
            }
            return true;
        }

        private static void setEntry(long[] deltas, int offset, long encodedTxId, long chunkId, long delta) {
            deltas[offset + TX_ID_OFFSET] = encodedTxId;
            deltas[offset + CHUNK_ID_OFFSET] = chunkId;
            deltas[offset + DELTA_OFFSET] = delta;
        }

        /**
         * Map iteration is ascending by key, so the builder receives entries in tx order.
         */
        static FullDegree of(SortedMap<Long, DegreeDelta> map) {
            var builder = new Builder(map.size());
            for (var entry : map.entrySet()) {
                var delta = entry.getValue();
                builder.add(encodeTxId(entry.getKey(), delta.compacted()), delta.chunkId(), delta.delta());
            }
            return builder.build();
        }

        /**
         * Inverse of of(): one map entry per triple, with the compacted bit decoded.
         */
        NavigableMap<Long, DegreeDelta> asMap() {
            var map = new TreeMap<Long, DegreeDelta>();
            for (int i = 0; i < size(); i++) {
                map.put(txIdAt(i), new DegreeDelta(chunkIdAt(i), deltaAt(i), compactedAt(i)));
            }
            return map;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by array content, so two degrees with identical entries are equal.
            return o instanceof FullDegree that && Arrays.equals(deltas, that.deltas);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(deltas);
        }

        @Override
        public String toString() {
            return "FullDegree" + asMap();
        }

        /**
         * Fills a pre-sized array in call order; it does not sort, and it only reports whether
         * ordering held.
         */
        static final class Builder {
            private final long[] deltas;
            private int offset;
            /**
             * Starting at -1 lets a first entry with tx 0 count as ordered.
             */
            private long previousTxId = -1;

            Builder(int entryCount) {
                deltas = new long[entryCount * STRIDE];
            }

            /** Returns {@code true} if this entry's transaction id was higher than the previous one added. */
            boolean add(long encodedTxId, long chunkId, long delta) {
                setEntry(deltas, offset, encodedTxId, chunkId, delta);
                offset += STRIDE;
                long txId = decodeTxId(encodedTxId);
                var ordered = txId > previousTxId;
                previousTxId = txId;
                return ordered;
            }

            /**
             * The assertion checks that exactly the announced number of entries was added.
             */
            FullDegree build() {
                assert offset == deltas.length
                        : "Expected " + (deltas.length / STRIDE) + " entries, got " + (offset / STRIDE);
                return new FullDegree(deltas);
            }
        }
    }

    /**
     * @param totalSum        The sum of all deltas
     */
    record OffloadedDegree(long totalSum, long maximumTxIdAtOffload, long offloadPointer) implements BlockDegree {}

    /**
     * @param chunkId   The greatest chunk id tracked by the entry.
     * @param delta     The degree change.
     * @param compacted Whether the delta is the result of merging several deltas.
     */
    record DegreeDelta(
            long chunkId,
            long delta,
            boolean compacted) {
        /**
         * A null other returns this unchanged. Otherwise it keeps the larger chunk id, sums the
         * deltas, and marks the result compacted if either side was.
         */
        public DegreeDelta combine(DegreeDelta other) {
            if (other == null) {
                return this; // nothing to combine with
            } else {
                return new DegreeDelta(Long.max(chunkId, other.chunkId), delta + other.delta, compacted || other.compacted);
            }
        }
    }
}
