/*
 * Stand-in for the host kernel's short number value.
 */
package org.neo4j.values.storable;

public final class ShortValue extends NumberValue {
    private final short value;

    ShortValue(short value) {
        this.value = value;
    }

    public short value() {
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
        return "Short";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.INT16;
    }
}
