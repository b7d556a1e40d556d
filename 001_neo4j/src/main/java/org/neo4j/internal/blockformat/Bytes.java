/*
 * Reads and writes unsigned 3-byte ints and 6-byte longs, such as the node XD header and record
 * ids. A 3-byte int is its high byte then its low short, and a 6-byte long its high short then its
 * low int, each part in the block byte order, so page cursors and block buffers agree on the bytes.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.PageCursor;

public final class Bytes {
    private Bytes() {}

    public static int get3BInt(PageCursor cursor) {
        int high = cursor.getByte() & 0xFF;
        return high << Short.SIZE | cursor.getShort() & 0xFFFF;
    }

    public static int get3BInt(BlockByteBuffer buffer) {
        int high = buffer.get() & 0xFF;
        return high << Short.SIZE | buffer.getShort() & 0xFFFF;
    }

    public static void put3BInt(BlockByteBuffer buffer, int value) {
        assert (value & 0xFF_FFFF) == value : value;
        buffer.put((byte) (value >>> Short.SIZE));
        buffer.putShort((short) value);
    }

    public static long get6BLong(PageCursor cursor) {
        long high = cursor.getShort() & 0xFFFFL;
        return high << Integer.SIZE | cursor.getInt() & 0xFFFF_FFFFL;
    }

    public static long get6BLong(BlockByteBuffer buffer) {
        long high = buffer.getShort() & 0xFFFFL;
        return high << Integer.SIZE | buffer.getInt() & 0xFFFF_FFFFL;
    }

    public static void put6BLong(PageCursor cursor, long value) {
        assert (value & 0xFFFF_FFFF_FFFFL) == value : value;
        cursor.putShort((short) (value >>> Integer.SIZE));
        cursor.putInt((int) value);
    }

    /**
     * Writes at the given index without moving the buffer's position.
     */
    public static void put6BLong(BlockByteBuffer buffer, long value, int index) {
        assert (value & 0xFFFF_FFFF_FFFFL) == value : value;
        buffer.putShort(index, (short) (value >>> Integer.SIZE));
        buffer.putInt(index + Short.BYTES, (int) value);
    }
}
