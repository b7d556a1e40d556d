/*
 * Decodes two packed longs. A key-and-value-size holds the value size in its low 5 bits and the
 * property key above them. A keys header holds the key count in its low 31 bits, a large-keys flag
 * in bit 31 and a base property key in the upper 32 bits. The BlockByteBuffer and ReadBuffer read
 * methods repeat the same logic, and the static accessors pick the fields back out.
 */
package org.neo4j.internal.blockformat;

/**
 * Reading of property keys, value sizes and keys headers.
 */
public class Properties {
    public static final int NUM_PROPERTY_VALUE_SIZE_BITS = 5;

    static final int SIZE_SMALL_PROPERTY_KEY = Short.BYTES;
    static final int SIZE_LARGE_PROPERTY_KEY = Integer.BYTES + Byte.BYTES;
    public static final int MAX_INLINED_VALUE_SIZE = (1 << NUM_PROPERTY_VALUE_SIZE_BITS) - 1; // 31

    /**
     * Small keys: one unsigned short holds both parts, e.g. 101 gives value size 101 & 31 = 5 and
     * key 101 >>> 5 = 3. Large keys: a 4-byte key then one byte, e.g. key 3 and byte 7 give (3 <<
     * 5) | 7 = 103.
     */
    static long readKeyAndValueSize(BlockByteBuffer buffer, boolean smallKeys) {
        if (smallKeys) {
            return Short.toUnsignedInt(buffer.getShort());
        }

        long propertyKey = Integer.toUnsignedLong(buffer.getInt());
        return Byte.toUnsignedInt(buffer.get()) | (propertyKey << NUM_PROPERTY_VALUE_SIZE_BITS);
    }

    /**
     * Same decoding as the BlockByteBuffer overload, reading from a ReadBuffer.
     */
    static long readKeyAndValueSize(ReadBuffer buffer, boolean smallKeys) {
        if (smallKeys) {
            return Short.toUnsignedInt(buffer.getShort());
        }

        long propertyKey = Integer.toUnsignedLong(buffer.getInt());
        return Byte.toUnsignedInt(buffer.get()) | (propertyKey << NUM_PROPERTY_VALUE_SIZE_BITS);
    }

    static int valueSizeOfKeyAndValueSize(long keyAndValueSize) {
        return (int) cutOff(keyAndValueSize, NUM_PROPERTY_VALUE_SIZE_BITS);
    }

    static int keyOfKeyAndValueSize(long keyAndValueSize) {
        return (int) (keyAndValueSize >>> NUM_PROPERTY_VALUE_SIZE_BITS);
    }

    public static int keySize(boolean smallKeys) {
        return smallKeys ? SIZE_SMALL_PROPERTY_KEY : SIZE_LARGE_PROPERTY_KEY;
    }

    private static long cutOff (long value, int numBits) {
        return value & ((1L << numBits) - 1);
    }

    static int numKeysFromKeysHeader (long keysHeader) {
        // Bit 31 holds the large-keys flag, so cutting at 31 bits leaves only the count.
        return (int) cutOff(keysHeader, 31); // first 31 bits hold the number of keys
    }

    /**
     * The key count has 6 bits in the first byte and, when a second byte follows, 7 more above
     * them, up to 8191. Example: bytes 0b10000101 then 0b00000010 give 5 | (2 << 6) = 133 small
     * keys and no base key.
     */
    public static long readKeysHeader (BlockByteBuffer buffer) {
        byte firstHeaderByte = buffer.get();
        int numKeys = firstHeaderByte & 0b00111111;
        boolean smallKeys = (firstHeaderByte & 0b01000000) == 0; // bit 6 clear means small keys
        long basePropertyKey = 0;
        if ((firstHeaderByte & 0b10000000) != 0) { // high bit set: a second header byte with 7 more key count bits follows
            int secondByte = buffer.get() & 0xFF;
            numKeys |= ((secondByte & 0b01111111) << 6);
            if ((secondByte & 0b10000000) != 0) { // high bit of the second byte set: another 4 bytes for the base property key
                basePropertyKey = buffer.getInt();
            }
        }
        long result = numKeys | (smallKeys ? 0b0 : 0b10000000_00000000_00000000_00000000L);
        // Shifting by 32 drops the sign extension getInt brought in, so baseKeyFromKeysHeader gets
        // the same int back.
        result |= (basePropertyKey << 32);
        return result;
    }

    /**
     * Same decoding as the BlockByteBuffer overload, reading from a ReadBuffer.
     */
    static long readKeysHeader (ReadBuffer buffer) {
        byte firstHeaderByte = buffer.get();
        int numKeys = firstHeaderByte & 0b00111111;
        boolean smallKeys = (firstHeaderByte & 0b01000000) == 0; // bit 6 clear means small keys
        long basePropertyKey = 0;
        if ((firstHeaderByte & 0b10000000) != 0) { // high bit set: a second header byte with 7 more key count bits follows
            int secondByte = buffer.get() & 0xFF;
            numKeys |= ((secondByte & 0b01111111) << 6);
            if ((secondByte & 0b10000000) != 0) { // high bit of the second byte set: another 4 bytes for the base property key
                basePropertyKey = buffer.getInt();
            }
        }
        long result = numKeys | (smallKeys ? 0b0 : 0b10000000_00000000_00000000_00000000L);
        result |= (basePropertyKey << 32);
        return result;
    }

    public static boolean smallKeysFromKeysHeader (long keysHeader) {
        return (keysHeader & 0b10000000_00000000_00000000_00000000L) == 0;
    }

    static int baseKeyFromKeysHeader (long keysHeader) {
        return (int) (keysHeader >>> 32);
    }
}
