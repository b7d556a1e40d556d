/*
 * Stand-in for the host kernel's trace event of a whole database flush, which hands out the
 * events of its file flushes; the stand-in traces nothing.
 */
package org.neo4j.io.pagecache.tracing;

public interface DatabaseFlushEvent extends FileFlushEvent.FileFlushEventProvider, AutoCloseable {
    DatabaseFlushEvent NULL = new DatabaseFlushEvent() {};

    @Override
    default FileFlushEvent beginFileFlush() {
        return FileFlushEvent.NULL;
    }

    @Override
    default void close() {}
}
