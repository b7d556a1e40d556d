/*
 * Stand-in for the host kernel's heap-tracking map from longs to objects: charges its growth to a memory tracker and
 * gives it back on close.
 */
package org.neo4j.collection.trackable;

import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;
import org.neo4j.memory.MemoryTracker;

public class HeapTrackingLongObjectHashMap<V> extends LongObjectHashMap<V> implements AutoCloseable {
    private final HeapCharge heap;

    HeapTrackingLongObjectHashMap(MemoryTracker memoryTracker) {
        this.heap = new HeapCharge(memoryTracker, HeapTrackingLongObjectHashMap.class, 2L * Long.BYTES, 0);
    }

    @Override
    public V put(long key, V value) {
        V previous = super.put(key, value);
        heap.grow(size());
        return previous;
    }

    @Override
    public void close() {
        heap.release();
    }
}
