/*
 * Stand-in for the host kernel's version storage, which keeps old versions of data for readers
 * that still need them.
 */
package org.neo4j.io.pagecache.impl.muninn;

public interface VersionStorage {
    /** Keeps its areas on the heap for the life of the process; nothing to update or checkpoint. */
    VersionStorage EMPTY_STORAGE = () -> MuninnPageCache.HEAP_VERSION_STORAGE;

    VersionStorageAccessor accessor();
}
