/*
 * Stand-in for the host kernel's access to version storage: allocates areas and hands out cursors
 * that write or read one area from its start.
 */
package org.neo4j.io.pagecache.impl.muninn;

import org.neo4j.io.pagecache.PageCursor;

public interface VersionStorageAccessor {
    int maxAreaSize();

    /**
     * A pointer to a new area of the given size, never 0. The boundary is the transaction after
     * which no reader needs the area any more.
     */
    long allocate(long visibilityBoundary, int size);

    PageCursor writer(long pointer, long visibilityBoundary);

    PageCursor reader(long pointer);
}
