/*
 * Stand-in for the host kernel's array of byte values.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class ByteArray extends ArrayValue {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(ByteArray.class);

    private final byte[] value;

    ByteArray(byte[] value) {
        this.value = value;
    }

    @Override
    public int intSize() {
        return value.length;
    }

    @Override
    public Value value(int offset) {
        return Values.byteValue(value[offset]);
    }

    public byte[] asObject() {
        return value;
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeByteArray(value);
    }

    @Override
    ValueWriter.ArrayType arrayType() {
        return ValueWriter.ArrayType.BYTE;
    }

    @Override
    public byte[] asObjectCopy() {
        return value.clone();
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.INT8_ARRAY;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOfByteArray(value.length);
    }
}
