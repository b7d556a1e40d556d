/*
 * Stand-in for the host kernel's heap-tracking list of long values: charges its growth to a memory
 * tracker and gives it back on close.
 */
package org.neo4j.collection.trackable;

import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;
import org.neo4j.memory.MemoryTracker;

/**
 * Only add and addAll of longs charge here; addAtIndex and addAll of a LongIterable grow
 * uncharged, unlike the kernel's list.
 */
public class HeapTrackingLongArrayList extends LongArrayList implements AutoCloseable {
    private final HeapCharge heap;

    private HeapTrackingLongArrayList(int initialSize, MemoryTracker memoryTracker) {
        super(initialSize);
        this.heap = new HeapCharge(memoryTracker, HeapTrackingLongArrayList.class, Long.BYTES, initialSize);
    }

    public static HeapTrackingLongArrayList newLongArrayList(MemoryTracker memoryTracker) {
        return newLongArrayList(16, memoryTracker);
    }

    public static HeapTrackingLongArrayList newLongArrayList(int initialSize, MemoryTracker memoryTracker) {
        return new HeapTrackingLongArrayList(initialSize, memoryTracker);
    }

    @Override
    public boolean add(long element) {
        boolean added = super.add(element);
        heap.grow(size());
        return added;
    }

    @Override
    public boolean addAll(long... elements) {
        boolean added = super.addAll(elements);
        heap.grow(size());
        return added;
    }

    @Override
    public void close() {
        heap.release();
    }
}
