/*
 * Stand-in for the host kernel's visitor of memory use: told how many bytes something uses on the
 * heap and off the heap. Visitable is what can tell it.
 */
package org.neo4j.internal.batchimport.cache;

public interface MemoryStatsVisitor {
    default void heapUsage(long bytes) {}

    default void offHeapUsage(long bytes) {}

    interface Visitable {
        void acceptMemoryStatsVisitor(MemoryStatsVisitor visitor);
    }
}
