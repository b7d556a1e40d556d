/*
 * Stand-in for the host kernel's array of long values.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class LongArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(LongArray.class);

    private final long[] value;

    LongArray(long[] value) {
        this.value = value;
    }

    @Override
    public int intSize() {
        return value.length;
    }

    @Override
    public Value value(int offset) {
        return Values.longValue(value[offset]);
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.LONG;
    }

    @Override
    public long[] asObjectCopy() {
        return value.clone();
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.INT64_ARRAY;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOf(value);
    }
}
