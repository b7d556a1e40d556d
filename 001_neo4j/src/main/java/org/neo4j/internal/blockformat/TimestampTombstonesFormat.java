/*
 * Stores relationship tombstones in a compact bit stream where each group carries a commit
 * timestamp in whole ticks, so that entries expire once they fall behind the oldest running
 * transaction by more than a set margin. A write merges the still-live tombstones read from an
 * existing buffer with newly added ones, all stamped with the same lazily read commit time, and
 * re-encodes them through Writer in (timestamp, type, localId) order. Reader decodes the stream as
 * a state machine that yields one localId per call. beginTransaction must run before write or
 * reserving, because it installs the oldest-transaction supplier and resets the cached commit and
 * obsolete times.
 */
package org.neo4j.internal.blockformat;

import java.time.Clock;
import java.util.function.LongSupplier;

import org.eclipse.collections.api.list.primitive.LongList;
import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.neo4j.util.VisibleForTesting;

class TimestampTombstonesFormat implements Tombstones {
    /**
     * Length of one timestamp tick in milliseconds; commit and obsolete times are stored as
     * milliseconds divided by this.
     */
    static final long TICK = 1000L;

    /**
     * Margin kept before a tombstone counts as obsolete; initialize rounds it up to whole ticks.
     */
    private static final long MAX_TIME_BEFORE_APPLY_MILLIS = 1000L;

    /**
     * Two-bit control codes read before each bitmap byte: a plain byte, a byte after skipping
     * whole bytes of ids, end of the current id run, or end of the whole stream.
     */
    private static final byte NUM_IDS_CTRL_BITS = 2;
    private static final byte IDS_CTRL_IDS = 0;
    private static final byte IDS_CTRL_OFFSET = 1;
    private static final byte IDS_CTRL_END = 2;
    private static final byte IDS_CTRL_END_EVERYTHING = 3;
    /**
     * After IDS_CTRL_END, one bit says whether a new type delta or a new timestamp delta follows.
     */
    private static final byte NUM_IDS_END_BITS = 1;
    private static final byte IDS_END_TYPE = 0;
    private static final byte IDS_END_TIMESTAMP = 1;

    /**
     * Source of the oldest transaction start time, queried by isObsolete only when it has no
     * cached cutoff.
     */
    private final ThrottledOldestLivingTxSupplier sharedThrottledAccess;
    private final Clock clock;
    private LongSupplier startTimeOfOldestTxMillis;
    private long maxTimeApply;
    /**
     * Both cached times use -1 to mean not yet computed for the current transaction.
     */
    private long commitTime;
    private long obsoleteTime;

    TimestampTombstonesFormat(Clock clock, ThrottledOldestLivingTxSupplier sharedThrottledAccess) {
        this.clock = clock;
        this.sharedThrottledAccess = sharedThrottledAccess;
    }

    /**
     * Leaves clock and supplier null, so instances made here rely on the preset times; commitTime
     * and isObsolete reach the clock or supplier only when their field is -1.
     */
    private TimestampTombstonesFormat(long obsoleteTime, long commitTime) {
        this.sharedThrottledAccess = null;
        this.clock = null;
        this.obsoleteTime = obsoleteTime;
        this.commitTime = commitTime;
    }

    @VisibleForTesting
    static TimestampTombstonesFormat forTesting(long obsoleteTime, long commitTime) {
        return new TimestampTombstonesFormat(obsoleteTime, commitTime);
    }

    @Override
    public void beginTransaction(long transactionSequenceNumber, LongSupplier startTimeOfOldestExecutingTransaction) {
        initialize(startTimeOfOldestExecutingTransaction, MAX_TIME_BEFORE_APPLY_MILLIS);
    }

    @Override
    public Reader newReader() {
        return new Reader(this);
    }

