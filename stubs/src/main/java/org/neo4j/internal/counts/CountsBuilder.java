/*
 * Stand-in for the host kernel's builder of initial counts: fills a new counts store from the
 * store's data, as of the last committed transaction.
 */
package org.neo4j.internal.counts;

import org.neo4j.counts.CountsUpdater;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;

public interface CountsBuilder {
    void initialize(CountsUpdater updater, CursorContext cursorContext, MemoryTracker memoryTracker);

    long lastCommittedTxId();
}
