/*
 * Stand-in for the host kernel's heap-tracking list: charges its growth to a memory tracker and
 * gives it back on close.
 */
package org.neo4j.collection.trackable;

import java.util.ArrayList;
import java.util.Collection;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;

/**
 * Unlike the kernel's list, which charges each growth of its array, only add and end-addAll charge
 * here; addAll at an index goes uncharged.
 */
public class HeapTrackingArrayList<E> extends ArrayList<E> implements AutoCloseable {
    private final transient HeapCharge heap;

    private HeapTrackingArrayList(int initialSize, MemoryTracker memoryTracker) {
        super(initialSize);
        this.heap = new HeapCharge(
                memoryTracker, HeapTrackingArrayList.class, HeapEstimator.OBJECT_REFERENCE_BYTES, initialSize);
    }

    public static <E> HeapTrackingArrayList<E> newArrayList(MemoryTracker memoryTracker) {
        return newArrayList(16, memoryTracker);
    }

    public static <E> HeapTrackingArrayList<E> newArrayList(int initialSize, MemoryTracker memoryTracker) {
        return new HeapTrackingArrayList<>(initialSize, memoryTracker);
    }

    @Override
    public boolean add(E element) {
        boolean added = super.add(element);
        heap.grow(size());
        return added;
    }

    @Override
    public void add(int index, E element) {
        super.add(index, element);
        heap.grow(size());
    }

    @Override
    public boolean addAll(Collection<? extends E> elements) {
        boolean added = super.addAll(elements);
        heap.grow(size());
        return added;
    }

    @Override
    public void close() {
        heap.release();
    }
}
