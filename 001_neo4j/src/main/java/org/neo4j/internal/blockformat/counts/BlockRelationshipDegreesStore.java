/*
 * The store of the degrees of dense nodes, per (node, relationship type, direction): updaters for
 * each way that transactions reach it (online, rollback, recovery, reverse recovery, direct), the
 * degree reads, and what the owner of the stores needs to start, checkpoint, compact and close it.
 */
package org.neo4j.internal.blockformat.counts;

import java.io.IOException;

import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.kernel.impl.index.schema.ConsistencyCheckable;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.Degrees;
import org.neo4j.storageengine.api.RelationshipSelection;

public interface BlockRelationshipDegreesStore extends ConsistencyCheckable, AutoCloseable {
    BlockDegreeUpdater updater(long txId, boolean isLast, CursorContext cursorContext);

    BlockDegreeUpdater rollbackUpdater(long transactionId, CursorContext cursorContext);

    BlockDegreeUpdater recoveryUpdater(long txId, boolean isLast, CursorContext cursorContext);

    BlockDegreeUpdater reverseRecoveryUpdater(long txId, CursorContext cursorContext);

    /**
     * An updater that several threads may use at once, for changes applied outside of
     * transactions.
     */
    BlockDegreeUpdater directParallelUpdater(CursorContext cursorContext);

    void degrees(long nodeId, Degrees.Mutator degrees, CursorContext cursorContext);

    void degrees(long nodeId, Degrees.Mutator degrees, RelationshipSelection selection, CursorContext cursorContext);

    /**
     * Visits every stored degree that is not zero.
     */
    void accept(NodeDegreeVisitor visitor, CursorContext cursorContext);

    void noCountUpdate(long txId, CursorContext cursorContext);

    void catchUpToTransactionId(long lastCommittedTransactionId);

    void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException;

    long compact(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException;

    StoreFile storeFile();

    /**
     * Called once, after recovery and before the first online updater is asked for; rebuilds
     * what recovery could not keep.
     */
    void start(CursorContext cursorContext, MemoryTracker memoryTracker) throws IOException;

    @Override
    void close();
}
