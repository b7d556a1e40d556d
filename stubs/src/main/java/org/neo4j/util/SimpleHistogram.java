/*
 * Stand-in for the host kernel's simple histogram: counts samples into buckets bounded above by
 * the given ascending limits, plus one bucket for what lies above the last limit.
 */
package org.neo4j.util;

public class SimpleHistogram {
    private final int[] limits;
    private final long[] counts;

    public SimpleHistogram(int[] limits) {
        this.limits = limits.clone();
        this.counts = new long[limits.length + 1];
    }

    public synchronized void register(long value) {
        int bucket = 0;
        while (bucket < limits.length && value > limits[bucket]) {
            bucket++;
        }
        counts[bucket]++;
    }

    /** Adds the other histogram's counts, which must have the same limits. */
    public synchronized void addFrom(SimpleHistogram other) {
        for (int i = 0; i < counts.length; i++) {
            counts[i] += other.counts[i];
        }
    }

    /** The number of samples registered. */
    public synchronized long totalCount() {
        long total = 0;
        for (long count : counts) {
            total += count;
        }
        return total;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < counts.length; i++) {
            sb.append(i == 0 ? "" : ", ")
                    .append(i < limits.length ? "<=" + limits[i] : ">" + limits[limits.length - 1])
                    .append(':')
                    .append(counts[i]);
        }
        return sb.append(']').toString();
    }
}
