/*
 * Stand-in for the host kernel's structure that can check its own consistency.
 */
package org.neo4j.kernel.impl.index.schema;

import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.pagecache.context.CursorContextFactory;

public interface ConsistencyCheckable {
    /** True when the structure is consistent. */
    boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory);
}
