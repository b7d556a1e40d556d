/*
 * Encodes ints and longs in the fewest whole bytes from a small fixed set of widths, each width
 * identified by a size code from 0 to 3. A caller first gets the code from intValueSizeCode or
 * longValueSizeCode and looks up its byte width with sizeOfIntSizeIndex or sizeOfLongSizeIndex. It
 * then passes that code to the encode overload for its target: BlockWriter, ByteBuffer,
 * BlockByteBuffer or PageCursor. The code itself is never written here, so it must be kept
 * elsewhere and handed back to the matching decode overload, which reads the same pieces in the
 * same order.
 */
package org.neo4j.internal.blockformat;

import java.nio.ByteBuffer;

import org.neo4j.io.pagecache.PageCursor;

/**
 * Variable byte encoding, analogous to VInt & VLong but no compressions. Just minimizing the number of bytes written.
 */
public class VByte {
    /**
     * The byte sizes of an encoded int, indexed by size code.
     * Explicit sizes are 8,16,24,32 bits.
     * Sizes are ordered ascending so that we can use the index to more compactly represent them.
     */
    static final int[] INT_CODE_SIZES = new int[] {1, 2, 3, 4};

    /**
     * The byte sizes of an encoded long, indexed by size code.
     * Explicit sizes are 16,32,40,56 bits.
     * Sizes are ordered ascending so that we can use the index to more compactly represent them.
     */
    static final int[] LONG_CODE_SIZES = new int[] {2, 4, 5, 7};

    /**
     * Largest int encoding width, 4 bytes, taken from the last entry because the table is
     * ascending; useful for sizing a buffer before the size code is known.
     */
    public static int maxBytesForIntCodes() {
        return INT_CODE_SIZES[INT_CODE_SIZES.length - 1];
    }

    public static int maxBytesForLongCodes() {
        return LONG_CODE_SIZES[LONG_CODE_SIZES.length - 1];
    }

    /**
     * Exclusive upper bounds for each long size code, 1<<16, 1<<32, 1<<40 and 1<<56, derived from
     * the width table so the two cannot drift apart.
     */
    private static final long LONG_BYTE_SIZE_0 = 1L << (LONG_CODE_SIZES[0] * 8);
    private static final long LONG_BYTE_SIZE_1 = 1L << (LONG_CODE_SIZES[1] * 8);
    private static final long LONG_BYTE_SIZE_2 = 1L << (LONG_CODE_SIZES[2] * 8);
    private static final long LONG_BYTE_SIZE_3 = 1L << (LONG_CODE_SIZES[3] * 8);

    /**
     * Largest long that fits in the widest 7-byte encoding, 2^56 - 1; the encoders write no bits
     * above bit 55.
     */
    static final long MAX_LONG = LONG_BYTE_SIZE_3 - 1;

    /**
     * Value 3 is binary 11, wide enough to hold any of the four size codes 0..3.
     */
    public static final byte MASK = 3;

