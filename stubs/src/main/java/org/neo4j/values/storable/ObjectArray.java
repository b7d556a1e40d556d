/*
 * Stand-in for the host kernel's arrays of points, temporal values, durations and UUIDs: the
 * element values with the array type they are written as.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

final class ObjectArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(ObjectArray.class);

    private final Value[] values;
    private final ValueWriter.ArrayType arrayType;
    private final ValueRepresentation representation;

    ObjectArray(Value[] values, ValueWriter.ArrayType arrayType, ValueRepresentation representation) {
        this.values = values;
        this.arrayType = arrayType;
        this.representation = representation;
    }

    @Override
    public int intSize() {
        return values.length;
    }

    @Override
    public Value value(int offset) {
        return values[offset];
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return arrayType;
    }

    @Override
    public boolean isSameValueTypeAs(Value other) {
        return other instanceof ObjectArray that && arrayType == that.arrayType;
    }

    @Override
    public Object[] asObjectCopy() {
        Object[] copy = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            copy[i] = values[i].asObjectCopy();
        }
        return copy;
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return representation;
    }

    @Override
    public long estimatedHeapUsage() {
        long size = SHALLOW_SIZE + HeapEstimator.sizeOfObjectArray(0, values.length);
        for (Value value : values) {
            size += value.estimatedHeapUsage();
        }
        return size;
    }
}
