/*
 * Stand-in for the host kernel's store that a checkpoint flushes, with the file it lives in.
 */
package org.neo4j.storageengine;

import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;

public interface CheckpointableStore {
    void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext);

    StoreFile storeFile();
}
