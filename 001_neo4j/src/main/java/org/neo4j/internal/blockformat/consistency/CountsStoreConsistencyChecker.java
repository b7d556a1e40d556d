/*
 * Recomputes node and relationship counts from a parallel scan of the store and compares them with
 * what the counts store holds. During the DENSE and SPARSE stages, each scanning thread gets a
 * LabelsReaderResource bound to one of several shared CountsData partitions. The per-node visit
 * callbacks feed that resource, which adds label counts and per-type incoming/outgoing
 * relationship counts to its partition. After the scan, check() merges the partitions and walks
 * the counts store, logging mismatches and unknown tokens. It then logs every observed count that
 * the store never mentioned, so check() must run only once all scan threads have finished.
 */
package org.neo4j.internal.blockformat.consistency;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.neo4j.counts.CountsVisitor;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.ContextTag;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.SimpleStatistics;
import org.neo4j.internal.blockformat.consistency.StoreReader.VisitorContext;
import org.neo4j.internal.blockformat.counts.BlockCountsBuilder.CountsData;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.values.storable.Value;

/**
 * Acts as a StoreReader visitor that collects observed counts during the scan, and later compares
 * them with the counts store when check() is called.
 */
class CountsStoreConsistencyChecker implements StoreReader.Visitor {
    private static final ContextTag TAG = ContextTag.COUNTS_STORE_STRUCTURE_CHECKER;
    private final Context context;
    /**
     * Observed-count accumulators; several thread resources may write into the same partition, and
     * index 0 becomes the merged result in check().
     */
    private final CountsData[] observedCountsPartitions;
    /**
     * Round-robin cursor used to hand partitions to new thread-local resources.
     */
    private final AtomicInteger nextObservedCountsPartitionIndex = new AtomicInteger();
    /**
     * Read once at construction; any label or relationship type id at or above these bounds is
     * treated as a token that does not exist.
     */
    private final int highLabelId;
    private final int highRelTypeId;

    CountsStoreConsistencyChecker(Context context) {
        this.context = context;
        this.observedCountsPartitions = instantiateObservedCountsPartitions(context);

        this.highLabelId = this.context.stores.labelTokenStore.getHighId();
        this.highRelTypeId = this.context.stores.relationshipTypeTokenStore.getHighId();
    }

    @Override
    public AutoCloseable instantiateThreadLocalResource(
            CursorContext cursorContext,
            StoreCursors storeCursors,
            Stage stage,
            long fromNodeId,
            long toNodeId) {
        // Only the node-walking stages get a resource; for example, with 3 partitions, successive
        // resources get partitions 0, 1, 2, 0, 1, and so on.
        if (stage.equals(Stage.DENSE) || stage.equals(Stage.SPARSE)) {
            return new LabelsReaderResource(
                    this.context,
                    this.observedCountsPartitions[nextObservedCountsPartitionIndex.getAndIncrement()
                            % this.observedCountsPartitions.length]);
        }
        // Other stages get no resource, and the visit callbacks below cast the resource without a
        // null check.
        return null;
    }

    @Override
    public void visitNodeBefore(
            long nodeId,
            int[] labels,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            VisitorContext visitorContext) {
        // The resource was created by instantiateThreadLocalResource for this thread and stage, so
        // it carries that thread's partition.
        LabelsReaderResource resource = (LabelsReaderResource) visitorContext.threadLocalResource(this);
        // The stage flag decides whether this node's label count is added directly or the node id
        // is only remembered in the resource's dense set.
        resource.visitNodeBefore(nodeId, labels, Stage.DENSE == visitorContext.stage());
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
        LabelsReaderResource resource = (LabelsReaderResource) visitorContext.threadLocalResource(this);
        resource.visitRelationship(type, direction);
    }

    @Override
    public void visitNodeAfter(
            long nodeId,
            IntList relationshipTypes,
            IntList outgoingRelationshipTypes,
            IntList incomingRelationshipTypes,
            int[] labels,
            VisitorContext visitorContext) {
        // Flushes the relationship tallies still pending for the node just finished, so they are
        // not carried over to the next node.
        LabelsReaderResource resource = (LabelsReaderResource) visitorContext.threadLocalResource(this);
        resource.visitNodeAfter();
    }