    @Override
    public boolean write(BlockByteBuffer existing, LongList added, RelationshipTypeBloomFilter denseTypes,
            BlockByteBuffer target) {
        // Dense types are dropped and the rest sorted as packed longs, which orders by type and
        // then localId because the type sits in the high 32 bits.
        LongList sortedAdded = Tombstones.sparse(added, denseTypes).sortThis();
        // All added tombstones share one commit time; when none are added the clock is not read at
        // all.
        long addedTimestamp = sortedAdded.isEmpty() ? 0 : commitTime();

        Writer writer = new Writer();
        writer.initialize(target);

        Reader reader = null;
        boolean hasExisting = false;
        if (existing != null) {
            reader = newReader();
            reader.initialize(existing);
            // Existing entries pass through nextReserving, so obsolete and dense-type entries are
            // left out of the rewritten buffer.
            hasExisting = nextReserving(reader, denseTypes);
        }

        // Merge existing and added tombstones in sorted order
        for (int addedIndex = 0; hasExisting || addedIndex < sortedAdded.size();) {
            // Takes the existing entry while it sorts before the next added one, or once added
            // entries run out. Example: an existing entry at timestamp 5 against added entries at
            // 7 compares lower, so it is written first.
            if (hasExisting && (addedIndex == sortedAdded.size()
                    || compare(reader, addedTimestamp, sortedAdded.get(addedIndex)) < 0)) {
                // A false return means target ran out of room, and the whole write reports false.
                if (!writer.write(reader.timestamp, reader.type, reader.localId)) {
                    return false;
                }
                hasExisting = nextReserving(reader, denseTypes);
            } else {
                long tombstone = sortedAdded.get(addedIndex++);
                if (!writer.write(addedTimestamp, Tombstones.type(tombstone), Tombstones.localId(tombstone))) {
                    return false;
                }
            }
        }

        // Writes the pending bitmap and end marker, which can also fail for lack of room.
        if (!writer.done()) {
            return false;
        }

        // Flip so target reads from position 0 up to the encoded end.
        target.flip();

        return true;
    }

    /**
     * Returns the sparse added tombstones followed by every live, non-dense existing one, unsorted
     * and with duplicates kept.
     */
    @Override
    public LongList reserving(BlockByteBuffer existing, LongList added, RelationshipTypeBloomFilter denseTypes) {
        MutableLongList tombstones = Tombstones.sparse(added, denseTypes);

        if (existing != null) {
            Reader reader = newReader();
            reader.initialize(existing);

            while (nextReserving(reader, denseTypes)) {
                tombstones.add(Tombstones.tombstone(reader.type, reader.localId));
            }
        }

        return tombstones;
    }

    /**
     * Rounds the margin up to whole ticks, e.g. 1000 ms gives 1 and 1500 ms gives 2, and resets
     * both cached times so each transaction reads the clock and oldest start time afresh.
     */
    void initialize(LongSupplier startTimeOfOldestTx, long maxTimeApplyMillis) {
        this.startTimeOfOldestTxMillis = startTimeOfOldestTx;
        this.maxTimeApply = maxTimeApplyMillis / TICK;
        this.maxTimeApply += ((maxTimeApplyMillis % TICK) != 0) ? 1 : 0;
        this.commitTime = -1;
        this.obsoleteTime = -1;
    }

    /**
     * Computes the cutoff once per transaction: the oldest start in whole ticks, minus the margin,
     * minus one more when the start is not on a tick boundary. Example: start 5500 ms and margin 1
     * give 5 - 1 - 1 = 3, so timestamps up to 2 are obsolete and 3 is kept.
     */
    boolean isObsolete(long tombstoneTimestamp) {
        if (obsoleteTime == -1) {
            long millisUTC = sharedThrottledAccess.get(startTimeOfOldestTxMillis);
            this.obsoleteTime = (millisUTC / TICK) - maxTimeApply;
            obsoleteTime -= (millisUTC % TICK) != 0 ? 1 : 0;
        }

        return tombstoneTimestamp < obsoleteTime;
    }

    /**
     * Clock milliseconds truncated to ticks, read on first use and then fixed for the rest of the
     * transaction, so every tombstone added in one write shares one timestamp.
     */
    long commitTime() {
        if (commitTime == -1) {
            long millisUTC = clock.millis();
            commitTime = millisUTC / TICK;
        }

        return commitTime;
    }

