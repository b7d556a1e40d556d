/*
 * Stand-in for the host kernel's off-heap long array: chunks of direct buffers accessed through a
 * var handle, so that reads, writes and compareAndSet are atomic across threads. A fixed array
 * allocates all chunks up front; a dynamic one (length -1) allocates a chunk when an index in it
 * is first set and reads the default value from chunks not there yet.
 */
package org.neo4j.internal.batchimport.cache;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.neo4j.memory.MemoryTracker;

/**
 * Keeps the longs in direct buffers of chunkSize entries, capped so that a chunk's byte count fits
 * an int, and reads and writes them through a native-order var handle with volatile and
 * compare-and-set access. A fixed length allocates and fills every chunk when constructed. With
 * length -1, the chunk array grows under the object's lock on the first write past its end, while
 * reads there return the default value. The memory tracker is charged per chunk, and all of it is
 * released at close.
 */
class OffHeapLongArray implements LongArray {
    static final long CHUNK_SIZE = 1 << 20;
    private static final VarHandle LONGS = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.nativeOrder());

    private final long length;
    private final int chunkSize;
    private final long defaultValue;
    private final MemoryTracker memoryTracker;
    private volatile ByteBuffer[] chunks;

    OffHeapLongArray(long length, long chunkSize, long defaultValue, MemoryTracker memoryTracker) {
        this.length = length;
        long size = length >= 0 ? Math.min(chunkSize, length) : chunkSize;
        this.chunkSize = (int) Math.max(1, Math.min(size, Integer.MAX_VALUE / Long.BYTES));
        this.defaultValue = defaultValue;
        this.memoryTracker = memoryTracker;
        this.chunks = new ByteBuffer[0];
        if (length >= 0) {
            chunks = new ByteBuffer[Math.toIntExact((length + this.chunkSize - 1) / this.chunkSize)];
            for (int i = 0; i < chunks.length; i++) {
                chunks[i] = newChunk();
            }
        }
    }

    private ByteBuffer newChunk() {
        memoryTracker.allocateNative((long) chunkSize * Long.BYTES);
        ByteBuffer chunk = ByteBuffer.allocateDirect(chunkSize * Long.BYTES).order(ByteOrder.nativeOrder());
        fill(chunk);
        return chunk;
    }

    private void fill(ByteBuffer chunk) {
        for (int i = 0; i < chunkSize; i++) {
            chunk.putLong(i * Long.BYTES, defaultValue);
        }
    }

    private void checkIndex(long index) {
        if (index < 0 || (length >= 0 && index >= length)) {
            throw new ArrayIndexOutOfBoundsException("Index " + index + " outside array of length " + length);
        }
    }

    private ByteBuffer chunkForRead(long index) {
        checkIndex(index);
        ByteBuffer[] current = chunks;
        int chunk = (int) (index / chunkSize);
        return chunk < current.length ? current[chunk] : null;
    }

    private ByteBuffer chunkForWrite(long index) {
        ByteBuffer chunk = chunkForRead(index);
        if (chunk == null) {
            synchronized (this) {
                int chunkIndex = (int) (index / chunkSize);
                if (chunkIndex >= chunks.length) {
                    ByteBuffer[] grown = Arrays.copyOf(chunks, chunkIndex + 1);
                    for (int i = chunks.length; i < grown.length; i++) {
                        grown[i] = newChunk();
                    }
                    chunks = grown;
                }
                chunk = chunks[chunkIndex];
            }
        }
        return chunk;
    }

    private int offset(long index) {
        return (int) (index % chunkSize) * Long.BYTES;
    }

    @Override
    public long get(long index) {
        ByteBuffer chunk = chunkForRead(index);
        return chunk == null ? defaultValue : (long) LONGS.getVolatile(chunk, offset(index));
    }

    @Override
    public void set(long index, long value) {
        LONGS.setVolatile(chunkForWrite(index), offset(index), value);
    }

    @Override
    public boolean compareAndSet(long index, long expected, long update) {
        return LONGS.compareAndSet(chunkForWrite(index), offset(index), expected, update);
    }

    @Override
    public void clear() {
        for (ByteBuffer chunk : chunks) {
            fill(chunk);
        }
    }

    @Override
    public synchronized void close() {
        memoryTracker.releaseNative((long) chunks.length * chunkSize * Long.BYTES);
        chunks = new ByteBuffer[0];
    }
}