    void check() {
        // Runs the generic consistency check on the counts store first; the count comparison below
        // runs regardless of its outcome.
        BlockConsistencyChecker.checkConsistencyCheckable(
                BlockConsistencyChecker.InconsistencyType.COUNTS_STORE,
                context.stores.countsStore,
                this.context,
                ProgressMonitorFactory.NONE);
        // The statistics map is closed by try-with-resources, so its totals reach the summary even
        // when the comparison throws.
        try (var inconsistencies = new SimpleStatistics.Map(this.context.summary)) {
            try {
                checkCountsData(inconsistencies);
            } catch (RuntimeException rEx) {
                // A RuntimeException during the comparison is logged as an unexpected-exception
                // inconsistency instead of propagating out of check().
                logStoreAccessError(inconsistencies, String.valueOf(rEx));
            }
        }
    }

    /**
     * Sizes the partition array from the memory one CountsData needs, given the current label and
     * relationship type high ids.
     */
    private CountsData[] instantiateObservedCountsPartitions(Context context) {
        final int highLabelId = context.stores.labelTokenStore.getHighId();
        final int highRelationshipTypeId = context.stores.relationshipTypeTokenStore.getHighId();
        final CountsData firstPartition = new CountsData(highLabelId, highRelationshipTypeId);
        final long partitionMemoryConsumption = firstPartition.memoryConsumption();

        // Use at most half of the currently free heap memory, and no more partitions than there are threads.
        final long heapMemoryLeftToPlayWith = Runtime.getRuntime().freeMemory() / 2;

        // Example: 400 MB free gives a 200 MB budget; at 30 MB per partition that allows 6, and
        // with 8 threads the minimum is 6. If one partition exceeds the budget, the result is
        // still 1.
        final int howManyPartitionsCanHeapMemoryReasonablyHoldInTotal = Math.min(
                (int) Math.max(1L, heapMemoryLeftToPlayWith / partitionMemoryConsumption), context.numberOfThreads);
        final CountsData[] partitions = new CountsData[howManyPartitionsCanHeapMemoryReasonablyHoldInTotal];
        // The partition built for measuring is reused as slot 0 rather than thrown away.
        partitions[0] = firstPartition;
        for (int i = 1; i < partitions.length; i++) {
            partitions[i] = new CountsData(highLabelId, highRelationshipTypeId);
        }
        return partitions;
    }

