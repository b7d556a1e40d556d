/*
 * Encodes the properties of entities kept for later import as a run of key/value entries, each a
 * header byte, the key id and a standalone value, and single values (input ids) as one
 * standalone value. The header holds the identifier flag (bit 7) and either the key id itself
 * (up to 63) or, with bit 6 set, the size code of the key id that follows. Decoding replays each
 * entry onto a visitor.
 */
package org.neo4j.internal.blockformat.importer;

import static java.lang.Math.toIntExact;

import java.nio.ByteBuffer;

import org.neo4j.batchimport.api.input.InputEntityVisitor;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.internal.blockformat.VByte;
import org.neo4j.values.storable.Value;

class StandaloneKeyValueEncoding {
    private static final int IDENTIFIER = 0b1000_0000;
    private static final int KEY_ID_NOT_INLINE = 0b0100_0000;
    private static final int INLINE_KEY_ID_MASK = 0b0011_1111;
    private static final int KEY_ID_SIZE_CODE_MASK = 0b0000_0011;

    private final PropertyValueFormat valueFormat;

    StandaloneKeyValueEncoding(GraphUpdates.VersionCustomizations versionCustomizations) {
        this.valueFormat = PropertyValueFormat.standaloneFormat(versionCustomizations);
    }

    /**
     * The returned buffer starts at 0 and ends at its limit.
     */
    ByteBuffer encodeProperties(Iterable<EntitiesToImportLater.InputProperty> properties) {
        int worstCase = 0;
        for (var property : properties) {
            worstCase += 1 + VByte.maxBytesForIntCodes() + toIntExact(valueFormat.worstCaseSize(property.value()));
        }
        BlockByteBuffer buffer = BlockByteBuffer.allocate(worstCase);
        for (var property : properties) {
            int keyId = property.propertyKeyId();
            int header = property.identifier() ? IDENTIFIER : 0;
            if (keyId <= INLINE_KEY_ID_MASK) {
                buffer.put((byte) (header | keyId));
            } else {
                byte sizeCode = VByte.intValueSizeCode(keyId);
                buffer.put((byte) (header | KEY_ID_NOT_INLINE | sizeCode));
                VByte.encodeIntValue(keyId, sizeCode, buffer);
            }
            writeValue(property.value(), buffer);
        }
        return toByteBuffer(buffer);
    }

    ByteBuffer encodeSingleValue(Value value) {
        BlockByteBuffer buffer = BlockByteBuffer.allocate(toIntExact(valueFormat.worstCaseSize(value)));
        writeValue(value, buffer);
        return toByteBuffer(buffer);
    }

    static void decodeRawProperties(ByteBuffer properties, InputEntityVisitor visitor) {
        BlockByteBuffer buffer = BlockByteBuffer.wrap(properties.duplicate());
        while (buffer.hasRemaining()) {
            int header = buffer.get() & 0xFF;
            int keyId = (header & KEY_ID_NOT_INLINE) != 0
                    ? VByte.decodeIntValue((byte) (header & KEY_ID_SIZE_CODE_MASK), buffer)
                    : header & INLINE_KEY_ID_MASK;
            visitor.property(keyId, PropertyValueFormat.readStandalone(buffer), (header & IDENTIFIER) != 0);
        }
    }

    private void writeValue(Value value, BlockByteBuffer buffer) {
        valueFormat.prepare(buffer);
        value.writeTo(valueFormat);
    }

    private static ByteBuffer toByteBuffer(BlockByteBuffer buffer) {
        byte[] bytes = new byte[buffer.position()];
        buffer.flip();
        buffer.get(bytes);
        return ByteBuffer.wrap(bytes).order(buffer.order());
    }
}
