/*
 * Stand-in for the host kernel's moving average: the average of the last values added, up to a
 * window of them.
 */
package org.neo4j.internal.batchimport.staging;

public class MovingAverage {
    private final long[] values;
    private long total;
    private long added;

    public MovingAverage(int window) {
        this.values = new long[window];
    }

    public synchronized void add(long value) {
        int slot = (int) (added % values.length);
        if (added >= values.length) {
            total -= values[slot];
        }
        values[slot] = value;
        total += value;
        added++;
    }

    public synchronized int numberOfCurrentlyTrackedValues() {
        return (int) Math.min(added, values.length);
    }

    public synchronized long average() {
        int tracked = numberOfCurrentlyTrackedValues();
        return tracked == 0 ? 0 : total / tracked;
    }
}
