/*
 * Combines progress from several parts, each reported with its own local counts, into one running
 * percentage for the Monitor. Parts share one total. next() folds the finished part's progress
 * into a base, and update reports a percentage only when it rises.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.batchimport.api.Monitor;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;

/**
 * Reports progress over multiple consecutive parts as completed percentages to a {@link Monitor}.
 */
public class ExternalProgressMonitor implements ProgressMonitorFactory.IndicatorListener {
    private final long total;
    private final Monitor monitor;
    private long previousProgress;
    private long currentProgress;
    private int lastReportedPercentage;

    public ExternalProgressMonitor(long total, Monitor monitor) {
        // A total of at least 1 prevents division by zero when there is nothing to do.
        this.total = Math.max(total, 1);
        this.monitor = monitor;
    }

    public ExternalProgressMonitor next() {
        // Must be called between parts; otherwise a new part's local progress would replace the
        // previous part's instead of adding to it.
        previousProgress += currentProgress;
        currentProgress = 0;
        return this;
    }

    @Override
    public void update(long localProgress, long localTotal) {
        this.currentProgress = localProgress;
        // Truncated percentage; for example, with total 200, earlier parts 100 and local progress
        // 50, (150 * 100) / 200 = 75. localTotal is not used.
        int percentage =
                Math.toIntExact((long) (((this.previousProgress + this.currentProgress) * 100.0d / this.total)));
        // Only increases are reported, so a repeated or lower percentage is never sent to the
        // monitor.
        if (percentage > lastReportedPercentage) {
            monitor.percentageCompleted(percentage);
            lastReportedPercentage = percentage;
        }
    }
}
