/*
 * Stand-in for the host kernel's cursor context factory: makes the context of one operation,
 * whose reads see every transaction up to the last closed one.
 */
package org.neo4j.io.pagecache.context;

import java.util.function.LongSupplier;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;

public class CursorContextFactory {
    /** Contexts that see every transaction. */
    public static final CursorContextFactory NULL_CONTEXT_FACTORY =
            new CursorContextFactory(PageCacheTracer.NULL, () -> Long.MAX_VALUE);

    private final LongSupplier lastClosedTransactionId;

    public CursorContextFactory(PageCacheTracer pageCacheTracer, LongSupplier lastClosedTransactionId) {
        this.lastClosedTransactionId = lastClosedTransactionId;
    }

    public CursorContext create(String tag) {
        return new CursorContext(new VersionContext(lastClosedTransactionId), true);
    }
}
