/*
 * Stand-in for the host kernel's command of a storage engine: one change that a transaction writes
 * to the log and the engine applies.
 */
package org.neo4j.storageengine.api;

import java.io.IOException;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.string.Mask;

public interface StorageCommand extends Mask.Maskable {
    void serialize(WritableChannel channel) throws IOException;
}
