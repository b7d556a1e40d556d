/*
 * Stand-in for the host kernel's array of String values.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class StringArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(StringArray.class);

    private final String[] value;

    StringArray(String[] value) {
        this.value = value;
    }

    @Override
    public int intSize() {
        return value.length;
    }

    @Override
    public Value value(int offset) {
        return Values.stringValue(value[offset]);
    }

    public TextValue stringValue(int offset) {
        return Values.stringValue(value[offset]);
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.STRING;
    }

    @Override
    public String[] asObjectCopy() {
        return value.clone();
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.TEXT_ARRAY;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOf(value);
    }
}
