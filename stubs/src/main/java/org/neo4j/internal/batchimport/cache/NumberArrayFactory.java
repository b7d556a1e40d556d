/*
 * Stand-in for the host kernel's factory of long arrays: of a fixed length, or growing in chunks
 * as indexes are set.
 */
package org.neo4j.internal.batchimport.cache;

import org.neo4j.memory.MemoryTracker;

public interface NumberArrayFactory extends AutoCloseable {
    LongArray newLongArray(long length, long defaultValue, MemoryTracker memoryTracker);

    LongArray newDynamicLongArray(long chunkSize, long defaultValue, MemoryTracker memoryTracker);

    @Override
    default void close() {}
}
