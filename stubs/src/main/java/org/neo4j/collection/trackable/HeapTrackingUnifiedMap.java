/*
 * Stand-in for the host kernel's heap-tracking map: charges its growth to a memory tracker and
 * gives it back on close.
 */
package org.neo4j.collection.trackable;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;

public class HeapTrackingUnifiedMap<K, V> extends UnifiedMap<K, V> implements AutoCloseable {
    private final transient HeapCharge heap;

    HeapTrackingUnifiedMap(MemoryTracker memoryTracker) {
        this.heap = new HeapCharge(
                memoryTracker, HeapTrackingUnifiedMap.class, 2 * HeapEstimator.OBJECT_REFERENCE_BYTES, 0);
    }

    @Override
    public V put(K key, V value) {
        V previous = super.put(key, value);
        heap.grow(size());
        return previous;
    }

    @Override
    public void close() {
        heap.release();
    }
}
