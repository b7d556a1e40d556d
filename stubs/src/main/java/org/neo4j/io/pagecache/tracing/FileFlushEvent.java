/*
 * Stand-in for the host kernel's trace event of one file flush; the stand-in traces nothing.
 */
package org.neo4j.io.pagecache.tracing;

public interface FileFlushEvent extends AutoCloseable {
    FileFlushEvent NULL = () -> {};

    @Override
    void close();

    interface FileFlushEventProvider {
        FileFlushEvent beginFileFlush();
    }
}
