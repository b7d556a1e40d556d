/*
 * Encodes a degree value into the byte buffer of a TreeDegreeValue and decodes it back, using one
 * header byte to pick between two layouts. The full layout holds an unsigned 16-bit entry count,
 * then for each entry an 8-byte transaction id, a variable-length chunk id and a zig-zag
 * variable-length delta. The offloaded layout holds three longs. The size helpers let callers
 * decide whether a full degree can stay inline in the tree or must be offloaded, and writeEntry
 * writes the same entry layout to a page cursor.
 */
package org.neo4j.internal.blockformat.counts;

import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.MAX_VLONG_SIZE;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.MIN_VLONG_SIZE;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.maxVLongSizeForBits;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.readVLong;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.readZigZagVLong;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.vLongSize;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.writeVLong;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.writeZigZagVLong;
import static org.neo4j.internal.blockformat.counts.VariableLengthLongUtils.zigZagVLongSize;

import java.nio.ByteBuffer;

import org.neo4j.index.internal.gbptree.DynamicSizeUtil;
import org.neo4j.internal.blockformat.counts.BlockDegree.FullDegree;
import org.neo4j.internal.blockformat.counts.BlockDegree.OffloadedDegree;
import org.neo4j.io.pagecache.PageCursor;

final class DegreeSerialization {
    private static final int HEADER_SIZE = 1;
    /**
     * One header byte plus three 8-byte longs, so an offloaded value is always 25 bytes.
     */
    private static final int OFFLOADED_DEGREE_SIZE = HEADER_SIZE + 3 * Long.BYTES;

    private static final byte HEADER_FULL = 0x00;
    private static final byte HEADER_OFFLOADED = 0x01;

    private static final int COUNT_FIELD_SIZE = Short.BYTES;

    // The entry count is stored as an unsigned 16 bit value
    private static final int MAX_FULL_DEGREE_ENTRIES = 0xFFFF;

    /**
     * Zig-zag encoding needs one bit more than the magnitude to carry the sign, so the worst-case
     * delta size is taken for magnitude bits plus one.
     */
    private static final int MAX_SERIALIZED_DELTA_SIZE =
            maxVLongSizeForBits(FullDegree.DELTA_MAGNITUDE_BITS + 1);

    /**
     * Worst case for one entry: the fixed 8-byte transaction id plus the largest chunk id varint
     * and the largest delta varint. serializeFullDegree uses it to reserve capacity without
     * measuring each entry.
     */
    private static final int MAX_ENTRY_SIZE = Long.BYTES + MAX_VLONG_SIZE + MAX_SERIALIZED_DELTA_SIZE;

    static final int MIN_ENTRY_SIZE = Long.BYTES + MIN_VLONG_SIZE * 2;

    static final int MAX_INLINED_FULL_DEGREE_SIZE = DynamicSizeUtil.keyValueSizeCapFromPageSize(8192) - 13;
    /**
     * Entries that fit inline even if each one takes MAX_ENTRY_SIZE, after the header byte and
     * count field. fitsInTree accepts counts up to this bound without computing the exact size.
     */
    static final int GUARANTEED_FULL_DEGREE_ENTRIES =
            (MAX_INLINED_FULL_DEGREE_SIZE - Byte.BYTES - COUNT_FIELD_SIZE) / MAX_ENTRY_SIZE;

    private DegreeSerialization() {}

    static BlockDegree deserialize(TreeDegreeValue value) {
        ByteBuffer data = value.data;
        // A missing or zero-limit buffer has no header to read, so it decodes to the shared empty
        // full degree.
        if (data == null || data.limit() == 0) {
            return FullDegree.EMPTY;
        }
        // rewind resets the position to 0 and keeps the limit, so decoding starts at the header
        // even if the buffer was read before.
        data.rewind();

        byte header = data.get();
        return switch (header) {
            case HEADER_FULL -> deserializeAsFull(data);
            case HEADER_OFFLOADED -> deserializeAsOffloaded(data);
            default -> throw new IllegalArgumentException("Unknown header: " + header);
        };
    }

    private static BlockDegree deserializeAsOffloaded(ByteBuffer data) {
        return new OffloadedDegree(
                data.getLong(), /* totalSum */
                data.getLong(), /* maximumTxIdAtOffload */
                data.getLong() /* offloadPointer */);
    }

    private static FullDegree deserializeAsFull(ByteBuffer data) {
        // The mask reads the count as unsigned, so a stored 0xFFFF gives 65535 instead of -1.
        int count = (data.getShort() & 0xFFFF);
        FullDegree.Builder builder = new FullDegree.Builder(count);
        for (int i = 0; i < count; i++) {
            long txId = data.getLong();
            long chunkId = readVLong(data);
            long delta = readZigZagVLong(data);
            // The builder rejects this entry, so the value is reported as unsorted data instead of
            // being built.
            if (!builder.add(txId, chunkId, delta)) {
                throw new IllegalStateException(
                        "Degree entries in tree value are not sorted by unique transaction id, at entry " + i);
            }
        }
        return builder.build();
    }

