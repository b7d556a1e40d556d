/*
 * Cross-checks the relationship degrees store against the relationships a store walk actually
 * finds in the dense relationship store. During the walk, each thread gets a DegreesReaderResource
 * that counts the current dense node's relationships by type and direction, then compares those
 * counts with the degrees store's entry for that node. When a resource closes, it adds the nodes
 * it saw into the shared observedDenseNodes set. check() then scans the whole degrees store and
 * reports any entry whose node never showed up as dense, so it must run after every resource has
 * been closed.
 */
package org.neo4j.internal.blockformat.consistency;

import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.EntityType.NODE;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.RELATIONSHIP_DEGREES_STORE;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.UNEXPECTED_EXCEPTION;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.StoreType.DENSE_RELATIONSHIP;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.StoreType.RELATIONSHIP_DEGREES;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.RELATIONSHIP_TYPE;

import java.util.List;

import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.factory.primitive.ObjectLongMaps;
import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableObjectLongMap;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.consistency.StoreReader.Visitor;
import org.neo4j.internal.blockformat.consistency.StoreReader.Visitor.Stage;
import org.neo4j.internal.blockformat.consistency.StoreReader.VisitorContext;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.EagerDegrees;
import org.neo4j.values.storable.Value;

/**
 * Checks consistency of the relationship degrees store
 * with the relationships observed in the dense relationship store.
 */

class DegreesStoreConsistencyChecker implements Visitor {
    /**
     * Cursor contexts for both the per-thread resources and the final scan are created under this
     * tag.
     */
    private static final BlockConsistencyChecker.ContextTag TAG =
            BlockConsistencyChecker.ContextTag.COUNTS_STORE_STRUCTURE_CHECKER;
    private final BlockConsistencyChecker.Context context;
    /**
     * Shared set of every node visited in the dense stage; it is only filled when resources close
     * and only read by checkDegreesStoreCounts.
     */
    private final MutableLongSet observedDenseNodes = LongSets.mutable.empty();

    DegreesStoreConsistencyChecker(BlockConsistencyChecker.Context context) {
        this.context = context;
    }

    /**
     * The node range is ignored; a resource simply tracks whichever nodes its thread is handed in
     * that stage.
     */
    @Override
    public AutoCloseable instantiateThreadLocalResource(
            CursorContext cursorContext,
            StoreCursors storeCursors,
            Stage stage,
            long fromNodeId,
            long toNodeId) {
        if (!stage.equals(Stage.DENSE) && !stage.equals(Stage.SPARSE)) {
            // A resource is only needed in the dense and sparse stages.
            return null;
        }

        return new DegreesReaderResource(context, observedDenseNodes);
    }

    @Override
    public void visitNodeBefore(
            long nodeId,
            int[] labels,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            VisitorContext visitorContext) {
        // The cast relies on instantiateThreadLocalResource having returned a
        // DegreesReaderResource for the current stage.
        DegreesReaderResource resource = (DegreesReaderResource) visitorContext.threadLocalResource(this);
        // The stage decides whether the node counts as dense; in the sparse stage only the current
        // node id is recorded.
        resource.visitNodeBefore(nodeId, Stage.DENSE == visitorContext.stage());
    }

    @Override
    public void visitRelationship(
            long nodeId,
            long relationshipId,
            int type,
            long otherNode,
            RelationshipDirection direction,
            long sourceNode,
            long targetNode,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            VisitorContext visitorContext) {
        var resource = (DegreesReaderResource) visitorContext.threadLocalResource(this);
        // Relationship properties and endpoints are not needed; only the type and direction feed
        // the per-node count.
        resource.visitRelationship(type, direction, Stage.DENSE == visitorContext.stage());
    }

    @Override
    public void visitNodeAfter(
            long nodeId,
            IntList relationshipTypes,
            IntList outgoingRelationshipTypes,
            IntList incomingRelationshipTypes,
            int[] labels,
            VisitorContext visitorContext) {
        DegreesReaderResource resource = (DegreesReaderResource) visitorContext.threadLocalResource(this);
        // The per-node comparison happens here, after all of the node's relationships have been
        // counted.
        resource.visitNodeAfter(visitorContext);
    }

