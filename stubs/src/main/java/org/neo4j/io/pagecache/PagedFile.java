/*
 * Stand-in for the host kernel's file mapped into the page cache: pages of a fixed payload size,
 * reached through page cursors.
 */
package org.neo4j.io.pagecache;

import java.io.IOException;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;

public interface PagedFile extends AutoCloseable {
    /** Pin pages for reading; reads are optimistic and checked with shouldRetry. */
    int PF_SHARED_READ_LOCK = 1;
    /** Pin pages for writing; the file grows when a cursor moves beyond its last page. */
    int PF_SHARED_WRITE_LOCK = 1 << 1;

    /**
     * A cursor placed before the given page: the first next() moves to it. Flag bits other than
     * the two locks are hints that the stand-in does not need.
     */
    PageCursor io(long pageId, int pfFlags, CursorContext cursorContext) throws IOException;

    int payloadSize();

    /** The id of the last page, or -1 when the file is empty. */
    long getLastPageId() throws IOException;

    /** Writes the changed pages to the file and forces it. */
    void flushAndForce(FileFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor) throws IOException;

    /** Deletes the file, instead of flushing it, when the last mapping of it closes. */
    void setDeleteOnClose(boolean deleteOnClose);

    @Override
    void close();
}