    static TreeDegreeValue serialize(BlockDegree blockDegree, TreeDegreeValue into) {
        // The switch has no default, so it compiles only because these two cases cover every
        // BlockDegree.
        return switch (blockDegree) {
            case FullDegree fullDegree -> serializeFullDegree(into, fullDegree);
            case OffloadedDegree offloadedDegree -> serializeOffloadDegree(into, offloadedDegree);
        };
    }

    private static TreeDegreeValue serializeOffloadDegree(TreeDegreeValue into, OffloadedDegree offloadedDegree) {
        into.ensureCapacity(OFFLOADED_DEGREE_SIZE);
        // clear sets the position to 0 and the limit to capacity, so earlier contents are
        // overwritten. flip at the end sets the limit to the 25 bytes written, which is what
        // deserialize reads.
        into.data.clear();
        ByteBuffer buffer = into.data;
        buffer.put(HEADER_OFFLOADED);
        buffer.putLong(offloadedDegree.totalSum());
        buffer.putLong(offloadedDegree.maximumTxIdAtOffload());
        buffer.putLong(offloadedDegree.offloadPointer());
        into.data.flip();

        return into;
    }

    private static TreeDegreeValue serializeFullDegree(TreeDegreeValue into, FullDegree fullDegree) {
        int size = fullDegree.size();
        assert size <= MAX_FULL_DEGREE_ENTRIES : "Size must fit in 2 bytes: " + size;
        // Reserves the worst case instead of the exact size, which avoids a sizing pass. For
        // example, 3 entries reserve 3 + 3 * MAX_ENTRY_SIZE bytes.
        into.ensureCapacity(maxFullSerializedSize(size));
        into.data.clear();
        ByteBuffer buffer = into.data;
        buffer.put(HEADER_FULL);
        // The cast keeps the low 16 bits, and the mask in deserializeAsFull restores sizes up to
        // 65535.
        buffer.putShort((short) size);
        for (int i = 0; i < size; i++) {
            // The encoded transaction id is written as is, and on read it is passed straight back
            // to the builder.
            buffer.putLong(fullDegree.encodedTxIdAt(i));
            writeVLong(buffer, fullDegree.chunkIdAt(i));
            writeZigZagVLong(buffer, assertDeltaInRange(fullDegree.deltaAt(i)));
        }
        into.data.flip();

        return into;
    }

    /**
     * Exact size, summing each entry's real varint lengths, unlike the worst-case bound of
     * maxFullSerializedSize.
     */
    static int fullSerializedSize(FullDegree fullDegree) {
        int result = HEADER_SIZE + COUNT_FIELD_SIZE;
        int size = fullDegree.size();
        for (int i = 0; i < size; i++) {
            result += entrySize(fullDegree.chunkIdAt(i), fullDegree.deltaAt(i));
        }
        return result;
    }

    static boolean fitsInTree(FullDegree fullDegree) {
        int size = fullDegree.size();
        // Fast path: counts at or below the guaranteed bound fit even in the worst case, so the
        // per-entry size loop is skipped.
        if (size <= GUARANTEED_FULL_DEGREE_ENTRIES) {
            return true;
        }
        // Larger degrees must also fit the 16-bit count field, and their exact encoded size must
        // stay within the inline cap.
        return size <= MAX_FULL_DEGREE_ENTRIES && fullSerializedSize(fullDegree) <= MAX_INLINED_FULL_DEGREE_SIZE;
    }

    static int maxFullSerializedSize(int numDeltas) {
        return HEADER_SIZE + COUNT_FIELD_SIZE + numDeltas * MAX_ENTRY_SIZE;
    }

    static TreeDegreeValue wrapSingleDelta(long transactionId, long chunkId, long delta) {
        return serializeFullDegree(
                new TreeDegreeValue(), FullDegree.single(transactionId, chunkId, delta, /* isCompacted */ false));
    }

    /**
     * Writes the same entry layout as serializeFullDegree, at the cursor's current position.
     */
    static void writeEntry(PageCursor cursor, FullDegree deltas, int index) {
        cursor.putLong(deltas.encodedTxIdAt(index));
        writeVLong(cursor, deltas.chunkIdAt(index));
        writeZigZagVLong(cursor, assertDeltaInRange(deltas.deltaAt(index)));
    }

    static int entrySize(long chunkId, long delta) {
        return Long.BYTES + vLongSize(chunkId) + zigZagVLongSize(delta);
    }

    /**
     * The range is checked only when assertions are enabled. The delta is always returned
     * unchanged, so the call can wrap the value being written.
     */
    private static long assertDeltaInRange(long delta) {
        assert delta >= FullDegree.MIN_SUPPORTED_DELTA && delta <= FullDegree.MAX_SUPPORTED_DELTA
                : "Delta out of expected range: " + delta;
        return delta;
    }
}
