/*
 * Stand-in for the host kernel's float number value.
 */
package org.neo4j.values.storable;

public final class FloatValue extends NumberValue {
    private final float value;

    FloatValue(float value) {
        this.value = value;
    }

    public float value() {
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
        return "Float";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.FLOAT32;
    }
}
