/*
 * Stand-in for the host kernel's view of the transaction log's metadata: the kernel version, the
 * last committed and closed transaction and the checkpoint's log version.
 */
package org.neo4j.storageengine.api;

import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.KernelVersionProvider;

public interface LogMetadataProvider extends KernelVersionProvider {
    /** The highest transaction id at or below which every transaction is closed. */
    long getHighestGapFreeClosedTransactionId();

    /** Takes these as the last committed and closed transaction, as when a store starts from given ids. */
    void setLastCommittedAndClosedTransactionId(
            long transactionId,
            long appendIndex,
            KernelVersion kernelVersion,
            long transactionChecksum,
            long logByteOffset,
            long logVersion,
            long lastAppendIndex,
            long commitTimestamp,
            int lastBatchChecksum);

    void setCheckpointLogVersion(long logVersion);
}
