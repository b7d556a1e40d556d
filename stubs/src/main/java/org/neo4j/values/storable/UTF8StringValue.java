/*
 * Stand-in for the host kernel's text value held as UTF-8 bytes, decoded only when its characters
 * are asked for.
 */
package org.neo4j.values.storable;

import java.nio.charset.StandardCharsets;
import org.neo4j.memory.HeapEstimator;

public final class UTF8StringValue extends TextValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(UTF8StringValue.class);

    private final byte[] bytes;
    private String value;

    UTF8StringValue(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public String stringValue() {
        String s = value;
        if (s == null) {
            s = new String(bytes, StandardCharsets.UTF_8);
            value = s;
        }
        return s;
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeUTF8(bytes, 0, bytes.length);
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOfByteArray(bytes.length);
    }
}
