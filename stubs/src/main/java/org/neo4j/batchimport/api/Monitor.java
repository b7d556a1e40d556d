/*
 * Stand-in for the host kernel's monitor of a batch import: told when the import starts and ends,
 * how far it has come in percent, and, every interval it asks for (0 for never), the detailed
 * progress report. NO_MONITOR is told and asks for nothing.
 */
package org.neo4j.batchimport.api;

public interface Monitor {
    Monitor NO_MONITOR = new Monitor() {
        @Override
        public void started() {}

        @Override
        public void percentageCompleted(int percentage) {}

        @Override
        public void completed(boolean success) {}

        @Override
        public long detailedProgressReportIntervalMillis() {
            return 0;
        }

        @Override
        public void detailedProgressReport(DetailedProgressReportBase.Snapshot report) {}
    };

    void started();

    void percentageCompleted(int percentage);

    void completed(boolean success);

    long detailedProgressReportIntervalMillis();

    void detailedProgressReport(DetailedProgressReportBase.Snapshot report);
}