    /**
     * Advances to the next entry that is neither obsolete nor of a dense type, returning false at
     * the end of the stream.
     */
    private boolean nextReserving(Reader reader, RelationshipTypeBloomFilter denseTypes) {
        while (reader.next()) {
            if (!isObsolete(reader.timestamp)
                    && !Tombstones.isDense(denseTypes, reader.type)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Orders a decoded entry against an added one by timestamp, then type, then localId, the same
     * order Writer requires.
     */
    private static int compare(Reader reader, long timestamp, long tombstone) {
        int comparison = Long.compare(reader.timestamp, timestamp);
        if (comparison == 0) {
            comparison = Integer.compare(reader.type, Tombstones.type(tombstone));
        }

        if (comparison == 0) {
            comparison = Integer.compare(reader.localId, Tombstones.localId(tombstone));
        }

        return comparison;
    }

    /**
     * Decodes one tombstone per next() call; timestamp, type and localId hold the current entry
     * and are read directly by the enclosing format.
     */
    static class Reader implements Tombstones.Reader {
        /**
         * States of next(); state survives between calls so decoding resumes mid-bitmap.
         */
        private static final byte READ_TIMESTAMP = 0;
        private static final byte READ_TYPE = 1;
        private static final byte READ_IDS_CTRL = 2;
        private static final byte READ_IDS = 3;
        private static final byte HAS_IDS = 4;
        private static final byte READ_IDS_END = 5;
        private static final byte REACHED_END = 6;

        private final TimestampTombstonesFormat format;

        private ReadBuffer buffer;
        private byte state;
        private final Bits bits;
        private byte ids;
        private byte numberOfIds;
        /**
         * offset is the localId matching the next bitmap bit and restarts at 0 for each type.
         */
        private int offset;

        long timestamp;
        int type;
        int localId;

        Reader(TimestampTombstonesFormat format) {
            this.bits = new Bits();
            this.format = format;
        }

        @Override
        public boolean initialize(ReadBuffer source) {
            buffer = source;
            bits.reset();
            state = READ_TIMESTAMP;
            // Reset because the stream stores deltas that accumulate from zero.
            timestamp = 0;
            type = 0;

            return true;
        }

        @Override
        public boolean next(int type) {
            // Types are sorted only within one timestamp, so the whole stream is scanned rather
            // than stopping at a larger type; obsolete entries are skipped.
            while (next()) {
                if (this.type == type && !format.isObsolete(timestamp)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public int localId() {
            return localId;
        }

        boolean next() {
            while (true) {
                switch (state) {
                case READ_TIMESTAMP:
                    // The timestamp is a delta from the previous one, and type deltas restart from
                    // 0 under each timestamp.
                    timestamp += BitStream.readLong(bits, buffer);
                    type = 0;
                    state = READ_TYPE;
                    continue;
                case READ_TYPE:
                    type += BitStream.readInteger(bits, buffer);
                    state = READ_IDS_CTRL;
                    offset = 0;
                    continue;
                case READ_IDS_CTRL:
                    byte control = (byte) bits.readRaw(buffer, NUM_IDS_CTRL_BITS);
                    switch (control) {
                    case IDS_CTRL_IDS:
                        state = READ_IDS;
                        continue;
                    case IDS_CTRL_OFFSET:
                        // The byte counts whole skipped bitmap bytes: after a byte covering ids 0
                        // to 7, offset is already 8, and a skip of 1 moves it to 16.
                        offset += (bits.readByte(buffer) & 0xff) * Byte.SIZE;
                        state = READ_IDS;
                        continue;
                    case IDS_CTRL_END:
                        state = READ_IDS_END;
                        continue;
                    case IDS_CTRL_END_EVERYTHING:
                        state = REACHED_END;
                        return false;
                    }
                    continue;
                case READ_IDS:
                    ids = bits.readByte(buffer);
                    numberOfIds = Byte.SIZE;
                    state = HAS_IDS;
                    continue;
                case HAS_IDS:
                    boolean found = false;
                    // Bits are scanned from the most significant down by testing the sign bit, and
                    // the bit at position k maps to offset + k. Example: byte 0x20 at offset 0
                    // yields localId 2 and leaves 5 bits for the next call.
                    while (!found && numberOfIds > 0) {
                        if (ids < 0) {
                            localId = offset;
                            found = true;
                        }
                        offset++;
                        ids <<= 1;
                        numberOfIds--;
                    }
                    // Once all 8 bits are scanned the next call reads a control code, even when
                    // this call also returns an id.
                    if (numberOfIds == 0) {
                        state = READ_IDS_CTRL;
                    }
                    if (found) {
                        return true;
                    }
                    continue;
                case READ_IDS_END:
                    byte endType = (byte) bits.readRaw(buffer, NUM_IDS_END_BITS);
                    switch (endType) {
                    case IDS_END_TYPE:
                        state = READ_TYPE;
                        continue;
                    case IDS_END_TIMESTAMP:
                        state = READ_TIMESTAMP;
                        continue;
                    }
                    continue;
                case REACHED_END:
                    return false;
                }
            }
        }
    }

    /**
     * Encodes entries that arrive with non-decreasing timestamp, non-decreasing type within a
     * timestamp and strictly increasing localId within a type; each step checks room before
     * writing and returns false if the bits will not fit.
     */
    static class Writer {
        private BlockByteBuffer buffer;
        private long prevTimestamp;
        private int prevType;
        private long prevLocalId;
        private Bits bits;
        /**
         * ids collects the bitmap byte for the current block of 8 localIds, and numberOfIds counts
         * the bits set in it that are not yet written.
         */
        private byte ids;
        private byte numberOfIds;
        private boolean firstTimestamp;
        private boolean writtenSomething;

        void initialize(BlockByteBuffer target) {
            this.buffer = target;
            this.firstTimestamp = true;
            this.prevTimestamp = 0;
            this.prevType = 0;
            this.prevLocalId = 0;
            this.bits = new Bits();
            this.ids = 0;
            this.numberOfIds = 0;
            this.writtenSomething = false;
        }

        boolean write(long timestamp, int type, int localId) {
            writtenSomething = true;
            boolean firstType = false;

            assert timestamp >= prevTimestamp;
            // The first entry always writes a timestamp, whose delta from 0 is the absolute tick.
            if (timestamp > prevTimestamp || firstTimestamp) {
                long delta = timestamp - prevTimestamp;
                // The room check covers closing a pending bitmap (byte, END code and end-type bit)
                // plus the delta.
                if (!bits.fits(buffer, endIdsBits() + BitStream.numberOfBitsForLong(delta))) {
                    return false;
                }
                firstTimestamp = false;
                if (flushIds()) {
                    endIds(IDS_END_TIMESTAMP);
                }
                BitStream.writeLong(delta, bits, buffer);
                prevTimestamp = timestamp;
                firstType = true;
                // Types restart from 0 under a new timestamp, matching the reader.
                prevType = 0;
            }

            assert type >= prevType;
            boolean firstId = false;
            if (type > prevType || firstType) {
                int delta = type - prevType;
                if (!bits.fits(buffer, endIdsBits() + BitStream.numberOfBitsForInteger(delta))) {
                    return false;
                }
                if (flushIds()) {
                    endIds(IDS_END_TYPE);
                }
                BitStream.writeInteger(delta, bits, buffer);
                prevType = type;
                prevLocalId = 0;
                firstId = true;
            }

            assert firstId || localId > prevLocalId
                    : "firstId:" + firstId + ", localId:" + localId + ", prevLocalId:" + prevLocalId;
            // Offsets are bitmap byte indexes, localId / 8.
            long prevOffset = prevLocalId / Byte.SIZE;
            prevLocalId = localId;
            int offset = localId / Byte.SIZE;
            if (prevOffset != offset || firstId) {
                // For a new type the delta is the byte index itself; otherwise it counts the bytes
                // skipped in between. Example: ids 2 then 20 fall in bytes 0 and 2, so one byte is
                // skipped and IDS_CTRL_OFFSET carries 1.
                long delta = offset - prevOffset;
                if (!firstId) {
                    delta -= 1;
                }
                // Covers the previous bitmap byte, the control code and a skip byte if any; the
                // new bitmap byte is counted by the next write or done.
                if (!bits.fits(buffer, pendingIdsBits() + NUM_IDS_CTRL_BITS + (delta == 0 ? 0 : Byte.SIZE))) {
                    return false;
                }
                flushIds();
                if (delta == 0) {
                    bits.writeRaw(buffer, IDS_CTRL_IDS, NUM_IDS_CTRL_BITS);
                } else {
                    // A single skip byte limits a gap to 255 bitmap bytes.
                    assert delta <= 0xff;
                    bits.writeRaw(buffer, IDS_CTRL_OFFSET, NUM_IDS_CTRL_BITS);
                    bits.writeByte(buffer, (byte) delta);
                }
            }

            // Sets bit localId % 8 counted from the most significant end, e.g. localId 2 sets
            // 0x20.
            int bitIndex = localId % Byte.SIZE;
            ids |= 1 << (Byte.SIZE - 1 - bitIndex);
            numberOfIds++;
            return true;
        }

        private int pendingIdsBits() {
            return numberOfIds > 0 ? Byte.SIZE : 0;
        }

        private int endIdsBits() {
            return numberOfIds > 0 ? Byte.SIZE + NUM_IDS_CTRL_BITS + NUM_IDS_END_BITS : 0;
        }

        private boolean flushIds() {
            if (numberOfIds == 0) {
                return false;
            }
            bits.writeByte(buffer, ids);
            numberOfIds = 0;
            ids = 0;
            return true;
        }

        private void endIds(byte endType) {
            bits.writeRaw(buffer, IDS_CTRL_END, NUM_IDS_CTRL_BITS);
            bits.writeRaw(buffer, endType, NUM_IDS_END_BITS);
        }

        /**
         * Nothing written leaves target empty. Otherwise a bitmap is always pending, since every
         * write ends by setting a bit, so a failed flush means corrupt state; the stream then ends
         * with IDS_CTRL_END_EVERYTHING.
         */
        boolean done() {
            if (!writtenSomething) {
                return true;
            }
            if (!bits.fits(buffer, pendingIdsBits() + NUM_IDS_CTRL_BITS)) {
                return false;
            }
            if (!flushIds()) {
                throw new IllegalStateException();
            }
            bits.writeRaw(buffer, IDS_CTRL_END_EVERYTHING, NUM_IDS_CTRL_BITS);
            bits.flush(buffer);
            return true;
        }
    }
}
