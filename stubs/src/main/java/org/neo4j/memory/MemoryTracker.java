/*
 * Stand-in for the host kernel's memory tracker: counts heap and native bytes that a task holds.
 */
package org.neo4j.memory;

public interface MemoryTracker extends AutoCloseable {
    void allocateHeap(long bytes);

    void releaseHeap(long bytes);

    @Override
    void close();
}
