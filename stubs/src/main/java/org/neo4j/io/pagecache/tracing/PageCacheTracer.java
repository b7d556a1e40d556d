/*
 * Stand-in for the host kernel's page cache tracer, which begins flush events; the stand-in
 * traces nothing.
 */
package org.neo4j.io.pagecache.tracing;

public interface PageCacheTracer extends FileFlushEvent.FileFlushEventProvider {
    PageCacheTracer NULL = new PageCacheTracer() {};

    default DatabaseFlushEvent beginDatabaseFlush() {
        return DatabaseFlushEvent.NULL;
    }

    @Override
    default FileFlushEvent beginFileFlush() {
        return FileFlushEvent.NULL;
    }
}
