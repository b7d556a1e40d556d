/*
 * Something that takes the commands of transactions one by one: the transaction applier, which
 * writes them to the stores, and the prefetching applier, which loads the pages they will touch.
 * beginTx (or, for a batch without transactions, forDirectApplication) comes before the commands;
 * close ends the batch.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.storageengine.api.StorageCommand;

public interface BlockApplier extends AutoCloseable {
    boolean visit(StorageCommand command) throws IOException;

    void beginTx(long transactionId, long appendIndex, boolean isLast);

    void forDirectApplication(boolean counts, boolean degrees);
}
