/*
 * Defines how a block stores relationship tombstones: each is a long packing a relationship type
 * in the high 32 bits and a localId in the low 32 bits, and implementations encode lists of them
 * into a BlockByteBuffer and read them back by type. beginTransaction must precede write and
 * reserving for each transaction. NONE stores nothing: its write yields an empty buffer and its
 * reader never finds an entry.
 */
package org.neo4j.internal.blockformat;

import java.util.function.LongSupplier;

import org.eclipse.collections.api.factory.primitive.LongLists;
import org.eclipse.collections.api.list.primitive.LongList;
import org.eclipse.collections.api.list.primitive.MutableLongList;

public interface Tombstones {
    void beginTransaction(long transactionSequenceNumber, LongSupplier startTimeOfOldestExecutingTransaction);

    Reader newReader();

    /**
     * Fails if buffer not big enough.
     */
    boolean write(BlockByteBuffer existing, LongList added, RelationshipTypeBloomFilter denseTypes,
            BlockByteBuffer target);

    LongList reserving(BlockByteBuffer existing, LongList added, RelationshipTypeBloomFilter denseTypes);

    interface Reader {
        boolean initialize(ReadBuffer source);

        /**
         * Moves the reader to the next tombstone of this type.
         * Returns false if no tombstone of this type found.
         */
        boolean next(int type);

        int localId();
    }

    Tombstones NONE = new Tombstones() {
        @Override
        public void beginTransaction(long transactionSequenceNumber,
                LongSupplier startTimeOfOldestExecutingTransaction) {}

        @Override
        public Reader newReader() {
            return new Reader() {
                @Override
                public boolean initialize(ReadBuffer source) {
                    return false;
                }

                @Override
                public boolean next(int type) {
                    return false;
                }

                @Override
                public int localId() {
                    throw new IllegalStateException();
                }
            };
        }

        @Override
        public boolean write(BlockByteBuffer existing, LongList added, RelationshipTypeBloomFilter denseTypes,
                BlockByteBuffer target) {
            // Clearing then flipping leaves target with limit 0, an empty readable buffer.
            target.clear();
            target.flip();

            return true;
        }

        @Override
        public LongList reserving(BlockByteBuffer existing, LongList added, RelationshipTypeBloomFilter denseTypes) {
            return LongLists.immutable.empty();
        }
    };

    /**
     * Example: type 3 and localId 7 pack to 0x0000000300000007, which type() and localId() split
     * back apart.
     */
    static long tombstone(int type, int localId) {
        return ((long) (type) << Integer.SIZE) | localId;
    }

    static int type(long tombstone) {
        return (int) (tombstone >>> Integer.SIZE);
    }

    static int localId(long tombstone) {
        return (int) tombstone;
    }

    /**
     * A null filter treats every type as sparse; otherwise any type the filter may contain counts
     * as dense.
     */
    static boolean isDense(RelationshipTypeBloomFilter denseTypes, int type) {
        return denseTypes != null && denseTypes.mayHaveType(type);
    }

    /**
     * Returns a new mutable list without dense-type tombstones; the intersection cast makes the
     * lambda serializable.
     */
    static MutableLongList sparse(LongList tombstones, RelationshipTypeBloomFilter denseTypes) {
        return tombstones.reject(tombstone -> isDense(denseTypes, type(tombstone)),
                LongLists.mutable.empty());
    }
}
