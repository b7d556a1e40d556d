/*
 * Stand-in for the host kernel's array of double values.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class DoubleArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(DoubleArray.class);

    private final double[] value;

    DoubleArray(double[] value) {
        this.value = value;
    }

    @Override
    public int intSize() {
        return value.length;
    }

    @Override
    public Value value(int offset) {
        return Values.doubleValue(value[offset]);
    }

    public double doubleValue(int offset) {
        return value[offset];
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.DOUBLE;
    }

    @Override
    public double[] asObjectCopy() {
        return value.clone();
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.FLOAT64_ARRAY;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOf(value);
    }
}
