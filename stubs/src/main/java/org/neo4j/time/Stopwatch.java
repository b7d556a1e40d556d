/*
 * Stand-in for the host kernel's stopwatch: measures the time elapsed since it was started.
 */
package org.neo4j.time;

import java.util.concurrent.TimeUnit;

public final class Stopwatch {
    private final long startNanos;

    private Stopwatch(long startNanos) {
        this.startNanos = startNanos;
    }

    public static Stopwatch start() {
        return new Stopwatch(System.nanoTime());
    }

    public long elapsed(TimeUnit unit) {
        return unit.convert(System.nanoTime() - startNanos, TimeUnit.NANOSECONDS);
    }
}
