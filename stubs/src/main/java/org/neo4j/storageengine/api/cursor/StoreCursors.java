/*
 * Stand-in for the host kernel's store cursors of one reader or transaction: page cursors by
 * kind, opened once and reused.
 */
package org.neo4j.storageengine.api.cursor;

import org.neo4j.io.pagecache.PageCursor;

public interface StoreCursors extends AutoCloseable {
    /** A read cursor that sees the changes of the reader's own transaction. */
    default PageCursor readCursor(CursorType type) {
        return readCursor(type, true);
    }

    PageCursor readCursor(CursorType type, boolean includeChangesFromThisTransaction);

    PageCursor writeCursor(CursorType type);

    @Override
    void close();
}
