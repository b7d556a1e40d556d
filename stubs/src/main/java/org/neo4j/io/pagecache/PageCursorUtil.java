/*
 * Stand-in for the host kernel's page cursor helpers: numbers stored in as few bytes as they
 * need, lowest byte first.
 */
package org.neo4j.io.pagecache;

public final class PageCursorUtil {
    private PageCursorUtil() {}

    /** Writes the lowest numberOfBytes bytes of value, lowest first; 0 writes nothing. */
    public static void putBytes(PageCursor cursor, long value, int numberOfBytes) {
        for (int i = 0; i < numberOfBytes; i++) {
            cursor.putByte((byte) (value >>> (i * Byte.SIZE)));
        }
    }

    /** Reads a value written by putBytes with the same byte count; 0 reads 0. */
    public static long getBytes(PageCursor cursor, int numberOfBytes) {
        long value = 0;
        for (int i = 0; i < numberOfBytes; i++) {
            value |= (cursor.getByte() & 0xFFL) << (i * Byte.SIZE);
        }
        return value;
    }

    /** The fewest bytes that hold the value, seen as unsigned: 0 for 0, 8 for a negative value. */
    public static int byteCount(long value) {
        return (Long.SIZE - Long.numberOfLeadingZeros(value) + Byte.SIZE - 1) / Byte.SIZE;
    }
}
