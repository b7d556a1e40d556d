/*
 * Stand-in for the host kernel's per-operation page access context, handed to every page cursor.
 */
package org.neo4j.io.pagecache.context;

public class CursorContext implements AutoCloseable {
    public static final CursorContext NULL_CONTEXT = new CursorContext();

    @Override
    public void close() {}
}
