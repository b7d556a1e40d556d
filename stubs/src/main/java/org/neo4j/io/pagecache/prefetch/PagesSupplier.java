/*
 * Stand-in for the host kernel's lazily computed list of pages to prefetch.
 */
package org.neo4j.io.pagecache.prefetch;

import org.neo4j.io.pagecache.context.CursorContext;

public interface PagesSupplier {
    long[] pageIds(CursorContext context);

    /** True when computing the page ids reads pages itself. */
    boolean canCausePageFault();
}
