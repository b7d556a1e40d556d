/*
 * Tracks heap scoped to one worker and reports whether more can be allocated without the estimated
 * use passing a fixed threshold.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.memory.DefaultScopedMemoryTracker;
import org.neo4j.memory.MemoryTracker;

/**
 * Memory tracker that tells whether more heap can be allocated while staying within the worker memory threshold.
 */
class RelationshipsWorkerMemoryTracker extends DefaultScopedMemoryTracker {
    private final long workerMemoryThreshold;

    RelationshipsWorkerMemoryTracker(MemoryTracker delegate, long workerMemoryThreshold) {
        super(delegate);
        this.workerMemoryThreshold = workerMemoryThreshold;
    }

    /**
     * Reaching the threshold exactly is allowed: 900 estimated plus 100 more against a threshold
     * of 1000 returns true.
     */
    boolean canAllocate(long moreHeap) {
        return estimatedHeapMemory() + moreHeap <= workerMemoryThreshold;
    }
}
