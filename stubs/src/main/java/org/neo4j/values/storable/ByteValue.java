/*
 * Stand-in for the host kernel's byte number value.
 */
package org.neo4j.values.storable;

public final class ByteValue extends NumberValue {
    private final byte value;

    ByteValue(byte value) {
        this.value = value;
    }

    public byte value() {
        return value;
    }

    @Override
    public long longValue() {
        return (long) value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    boolean isIntegral() {
        return true;
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeInteger(value);
    }

    @Override
    public Object asObjectCopy() {
        return value;
    }

    @Override
    public String getTypeName() {
        return "Byte";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.INT8;
    }
}
