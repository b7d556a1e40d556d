/*
 * Stand-in for the host kernel's UUID value: the most and least significant 64 bits.
 */
package org.neo4j.values.storable;

import java.util.UUID;
import org.neo4j.memory.HeapEstimator;

public final class UUIDValue extends Value {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(UUIDValue.class);

    private final UUID value;

    UUIDValue(long msb, long lsb) {
        this.value = new UUID(msb, lsb);
    }

    @Override
    public boolean equals(Value other) {
        return other instanceof UUIDValue that && value.equals(that.value);
    }

    @Override
    protected int computeHash() {
        return value.hashCode();
    }

    @Override
    protected int unsafeCompareTo(Value other) {
        return value.compareTo(((UUIDValue) other).value);
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeUUID(value.getMostSignificantBits(), value.getLeastSignificantBits());
    }

    @Override
    public Object asObjectCopy() {
        return value;
    }

    @Override
    public String prettyPrint() {
        return value.toString();
    }

    @Override
    public String getTypeName() {
        return "UUID";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.UUID;
    }

    @Override
    public long estimatedHeapUsage() {
        return 2 * SHALLOW_SIZE;
    }
}
