/*
 * Stand-in for the host kernel's array of float values.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class FloatArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(FloatArray.class);

    private final float[] value;

    FloatArray(float[] value) {
        this.value = value;
    }

    @Override
    public int intSize() {
        return value.length;
    }

    @Override
    public Value value(int offset) {
        return Values.floatValue(value[offset]);
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.FLOAT;
    }

    @Override
    public float[] asObjectCopy() {
        return value.clone();
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.FLOAT32_ARRAY;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOf(value);
    }
}
