/*
 * Stand-in for the host kernel's number array factories: OFF_HEAP keeps arrays in native memory,
 * in chunks of direct buffers; auto gives the factory to use for an import's temporary arrays.
 */
package org.neo4j.internal.batchimport.cache;

import java.nio.file.Path;

import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.logging.InternalLog;
import org.neo4j.memory.MemoryTracker;

public final class NumberArrayFactories {
    public static final NumberArrayFactory OFF_HEAP = new NumberArrayFactory() {
        @Override
        public LongArray newLongArray(long length, long defaultValue, MemoryTracker memoryTracker) {
            return new OffHeapLongArray(length, OffHeapLongArray.CHUNK_SIZE, defaultValue, memoryTracker);
        }

        @Override
        public LongArray newDynamicLongArray(long chunkSize, long defaultValue, MemoryTracker memoryTracker) {
            return new OffHeapLongArray(-1, chunkSize, defaultValue, memoryTracker);
        }
    };

    private NumberArrayFactories() {}

    /** The factory for temporary arrays under the given directory; these arrays all live off the heap. */
    public static NumberArrayFactory auto(FileSystemAbstraction fileSystem, Path directory, InternalLog log) {
        return OFF_HEAP;
    }
}
