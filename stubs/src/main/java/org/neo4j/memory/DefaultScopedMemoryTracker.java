/*
 * Stand-in for the host kernel's scoped memory tracker: counts what is allocated through it,
 * charges the same to the tracker it wraps, and gives it all back on reset or close.
 */
package org.neo4j.memory;

public class DefaultScopedMemoryTracker implements MemoryTracker {
    private final MemoryTracker delegate;
    private long heap;
    private long nativeBytes;
    private long highWaterMark;

    public DefaultScopedMemoryTracker(MemoryTracker delegate) {
        this.delegate = delegate;
    }

    @Override
    public void allocateHeap(long bytes) {
        delegate.allocateHeap(bytes);
        heap += bytes;
        highWaterMark = Math.max(highWaterMark, heap);
    }

    @Override
    public void releaseHeap(long bytes) {
        delegate.releaseHeap(bytes);
        heap -= bytes;
    }

    @Override
    public void allocateNative(long bytes) {
        delegate.allocateNative(bytes);
        nativeBytes += bytes;
    }

    @Override
    public void releaseNative(long bytes) {
        delegate.releaseNative(bytes);
        nativeBytes -= bytes;
    }

    @Override
    public long estimatedHeapMemory() {
        return heap;
    }

    @Override
    public long heapHighWaterMark() {
        return highWaterMark;
    }

    @Override
    public void reset() {
        delegate.releaseHeap(heap);
        delegate.releaseNative(nativeBytes);
        heap = 0;
        nativeBytes = 0;
        highWaterMark = 0;
    }

    @Override
    public MemoryTracker getScopedMemoryTracker() {
        return new DefaultScopedMemoryTracker(this);
    }

    @Override
    public void close() {
        reset();
    }
}
