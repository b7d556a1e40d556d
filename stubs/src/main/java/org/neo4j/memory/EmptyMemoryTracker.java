/*
 * Stand-in for the host kernel's memory tracker that counts nothing.
 */
package org.neo4j.memory;

public final class EmptyMemoryTracker implements MemoryTracker {
    public static final MemoryTracker INSTANCE = new EmptyMemoryTracker();

    private EmptyMemoryTracker() {}

    @Override
    public void allocateHeap(long bytes) {}

    @Override
    public void releaseHeap(long bytes) {}

    @Override
    public void allocateNative(long bytes) {}

    @Override
    public void releaseNative(long bytes) {}

    @Override
    public long estimatedHeapMemory() {
        return 0;
    }

    @Override
    public long heapHighWaterMark() {
        return 0;
    }

    @Override
    public void reset() {}

    @Override
    public MemoryTracker getScopedMemoryTracker() {
        return this;
    }
}
