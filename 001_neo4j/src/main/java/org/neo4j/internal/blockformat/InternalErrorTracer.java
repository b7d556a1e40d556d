/*
 * Told of the errors that reads and writes of the stores meet, for the host to count or report.
 */
package org.neo4j.internal.blockformat;

public interface InternalErrorTracer {
    InternalErrorTracer NO_TRACER = new InternalErrorTracer() {
        @Override
        public void traceReadError(Throwable throwable) {}

        @Override
        public void traceWriteError(Throwable throwable) {}
    };

    void traceReadError(Throwable throwable);

    void traceWriteError(Throwable throwable);
}
