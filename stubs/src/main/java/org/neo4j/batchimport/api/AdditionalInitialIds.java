/*
 * Stand-in for the host kernel's initial log position of an imported store: the last committed
 * transaction, its append index and log position, the last append index, the last batch checksum
 * and the checkpoint log version to start the store's logs from.
 */
package org.neo4j.batchimport.api;

public interface AdditionalInitialIds {
    long lastCommittedTransactionId();

    long lastCommittedTransactionAppendIndex();

    long lastCommittedTransactionLogByteOffset();

    long lastCommittedTransactionLogVersion();

    long lastAppendIndex();

    int lastCommittedBatchChecksum();

    long checkpointLogVersion();
}
