/*
 * One property of a stored schema rule: its value encoded in the standalone property value
 * format, so that any value a rule carries (names, flags, token ids, a constraint's default
 * value) is kept and read back whole.
 */
package org.neo4j.internal.blockformat.metadata;

import java.util.Arrays;

import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.values.storable.Value;

class SchemaValue {
    byte[] data;

    SchemaValue() {}

    SchemaValue(byte[] data) {
        this.data = data;
    }

    static SchemaValue of(Value value) {
        var format = PropertyValueFormat.standaloneFormat(GraphUpdates.VersionCustomizations.SUPPORT_EVERYTHING);
        var buffer = BlockByteBuffer.allocate(Math.toIntExact(format.worstCaseSize(value)));
        format.prepare(buffer);
        value.writeTo(format);
        return new SchemaValue(Arrays.copyOf(buffer.array(), buffer.position()));
    }

    /**
     * Decodes the value; data that is not a value encoding fails with a RuntimeException.
     */
    Value value() {
        return PropertyValueFormat.readStandalone(BlockByteBuffer.wrap(data));
    }
}
