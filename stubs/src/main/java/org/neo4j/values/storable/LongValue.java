/*
 * Stand-in for the host kernel's long number value.
 */
package org.neo4j.values.storable;

public final class LongValue extends NumberValue {
    private final long value;

    LongValue(long value) {
        this.value = value;
    }

    public long value() {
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
        return "Long";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.INT64;
    }
}
