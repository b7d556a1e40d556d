/*
 * Stand-in for the host kernel's per-operation page access context, handed to every page cursor:
 * it carries the operation's version context.
 */
package org.neo4j.io.pagecache.context;

public class CursorContext implements AutoCloseable {
    /** Sees every transaction. */
    public static final CursorContext NULL_CONTEXT = new CursorContext(new VersionContext(() -> Long.MAX_VALUE), true);

    private final VersionContext versionContext;
    private final boolean includesCurrentTransaction;

    CursorContext(VersionContext versionContext, boolean includesCurrentTransaction) {
        this.versionContext = versionContext;
        this.includesCurrentTransaction = includesCurrentTransaction;
    }

    public VersionContext getVersionContext() {
        return versionContext;
    }

    public boolean isNotVisibleVersion(long transactionId) {
        return versionContext.isNotVisible(transactionId, includesCurrentTransaction);
    }

    /** The same context without the committing transaction's own changes. */
    public CursorContext noCurrentTransactionContext() {
        return new CursorContext(versionContext, false);
    }

    /** False for a context made by {@link #noCurrentTransactionContext()}. */
    public boolean includesCurrentTransaction() {
        return includesCurrentTransaction;
    }

    @Override
    public void close() {}
}