    void check() {
        // Runs the degrees store's own structural check first, with no progress reporting.
        BlockConsistencyChecker.checkConsistencyCheckable(
                RELATIONSHIP_DEGREES_STORE,
                context.stores.relationshipDegreesStore,
                context,
                ProgressMonitorFactory.NONE);

        try (var inconsistencies = new BlockConsistencyChecker.SimpleStatistics.Map(context.summary)) {
            // A runtime failure during the scan stops it and is reported once as an unexpected
            // exception, using the exception's string form, instead of propagating out of check().
            try {
                checkDegreesStoreCounts(inconsistencies);
            } catch (RuntimeException rEx) {
                logStoreAccessError(inconsistencies, String.valueOf(rEx));
            }
        }
    }

    /**
     * Finds degrees-store entries with no counterpart; mismatched counts for dense nodes were
     * already reported during the walk.
     */
    private void checkDegreesStoreCounts(BlockConsistencyChecker.SimpleStatistics.Map inconsistencies) {
        try (var cursorContext = context.createCursorContextFor(TAG)) {
            // Visits every entry of the degrees store; a node missing from observedDenseNodes
            // means the degrees store holds counts for a node the dense stage never visited.
            context.stores.relationshipDegreesStore.accept(
                    (nodeId, relType, direction, degree) -> {
                        // Can the node have this degree according to the live store?
                        if (!observedDenseNodes.contains(nodeId)) {
                            logNotInDenseStore(context, inconsistencies, nodeId, relType, direction, degree);
                        }
                    },
                    cursorContext);
        }
    }

    /**
     * actualCount is what the walk counted in the dense store, and storeCount is what the degrees
     * store holds.
     */
    private static void logInvalidCount(
            BlockConsistencyChecker.Context context,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            int token,
            long actualCount,
            long storeCount) {
        context.logError(
                inconsistencies.get(RELATIONSHIP_DEGREES_STORE),
                "The token `%s` is used %d times; however, the %s believes the count to be %d",
                context.token(RELATIONSHIP_TYPE, token),
                actualCount,
                RELATIONSHIP_DEGREES.store(),
                storeCount);
    }

    /**
     * label is the string form of a DenseKey, naming the relationship type and direction that the
     * degrees store lacks.
     */
    private static void logMissingFromStore(
            BlockConsistencyChecker.Context context,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            String label,
            long count) {
        context.logError(
                inconsistencies.get(RELATIONSHIP_DEGREES_STORE),
                "The %s has no entry for the %s but it has a count of %d according to the %s",
                RELATIONSHIP_DEGREES.store(),
                label,
                count,
                DENSE_RELATIONSHIP.store());
    }

    /**
     * Reports a degrees entry for a node that was never visited in the dense stage, giving its
     * direction, relationship type token and node id.
     */
    private static void logNotInDenseStore(
            BlockConsistencyChecker.Context context,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            long nodeId,
            int relType,
            RelationshipDirection direction,
            long count) {
        context.logError(
                inconsistencies.get(RELATIONSHIP_DEGREES_STORE),
                "The %s has a count of %d for the %s relationships " + "with token `%s` of `%s`; however, the %s has no relationships for that node",
                RELATIONSHIP_DEGREES.store(),
                count,
                direction,
                context.token(RELATIONSHIP_TYPE, relType),
                NODE.withId(nodeId),
                DENSE_RELATIONSHIP.store());
    }

    private void logStoreAccessError(BlockConsistencyChecker.SimpleStatistics.Map inconsistencies, String message) {
        context.logError(
                inconsistencies.get(UNEXPECTED_EXCEPTION),
                "There has been an exception whilst trying to read the store(s): %s",
                message);
    }

    /**
     * Per-thread state for the walk, so counting needs no locking; only the final merge into the
     * shared set is synchronized.
     */
    static class DegreesReaderResource implements AutoCloseable {
        private final CursorContext cursorContext;
        private final StoreCursors storeCursors;
        private final BlockNodeCursor nodeCursor;
        private final BlockConsistencyChecker.Context context;
        private final MutableLongSet globalObservedDenseNodes;
        /**
         * Dense nodes seen by this thread, kept locally and merged into the shared set once in
         * close().
         */
        private final MutableLongSet localObservedDenseNodes = LongSets.mutable.empty();
        /**
         * Counts for the node currently being visited, keyed by type and direction; emptied after
         * each dense node.
         */
        private final MutableObjectLongMap<DenseKey> currentNodeObservedDenseDegrees = ObjectLongMaps.mutable.empty();
        /**
         * Set in visitNodeBefore and read in visitNodeAfter to look up the same node's degrees.
         */
        private long nodeId;

