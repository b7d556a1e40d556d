/*
 * The first failure of an import, shared by all of its worker threads. Workers record what went
 * wrong and poll hasError to stop early; later failures are logged and otherwise dropped.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.logging.InternalLog;

public class ImportError {
    private final InternalLog log;
    private volatile Throwable error;

    public ImportError(InternalLog log) {
        this.log = log;
    }

    public boolean hasError() {
        return error != null;
    }

    public Throwable error() {
        return error;
    }

    public synchronized void error(Throwable t) {
        if (error == null) {
            error = t;
        } else if (error != t) {
            log.error("Further error during import", t);
        }
    }

    public void captureWithMessage(Throwable t, String message) {
        log.error(message, t);
        error(t);
    }
}
