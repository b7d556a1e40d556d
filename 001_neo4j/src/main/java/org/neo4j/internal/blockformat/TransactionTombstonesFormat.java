/*
 * Stores relationship tombstones that stay valid only for the transaction whose sequence number
 * matches a 15-bit stamp written at the start of the buffer; a reader facing a different stamp
 * sees no tombstones at all. write merges non-dense existing entries with the added ones, sorts
 * them and encodes them grouped by type through Writer, writing duplicates once. Each group is a
 * set flag, a type delta and fixed-width localIds separated by set flags; a cleared flag closes
 * the group and a second cleared flag ends the stream. beginTransaction must set the stamp before
 * reading or writing.
 */
package org.neo4j.internal.blockformat;

import java.util.function.LongSupplier;

import org.eclipse.collections.api.list.primitive.LongList;
import org.eclipse.collections.api.list.primitive.MutableLongList;

class TransactionTombstonesFormat implements Tombstones {
    /**
     * The stamp keeps the low 15 bits of the sequence number, so numbers 32768 apart share a
     * stamp, e.g. 32769 gives 1.
     */
    static final int STAMP_BITS = 15;

    private static final int STAMP_MASK = (1 << STAMP_BITS) - 1;

    /**
     * Bit width of RelationshipId.MAX_LOCAL_ID; every localId is written raw in exactly this many
     * bits.
     */
    private static final int LOCAL_ID_BITS = Integer.SIZE - Integer.numberOfLeadingZeros(RelationshipId.MAX_LOCAL_ID);
    private static final int FLAG_BITS = 1;
    private static final int FLAG_SET = 1;
    private static final int FLAG_CLEARED = 0;

    private int stamp;

    static int stamp(long transactionSequenceNumber) {
        return (int) (transactionSequenceNumber & STAMP_MASK);
    }

    @Override
    public void beginTransaction(long transactionSequenceNumber, LongSupplier startTimeOfOldestExecutingTransaction) {
        stamp = stamp(transactionSequenceNumber);
    }

    @Override
    public Reader newReader() {
        return new Reader(this);
    }

    @Override
    public boolean write(BlockByteBuffer existing, LongList added, RelationshipTypeBloomFilter denseTypes,
            BlockByteBuffer target) {
        // Sorting the packed longs orders by type then localId, as Writer needs; equal entries
        // from existing and added collapse in Writer.
        MutableLongList tombstones = reserving(existing, added, denseTypes);
        tombstones.sortThis();

        Writer writer = new Writer();
        writer.initialize(target, stamp);

        for (int i = 0; i < tombstones.size(); i++) {
            long tombstone = tombstones.get(i);
            if (!writer.write(Tombstones.type(tombstone), Tombstones.localId(tombstone))) {
                return false;
            }
        }

        if (!writer.done()) {
            return false;
        }

        target.flip();

        return true;
    }

    /**
     * Existing entries are kept only when the buffer's stamp matches the current transaction;
     * otherwise just the sparse added ones come back.
     */
    @Override
    public MutableLongList reserving(BlockByteBuffer existing, LongList added, RelationshipTypeBloomFilter denseTypes) {
        MutableLongList tombstones = Tombstones.sparse(added, denseTypes);

        if (existing != null) {
            Reader reader = newReader();
            if (reader.initialize(existing)) {
                while (reader.next()) {
                    if (!Tombstones.isDense(denseTypes, reader.type)) {
                        tombstones.add(Tombstones.tombstone(reader.type, reader.localId));
                    }
                }
            }
        }

        return tombstones;
    }

    static class Reader implements Tombstones.Reader {
        private final TransactionTombstonesFormat format;
        private final Bits bits;

        private ReadBuffer buffer;
        private boolean inGroup;
        private boolean ended;

        int type;
        int localId;

        Reader(TransactionTombstonesFormat format) {
            this.bits = new Bits();
            this.format = format;
        }

        @Override
        public boolean initialize(ReadBuffer source) {
            buffer = source;
            bits.reset();
            inGroup = false;
            type = 0;
            // A stamp mismatch marks the reader ended, so next returns false without reading
            // further.
            ended = bits.readRaw(buffer, STAMP_BITS) != format.stamp;

            return !ended;
        }

