/*
 * Stand-in for the host kernel's byte buffer allocation: buffers in the given byte order whose
 * size is charged to a memory tracker, heap for plain buffers and native for direct ones.
 */
package org.neo4j.io.memory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.neo4j.memory.MemoryTracker;

public final class ByteBuffers {
    private ByteBuffers() {}

    public static ByteBuffer allocate(int capacity, ByteOrder order, MemoryTracker memoryTracker) {
        memoryTracker.allocateHeap(capacity);
        return ByteBuffer.allocate(capacity).order(order);
    }

    public static ByteBuffer allocateDirect(int capacity, ByteOrder order, MemoryTracker memoryTracker) {
        memoryTracker.allocateNative(capacity);
        return ByteBuffer.allocateDirect(capacity).order(order);
    }

    /** Gives back what allocate or allocateDirect charged for the buffer. */
    public static void releaseBuffer(ByteBuffer buffer, MemoryTracker memoryTracker) {
        if (buffer.isDirect()) {
            memoryTracker.releaseNative(buffer.capacity());
        } else {
            memoryTracker.releaseHeap(buffer.capacity());
        }
    }
}
