/*
 * Byte reader with relative reads, absolute reads and a movable position against a fixed limit.
 * PageCursorReadBuffer adapts a PageCursor: the position is the cursor offset and the limit is the
 * paged file's payload size, so bounds are the page's and not any record's. handleException
 * records the message as the cursor's exception, to be surfaced later, for example by
 * checkAndClearCursorException in PageCursorUtil.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.PageCursor;

public interface ReadBuffer extends BlockReader {
    byte get(int position);

    short getShort(int position);

    char getChar(int position);

    int getInt(int position);

    long getLong(int position);

    ReadBuffer get(byte[] bytes, int offset, int length);

    void skip(int bytes);

    int position();

    ReadBuffer position(int position);

    int limit();

    /**
     * A position already past the limit makes this false for any positive count.
     */
    default boolean canRead(int numBytes) {
        return numBytes <= (limit() - position());
    }

    default int remaining() {
        // Clamped at zero, since the position can be moved past the limit.
        int rem = limit() - position();
        return Math.max(0, rem);
    }

    default boolean hasRemaining() {
        return position() < limit();
    }

    static ReadBuffer wrap(PageCursor cursor) {
        // Creates a new adapter on every call.
        return new PageCursorReadBuffer().with(cursor);
    }

    /**
     * Holds no position of its own, only the cursor; with rebinds it, so one instance can be
     * reused across cursors.
     */
    final class PageCursorReadBuffer implements ReadBuffer {
        private PageCursor cursor;

        PageCursorReadBuffer with(PageCursor cursor) {
            this.cursor = cursor;
            return this;
        }

        @Override
        public byte get() {
            return cursor.getByte();
        }

        @Override
        public byte get(int position) {
            return cursor.getByte(position);
        }

        @Override
        public short getShort() {
            return cursor.getShort();
        }

        @Override
        public short getShort(int position) {
            return cursor.getShort(position);
        }

        @Override
        public char getChar() {
            // The two bytes of a short are reinterpreted as an unsigned char.
            return (char) cursor.getShort();
        }

        @Override
        public char getChar(int position) {
            return (char) cursor.getShort(position);
        }

        @Override
        public int getInt() {
            return cursor.getInt();
        }

        @Override
        public int getInt(int position) {
            return cursor.getInt(position);
        }

        @Override
        public long getLong() {
            return cursor.getLong();
        }

        @Override
        public long getLong(int position) {
            return cursor.getLong(position);
        }

        @Override
        public PageCursorReadBuffer get(byte[] bytes) {
            cursor.getBytes(bytes);
            return this;
        }

        @Override
        public PageCursorReadBuffer get(byte[] bytes, int arrayOffset, int length) {
            cursor.getBytes(bytes, arrayOffset, length);
            return this;
        }

        @Override
        public void skip(int bytes) {
            // Relative move of the cursor offset; a negative count moves back.
            cursor.setOffset(cursor.getOffset() + bytes);
        }

        @Override
        public int position() {
            return cursor.getOffset();
        }

        @Override
        public ReadBuffer position(int position) {
            cursor.setOffset(position);
            return this;
        }

        @Override
        public int limit() {
            return cursor.getPagedFile().payloadSize();
        }

        @Override
        public boolean isUnsafe() {
            return true;
        }

        @Override
        public void handleException(String message) {
            // Only records the message on the cursor; nothing is thrown here.
            cursor.setCursorException(message);
        }
    }
}