    private void checkCountsData(SimpleStatistics.Map inconsistencies) {
        // The cursor context is scoped to this comparison and released when both walks finish.
        try (var cursorContext = context.createCursorContextFor(TAG)) {
            // Merges every partition into partition 0, so observed counts are complete only after
            // all scanning has ended.
            final CountsData countsData = mergedCountsData();

            // First pass: every store entry is checked against the merged observed counts. Tokens
            // beyond the high ids are reported as nonexistent and are not looked up.
            this.context.stores.countsStore.accept(
                    new CountsVisitor() {
                        @Override
                        public void visitNodeCount(int labelId, long count) {
                            // Only out-of-range ids are caught here; the total-nodes entry with
                            // label -1 passes, because -1 is below any high id.
                            if (labelId >= highLabelId) {
                                context.logError(
                                        inconsistencies.get(BlockConsistencyChecker.InconsistencyType.COUNTS_STORE),
                                        "The token `%s` does not exist but claims to have a count of %s",
                                        context.token(BlockConsistencyChecker.TokenType.LABEL, labelId),
                                        count);
                                return;
                            }
                            // Looks up the observed count for this label so it can be compared
                            // with the store's value.
                            long actualCount = countsData.clearLabelCount(labelId);
                            if (actualCount != count) {
                                // Label -1 is the wildcard entry holding the total node count, so
                                // it gets the total-count message instead of a per-token one.
                                if (labelId == -1) {
                                    logInvalidMaxCount(
                                            inconsistencies,
                                            BlockConsistencyChecker.EntityType.NODE,
                                            actualCount,
                                            count);
                                } else {
                                    logInvalidCount(
                                            context,
                                            inconsistencies,
                                            BlockConsistencyChecker.TokenType.LABEL,
                                            labelId,
                                            actualCount,
                                            count);
                                }
                            }
                        }

                        @Override
                        public void visitRelationshipCount(int startLabelId, int typeId, int endLabelId, long count) {
                            // Any single out-of-range id makes the whole combination unknown.
                            // Wildcard ids of -1 are shown as * in the message.
                            if (typeId >= highRelTypeId || startLabelId >= highLabelId || endLabelId >= highLabelId) {
                                final String startLabel = (startLabelId != -1)
                                        ? context.token(BlockConsistencyChecker.TokenType.LABEL, startLabelId)
                                        : "*";
                                final String relType = (typeId != -1)
                                        ? context.token(BlockConsistencyChecker.TokenType.RELATIONSHIP_TYPE, typeId)
                                        : "*";
                                final String endLabel = (endLabelId != -1)
                                        ? context.token(BlockConsistencyChecker.TokenType.LABEL, endLabelId)
                                        : "*";
                                context.logError(
                                        inconsistencies.get(BlockConsistencyChecker.InconsistencyType.COUNTS_STORE),
                                        "The token combination (%s %s %s) does not exist but claims to have a count of %s",
                                        startLabel,
                                        relType,
                                        endLabel,
                                        count);
                                return;
                            }
                            // Looks up the observed count for this start-label/type/end-label
                            // combination.
                            long actualCount = countsData.clearRelationshipCount(startLabelId, typeId, endLabelId);
                            if (actualCount != count) {
                                // With both label ids -1, the entry is either the total
                                // relationship count (type -1) or the count for one type.
                                if (startLabelId == -1 && endLabelId == -1) {
                                    if (typeId == -1) {
                                        logInvalidMaxCount(
                                                inconsistencies,
                                                BlockConsistencyChecker.EntityType.RELATIONSHIP,
                                                actualCount,
                                                count);
                                    } else {
                                        logInvalidCount(
                                                context,
                                                inconsistencies,
                                                BlockConsistencyChecker.TokenType.RELATIONSHIP_TYPE,
                                                typeId,
                                                actualCount,
                                                count);
                                    }
                                } else {
                                    // Otherwise exactly one side is labelled. The message pattern
                                    // puts * for the wildcard positions, for example ( `A` * * )
                                    // for any relationship leaving label A.
                                    if (typeId == -1) {
                                        String pattern;
                                        // A start label of -1 means the label is on the end side,
                                        // so only endLabelId is rendered.
                                        if (startLabelId == -1) {
                                            pattern = "( * * `%s` )"
                                                    .formatted(
                                                            context.token(BlockConsistencyChecker.TokenType.LABEL,
                                                                    endLabelId));
                                        } else {
                                            pattern = "( `%s` * * )"
                                                    .formatted(
                                                            context.token(BlockConsistencyChecker.TokenType.LABEL,
                                                                    startLabelId));
                                        }
                                        logInvalidWildcardCount(inconsistencies, pattern, actualCount, count);
                                    } else {
                                        String pattern;
                                        if (startLabelId == -1) {
                                            pattern = "( * `%s` `%s` )"
                                                    .formatted(
                                                            context.token(
                                                                    BlockConsistencyChecker.TokenType.RELATIONSHIP_TYPE,
                                                                    typeId),
                                                            context.token(BlockConsistencyChecker.TokenType.LABEL,
                                                                    endLabelId));
                                        } else {
                                            pattern = "( `%s` `%s` * )"
                                                    .formatted(
                                                            context.token(BlockConsistencyChecker.TokenType.LABEL,
                                                                    startLabelId),
                                                            context.token(
                                                                    BlockConsistencyChecker.TokenType.RELATIONSHIP_TYPE,
                                                                    typeId));
                                        }
                                        logInvalidWildcardCount(inconsistencies, pattern, actualCount, count);
                                    }
                                }
                            }
                        }
                    },
                    cursorContext);

            // Second pass: every count that countsData still yields after the store walk is logged
            // as having no entry in the counts store.
            countsData.visit(new CountsVisitor() {
                @Override
                public void visitNodeCount(int labelId, long count) {
                    // Label -1 is reported as the total node count rather than as a token name.
                    logMissingFromStore(
                            context,
                            inconsistencies,
                            labelId == -1
                                    ? "total " + BlockConsistencyChecker.EntityType.NODE + " count"
                                    : context.token(BlockConsistencyChecker.TokenType.LABEL, labelId),
                            count);
                }

                @Override
                public void visitRelationshipCount(int startLabelId, int typeId, int endLabelId, long count) {
                    // Wildcard positions print as * through patternText, and real tokens are
                    // quoted in backticks.
                    context.logError(
                            inconsistencies.get(BlockConsistencyChecker.InconsistencyType.COUNTS_STORE),
                            "The %s has no entry for the pattern ( %s %s %s ) but it has a count of %d according to the %s",
                            BlockConsistencyChecker.StoreType.COUNTS.store(),
                            patternText(BlockConsistencyChecker.TokenType.LABEL, startLabelId),
                            patternText(BlockConsistencyChecker.TokenType.RELATIONSHIP_TYPE, typeId),
                            patternText(BlockConsistencyChecker.TokenType.LABEL, endLabelId),
                            count,
                            BlockConsistencyChecker.StoreType.NODE.store());
                }
            });
        }
    }

