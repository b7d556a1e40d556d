/*
 * Stand-in for the host kernel's memory tracker: counts heap and native bytes that a task holds.
 */
package org.neo4j.memory;

public interface MemoryTracker extends AutoCloseable {
    void allocateHeap(long bytes);

    void releaseHeap(long bytes);

    void allocateNative(long bytes);

    void releaseNative(long bytes);

    long estimatedHeapMemory();

    /** The most heap held at once since the start or the last reset. */
    long heapHighWaterMark();

    /** Forgets every allocation. */
    void reset();

    /** A tracker that charges this one and gives back, on close, whatever it still holds. */
    MemoryTracker getScopedMemoryTracker();

    @Override
    default void close() {}
}
