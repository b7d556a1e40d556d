/*
 * Stand-in for the host kernel's reader of storage commands from the log, for the commands of one
 * kernel version.
 */
package org.neo4j.storageengine.api;

import java.io.IOException;
import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.memory.MemoryTracker;

public interface CommandReader {
    /** Reads the next command, as serialize wrote it. */
    StorageCommand read(ReadableChannel channel, MemoryTracker memoryTracker) throws IOException;
}