    /**
     * Merges in place into partition 0 instead of into a new object, so partitions 1 and up stay
     * as they were and slot 0 holds the sum.
     */
    private CountsData mergedCountsData() {
        CountsData merged = observedCountsPartitions[0];
        for (int i = 1; i < observedCountsPartitions.length; i++) {
            merged.mergeFrom(observedCountsPartitions[i]);
        }
        return merged;
    }

    /**
     * @return {@code *} for the wildcard id -1, otherwise the token name quoted in backticks.
     */
    private String patternText(BlockConsistencyChecker.TokenType type, int id) {
        return (id == -1) ? "*" : "`" + context.token(type, id) + "`";
    }

    /**
     * Reports a per-token mismatch, for a label or relationship type, between the scanned count
     * and the stored one.
     */
    private static void logInvalidCount(
            Context context,
            SimpleStatistics.Map inconsistencies,
            BlockConsistencyChecker.TokenType tokenType,
            int token,
            long actualCount,
            long storeCount) {
        context.logError(
                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.COUNTS_STORE),
                "The token `%s` is used %d times; however, the %s believes the count to be %d",
                context.token(tokenType, token),
                actualCount,
                BlockConsistencyChecker.StoreType.COUNTS.store(),
                storeCount);
    }

    /**
     * Reports a mismatch for a one-sided pattern, using the text already built by the caller.
     */
    private void logInvalidWildcardCount(
            SimpleStatistics.Map inconsistencies, String pattern, long actualCount, long storeCount) {
        this.context.logError(
                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.COUNTS_STORE),
                "The count pattern `%s` is found %d times; however, the %s believes the count to be %d",
                pattern,
                actualCount,
                BlockConsistencyChecker.StoreType.COUNTS.store(),
                storeCount);
    }

    /**
     * Reports a mismatch in a total count, where all positions of the entry are wildcards.
     */
    private void logInvalidMaxCount(
            SimpleStatistics.Map inconsistencies,
            BlockConsistencyChecker.EntityType entityType,
            long actualMax,
            long storeMax) {
        this.context.logError(
                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.COUNTS_STORE),
                "The number of %s is %d but the %s has the value %d",
                entityType.plural(),
                actualMax,
                BlockConsistencyChecker.StoreType.COUNTS.store(),
                storeMax);
    }

    /**
     * Reports an exception as an unexpected-exception inconsistency rather than a counts-store
     * one.
     */
    private void logStoreAccessError(SimpleStatistics.Map inconsistencies, String message) {
        this.context.logError(
                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.UNEXPECTED_EXCEPTION),
                "There has been an exception whilst trying to read the store(s): %s",
                message);
    }

    /**
     * Reports a node-count entry that the scan found but the counts store lacks.
     */
    private static void logMissingFromStore(
            Context context, SimpleStatistics.Map inconsistencies, String label, long count) {
        context.logError(
                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.COUNTS_STORE),
                "The %s has no entry for the %s but it has a count of %d according to the %s",
                BlockConsistencyChecker.StoreType.COUNTS.store(),
                label,
                count,
                BlockConsistencyChecker.StoreType.NODE.store());
    }

    /**
     * Per-thread scan state: it owns its cursors and writes counts into a partition shared by
     * round robin. Each node goes through visitNodeBefore, then visitRelationship for each of its
     * relationships, then visitNodeAfter.
     */
    static class LabelsReaderResource implements AutoCloseable {
        private final CursorContext cursorContext;
        private final StoreCursors storeCursors;
        private final BlockNodeCursor nodeCursor;
        private final CountsData observedCounts;
        /**
         * Collects node ids seen in the dense stage, whose label counts are not added to
         * observedCounts by this resource.
         */
        private final MutableLongSet localObservedDenseNodes = LongSets.mutable.empty();
        private final int highLabelId;
        private final int highRelTypeId;
        /**
         * Labels of the node being visited, with out-of-range ids already removed; used as the
         * start or end side of relationship counts.
         */
        private int[] nodeLabels;
        /**
         * Type whose tallies are pending, or -1 before the node's first counted relationship.
         */
        private int currentRelationshipCountType = -1;
        private long currentRelationshipCountOut;
        private long currentRelationshipCountIn;

        LabelsReaderResource(Context context, CountsData observedCounts) {
            cursorContext = context.createCursorContextFor(TAG);
            storeCursors = new BlockCachedStoreCursors(context.stores, cursorContext);
            nodeCursor = context.cursorFactory.allocateNodeCursor(cursorContext, storeCursors, context.memoryTracker);
            this.observedCounts = observedCounts;

            this.highLabelId = context.stores.labelTokenStore.getHighId();
            this.highRelTypeId = context.stores.relationshipTypeTokenStore.getHighId();
        }

        /**
         * Resets the pending type, but not the tallies; those are zeroed by the flush that
         * visitNodeAfter performs for the previous node.
         */
        void visitNodeBefore(long nodeId, int[] labels, boolean denseStage) {
            // Filtering here keeps unknown label ids out of both the node counts and the
            // relationship counts recorded for this node.
            this.nodeLabels = filterInvalidLabels(labels);
            currentRelationshipCountType = -1;
            // In the dense stage, no node count is added, only the node id is stored; in the
            // sparse stage, one count is added for each label combination of the node.
            if (denseStage) {
                localObservedDenseNodes.add(nodeId);
            } else {
                observedCounts.addNodeCount(nodeLabels, 1);
            }
        }

        /**
         * Example: with highLabelId 5, the labels [1, 7, -2, 3] become [1, 3].
         */
        private int[] filterInvalidLabels(int[] labels) {
            for (int label : labels) {
                if (label < 0 || label >= highLabelId) {
                    // A new array is built only when an out-of-range label exists; otherwise the
                    // caller's array is returned unchanged.
                    return Arrays.stream(labels).filter(l -> l >= 0 && l < highLabelId).toArray();
                }
            }
            return labels;
        }

        /**
         * Must be called after each node's relationships so that the last type's tallies are
         * recorded.
         */
        void visitNodeAfter() {
            reportCurrentRelationshipCounts();
        }

        /**
         * Groups consecutive relationships of one type and flushes when the type changes.
         * Interleaved types just flush more than once, and the counts still add up.
         */
        void visitRelationship(int type, RelationshipDirection direction) {
            // Unknown relationship types are dropped without flushing, so they leave the pending
            // tallies untouched.
            if (type < 0 || type >= highRelTypeId) {
                return; // SKIP
            }
            // Example: out type 4, out type 4, then in type 6. The type change flushes (labels, 4,
            // any) with a count of 2, and visitNodeAfter later flushes (any, 6, labels) with a
            // count of 1.
            if (type != this.currentRelationshipCountType) {
                reportCurrentRelationshipCounts();
                currentRelationshipCountType = type;
            }
            // Both checks run independently, so a direction that matches both outgoing and
            // incoming increments both tallies.
            if (direction.matches(Direction.OUTGOING)) {
                currentRelationshipCountOut++;
            }
            if (direction.matches(Direction.INCOMING)) {
                currentRelationshipCountIn++;
            }
        }

        /**
         * Zero tallies add nothing, so flushing before the first relationship or twice in a row
         * has no effect.
         */
        private void reportCurrentRelationshipCounts() {
            if (currentRelationshipCountOut > 0) {
                // Outgoing relationships are counted with this node's labels on the start side and
                // null on the end side.
                observedCounts.addRelationshipCount(
                        nodeLabels, currentRelationshipCountType, null, currentRelationshipCountOut);
                currentRelationshipCountOut = 0;
            }
            if (currentRelationshipCountIn > 0) {
                // Incoming relationships mirror this, with null as the start and the node's labels
                // as the end.
                observedCounts.addRelationshipCount(
                        null, currentRelationshipCountType, nodeLabels, currentRelationshipCountIn);
                currentRelationshipCountIn = 0;
            }
        }

        @Override
        public void close() {
            // Closes the node cursor, then the store cursors, then the cursor context, in reverse
            // of creation order.
            IOUtils.closeAllUnchecked(nodeCursor, storeCursors, cursorContext);
        }
    }
}
