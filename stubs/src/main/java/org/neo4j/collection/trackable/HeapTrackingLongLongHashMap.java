/*
 * Stand-in for the host kernel's heap-tracking map from longs to longs: charges its growth to a memory tracker and
 * gives it back on close.
 */
package org.neo4j.collection.trackable;

import org.eclipse.collections.impl.map.mutable.primitive.LongLongHashMap;
import org.neo4j.memory.MemoryTracker;

public class HeapTrackingLongLongHashMap extends LongLongHashMap implements AutoCloseable {
    private final HeapCharge heap;

    HeapTrackingLongLongHashMap(MemoryTracker memoryTracker) {
        this.heap = new HeapCharge(memoryTracker, HeapTrackingLongLongHashMap.class, 4L * Long.BYTES, 0);
    }

    public static HeapTrackingLongLongHashMap createLongLongHashMap(MemoryTracker memoryTracker) {
        return new HeapTrackingLongLongHashMap(memoryTracker);
    }

    @Override
    public void put(long key, long value) {
        super.put(key, value);
        heap.grow(size());
    }

    @Override
    public void close() {
        heap.release();
    }
}
