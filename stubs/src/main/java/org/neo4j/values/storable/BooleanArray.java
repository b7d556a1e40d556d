/*
 * Stand-in for the host kernel's array of boolean values.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class BooleanArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(BooleanArray.class);

    private final boolean[] value;

    BooleanArray(boolean[] value) {
        this.value = value;
    }

    @Override
    public int intSize() {
        return value.length;
    }

    @Override
    public Value value(int offset) {
        return Values.booleanValue(value[offset]);
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.BOOLEAN;
    }

    @Override
    public boolean[] asObjectCopy() {
        return value.clone();
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.BOOLEAN_ARRAY;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOf(value);
    }
}
