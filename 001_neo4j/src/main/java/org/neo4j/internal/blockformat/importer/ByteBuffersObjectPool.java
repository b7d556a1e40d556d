/*
 * Extends Commons Pool's GenericObjectPool with a factory that allocates little-endian direct
 * buffers charged to a MemoryTracker and clears them on borrow and on return. borrowObject retries
 * with timed waits that double from 8 ms up to a cap, and gives up once the shared ImportError
 * holds an error. Any other borrow failure is itself recorded in ImportError, so other threads
 * that are waiting stop too.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.NoSuchElementException;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.neo4j.io.memory.ByteBuffers;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.util.Preconditions;
import org.neo4j.util.VisibleForTesting;

/**
 * A thread-safe, bounded pool of direct {@link ByteBuffer}s.
 *
 * <p> If a thread asks for a {@link ByteBuffer} while the pool is exhausted, it waits with an increasing
 * back-off until a buffer becomes available or an import error has been recorded.
 */
class ByteBuffersObjectPool extends GenericObjectPool<ByteBuffer> {
    static final Duration MIN_BORROW_WAIT = Duration.ofMillis(8);
    /**
     * 1 << 13 is 8192 ms. Waits go 8, 16, 32, …, 4096, 8192, and then stay at 8192 ms.
     */
    static final Duration MAX_BORROW_WAIT = Duration.ofMillis((1 << 13));
    private final Duration maxBorrowWait;
    private final ImportError errors;

    ByteBuffersObjectPool(int bufferSize, int maxPoolSize, ImportError errors, MemoryTracker memoryTracker) {
        this(bufferSize, maxPoolSize, MAX_BORROW_WAIT, errors, memoryTracker);
    }

    @VisibleForTesting
    ByteBuffersObjectPool(
            int bufferSize,
            int maxPoolSize,
            Duration maxBorrowWait,
            ImportError errors,
            MemoryTracker memoryTracker
    ) {
        super(new ByteBufferPoolFactory(bufferSize, memoryTracker));
        // Both checks run after super(...), so invalid arguments fail only after the factory has
        // been built.
        Preconditions.checkArgument(maxPoolSize > 0, "maxPoolSize must be greater than 0");
        Preconditions.checkArgument(
                maxBorrowWait.compareTo(MIN_BORROW_WAIT) >= 0,
                "maxBorrowWait must be greater or equal to the minBorrow wait"
        );
        this.maxBorrowWait = maxBorrowWait;
        this.errors = errors;
        setMaxTotal(maxPoolSize);
        // Max idle equals max total, so every returned buffer is kept for reuse and none is
        // destroyed for exceeding an idle limit.
        setMaxIdle(maxPoolSize);
        // A negative interval disables the evictor, so idle buffers stay allocated until the pool
        // is closed.
        setDurationBetweenEvictionRuns(Duration.ofMillis(-1L));
    }

    @Override
    public ByteBuffer borrowObject() throws BorrowFromPoolException {
        var waitPeriod = MIN_BORROW_WAIT;
        while (true) {
            try {
                // Blocks for at most waitPeriod and throws NoSuchElementException when no buffer
                // becomes free in time.
                return borrowObject(waitPeriod);
            } catch (NoSuchElementException ex) {
                // The error is checked only after a wait times out, so a waiting thread notices a
                // failure within one wait period, at most the cap.
                if (errors.hasError()) {
                    throw new BorrowFromPoolException(errors.error());
                }

                final var nextWait = waitPeriod.multipliedBy(2);
                // Doubles the wait but never exceeds maxBorrowWait.
                waitPeriod = nextWait.compareTo(maxBorrowWait) < 0 ? nextWait : maxBorrowWait;
            } catch (Exception ex) {
                // Recording the error first makes other threads waiting in the loop above fail on
                // their next timeout.
                errors.error(ex);
                throw new BorrowFromPoolException(ex);
            }
        }
    }

    public static class BorrowFromPoolException extends IOException {
        public BorrowFromPoolException(Throwable cause) {
            super(cause);
        }
    }

    private record ByteBufferPoolFactory(int bufferSize, MemoryTracker memoryTracker)
            implements PooledObjectFactory<ByteBuffer> {

        @Override
        public PooledObject<ByteBuffer> makeObject() {
            return new DefaultPooledObject<>(ByteBuffers.allocateDirect(
                    bufferSize,
                    ByteOrder.LITTLE_ENDIAN,
                    memoryTracker
            ));
        }

        @Override
        public boolean validateObject(PooledObject<ByteBuffer> pooledObject) {
            // A buffer counts as valid only when its capacity is non-zero.
            return pooledObject.getObject().capacity() > 0;
        }

        @Override
        public void activateObject(PooledObject<ByteBuffer> pooledObject) {
            // clear resets position and limit so the borrower gets the full capacity; the old
            // contents are not zeroed.
            pooledObject.getObject().clear();
        }

        @Override
        public void passivateObject(PooledObject<ByteBuffer> pooledObject) {
            pooledObject.getObject().clear();
        }

        @Override
        public void destroyObject(PooledObject<ByteBuffer> pooledObject) {
            // Freed through the same tracker that was charged at allocation, keeping memory
            // accounting balanced.
            ByteBuffers.releaseBuffer(pooledObject.getObject(), memoryTracker);
        }
    }
}
