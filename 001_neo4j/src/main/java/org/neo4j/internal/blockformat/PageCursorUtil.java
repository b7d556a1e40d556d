/*
 * Turns the error state a page cursor gathered during an access into exceptions, clearing it so
 * the cursor can be used again.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.io.pagecache.PageCursor;

class PageCursorUtil {
    static void checkPageCursorAfterInteraction(PageCursor pageCursor, long reference) throws IOException {
        pageCursor.checkAndClearCursorException();
        if (pageCursor.checkAndClearBoundsFlag()) {
            // The reference only labels the message.
            throw new IOException("Page cursor went out-of-bounds for reference:" + reference
                    + " on page " + pageCursor.getCurrentPageId());
        }
    }
}
