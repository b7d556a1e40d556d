/*
 * Encodes longs as little-endian base-128 varints onto a ByteBuffer or a PageCursor: seven bits
 * per byte, with the high bit set when more bytes follow. Signed values are zig-zag encoded first
 * so that small negative numbers stay short. Readers refuse encodings longer than the maximum
 * size: ByteBuffer reads throw, while PageCursor reads record a cursor exception and return 0.
 * Size helpers compute encoded lengths without writing anything.
 */
package org.neo4j.internal.blockformat.counts;

import java.nio.ByteBuffer;

import org.neo4j.io.pagecache.PageCursor;

public class VariableLengthLongUtils {
    /**
     * Long.MAX_VALUE has 63 significant bits, so (63 + 6) / 7 = 9 bytes; 0 gives 1 byte; -1 has 64
     * bits, so it needs 10 bytes.
     */
    public static final int MAX_VLONG_SIZE = vLongSize(Long.MAX_VALUE);
    public static final int MIN_VLONG_SIZE = vLongSize(0);
    public static final int MAX_ZIGZAG_VLONG_SIZE = vLongSize(-1L);

    /**
     * 8 * 7 = 56 and 9 * 7 = 63, the shift of the last allowed byte in each case.
     */
    private static final int MAX_VLONG_SHIFT = (MAX_VLONG_SIZE - 1) * 7;
    private static final int MAX_ZIGZAG_VLONG_SHIFT = (MAX_ZIGZAG_VLONG_SIZE - 1) * 7;

    public static void writeVLong(ByteBuffer buffer, long value) {
        // A negative value would encode as 10 bytes, one more than readVLong accepts.
        if (value < 0) {
            throw new IllegalArgumentException("Value must be positive: " + value);
        }
        writeVLongBits(buffer, value);
    }

    public static void writeVLong(PageCursor cursor, long value) {
        if (value < 0) {
            throw new IllegalArgumentException("Value must be positive: " + value);
        }
        writeVLongBits(cursor, value);
    }

    private static void writeVLongBits(ByteBuffer buffer, long value) {
        // For 300, the first byte is 44 | 0x80, then 300 >>> 7 = 2 is written as the final byte.
        while ((value & ~0x7FL) != 0) {
            buffer.put((byte) ((value & 0x7FL) | 0x80L));
            value >>>= 7;
        }
        buffer.put((byte) value);
    }

    private static void writeVLongBits(PageCursor cursor, long value) {
        while ((value & ~0x7FL) != 0) {
            cursor.putByte((byte) ((value & 0x7FL) | 0x80L));
            value >>>= 7;
        }
        cursor.putByte((byte) value);
    }

    public static long readVLong(ByteBuffer buffer) {
        return readVLongBits(buffer, MAX_VLONG_SHIFT, MAX_VLONG_SIZE);
    }

    public static long readVLong(PageCursor cursor) {
        return readVLongBits(cursor, MAX_VLONG_SHIFT, MAX_VLONG_SIZE);
    }

    private static long readVLongBits(ByteBuffer buffer, int maxShift, int maxSize) {
        int shift = 0;
        byte currentByte = buffer.get();
        long result = currentByte & 0x7F;
        shift += 7;
        // After k bytes the shift is 7k; for plain vlongs a continuation bit on the 9th byte gives
        // shift 63 > 56 and fails.
        while ((currentByte & 0x80) != 0) {
            if (shift > maxShift) {
                throw new IllegalStateException(malformedMessage(maxSize));
            }
            currentByte = buffer.get();
            result |= (currentByte & 0x7FL) << shift;
            shift += 7;
        }
        return result;
    }

    private static long readVLongBits(PageCursor cursor, int maxShift, int maxSize) {
        int shift = 0;
        byte currentByte = cursor.getByte();
        long result = currentByte & 0x7F;
        shift += 7;
        while ((currentByte & 0x80) != 0) {
            if (shift > maxShift) {
                // Does not throw; the caller has to check the cursor for the recorded exception,
                // since 0 is also a valid value.
                cursor.setCursorException(malformedMessage(maxSize));
                return 0;
            }
            currentByte = cursor.getByte();
            result |= (currentByte & 0x7FL) << shift;
            shift += 7;
        }
        return result;
    }

    private static String malformedMessage(int maxSize) {
        return "Malformed VLong: continuation bit set past " + maxSize + " bytes";
    }

    /**
     * Counts significant bits and rounds up to groups of seven: 300 has 9 bits, so (9 + 6) / 7 =
     * 2; 0 still takes 1 byte.
     */
    public static int vLongSize(long value) {
        return Integer.max(1, (64 - Long.numberOfLeadingZeros(value) + 6) / 7);
    }

    public static int maxVLongSizeForBits(int bits) {
        return Integer.max(1, (bits + 6) / 7);
    }

    public static void writeZigZagVLong(ByteBuffer buffer, long value) {
        writeVLongBits(buffer, zigZagEncode(value));
    }

    public static void writeZigZagVLong(PageCursor cursor, long value) {
        writeVLongBits(cursor, zigZagEncode(value));
    }

    public static long readZigZagVLong(ByteBuffer buffer) {
        return zigZagDecode(readVLongBits(buffer, MAX_ZIGZAG_VLONG_SHIFT, MAX_ZIGZAG_VLONG_SIZE));
    }

    public static long readZigZagVLong(PageCursor cursor) {
        return zigZagDecode(readVLongBits(cursor, MAX_ZIGZAG_VLONG_SHIFT, MAX_ZIGZAG_VLONG_SIZE));
    }

    public static int zigZagVLongSize(long value) {
        return vLongSize(zigZagEncode(value));
    }

    private static long zigZagEncode(long value) {
        // Interleaves signs: 0 maps to 0, -1 to 1, 1 to 2, and -2 to 3.
        return (value << 1) ^ (value >> 63);
    }

    private static long zigZagDecode(long value) {
        // Inverts zigZagEncode: the low bit restores the sign and the remaining bits the
        // magnitude.
        return (value >>> 1) ^ -(value & 1);
    }
}
