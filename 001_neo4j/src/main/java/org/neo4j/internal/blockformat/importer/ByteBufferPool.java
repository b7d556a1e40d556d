/*
 * Hands out reusable ByteBuffers grouped by BufferType; a buffer is returned with the type it was
 * acquired under, and close frees the pool.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A pool of ByteBuffers, acquired and released per {@link BufferType}.
 */
interface ByteBufferPool extends AutoCloseable {
    /**
     * The exception is an IOException that carries the cause of the failed borrow.
     */
    ByteBuffer acquire(BufferType bufferType) throws ByteBuffersObjectPool.BorrowFromPoolException;

    /**
     * Returns a buffer of the given type to the pool.
     */
    void release(BufferType bufferType, ByteBuffer buffer);

    void close() throws IOException;

    /**
     * The four buffer categories that acquire and release are keyed by.
     */
    enum BufferType {
        RECORDS,
        INDEX,
        POINTERS,
        PROPERTIES,
    }
}
