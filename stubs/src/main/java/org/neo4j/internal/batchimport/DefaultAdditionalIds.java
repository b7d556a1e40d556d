/*
 * Stand-in for the host kernel's default initial log position of an imported store. EMPTY means
 * the store starts its logs from the beginning, with the base transaction.
 */
package org.neo4j.internal.batchimport;

import org.neo4j.batchimport.api.AdditionalInitialIds;

public record DefaultAdditionalIds(
        long lastCommittedTransactionId,
        long lastCommittedTransactionAppendIndex,
        long lastCommittedTransactionLogByteOffset,
        long lastCommittedTransactionLogVersion,
        long lastAppendIndex,
        int lastCommittedBatchChecksum,
        long checkpointLogVersion)
        implements AdditionalInitialIds {
    public static final AdditionalInitialIds EMPTY = new DefaultAdditionalIds(1, 1, 64, 0, 1, 0, 0);
}
