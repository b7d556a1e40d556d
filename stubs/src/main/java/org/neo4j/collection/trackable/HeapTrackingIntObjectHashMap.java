/*
 * Stand-in for the host kernel's heap-tracking map from ints to objects: charges its growth to a memory tracker and
 * gives it back on close.
 */
package org.neo4j.collection.trackable;

import org.eclipse.collections.impl.map.mutable.primitive.IntObjectHashMap;
import org.neo4j.memory.MemoryTracker;

public class HeapTrackingIntObjectHashMap<V> extends IntObjectHashMap<V> implements AutoCloseable {
    private final HeapCharge heap;

    HeapTrackingIntObjectHashMap(MemoryTracker memoryTracker) {
        this.heap = new HeapCharge(memoryTracker, HeapTrackingIntObjectHashMap.class, 2L * Integer.BYTES, 0);
    }

    @Override
    public V put(int key, V value) {
        V previous = super.put(key, value);
        heap.grow(size());
        return previous;
    }

    @Override
    public void close() {
        heap.release();
    }
}
