/*
 * Stand-in for the host kernel's storable property value: a value object with equality, a cached
 * hash, an order within its kind, and writeTo, which drives a ValueWriter through the value's parts.
 */
package org.neo4j.values.storable;

import org.neo4j.hashing.HashFunction;
import org.neo4j.values.ValueMapper;

public abstract class Value {
    private int hash;

    public abstract boolean equals(Value other);

    @Override
    public boolean equals(Object other) {
        return other instanceof Value value && equals(value);
    }

    @Override
    public int hashCode() {
        int h = hash;
        if (h == 0) {
            h = computeHash();
            hash = h;
        }
        return h;
    }

    protected abstract int computeHash();

    /** Compares two values of the same kind; the caller makes sure the kinds agree. */
    protected abstract int unsafeCompareTo(Value other);

    public abstract <E extends Exception> void writeTo(ValueWriter<E> writer) throws E;

    public abstract Object asObjectCopy();

    public abstract String prettyPrint();

    public <T> T map(ValueMapper<T> mapper) {
        return mapper.mapValue(this);
    }

    public abstract String getTypeName();

    public abstract ValueRepresentation valueRepresentation();

    public ValueGroup valueGroup() {
        return valueRepresentation().valueGroup();
    }

    public long updateHash(HashFunction hashFunction, long hash) {
        return hashFunction.update(hash, hashCode());
    }

    public abstract long estimatedHeapUsage();

    public boolean isSameValueTypeAs(Value other) {
        return getClass() == other.getClass() && valueRepresentation() == other.valueRepresentation();
    }

    @Override
    public String toString() {
        return getTypeName() + "(" + prettyPrint() + ")";
    }
}
