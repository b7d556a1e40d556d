/*
 * Stand-in for the host kernel's temporal value: wraps one java.time object and is equal, hashes
 * and compares by it.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public abstract class TemporalValue<T extends Comparable<? super T>> extends Value {
    /**
     * All temporal types here report one fixed estimate, twice a DateValue's shallow size; the
     * kernel sizes each class separately.
     */
    private static final long SHALLOW_SIZE = 2 * HeapEstimator.shallowSizeOfInstance(DateValue.class);

    final T temporal;

    TemporalValue(T temporal) {
        this.temporal = temporal;
    }

    @Override
    public boolean equals(Value other) {
        return other instanceof TemporalValue<?> that && temporal.equals(that.temporal);
    }

    @Override
    protected int computeHash() {
        return temporal.hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected int unsafeCompareTo(Value other) {
        return temporal.compareTo(((TemporalValue<T>) other).temporal);
    }

    @Override
    public Object asObjectCopy() {
        return temporal;
    }

    @Override
    public String prettyPrint() {
        return temporal.toString();
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE;
    }
}
