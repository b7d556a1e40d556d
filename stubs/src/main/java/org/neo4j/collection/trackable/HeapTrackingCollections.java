/*
 * Stand-in for the host kernel's factories of heap-tracking collections.
 */
package org.neo4j.collection.trackable;

import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.memory.MemoryTracker;

public final class HeapTrackingCollections {
    private HeapTrackingCollections() {}

    public static <E> HeapTrackingArrayList<E> newArrayList(MemoryTracker memoryTracker) {
        return HeapTrackingArrayList.newArrayList(memoryTracker);
    }

    public static <E> HeapTrackingArrayDeque<E> newArrayDeque(MemoryTracker memoryTracker) {
        return new HeapTrackingArrayDeque<>(memoryTracker);
    }

    public static <K, V> HeapTrackingUnifiedMap<K, V> newMap(MemoryTracker memoryTracker) {
        return new HeapTrackingUnifiedMap<>(memoryTracker);
    }

    public static HeapTrackingIntHashSet newIntSet(MemoryTracker memoryTracker) {
        return new HeapTrackingIntHashSet(memoryTracker);
    }

    public static HeapTrackingIntHashSet newIntSet(MemoryTracker memoryTracker, IntSet initialValues) {
        HeapTrackingIntHashSet set = new HeapTrackingIntHashSet(memoryTracker);
        initialValues.forEach(set::add);
        return set;
    }

    public static <V> HeapTrackingIntObjectHashMap<V> newIntObjectHashMap(MemoryTracker memoryTracker) {
        return new HeapTrackingIntObjectHashMap<>(memoryTracker);
    }

    public static <V> HeapTrackingLongObjectHashMap<V> newLongObjectMap(MemoryTracker memoryTracker) {
        return new HeapTrackingLongObjectHashMap<>(memoryTracker);
    }
}
