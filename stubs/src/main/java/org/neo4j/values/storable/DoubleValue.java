/*
 * Stand-in for the host kernel's double number value.
 */
package org.neo4j.values.storable;

public final class DoubleValue extends NumberValue {
    private final double value;

    DoubleValue(double value) {
        this.value = value;
    }

    public double value() {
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
        return false;
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeFloatingPoint(value);
    }

    @Override
    public Object asObjectCopy() {
        return value;
    }

    @Override
    public String getTypeName() {
        return "Double";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.FLOAT64;
    }
}