        DegreesReaderResource(BlockConsistencyChecker.Context context, MutableLongSet globalObservedDenseNodes) {
            // These three resources belong to this object and are released in close() in reverse
            // order of creation.
            this.cursorContext = context.createCursorContextFor(TAG);
            this.storeCursors = new BlockCachedStoreCursors(context.stores, cursorContext);
            this.nodeCursor = context.cursorFactory.allocateNodeCursor(
                    cursorContext, storeCursors, context.memoryTracker);
            this.context = context;
            this.globalObservedDenseNodes = globalObservedDenseNodes;
        }

        void visitNodeBefore(long nodeId, boolean denseStage) {
            this.nodeId = nodeId;
            // Only dense-stage nodes are recorded, since only they are expected to have
            // degrees-store entries.
            if (denseStage) {
                localObservedDenseNodes.add(nodeId);
            }
        }

        void visitRelationship(int type, RelationshipDirection direction, boolean denseStage) {
            if (!denseStage) {
                return;
            }

            // addToValue starts a new key at 0, so the first relationship of a type and direction
            // yields 1.
            currentNodeObservedDenseDegrees.addToValue(new DenseKey(type, direction), 1L);
        }

        void visitNodeAfter(VisitorContext visitorContext) {
            if (Stage.DENSE == visitorContext.stage()) {
                // Compare the degrees store against the degrees observed for this node
                var degreesStoreDegrees = new EagerDegrees();
                // Loads every type's outgoing, incoming and loop degrees for the node from the
                // degrees store.
                context.stores.relationshipDegreesStore.degrees(nodeId, degreesStoreDegrees, cursorContext);

                // Each direction is checked even when its stored degree is 0, so an observed count
                // with a stored 0 is still reported as a mismatch.
                for (int type : degreesStoreDegrees.types()) {
                    EagerDegrees.Degree degreesStoreDegreesForType = degreesStoreDegrees.findDegree(type);
                    checkCurrentNodeDegree(
                            type,
                            degreesStoreDegreesForType.outgoing(),
                            RelationshipDirection.OUTGOING,
                            visitorContext);
                    checkCurrentNodeDegree(
                            type,
                            degreesStoreDegreesForType.incoming(),
                            RelationshipDirection.INCOMING,
                            visitorContext);
                    checkCurrentNodeDegree(
                            type,
                            degreesStoreDegreesForType.loop(),
                            RelationshipDirection.LOOP,
                            visitorContext);
                }

                // Any remaining degrees must have been registered but not added into the degrees store.
                currentNodeObservedDenseDegrees.forEachKeyValue(
                        (key, count) -> logMissingFromStore(context, visitorContext.inconsistencies(), key.toString(), count));
                // Clearing keeps one node's counts from leaking into the next node this thread
                // visits.
                currentNodeObservedDenseDegrees.clear();
            }
        }

        private void checkCurrentNodeDegree(
                int type, long degreesStoreDegree, RelationshipDirection direction, VisitorContext visitorContext) {
            // Removing the key means a matched or mismatched pair is reported at most once and is
            // excluded from the missing-from-store pass. An absent key counts as 0. For example,
            // if the walk counted 1 LOOP of type 2 and the store has loop 0, the key is removed, 0
            // != 1, and the store's 0 is reported against the actual 1.
            var observedDegree = currentNodeObservedDenseDegrees.removeKeyIfAbsent(
                    new DenseKey(type, direction), 0L);

            // Equal counts, including 0 observed against 0 stored, are not reported.
            if (degreesStoreDegree != observedDegree) {
                logInvalidCount(context, visitorContext.inconsistencies(), type, observedDegree, degreesStoreDegree);
            }
        }

        /**
         * Must run before check(), because the shared set only learns about this thread's dense
         * nodes here.
         */
        @Override
        public void close() {
            // Merge the dense nodes observed by this resource into the shared set.
            synchronized (globalObservedDenseNodes) {
                // Several threads may close their resources at the same time, and the shared set
                // is a plain mutable set, so the merge is done under its lock.
                globalObservedDenseNodes.addAll(localObservedDenseNodes);
            }
            // Closes all three resources even if one of them fails to close, without a checked
            // exception.
            IOUtils.closeAllUnchecked(nodeCursor, storeCursors, cursorContext);
        }

        // a record so .equals/.hashCode are generated
        private record DenseKey(long relationshipType, RelationshipDirection direction) {}
    }
}
