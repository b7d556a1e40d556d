/*
 * The store of the relationships of dense nodes: updaters and cursors for the applier and the
 * readers, walks over its nodes and relationships for the checker, statistics and degree rebuild,
 * and what the owner of the stores needs to checkpoint, compact and close it.
 */
package org.neo4j.internal.blockformat.dense;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.OptionalLong;

import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.counts.BlockDegreeUpdater;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.kernel.impl.index.schema.ConsistencyCheckable;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.RelationshipDirection;

public interface DenseRelationshipStore extends ConsistencyCheckable, Closeable {
    /**
     * Visits each dense node once, in node id order, until the visitor returns true.
     */
    void visitAllDenseNodes(CursorContext cursorContext, DenseNodeVisitor visitor);

    /**
     * Hands the dense nodes out in batches, each in an array of its own. The visitor returns the
     * size of the next batch, 0 to stop; the last batch may be smaller.
     */
    default void visitAllDenseNodesBatched(CursorContext cursorContext, int batchSize, DenseNodeBatchVisitor visitor) {
        var batcher = new DenseNodeVisitor() {
            long[] batch = new long[batchSize];
            int size;
            boolean stopped;

            @Override
            public boolean visit(long nodeId) {
                batch[size++] = nodeId;
                if (size < batch.length) {
                    return false;
                }
                int nextSize = visitor.visit(batch);
                size = 0;
                stopped = nextSize <= 0;
                if (!stopped) {
                    batch = new long[nextSize];
                }
                return stopped;
            }
        };
        visitAllDenseNodes(cursorContext, batcher);
        if (!batcher.stopped && batcher.size > 0) {
            visitor.visit(Arrays.copyOf(batcher.batch, batcher.size));
        }
    }

    /**
     * Visits every relationship of every dense node, node by node.
     */
    void visitAllRelationships(CursorContext cursorContext, DenseRelationshipVisitor visitor);

    /**
     * Visits the node's relationships between visitNodeBefore and visitNodeAfter.
     *
     * @return true if a callback asked to stop.
     */
    boolean visitAllRelationships(long nodeId, CursorContext cursorContext, DenseRelationshipVisitor visitor);

    /**
     * The page of the tree root that holds the node's relationships, where a store has one per
     * node.
     */
    OptionalLong rootPageId(long nodeId, CursorContext cursorContext);

    /**
     * Whether {@link #rootPageId} can name pages worth fetching ahead.
     */
    boolean prefetchableRoots();

    /**
     * Emits the degree of every (node, type, direction) held in the store.
     */
    void performUpdates(CursorContext cursorContext, BlockDegreeUpdater updater);

    /**
     * Emits the degree of one node, type and direction held in the store.
     */
    void performUpdates(
            long nodeId,
            int type,
            RelationshipDirection relationshipDirection,
            CursorContext cursorContext,
            BlockDegreeUpdater updater,
            MemoryTracker memoryTracker)
            throws IOException;

    /**
     * A cursor that sees the changes of the current transaction.
     */
    DenseRelationshipCursor allocateCursor(CursorContext cursorContext, MemoryTracker memoryTracker);

    DenseRelationshipCursor allocateCursor(
            CursorContext cursorContext, MemoryTracker memoryTracker, boolean includesChangesFromThisTransaction);

    /**
     * Places the cursor on the node's relationships of the type (-1 for any), direction and
     * neighbour (-1 for any).
     */
    void getRelationships(
            DenseRelationshipCursor cursor,
            long nodeId,
            int type,
            Direction direction,
            long neighbourNodeId,
            boolean excludeLoops,
            boolean readProperties);

    /**
     * Places the cursor on the one relationship with these fields and this id.
     */
    void getRelationship(
            DenseRelationshipCursor cursor,
            long nodeId,
            int type,
            Direction direction,
            long neighbourNodeId,
            long relationshipId,
            boolean readProperties);

    DenseRelationshipUpdater newUpdater(CursorContext cursorContext);

    void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext);

    long compact(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException;

    StoreFile storeFile();

    void clearCache();

    DenseStoreStats gatherStats(ProgressMonitorFactory progressMonitor, int numberOfThreads, long numDenseNodes);

    @FunctionalInterface
    interface DenseNodeVisitor {
        /**
         * @return true to stop the walk.
         */
        boolean visit(long nodeId);
    }

    @FunctionalInterface
    interface DenseNodeBatchVisitor {
        /**
         * @return the size of the next batch, 0 to stop.
         */
        int visit(long[] denseNodeIds);
    }

    @FunctionalInterface
    interface DenseRelationshipVisitor {
        /**
         * Called before a node's relationships are visited.
         *
         * @return true to stop.
         */
        default boolean visitNodeBefore(long nodeId) {
            return false;
        }

        /**
         * @return true to stop.
         */
        boolean visit(
                long relationshipId,
                long originNodeId,
                int type,
                long neighbourNodeId,
                RelationshipDirection direction,
                BlockByteBuffer properties,
                boolean propertiesOffloaded,
                int effectiveKeySize,
                int effectiveValueSize);

        /**
         * Called after a node's relationships were visited.
         *
         * @return true to stop.
         */
        default boolean visitNodeAfter(long nodeId) {
            return false;
        }
    }
}
