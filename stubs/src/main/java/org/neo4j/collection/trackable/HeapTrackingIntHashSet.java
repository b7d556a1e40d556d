/*
 * Stand-in for the host kernel's heap-tracking set of ints: charges its growth to a memory tracker
 * and gives it back on close.
 */
package org.neo4j.collection.trackable;

import org.eclipse.collections.impl.set.mutable.primitive.IntHashSet;
import org.neo4j.memory.MemoryTracker;

public class HeapTrackingIntHashSet extends IntHashSet implements AutoCloseable {
    private final HeapCharge heap;

    HeapTrackingIntHashSet(MemoryTracker memoryTracker) {
        this.heap = new HeapCharge(memoryTracker, HeapTrackingIntHashSet.class, 2L * Integer.BYTES, 0);
    }

    @Override
    public boolean add(int element) {
        boolean added = super.add(element);
        heap.grow(size());
        return added;
    }

    @Override
    public void close() {
        heap.release();
    }
}
