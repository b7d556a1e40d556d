/*
 * Stand-in for the host kernel's enrichment of a transaction: extra data that a transaction carries
 * in the log for change capture. Here it is kept as opaque bytes, written as a length and the bytes.
 */
package org.neo4j.storageengine.api.enrichment;

import java.io.IOException;
import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.MemoryTracker;

public interface Enrichment {
    void serialize(WritableChannel channel) throws IOException;

    /** An enrichment read back from the log. */
    record Read(KernelVersion kernelVersion, byte[] data) implements Enrichment {
        public static Read deserialize(KernelVersion kernelVersion, ReadableChannel channel, MemoryTracker memoryTracker)
                throws IOException {
            int length = channel.getInt();
            if (length < 0) {
                throw new IOException("Negative enrichment length " + length);
            }
            memoryTracker.allocateHeap(length);
            byte[] data = new byte[length];
            channel.get(data, length);
            return new Read(kernelVersion, data);
        }

        @Override
        public void serialize(WritableChannel channel) throws IOException {
            channel.putInt(data.length);
            channel.put(data, data.length);
        }
    }
}
