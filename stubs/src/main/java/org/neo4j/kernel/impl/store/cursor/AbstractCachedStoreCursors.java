/*
 * Stand-in for the host kernel's cache of page cursors per cursor type: the first read cursor of a
 * type is opened by the subclass and handed out again until the cursors are reset; cursors that
 * must not see the current transaction's changes are cached apart.
 */
package org.neo4j.kernel.impl.store.cursor;

import org.neo4j.io.pagecache.CursorException;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.storageengine.api.cursor.CursorType;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public abstract class AbstractCachedStoreCursors implements StoreCursors {
    /** Whether cursors are checked for unhandled errors when they are reset. */
    protected static final boolean CHECK_READ_CURSORS =
            Boolean.getBoolean(AbstractCachedStoreCursors.class.getName() + ".checkReadCursors");

    protected CursorContext cursorContext;
    private final PageCursor[] cursorsByType;
    private final PageCursor[] noCurrentTransactionCursorsByType;

    protected AbstractCachedStoreCursors(CursorContext cursorContext, int numberOfTypes) {
        this.cursorContext = cursorContext;
        this.cursorsByType = new PageCursor[numberOfTypes];
        this.noCurrentTransactionCursorsByType = new PageCursor[numberOfTypes];
    }

    protected abstract PageCursor createReadCursor(CursorType type, CursorContext cursorContext);

    @Override
    public PageCursor readCursor(CursorType type, boolean includeChangesFromThisTransaction) {
        int value = type.value();
        if (includeChangesFromThisTransaction) {
            PageCursor cursor = cursorsByType[value];
            if (cursor == null) {
                cursor = createReadCursor(type, cursorContext);
                cursorsByType[value] = cursor;
            }
            return cursor;
        }
        PageCursor cursor = noCurrentTransactionCursorsByType[value];
        if (cursor == null) {
            cursor = createReadCursor(type, cursorContext.noCurrentTransactionContext());
            noCurrentTransactionCursorsByType[value] = cursor;
        }
        return cursor;
    }

    /** Closes every cached cursor; the next request of a type opens a new one. */
    protected void resetCursors() {
        reset(cursorsByType, "");
        reset(noCurrentTransactionCursorsByType, "No current transaction ");
    }

    private static void reset(PageCursor[] cursors, String prefix) {
        for (int type = 0; type < cursors.length; type++) {
            PageCursor cursor = cursors[type];
            if (cursor != null) {
                if (CHECK_READ_CURSORS) {
                    checkReadCursor(cursor, type, prefix);
                }
                cursor.close();
                cursors[type] = null;
            }
        }
    }

    /** Fails when the cursor holds an error that its reader never checked. */
    protected static void checkReadCursor(PageCursor cursor, int type, String prefix) {
        try {
            cursor.checkAndClearCursorException();
        } catch (CursorException e) {
            throw new IllegalStateException(prefix + "read cursor of type " + type + " has an unchecked error", e);
        }
    }

    @Override
    public void close() {
        resetCursors();
    }
}
