/*
 * Stand-in for the host kernel's duration value: months, days, seconds and nanos, kept with the
 * nanos within one second so that equal durations have equal parts.
 */
package org.neo4j.values.storable;

import org.neo4j.memory.HeapEstimator;

public final class DurationValue extends Value {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(DurationValue.class);
    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    private final long months;
    private final long days;
    private final long seconds;
    private final int nanos;

    private DurationValue(long months, long days, long seconds, int nanos) {
        this.months = months;
        this.days = days;
        this.seconds = seconds;
        this.nanos = nanos;
    }

    public static DurationValue duration(long months, long days, long seconds, long nanos) {
        return new DurationValue(
                months,
                days,
                Math.addExact(seconds, Math.floorDiv(nanos, NANOS_PER_SECOND)),
                (int) Math.floorMod(nanos, NANOS_PER_SECOND));
    }

    @Override
    public boolean equals(Value other) {
        return other instanceof DurationValue that
                && months == that.months
                && days == that.days
                && seconds == that.seconds
                && nanos == that.nanos;
    }

    @Override
    protected int computeHash() {
        return Long.hashCode(((months * 31 + days) * 31 + seconds) * 31 + nanos);
    }

    @Override
    protected int unsafeCompareTo(Value other) {
        DurationValue that = (DurationValue) other;
        int c = Long.compare(months, that.months);
        c = c != 0 ? c : Long.compare(days, that.days);
        c = c != 0 ? c : Long.compare(seconds, that.seconds);
        return c != 0 ? c : Integer.compare(nanos, that.nanos);
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeDuration(months, days, seconds, nanos);
    }

    @Override
    public Object asObjectCopy() {
        return this;
    }

    /**
     * Every part is printed, zeros included, and the seconds are not split into hours and minutes,
     * so one month and five seconds gives P1M0DT5.000000000S, where the kernel's duration leaves
     * out zero parts and prints P1MT5S.
     */
    @Override
    public String prettyPrint() {
        return "P" + months + "M" + days + "DT" + seconds + "." + String.format("%09d", nanos) + "S";
    }

    @Override
    public String getTypeName() {
        return "Duration";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.DURATION;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE;
    }
}
