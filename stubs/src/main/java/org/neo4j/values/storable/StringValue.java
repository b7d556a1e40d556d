/*
 * Stand-in for the host kernel's text value held as a Java string.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class StringValue extends TextValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(StringValue.class);

    private final String value;

    StringValue(String value) {
        this.value = value;
    }

    @Override
    public String stringValue() {
        return value;
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeString(value);
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOf(value);
    }
}
