/*
 * Forwards progress updates to another listener while also recording them, together with the
 * current phase index, in the import instrumentation, which supplies the extra info text.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;

class WrappedExternalProgressMonitor implements ProgressMonitorFactory.IndicatorListener {

    private final ProgressMonitorFactory.IndicatorListener delegate;
    private final ImportPerformanceInstrumentation instrumentation;

    WrappedExternalProgressMonitor(
            ProgressMonitorFactory.IndicatorListener delegate, ImportPerformanceInstrumentation instrumentation) {
        this.delegate = delegate;
        this.instrumentation = instrumentation;
    }

    public String extraInfo() {
        return this.instrumentation.getExtraInfo();
    }

    public void setPhaseIndex(int index) {
        this.instrumentation.setPhaseIndex(index);
    }

    @Override
    public void update(long progress, long total) {
        // Recording first means the instrumentation keeps this progress even if the delegate
        // throws.
        this.instrumentation.setCurrentProgress(progress, total);
        this.delegate.update(progress, total);
    }
}
