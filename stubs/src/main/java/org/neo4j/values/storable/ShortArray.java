/*
 * Stand-in for the host kernel's array of short values.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class ShortArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(ShortArray.class);

    private final short[] value;

    ShortArray(short[] value) {
        this.value = value;
    }

    @Override
    public int intSize() {
        return value.length;
    }

    @Override
    public Value value(int offset) {
        return Values.shortValue(value[offset]);
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.SHORT;
    }

    @Override
    public short[] asObjectCopy() {
        return value.clone();
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.INT16_ARRAY;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOf(value);
    }
}
