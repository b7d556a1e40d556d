/*
 * Mutable holder for one dense value: its format version, an offloaded-properties flag and its
 * data buffer. readValue refills it in place, reusing the buffer when it is big enough, and
 * valueSize and writeValue read it.
 */
package org.neo4j.internal.blockformat.dense;

import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockFormatVersion;

public class DenseValue {
    BlockFormatVersion version;
    boolean propertiesOffloaded;
    BlockByteBuffer data;

    /**
     * Capped at 511, the largest data size readValue accepts. A new buffer with limit 0 is made
     * only when the current one is missing or too small.
     */
    void ensureCapacity(int capacity) {
        int requestedCapacity = Integer.min(capacity, 511);
        if (data == null || data.capacity() < requestedCapacity) {
            data = BlockByteBuffer.wrap(new byte[requestedCapacity]).limit(0);
        }
    }

    void initialize(BlockFormatVersion version, BlockByteBuffer data, boolean propertiesOffloaded) {
        this.version = version;
        this.data = data;
        this.propertiesOffloaded = propertiesOffloaded;
    }

    @Override
    public String toString() {
        return "DenseValue{" + "version=" + version + ", propertiesOffloaded="
                + propertiesOffloaded + ", dataSize=" + data.limit() + '}';
    }
}
