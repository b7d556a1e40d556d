/*
 * Stand-in for the host kernel's error that a page cursor reports after a read or write that
 * found the page's data wrong.
 */
package org.neo4j.io.pagecache;

import java.io.IOException;

public class CursorException extends IOException {
    public CursorException(String message) {
        super(message);
    }
}
