/*
 * Stand-in for the host kernel's heap-tracking list of int values: charges its growth to a memory
 * tracker and gives it back on close.
 */
package org.neo4j.collection.trackable;

import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;
import org.neo4j.memory.MemoryTracker;

/**
 * Only add and addAll of ints charge here; addAtIndex and addAll of an IntIterable grow uncharged,
 * unlike the kernel's list.
 */
public class HeapTrackingIntArrayList extends IntArrayList implements AutoCloseable {
    private final HeapCharge heap;

    private HeapTrackingIntArrayList(int initialSize, MemoryTracker memoryTracker) {
        super(initialSize);
        this.heap = new HeapCharge(memoryTracker, HeapTrackingIntArrayList.class, Integer.BYTES, initialSize);
    }

    public static HeapTrackingIntArrayList newIntArrayList(MemoryTracker memoryTracker) {
        return newIntArrayList(16, memoryTracker);
    }

    public static HeapTrackingIntArrayList newIntArrayList(int initialSize, MemoryTracker memoryTracker) {
        return new HeapTrackingIntArrayList(initialSize, memoryTracker);
    }

    @Override
    public boolean add(int element) {
        boolean added = super.add(element);
        heap.grow(size());
        return added;
    }

    @Override
    public boolean addAll(int... elements) {
        boolean added = super.addAll(elements);
        heap.grow(size());
        return added;
    }

    @Override
    public void close() {
        heap.release();
    }
}
