/*
 * Stand-in for the host kernel's array of vectors, which may differ in coordinate type and
 * dimensions.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class VectorArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(VectorArray.class);

    private final VectorValue[] values;

    VectorArray(VectorValue[] values) {
        this.values = values;
    }

    @Override
    public int intSize() {
        return values.length;
    }

    @Override
    public VectorValue value(int offset) {
        return values[offset];
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.VECTOR;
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
    public String getTypeName() {
        return "VectorArray";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.VECTOR_ARRAY;
    }

    @Override
    public long estimatedHeapUsage() {
        long size = SHALLOW_SIZE + HeapEstimator.sizeOfObjectArray(0, values.length);
        for (VectorValue value : values) {
            size += value.estimatedHeapUsage();
        }
        return size;
    }
}
