/*
 * Stand-in for the host kernel's array of int values.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class IntArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(IntArray.class);

    private final int[] value;

    IntArray(int[] value) {
        this.value = value;
    }

    @Override
    public int intSize() {
        return value.length;
    }

    @Override
    public Value value(int offset) {
        return Values.intValue(value[offset]);
    }

    public int intValue(int offset) {
        return value[offset];
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.INT;
    }

    @Override
    public int[] asObjectCopy() {
        return value.clone();
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.INT32_ARRAY;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOf(value);
    }
}
