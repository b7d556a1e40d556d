/*
 * Stand-in for the host kernel's heap-tracking concurrent map: charges its growth to a memory
 * tracker and gives it back on close.
 */
package org.neo4j.collection.trackable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;

/**
 * Only put and computeIfAbsent charge here, so putIfAbsent, putAll, merge and compute grow
 * uncharged; the kernel's map charges each table growth.
 */
public class HeapTrackingConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> implements AutoCloseable {
    private final transient HeapCharge heap;

    private HeapTrackingConcurrentHashMap(MemoryTracker memoryTracker) {
        this.heap = new HeapCharge(
                memoryTracker, HeapTrackingConcurrentHashMap.class, 8 * HeapEstimator.OBJECT_REFERENCE_BYTES, 0);
    }

    public static <K, V> HeapTrackingConcurrentHashMap<K, V> newMap(MemoryTracker memoryTracker) {
        return new HeapTrackingConcurrentHashMap<>(memoryTracker);
    }

    @Override
    public V put(K key, V value) {
        V previous = super.put(key, value);
        grow();
        return previous;
    }

    @Override
    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        V value = super.computeIfAbsent(key, mappingFunction);
        grow();
        return value;
    }

    private void grow() {
        synchronized (heap) {
            heap.grow(size());
        }
    }

    @Override
    public void close() {
        synchronized (heap) {
            heap.release();
        }
    }
}