    /**
     * Picks the smallest width whose range holds val: 70000 is at least 1<<16 but below 1<<24, so
     * it gets code 2 and takes 3 bytes. The comparisons are signed, so any negative int falls into
     * code 0.
     */
    public static byte intValueSizeCode(int val) {
        if (val < (1 << 8)) {
            return 0;
        } else if (val < (1 << 16)) {
            return 1;
        } else if (val < (1 << 24)) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Maps a size code to its byte count; codes outside 0..3 throw ArrayIndexOutOfBoundsException.
     */
    public static int sizeOfIntSizeIndex(int index) {
        return INT_CODE_SIZES[index];
    }

    /**
     * Relative write to a BlockWriter. Code 2 writes the low 16 bits as a short and then bits
     * 16..23 as a single byte, so the decoder must read a short and then a byte. Any code other
     * than 0..2 falls through to a full 4-byte int.
     */
    public static void encodeIntValue(int val, byte index, BlockWriter buffer) {
        switch (index) {
            case 0 -> {
                buffer.put((byte) val);
            }
            case 1 -> {
                buffer.putShort((short) val);
            }
            case 2 -> {
                buffer.putShort((short) val);
                buffer.put((byte) (val >>> 16));
            }
            default -> {
                buffer.putInt(val);
            }
        }
    }

    /**
     * Same layout as the BlockWriter version, but written at an absolute offset, so the buffer
     * position does not move; the third byte for code 2 goes to targetOffset + 2.
     */
    public static void encodeIntValue(int val, byte index, ByteBuffer buffer, int targetOffset) {
        switch (index) {
            case 0 -> {
                buffer.put(targetOffset, (byte) val);
            }
            case 1 -> {
                buffer.putShort(targetOffset, (short) val);
            }
            case 2 -> {
                buffer.putShort(targetOffset, (short) val);
                buffer.put(targetOffset + 2, (byte) (val >>> 16));
            }
            default -> {
                buffer.putInt(targetOffset, val);
            }
        }
    }

    public static void encodeIntValue(int val, byte index, BlockByteBuffer buffer, int targetOffset) {
        switch (index) {
            case 0 -> {
                buffer.put(targetOffset, (byte) val);
            }
            case 1 -> {
                buffer.putShort(targetOffset, (short) val);
            }
            case 2 -> {
                buffer.putShort(targetOffset, (short) val);
                buffer.put(targetOffset + 2, (byte) (val >>> 16));
            }
            default -> {
                buffer.putInt(targetOffset, val);
            }
        }
    }

    public static void encodeIntValue(int val, byte index, ByteBuffer buffer) {
        switch (index) {
            case 0 -> {
                buffer.put((byte) val);
            }
            case 1 -> {
                buffer.putShort((short) val);
            }
            case 2 -> {
                buffer.putShort((short) val);
                buffer.put((byte) (val >>> 16));
            }
            default -> {
                buffer.putInt(val);
            }
        }
    }

    /**
     * Chooses the size code itself but writes only the value bytes to the cursor, so the caller
     * must recompute or record the code with intValueSizeCode to decode the value later.
     */
    public static void encodeIntValue(int val, PageCursor pageCursor) {
        byte index = intValueSizeCode(val);
        switch (index) {
            case 0 -> pageCursor.putByte((byte) val);
            case 1 -> pageCursor.putShort((short) val);
            case 2 -> {
                pageCursor.putShort((short) val);
                pageCursor.putByte((byte) (val >>> 16));
            }
            default -> pageCursor.putInt(val);
        }
    }

    /**
     * Reverses encodeIntValue for the same code. The masks stop sign extension, so a stored byte
     * 0xFF decodes to 255 rather than -1; code 2 rebuilds the low short and ORs the following byte
     * in at bit 16.
     */
    public static int decodeIntValue(byte index, BlockReader buffer) {
        return switch (index) {
            case 0 -> (buffer.get() & 0xFF);
            case 1 -> (buffer.getShort() & 0xFFFF);
            case 2 -> (buffer.getShort() & 0xFFFF) | ((buffer.get() & 0xFF) << 16);
            default -> buffer.getInt();
        };
    }

    public static int decodeIntValue(byte index, ByteBuffer buffer) {
        return switch (index) {
            case 0 -> (buffer.get() & 0xFF);
            case 1 -> (buffer.getShort() & 0xFFFF);
            case 2 -> (buffer.getShort() & 0xFFFF) | ((buffer.get() & 0xFF) << 16);
            default -> buffer.getInt();
        };
    }

    public static int decodeIntValue(byte index, ByteBuffer buffer, int offset) {
        return switch (index) {
            case 0 -> (buffer.get(offset) & 0xFF);
            case 1 -> (buffer.getShort(offset) & 0xFFFF);
            case 2 -> (buffer.getShort(offset) & 0xFFFF) | ((buffer.get(offset + 2) & 0xFF) << 16);
            default -> buffer.getInt(offset);
        };
    }

    public static int decodeIntValue(byte index, PageCursor cursor) {
        return switch (index) {
            case 0 -> (cursor.getByte() & 0xFF);
            case 1 -> (cursor.getShort() & 0xFFFF);
            case 2 -> (cursor.getShort() & 0xFFFF) | ((cursor.getByte() & 0xFF) << 16);
            default -> cursor.getInt();
        };
    }

    /**
     * Same scheme for longs, with widths of 2, 4, 5 and 7 bytes: 70000 is at least 1<<16 but below
     * 1<<32, so it gets code 1 and takes 4 bytes. The assert checks the 2^56 limit only when
     * assertions are enabled; otherwise larger values still get code 3.
     */
    public static byte longValueSizeCode(long val) {
        if (val < LONG_BYTE_SIZE_0) {
            return 0;
        } else if (val < LONG_BYTE_SIZE_1) {
            return 1;
        } else if (val < LONG_BYTE_SIZE_2) {
            return 2;
        } else {
            assert val < LONG_BYTE_SIZE_3;
            return 3;
        }
    }

    public static int sizeOfLongSizeIndex(int index) {
        return LONG_CODE_SIZES[index];
    }

    /**
     * Code 2 writes the low 32 bits and then bits 32..39; code 3 writes the low 32 bits, then bits
     * 32..47 as a short, then bits 48..55 as a byte, 7 bytes in total.
     */
    public static void encodeLongValue(long val, byte index, ByteBuffer buffer) {
        switch (index) {
            case 0 -> buffer.putShort((short) val);
            case 1 -> buffer.putInt((int) val);
            case 2 -> {
                buffer.putInt((int) val);
                buffer.put((byte) (val >>> 32));
            }
            default -> {
                buffer.putInt((int) val);
                buffer.putShort((short) (val >>> 32));
                buffer.put((byte) (val >>> 48));
            }
        }
    }

    public static void encodeLongValue(long val, byte index, BlockWriter buffer) {
        switch (index) {
            case 0 -> buffer.putShort((short) val);
            case 1 -> buffer.putInt((int) val);
            case 2 -> {
                buffer.putInt((int) val);
                buffer.put((byte) (val >>> 32));
            }
            default -> {
                buffer.putInt((int) val);
                buffer.putShort((short) (val >>> 32));
                buffer.put((byte) (val >>> 48));
            }
        }
    }

    /**
     * Absolute variant: the extra pieces go at offset + 4 and offset + 6, just after the 4-byte
     * int and the 2-byte short written before them.
     */
    public static void encodeLongValue(long val, byte index, ByteBuffer buffer, int offset) {
        switch (index) {
            case 0 -> buffer.putShort(offset, (short) val);
            case 1 -> buffer.putInt(offset, (int) val);
            case 2 -> {
                buffer.putInt(offset, (int) val);
                buffer.put(offset + 4, (byte) (val >>> 32));
            }
            default -> {
                buffer.putInt(offset, (int) val);
                buffer.putShort(offset + 4, (short) (val >>> 32));
                buffer.put(offset + 4 + 2, (byte) (val >>> 48));
            }
        }
    }

    public static void encodeLongValue(long val, byte index, PageCursor pageCursor) {
        switch (index) {
            case 0 -> pageCursor.putShort((short) val);
            case 1 -> pageCursor.putInt((int) val);
            case 2 -> {
                pageCursor.putInt((int) val);
                pageCursor.putByte((byte) (val >>> 32));
            }
            default -> {
                pageCursor.putInt((int) val);
                pageCursor.putShort((short) (val >>> 32));
                pageCursor.putByte((byte) (val >>> 48));
            }
        }
    }

    public static void encodeLongValue(long val, PageCursor pageCursor) {
        byte index = longValueSizeCode(val);
        encodeLongValue(val, index, pageCursor);
    }

    /**
     * Each piece is masked to its unsigned width before it is shifted, so the int part is widened
     * with 0xFFFFFFFFL and the top byte lands at bit 48 without setting any higher bits.
     */
    public static long decodeLongValue(byte index, BlockReader buffer) {
        return switch (index) {
            case 0 -> (buffer.getShort() & 0xFFFF);
            case 1 -> (buffer.getInt() & 0xFFFFFFFFL);
            case 2 -> (buffer.getInt() & 0xFFFFFFFFL) | ((buffer.get() & 0xFFL) << 32);
            default -> (buffer.getInt() & 0xFFFFFFFFL)
                    | ((buffer.getShort() & (long) 0xFFFF) << 32)
                    | ((long) (buffer.get() & 0xFF) << 48);
        };
    }

    public static long decodeLongValue(byte index, ByteBuffer buffer) {
        return switch (index) {
            case 0 -> (buffer.getShort() & 0xFFFF);
            case 1 -> (buffer.getInt() & 0xFFFFFFFFL);
            case 2 -> (buffer.getInt() & 0xFFFFFFFFL) | ((buffer.get() & 0xFFL) << 32);
            default -> (buffer.getInt() & 0xFFFFFFFFL)
                    | ((buffer.getShort() & (long) 0xFFFF) << 32)
                    | ((long) (buffer.get() & 0xFF) << 48);
        };
    }

    /**
     * Reads at offset, offset + 4 and offset + 6 without moving the buffer position; these offsets
     * must match the ones used by the absolute encoder.
     */
    public static long decodeLongValue(byte index, ByteBuffer buffer, int offset) {
        return switch (index) {
            case 0 -> (buffer.getShort(offset) & 0xFFFF);
            case 1 -> (buffer.getInt(offset) & 0xFFFFFFFFL);
            case 2 -> (buffer.getInt(offset) & 0xFFFFFFFFL) | ((buffer.get(offset + 4) & 0xFFL) << 32);
            default -> (buffer.getInt(offset) & 0xFFFFFFFFL)
                    | ((buffer.getShort(offset + 4) & (long) 0xFFFF) << 32)
                    | ((long) (buffer.get(offset + 4 + 2) & 0xFF) << 48);
        };
    }

    public static long decodeLongValue(byte index, PageCursor cursor) {
        return switch (index) {
            case 0 -> (cursor.getShort() & 0xFFFF);
            case 1 -> (cursor.getInt() & 0xFFFFFFFFL);
            case 2 -> (cursor.getInt() & 0xFFFFFFFFL) | ((cursor.getByte() & 0xFFL) << 32);
            default -> (cursor.getInt() & 0xFFFFFFFFL)
                    | ((cursor.getShort() & (long) 0xFFFF) << 32)
                    | ((long) (cursor.getByte() & 0xFF) << 48);
        };
    }
}
