/*
 * Gathers the properties of an entity, either one at a time or as already encoded bytes, and turns
 * them into an EncodedProperties buffer through encodeProperties. The default setters reduce a
 * key-value pair or a list to single StorageProperty calls.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.storageengine.api.PropertyKeyValue;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.values.storable.Value;

interface PropertiesEncoder {
    void clear();

    void setEncodedProperties(EncodedProperties encodedProperties);

    default void setProperty(int propertyKeyId, Value value) {
        setProperty(new PropertyKeyValue(propertyKeyId, value));
    }

    void setProperty(StorageProperty property);

    default void setProperties(List<StorageProperty> properties) {
        properties.forEach(this::setProperty);
    }

    EncodedProperties encodeProperties(long sourceId, long tokenBatchId) throws IOException;

    /**
     * Pairs the encoded bytes with the offloaded flag; size counts the bytes between the raw
     * buffer's position and limit.
     */
    record EncodedProperties(BlockByteBuffer buffer, boolean offloaded) {
        public int size() {
            return buffer.raw().remaining();
        }

        public byte[] asBytes() {
            return asBytes(buffer.raw());
        }

        /**
         * Copies the bytes between position and limit; mark and reset in the finally block move
         * the position back even if the copy fails, so the buffer can be read again, though any
         * earlier mark is replaced.
         */
        public static byte[] asBytes(ByteBuffer buffer) {
            try {
                buffer.mark();
                var data = new byte[buffer.remaining()];
                buffer.get(data);
                return data;
            } finally {
                buffer.reset();
            }
        }
    }
}
