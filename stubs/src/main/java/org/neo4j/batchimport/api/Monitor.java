/*
 * Stand-in for the host kernel's monitor of a batch import: told when the import starts and ends,
 * how far it has come in percent, and, every interval it asks for (0 for never), the detailed
 * progress report.
 */
package org.neo4j.batchimport.api;

public interface Monitor {
    void started();

    void percentageCompleted(int percentage);

    void completed(boolean success);

    long detailedProgressReportIntervalMillis();

    void detailedProgressReport(DetailedProgressReportBase.Snapshot report);
}
