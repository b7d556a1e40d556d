/*
 * Stand-in for the host kernel's page cursor: reads and writes one page of a paged file at an
 * offset, relative or absolute, moves between pages, and keeps bounds and error state that the
 * caller checks after an optimistic read.
 */
package org.neo4j.io.pagecache;

import java.io.IOException;
import java.nio.ByteOrder;

public abstract class PageCursor implements AutoCloseable {
    public abstract byte getByte();

    public abstract byte getByte(int offset);

    public abstract void putByte(byte value);

    public abstract void putByte(int offset, byte value);

    public abstract short getShort();

    public abstract short getShort(int offset);

    public abstract void putShort(short value);

    public abstract int getInt();

    public abstract int getInt(int offset);

    public abstract void putInt(int value);

    public abstract long getLong();

    public abstract long getLong(int offset);

    public abstract void putLong(long value);

    public abstract void putLong(int offset, long value);

    public abstract void getBytes(byte[] data);

    public abstract void getBytes(byte[] data, int arrayOffset, int length);

    public abstract void putBytes(byte[] data);

    public abstract void putBytes(byte[] data, int arrayOffset, int length);

    public abstract int getOffset();

    public abstract void setOffset(int offset);

    /** Remembers the current offset, to which {@link #setOffsetToMark()} goes back. */
    public abstract void mark();

    public abstract void setOffsetToMark();

    public abstract ByteOrder getByteOrder();

    /** Moves to the next page; false when there is none to move to. */
    public abstract boolean next() throws IOException;

    /** Moves to the given page; false when it can't be reached (beyond the end of a read-only file). */
    public abstract boolean next(long pageId) throws IOException;

    /** The current page id, or -1 when the cursor is on no page. */
    public abstract long getCurrentPageId();

    public abstract PagedFile getPagedFile();

    /** True when the page changed under a read since the cursor was placed on it; the read must then be redone. */
    public abstract boolean shouldRetry() throws IOException;

    /** True when an access since the last check went out of the page's bounds; clears the flag. */
    public abstract boolean checkAndClearBoundsFlag();

    public abstract void checkAndClearCursorException() throws CursorException;

    public abstract void setCursorException(String message);

    public abstract void clearCursorException();

    public abstract void unpin();

    public abstract boolean isWriteLocked();

    public abstract boolean includesChangesFromThisTransaction();

    @Override
    public abstract void close();
}
