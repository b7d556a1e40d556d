/*
 * Stand-in for the host kernel's summary of a consistency check: errors and warnings counted per
 * type of inconsistency; the store is consistent when no errors were counted.
 */
package org.neo4j.consistency.report;

import java.util.Map;
import java.util.TreeMap;

public class ConsistencySummaryStatistics {
    private final Map<String, long[]> counts = new TreeMap<>();

    public synchronized void update(String type, int errors, int warnings) {
        if (errors != 0 || warnings != 0) {
            long[] count = counts.computeIfAbsent(type, t -> new long[2]);
            count[0] += errors;
            count[1] += warnings;
        }
    }

    public synchronized boolean isConsistent() {
        return getTotalInconsistencyCount() == 0;
    }

    public synchronized long getTotalInconsistencyCount() {
        return counts.values().stream().mapToLong(count -> count[0]).sum();
    }

    public synchronized long getTotalWarningCount() {
        return counts.values().stream().mapToLong(count -> count[1]).sum();
    }

    /** The verdict, then one line per type with what was counted for it. */
    @Override
    public synchronized String toString() {
        StringBuilder summary = new StringBuilder(
                isConsistent() ? "The store is consistent" : "The store is NOT consistent");
        summary.append(String.format(
                " (%d errors, %d warnings)%n", getTotalInconsistencyCount(), getTotalWarningCount()));
        counts.forEach((type, count) -> summary.append(
                String.format("  %s: %d errors, %d warnings%n", type, count[0], count[1])));
        return summary.toString();
    }
}
