/*
 * Stand-in for the host kernel's number value: numbers of any width are equal, hash and compare
 * by their numeric value.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public abstract class NumberValue extends Value {
    static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(LongValue.class);

    public abstract long longValue();

    public abstract double doubleValue();

    abstract boolean isIntegral();

    @Override
    public boolean equals(Value other) {
        if (!(other instanceof NumberValue that)) {
            return false;
        }
        if (isIntegral() && that.isIntegral()) {
            return longValue() == that.longValue();
        }
        // Here a mixed integer and floating pair is compared as doubles, so 9007199254740993L
        // equals 9007199254740992.0; the kernel compares such long and double pairs exactly.
        return doubleValue() == that.doubleValue();
    }

    @Override
    protected int computeHash() {
        if (isIntegral()) {
            return Long.hashCode(longValue());
        }
        double d = doubleValue();
        long asLong = (long) d;
        return asLong == d ? Long.hashCode(asLong) : Double.hashCode(d);
    }

    @Override
    protected int unsafeCompareTo(Value other) {
        NumberValue that = (NumberValue) other;
        if (isIntegral() && that.isIntegral()) {
            return Long.compare(longValue(), that.longValue());
        }
        return Double.compare(doubleValue(), that.doubleValue());
    }

    @Override
    public String prettyPrint() {
        return isIntegral() ? Long.toString(longValue()) : Double.toString(doubleValue());
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE;
    }
}
