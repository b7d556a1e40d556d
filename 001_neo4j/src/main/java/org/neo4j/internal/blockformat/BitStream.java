/*
 * Encodes signed integers in a variable number of bits through a Bits stream: a one- or two-bit
 * control code comes first and selects the width of the payload that follows, so small values take
 * fewer bits. Each write method has a matching read method, and the numberOfBits methods give the
 * exact size a write will take, so callers can check space before writing. The int and long forms
 * use different codes, so a value must be read back with the same form it was written with.
 */
package org.neo4j.internal.blockformat;

class BitStream {
    /**
     * A 1-bit code: 0 means an 8-bit payload, 1 a 16-bit one; the cast sign-extends the byte, so a
     * stored -3 comes back as -3.
     */
    static short readShort(Bits bits, BlockReader buffer) {
        short s;
        byte code = (byte) bits.readRaw(buffer, 1);
        switch (code) {
            case 0:
                s = (short) bits.readByte(buffer);
                break;
            case 0x1:
                s = bits.readShort(buffer);
                break;

            default:
                throw new IllegalArgumentException("Unknown control code");
        }
        return s;
    }

    static void writeShort(short value, Bits bits, BlockWriter buffer) {
        // Example: 100 fits a byte and takes 9 bits, while 200 does not and takes 17.
        if (value <= Byte.MAX_VALUE && value >= Byte.MIN_VALUE) {
            bits.writeRaw(buffer, 0, 1);
            bits.writeByte(buffer, (byte) value);
        } else {
            bits.writeRaw(buffer, 1, 1);
            bits.writeShort(buffer, value);
        }
    }

    /**
     * Two-bit code: 0 carries no payload and means zero, 1 a byte, 2 a short, 3 an int; narrower
     * payloads are sign-extended when widened to int.
     */
    static int readInteger(Bits bits, BlockReader buffer) {
        int result;

        byte code = (byte) bits.readRaw(buffer, 2);
        switch (code) {
            case 0x1:
                result = bits.readByte(buffer);
                break;
            case 0x2:
                result = bits.readShort(buffer);
                break;
            case 0x3:
                result = bits.readInt(buffer);
                break;
            case 0x0:
            default:
                result = 0;
        }
        return result;
    }

    static void writeInteger(int value, Bits bits, BlockWriter buffer) {
        // An int needs at most four bytes, so only sizes 0 to 4 occur. With no three-byte code,
        // three-byte values get a full int payload; for example, 70000 is written as code 3 plus
        // 32 bits, 34 bits in all.
        switch (numberOfBytesForLong(value)) {
            case 0:
                bits.writeRaw(buffer, 0, 2);
                break;
            case 1:
                bits.writeRaw(buffer, 0x1, 2);
                bits.writeByte(buffer, (byte) value);
                break;
            case 2:
                bits.writeRaw(buffer, 0x2, 2);
                bits.writeShort(buffer, (short) value);
                break;
            case 3:
            case 4:
                bits.writeRaw(buffer, 0x3, 2);
                bits.writeInt(buffer, value);
                break;
        }
    }

    /**
     * Mirrors writeInteger exactly: zero costs only its 2-bit code, -5 costs 10, 1000 costs 18,
     * and anything needing three or four bytes costs 34.
     */
    static int numberOfBitsForInteger(int value) {
        return 2
                + switch (numberOfBytesForLong(value)) {
                    case 2 -> 16;
                    case 1 -> 8;
                    case 0 -> 0;
                    default -> 32;
                };
    }

    /**
     * Unlike readInteger, code 0 here carries a byte, so zero is never encoded by the code alone;
     * codes 1 to 3 carry a short, an int and a long.
     */
    static long readLong(Bits bits, BlockReader buffer) {
        long result;

        byte code = (byte) bits.readRaw(buffer, 2);
        switch (code) {
            case 0x0:
                result = bits.readByte(buffer);
                break;
            case 0x1:
                result = bits.readShort(buffer);
                break;
            case 0x2:
                result = bits.readInt(buffer);
                break;
            case 0x3:
                result = bits.readLong(buffer);
                break;
            default:
                result = 0L;
        }
        return result;
    }

    static void writeLong(long value, Bits bits, BlockWriter buffer) {
        // Zero shares the byte case and costs 10 bits. Values needing 5, 6 or 8 bytes all get a
        // full 64-bit payload, and numberOfBytesForLong never returns 7.
        switch (numberOfBytesForLong(value)) {
            case 0:
            case 1:
                bits.writeRaw(buffer, 0x0, 2);
                bits.writeByte(buffer, (byte) value);
                break;
            case 2:
                bits.writeRaw(buffer, 0x1, 2);
                bits.writeShort(buffer, (short) value);
                break;
            case 3:
            case 4:
                bits.writeRaw(buffer, 0x2, 2);
                bits.writeInt(buffer, (int) value);
                break;
            case 5:
            case 6:
            case 8:
                bits.writeRaw(buffer, 0x3, 2);
                bits.writeLong(buffer, value);
                break;
        }
    }

    /**
     * Must agree with writeLong: 0 costs 10 bits, 300 costs 18, 100000 costs 34, and anything
     * beyond int range costs 66.
     */
    static int numberOfBitsForLong(long value) {
        return 2
                + switch (numberOfBytesForLong(value)) {
                    case 2 -> 16;
                    case 1, 0 -> 8;
                    case 3, 4 -> 32;
                    default -> 64;
                };
    }

    /**
     * Returns the fewest bytes that hold v in two's complement, with 0 for zero and no 7-byte
     * step. For example, -129 needs 2, and 40000 needs 3 since it exceeds Short.MAX_VALUE but not
     * 2^23 - 1; values beyond 48 bits jump straight to 8.
     */
    static int numberOfBytesForLong(long v) {
        if (v == 0) return 0;

        if (v < 0) {
            if (v >= Byte.MIN_VALUE) {
                return 1;
            } else if (v >= Short.MIN_VALUE) {
                return 2;
            } else if (v >= -(1 << 23)) {
                return 3;
            } else if (v >= Integer.MIN_VALUE) {
                return 4;
            } else if (v >= -(1L << 39)) {
                return 5;
            } else if (v >= -(1L << 47)) {
                return 6;
            } else {
                return 8;
            }
        } else {
            if (v <= Byte.MAX_VALUE) {
                return 1;
            } else if (v <= Short.MAX_VALUE) {
                return 2;
            } else if (v <= (1 << 23) - 1) {
                return 3;
            } else if (v <= Integer.MAX_VALUE) {
                return 4;
            } else if (v <= (1L << 39) - 1) {
                return 5;
            } else if (v <= (1L << 47) - 1) {
                return 6;
            } else {
                return 8;
            }
        }
    }
}
