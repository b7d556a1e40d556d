/*
 * Stand-in for the host kernel's array of char values.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class CharArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(CharArray.class);

    private final char[] value;

    CharArray(char[] value) {
        this.value = value;
    }

    @Override
    public int intSize() {
        return value.length;
    }

    @Override
    public Value value(int offset) {
        return Values.charValue(value[offset]);
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.CHAR;
    }

    @Override
    public char[] asObjectCopy() {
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
