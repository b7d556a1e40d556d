/*
 * Watches the progress of one import phase: it is told the progress made so far and the current
 * sub-phase, and supplies extra text for the progress line. NO_INSTRUMENTATION watches nothing.
 */
package org.neo4j.internal.blockformat.importer;

interface ImportPerformanceInstrumentation extends AutoCloseable {
    ImportPerformanceInstrumentation NO_INSTRUMENTATION = new ImportPerformanceInstrumentation() {
        @Override
        public void setCurrentProgress(long updatedProgress, long targetProgress) {}

        @Override
        public String getExtraInfo() {
            return "";
        }

        @Override
        public void setPhaseIndex(int phaseIndex) {}

        @Override
        public void close() {}
    };

    void setCurrentProgress(long updatedProgress, long targetProgress);

    String getExtraInfo();

    void setPhaseIndex(int phaseIndex);

    @Override
    void close();
}
