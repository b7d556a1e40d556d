/*
 * The stand-in page cache's cursor data access: reads and writes of the bytes of the page a cursor
 * is on, in a given byte order, with the bounds flag and the cursor exception. onBytes places a
 * cursor on a plain byte array, as version storage areas and the stand-in trees use it.
 */
package org.neo4j.io.pagecache.impl.muninn;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import org.neo4j.io.pagecache.CursorException;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;

/**
 * Reads and writes of the page the cursor is on. An access outside the page reads 0 and
 * writes nothing, and raises the bounds flag; a relative access moves the offset either way.
 */
public abstract class MuninnPageCursor extends PageCursor {
    private final ByteOrder order;
    private final VarHandle shorts;
    private final VarHandle ints;
    private final VarHandle longs;
    private byte[] data;
    private int size;
    private int offset;
    private int mark;
    private boolean outOfBounds;
    private String cursorException;

    MuninnPageCursor(ByteOrder order) {
        this.order = order;
        this.shorts = MethodHandles.byteArrayViewVarHandle(short[].class, order);
        this.ints = MethodHandles.byteArrayViewVarHandle(int[].class, order);
        this.longs = MethodHandles.byteArrayViewVarHandle(long[].class, order);
    }

    void onPage(byte[] data, int size) {
        this.data = data;
        this.size = size;
        this.offset = 0;
        this.mark = 0;
    }

    void offPage() {
        this.data = null;
    }

    protected abstract void checkWritable();

    /** True when width bytes at the offset lie in the page; raises the bounds flag otherwise. */
    private boolean inPage(int at, int width) {
        // Out-of-page accesses here are dropped or read as 0, while Neo4j's own MuninnPageCursor
        // sends them to a separate victim page, so a value put out of bounds there can be read
        // back out of bounds. Both raise the bounds flag.
        if (data == null || at < 0 || at > size - width) {
            outOfBounds = true;
            return false;
        }
        return true;
    }

    private int advance(int width) {
        int at = offset;
        offset += width;
        return at;
    }

    @Override
    public byte getByte() {
        return getByte(advance(Byte.BYTES));
    }

    @Override
    public byte getByte(int offset) {
        return inPage(offset, Byte.BYTES) ? data[offset] : 0;
    }

    @Override
    public void putByte(byte value) {
        putByte(advance(Byte.BYTES), value);
    }

    @Override
    public void putByte(int offset, byte value) {
        checkWritable();
        if (inPage(offset, Byte.BYTES)) {
            data[offset] = value;
        }
    }

    @Override
    public short getShort() {
        return getShort(advance(Short.BYTES));
    }

    @Override
    public short getShort(int offset) {
        return inPage(offset, Short.BYTES) ? (short) shorts.get(data, offset) : 0;
    }

    @Override
    public void putShort(short value) {
        checkWritable();
        int at = advance(Short.BYTES);
        if (inPage(at, Short.BYTES)) {
            shorts.set(data, at, value);
        }
    }

    @Override
    public int getInt() {
        return getInt(advance(Integer.BYTES));
    }

    @Override
    public int getInt(int offset) {
        return inPage(offset, Integer.BYTES) ? (int) ints.get(data, offset) : 0;
    }

    @Override
    public void putInt(int value) {
        checkWritable();
        int at = advance(Integer.BYTES);
        if (inPage(at, Integer.BYTES)) {
            ints.set(data, at, value);
        }
    }

    @Override
    public long getLong() {
        return getLong(advance(Long.BYTES));
    }

    @Override
    public long getLong(int offset) {
        return inPage(offset, Long.BYTES) ? (long) longs.get(data, offset) : 0;
    }

    @Override
    public void putLong(long value) {
        putLong(advance(Long.BYTES), value);
    }

    @Override
    public void putLong(int offset, long value) {
        checkWritable();
        if (inPage(offset, Long.BYTES)) {
            longs.set(data, offset, value);
        }
    }

    @Override
    public void getBytes(byte[] into) {
        getBytes(into, 0, into.length);
    }

    @Override
    public void getBytes(byte[] into, int arrayOffset, int length) {
        int at = advance(length);
        if (inPage(at, length)) {
            System.arraycopy(data, at, into, arrayOffset, length);
        }
    }

    @Override
    public void putBytes(byte[] from) {
        putBytes(from, 0, from.length);
    }

    @Override
    public void putBytes(byte[] from, int arrayOffset, int length) {
        checkWritable();
        int at = advance(length);
        if (inPage(at, length)) {
            System.arraycopy(from, arrayOffset, data, at, length);
        }
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public void mark() {
        mark = offset;
    }

    @Override
    public void setOffsetToMark() {
        offset = mark;
    }

    @Override
    public ByteOrder getByteOrder() {
        return order;
    }

    @Override
    public boolean checkAndClearBoundsFlag() {
        boolean result = outOfBounds;
        outOfBounds = false;
        return result;
    }

    @Override
    public void checkAndClearCursorException() throws CursorException {
        String message = cursorException;
        if (message != null) {
            cursorException = null;
            throw new CursorException(message);
        }
    }

    @Override
    public void setCursorException(String message) {
        cursorException = message;
    }

    @Override
    public void clearCursorException() {
        cursorException = null;
    }

    /** A writable cursor on the whole array from its start; it never moves to another page. */
    public static PageCursor onBytes(byte[] data, ByteOrder order) {
        return new OnBytes(data, order);
    }

    private static final class OnBytes extends MuninnPageCursor {
        OnBytes(byte[] data, ByteOrder order) {
            super(order);
            onPage(data, data.length);
        }

        @Override
        public boolean next() {
            return false;
        }

        @Override
        public boolean next(long pageId) {
            return false;
        }

        @Override
        public void unpin() {}

        @Override
        public boolean shouldRetry() {
            return false;
        }

        @Override
        public long getCurrentPageId() {
            return -1;
        }

        @Override
        public PagedFile getPagedFile() {
            return null;
        }

        @Override
        public boolean isWriteLocked() {
            return true;
        }

        @Override
        public boolean includesChangesFromThisTransaction() {
            return true;
        }

        @Override
        protected void checkWritable() {}

        @Override
        public void close() {}
    }
}
