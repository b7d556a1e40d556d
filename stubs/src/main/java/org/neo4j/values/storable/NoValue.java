/*
 * Stand-in for the host kernel's absent value: what a missing property reads as.
 */
package org.neo4j.values.storable;

public final class NoValue extends Value {
    static final NoValue NO_VALUE = new NoValue();

    private NoValue() {}

    @Override
    public boolean equals(Value other) {
        return other == this;
    }

    @Override
    protected int computeHash() {
        return 1;
    }

    @Override
    protected int unsafeCompareTo(Value other) {
        return 0;
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeNull();
    }

    @Override
    public Object asObjectCopy() {
        return null;
    }

    @Override
    public String prettyPrint() {
        return "NO_VALUE";
    }

    @Override
    public String getTypeName() {
        return "NO_VALUE";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.NO_VALUE;
    }

    @Override
    public long estimatedHeapUsage() {
        return 0;
    }
}
