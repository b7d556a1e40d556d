/*
 * Stand-in for the host kernel's int number value.
 */
package org.neo4j.values.storable;

public final class IntValue extends NumberValue {
    private final int value;

    IntValue(int value) {
        this.value = value;
    }

    public int value() {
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
        return "Integer";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.INT32;
    }
}
