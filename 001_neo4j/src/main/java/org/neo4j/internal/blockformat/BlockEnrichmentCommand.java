/*
 * Carries a transaction's enrichment data (the change data the host kernel keeps for its change
 * streams) through the log. The stores keep nothing of it, so no applier handles it. A command
 * read from the log holds the data as read; one without data can be read but not written.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.io.fs.WritableChannel;
import org.neo4j.lock.LockService;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.storageengine.api.enrichment.Enrichment;
import org.neo4j.string.Mask;

public class BlockEnrichmentCommand extends BlockCommand {
    final Enrichment enrichment;

    public BlockEnrichmentCommand(BlockCommandSerialization serialization, Enrichment enrichment) {
        super(serialization);
        this.enrichment = enrichment;
    }

    @Override
    public boolean accept(Dispatcher dispatcher) {
        return false;
    }

    @Override
    public void serialize(WritableChannel channel) throws IOException {
        serialization.writeEnrichmentCommand(channel, this);
    }

    @Override
    void lockForParallelRecovery(LockService.Client lockService, TransactionApplicationMode mode) {}

    @Override
    public String toString(Mask mask) {
        return "enrichment " + (enrichment != null ? mask.filter(enrichment.toString()) : "<none>");
    }
}
