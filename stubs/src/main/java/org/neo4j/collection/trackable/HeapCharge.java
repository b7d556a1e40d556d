/*
 * Helper of the heap-tracking collection stand-ins: keeps what a collection has charged to its
 * memory tracker, grows the charge with the collection in doubling steps and gives it back on close.
 */
package org.neo4j.collection.trackable;

import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;

final class HeapCharge {
    private final MemoryTracker memoryTracker;
    private final long bytesPerElement;
    private long elements;
    private long charged;

    HeapCharge(MemoryTracker memoryTracker, Class<?> owner, long bytesPerElement, int initialElements) {
        this.memoryTracker = memoryTracker;
        this.bytesPerElement = bytesPerElement;
        charge(HeapEstimator.shallowSizeOfInstance(owner));
        grow(initialElements);
    }

    /** Charges for room for size elements, doubling the room when it runs out. */
    void grow(int size) {
        if (size > elements) {
            long newElements = Math.max(size, Math.max(8, elements * 2));
            charge((newElements - elements) * bytesPerElement);
            elements = newElements;
        }
    }

    private void charge(long bytes) {
        memoryTracker.allocateHeap(bytes);
        charged += bytes;
    }

    void release() {
        memoryTracker.releaseHeap(charged);
        charged = 0;
        elements = 0;
    }
}
