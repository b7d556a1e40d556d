/*
 * Stand-in for the host kernel's version context of one operation: which committed transactions
 * it sees and, for a commit, the transaction that it writes. Every transaction up to the last
 * closed one is visible; a context initialized for a commit also sees its own transaction. A
 * context not initialized for a commit writes outside any transaction (a rebuild at start, an
 * import): its writes carry transaction id 0, which every reader sees.
 */
package org.neo4j.io.pagecache.context;

import java.util.function.LongSupplier;

public class VersionContext {
    private final LongSupplier lastClosedTransactionId;
    private boolean initializedForWrite;
    private long committingTransactionId;

    public VersionContext(LongSupplier lastClosedTransactionId) {
        this.lastClosedTransactionId = lastClosedTransactionId;
    }

    /** Called by the host before it applies a committing transaction through this context. */
    public void initWrite(long committingTransactionId) {
        this.committingTransactionId = committingTransactionId;
        this.initializedForWrite = true;
    }

    public boolean initializedForWrite() {
        return initializedForWrite;
    }

    /** The transaction being written, or 0, before every transaction, if none was set. */
    public long committingTransactionId() {
        return initializedForWrite ? committingTransactionId : 0;
    }

    /** Transactions are written in one chunk here. */
    public long committingChunkId() {
        return 0;
    }

    /** Every transaction at or below it is visible to every reader, and it is below the committing one. */
    public long oldestVisibilityHorizon() {
        return Math.min(highestGapFree(), committingTransactionId() - 1);
    }

    /** Every transaction at or below it is closed, so visible. */
    public long highestGapFree() {
        return lastClosedTransactionId.getAsLong();
    }

    boolean isNotVisible(long transactionId, boolean includeCurrentTransaction) {
        if (transactionId <= highestGapFree()) {
            return false;
        }
        return !(includeCurrentTransaction && initializedForWrite && transactionId == committingTransactionId);
    }
}
