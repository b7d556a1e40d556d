/*
 * Stand-in for the host kernel's boolean value.
 */
package org.neo4j.values.storable;

public final class BooleanValue extends Value {
    static final BooleanValue TRUE = new BooleanValue(true);
    static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
    }

    public boolean booleanValue() {
        return value;
    }

    @Override
    public boolean equals(Value other) {
        return other instanceof BooleanValue b && b.value == value;
    }

    @Override
    protected int computeHash() {
        return Boolean.hashCode(value);
    }

    @Override
    protected int unsafeCompareTo(Value other) {
        return Boolean.compare(value, ((BooleanValue) other).value);
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeBoolean(value);
    }

    @Override
    public Object asObjectCopy() {
        return value;
    }

    @Override
    public String prettyPrint() {
        return Boolean.toString(value);
    }

    @Override
    public String getTypeName() {
        return "Boolean";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.BOOLEAN;
    }

    @Override
    public long estimatedHeapUsage() {
        return 0;
    }
}
