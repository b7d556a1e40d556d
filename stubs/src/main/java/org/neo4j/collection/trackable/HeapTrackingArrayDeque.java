/*
 * Stand-in for the host kernel's heap-tracking deque: charges its growth to a memory tracker and
 * gives it back on close.
 */
package org.neo4j.collection.trackable;

import java.util.ArrayDeque;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;

public class HeapTrackingArrayDeque<E> extends ArrayDeque<E> implements AutoCloseable {
    private final transient HeapCharge heap;

    HeapTrackingArrayDeque(MemoryTracker memoryTracker) {
        this.heap = new HeapCharge(memoryTracker, HeapTrackingArrayDeque.class, HeapEstimator.OBJECT_REFERENCE_BYTES, 16);
    }

    @Override
    public void addLast(E element) {
        super.addLast(element);
        heap.grow(size());
    }

    @Override
    public void addFirst(E element) {
        super.addFirst(element);
        heap.grow(size());
    }

    @Override
    public void close() {
        heap.release();
    }
}
