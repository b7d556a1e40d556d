/*
 * Stand-in for the host kernel's single-character text value.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class CharValue extends TextValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(CharValue.class);

    private final char value;

    CharValue(char value) {
        this.value = value;
    }

    public char value() {
        return value;
    }

    @Override
    public String stringValue() {
        return String.valueOf(value);
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeString(value);
    }

    @Override
    public Object asObjectCopy() {
        return value;
    }

    @Override
    public String getTypeName() {
        return "Char";
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE;
    }
}
