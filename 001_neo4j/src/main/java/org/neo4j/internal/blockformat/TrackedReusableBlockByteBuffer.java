/*
 * Hands out one heap byte buffer sized to a power of two and mirrors its capacity in a
 * MemoryTracker, so reusing, replacing or growing the buffer keeps the tracked total equal to the
 * live capacity.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.memory.MemoryTracker;

/**
 * A reusable buffer that keeps track of allocated memory and releases it on {@link #close()}.
 * A buffer returned by {@link #buffer(int)} is cleared.
 */
public class TrackedReusableBlockByteBuffer implements AutoCloseable {
    private final MemoryTracker memoryTracker;

    private BlockByteBuffer buffer;

    public TrackedReusableBlockByteBuffer(MemoryTracker memoryTracker) {
        this.memoryTracker = memoryTracker;
    }

    /**
     * Replacing charges only the size difference and keeps no contents, e.g. going from 64 to a
     * request of 200 charges 256 - 64 = 192.
     */
    public BlockByteBuffer buffer(int capacity) {
        if (buffer != null && capacity <= buffer.capacity()) {
            return buffer.clear();
        }

        int oldCapacity = buffer == null ? 0 : buffer.capacity();
        int newCapacity = calculateNewCapacity(capacity);
        int diff = newCapacity - oldCapacity;

        buffer = null;
        memoryTracker.allocateHeap(diff);

        buffer = BlockByteBuffer.wrap(new byte[newCapacity]);

        return buffer;
    }

    public BlockByteBuffer grow(int capacity) {
        if (buffer == null) {
            return buffer(capacity);
        }
        if (capacity > buffer.capacity()) {
            int oldCapacity = buffer.capacity();
            int newCapacity = calculateNewCapacity(capacity);
            // The new capacity is charged before the copy and the old released after, so both
            // count while they coexist; position carries over.
            memoryTracker.allocateHeap(newCapacity);

            BlockByteBuffer newBuffer = BlockByteBuffer.copyBuffer(buffer, newCapacity);
            newBuffer.position(buffer.position());

            buffer = newBuffer;

            memoryTracker.releaseHeap(oldCapacity);
        }
        return buffer;
    }

    /**
     * Rounds up to a power of two, e.g. 100 becomes 128 and 128 stays 128; above 2^30 the shift
     * overflows to a negative value and the cap is used.
     */
    private static int calculateNewCapacity(int capacity) {
        int newCapacity = closestHigherPowerOfTwo(capacity);

        if (newCapacity < 0) {
            // Handle integer overflow
            return Integer.MAX_VALUE - 8;
        }

        return newCapacity;
    }

    private static int closestHigherPowerOfTwo(int capacity) {
        int result = Integer.highestOneBit(capacity);

        return (result == capacity) ? result : (result << 1);
    }

    @Override
    public void close() {
        if (buffer != null) {
            memoryTracker.releaseHeap(buffer.capacity());
            buffer = null;
        }
    }
}