        /**
         * The stream is sorted by type, so the search stops at the first larger type.
         */
        @Override
        public boolean next(int type) {
            while (next()) {
                if (this.type == type) {
                    return true;
                }
                if (this.type > type) {
                    return false;
                }
            }

            return false;
        }

        @Override
        public int localId() {
            return localId;
        }

        boolean next() {
            if (ended) {
                return false;
            }

            // Inside a group a cleared flag closes it; outside a group a cleared flag ends the
            // stream, so the end is two cleared flags in a row.
            if (inGroup && bits.readRaw(buffer, FLAG_BITS) == FLAG_CLEARED) {
                inGroup = false;
            }
            if (!inGroup) {
                if (bits.readRaw(buffer, FLAG_BITS) == FLAG_CLEARED) {
                    ended = true;
                    return false;
                }
                // Type deltas accumulate from 0, set in initialize.
                type += BitStream.readInteger(bits, buffer);
                inGroup = true;
            }
            localId = (int) bits.readRaw(buffer, LOCAL_ID_BITS);

            return true;
        }
    }

    static class Writer {
        private final Bits bits;
        private BlockByteBuffer buffer;
        private int stamp;
        private boolean writtenSomething;
        private int prevType;
        private int prevLocalId;

        Writer() {
            this.bits = new Bits();
        }

        void initialize(BlockByteBuffer target, int stamp) {
            assert stamp == (stamp & STAMP_MASK);
            this.buffer = target;
            this.stamp = stamp;
            bits.reset();
            writtenSomething = false;
            prevType = 0;
            prevLocalId = 0;
        }

        /**
         * Entries must arrive sorted by type then localId; a repeat of the previous entry returns
         * true without writing.
         */
        boolean write(int type, int localId) {
            assert localId >= 0 && localId <= RelationshipId.MAX_LOCAL_ID : localId;
            if (!writtenSomething) {
                // The first entry writes the stamp and opens its group with a type delta from 0.
                if (!bits.fits(buffer, STAMP_BITS + groupBits(type, 0) + LOCAL_ID_BITS)) {
                    return false;
                }

                bits.writeRaw(buffer, stamp, STAMP_BITS);
                beginGroup(type, 0);
                writtenSomething = true;
            } else if (type != prevType) {
                assert type > prevType : "type:" + type + ", prevType:" + prevType;
                if (!bits.fits(buffer, FLAG_BITS + groupBits(type, prevType) + LOCAL_ID_BITS)) {
                    return false;
                }

                // Closes the previous group before opening the next with a delta from the previous
                // type.
                bits.writeRaw(buffer, FLAG_CLEARED, FLAG_BITS);
                beginGroup(type, prevType);
            } else if (localId != prevLocalId) {
                assert localId > prevLocalId : "localId:" + localId + ", prevLocalId:" + prevLocalId;
                if (!bits.fits(buffer, FLAG_BITS + LOCAL_ID_BITS)) {
                    return false;
                }

                bits.writeRaw(buffer, FLAG_SET, FLAG_BITS);
            } else {
                return true;
            }
            bits.writeRaw(buffer, localId, LOCAL_ID_BITS);
            prevType = type;
            prevLocalId = localId;

            return true;
        }

        private static int groupBits(int type, int prevType) {
            return FLAG_BITS + BitStream.numberOfBitsForInteger(type - prevType);
        }

        private void beginGroup(int type, int prevType) {
            bits.writeRaw(buffer, FLAG_SET, FLAG_BITS);
            BitStream.writeInteger(type - prevType, bits, buffer);
        }

        /**
         * Nothing written leaves target empty with no stamp; otherwise two cleared flags close the
         * last group and the stream.
         */
        boolean done() {
            if (!writtenSomething) {
                return true;
            }
            if (!bits.fits(buffer, FLAG_BITS + FLAG_BITS)) {
                return false;
            }

            bits.writeRaw(buffer, FLAG_CLEARED, FLAG_BITS);
            bits.writeRaw(buffer, FLAG_CLEARED, FLAG_BITS);
            bits.flush(buffer);
            return true;
        }
    }
}
