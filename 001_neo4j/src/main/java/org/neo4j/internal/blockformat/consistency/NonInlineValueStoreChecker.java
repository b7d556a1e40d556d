/*
 * Checks that property values stored outside entity records, in the big property value store and
 * the vector stores, agree with the nodes and relationships that point at them. While the store
 * reader walks entities, visitNodeBefore and visitRelationship hash each pointer (value id, owner
 * token, value type, store) into per-range hashes from the entity side. check() then scans the
 * value stores and hashes each in-use value's recorded owner into the same ranges from the value
 * side. A range whose two hashes differ, or any read error, triggers narrowScan, which rescans
 * entities and value stores for those ranges to report the exact dangling values and invalid
 * pointers, so check() must only run after the entity pass has finished feeding this visitor.
 */
package org.neo4j.internal.blockformat.consistency;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.neo4j.common.EntityType;
import org.neo4j.consistency.checking.ConsistencyCheckIncompleteException;
import org.neo4j.function.ThrowingAction;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.BigPropertyValueRecord;
import org.neo4j.internal.blockformat.BigPropertyValueStore;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.BlockPropertyCursor;
import org.neo4j.internal.blockformat.BlockRelationshipTraversalCursor;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.TrackedReusableBlockByteBuffer;
import org.neo4j.internal.blockformat.VectorPropertyValueRecord;
import org.neo4j.internal.blockformat.VectorStore;
import org.neo4j.internal.blockformat.VectorStoreIdType;
import org.neo4j.internal.helpers.collection.LongRange;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.values.storable.Value;

/**
 * Plugged into the entity scan as a StoreReader.Visitor; the hash state it fills there is consumed
 * later by check().
 */
public class NonInlineValueStoreChecker implements StoreReader.Visitor {
    private static final BlockConsistencyChecker.ContextTag TAG = BlockConsistencyChecker.ContextTag.NON_INLINE_STORE_CHECKER;

    private final BlockConsistencyChecker.Context context;
    /**
     * May be null; when set, every vector partition in check() gets its own header visitor from
     * it, which sees each header before it is hashed.
     */
    private final Supplier<VectorStore.VectorStoreHeaderVisitor> externalHeaderVisitorSupplier;
    /**
     * Entity-side and value-side hashes for node-owned values, handed out partition by partition
     * through nextPartition and combined by merged().
     */
    private final PartitionedHashes<OwnerHashes> nodeOwnerHashes;
    /**
     * Same as nodeOwnerHashes but for relationship-owned values, kept apart so a mismatch on one
     * side only enables that half of the narrow scan.
     */
    private final PartitionedHashes<OwnerHashes> relationshipOwnerHashes;

    NonInlineValueStoreChecker(
            BlockConsistencyChecker.Context context,
            Supplier<VectorStore.VectorStoreHeaderVisitor> externalHeaderVisitorSupplier,
            long maxMemoryPerChecker) {
        this.context = context;
        this.externalHeaderVisitorSupplier = externalHeaderVisitorSupplier;

        // Half of maxMemoryPerChecker goes to each of the two PartitionedHashes below, and the
        // range count is capped at MAX_NBR_RANGES.
        var numRanges = Hashes.numRanges(OwnerHashes.MAX_NBR_RANGES, OwnerHashes.NUM_TYPES, context.numberOfThreads, maxMemoryPerChecker / 2);
        // All non-inlined stores share one value-id space for hashing, so the ranges must reach
        // the highest id of any of them.
        long highIdOfHighestNonInlinedStore = figureOutHighestNonInlinedStoreId(context.stores);
        // The supplier builds every partition with the same id bound and range count, so
        // partitions cover identical ranges.
        nodeOwnerHashes = new PartitionedHashes<>(() -> new OwnerHashes(highIdOfHighestNonInlinedStore, numRanges), context.numberOfThreads);
        relationshipOwnerHashes = new PartitionedHashes<>(() -> new OwnerHashes(highIdOfHighestNonInlinedStore, numRanges), context.numberOfThreads);
    }

    /**
     * Gives a reader thread's context a node client and a relationship client from the next
     * partitions; checkProperties fetches them again through threadLocalResource(this).
     */
    @Override
    public OwnerHashesClients instantiateThreadLocalResource(
            CursorContext cursorContext, StoreCursors storeCursors, Stage stage, long fromNodeId, long toNodeId) {
        return new OwnerHashesClients(
                nodeOwnerHashes.nextPartition().newClient(), relationshipOwnerHashes.nextPartition().newClient());
    }

    @Override
    public void visitNodeBefore(
            long nodeId,
            int[] labels,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            StoreReader.VisitorContext visitorContext) {
        // Node properties are hashed only in the SPARSE stage; in any other stage this node
        // contributes nothing here, so its pointers enter the entity-side hashes from a single
        // stage.
        if (Stage.SPARSE == visitorContext.stage()) {
            checkProperties(
                    BlockConsistencyChecker.EntityType.NODE,
                    nodeId,
                    rawPropertyValues,
                    visitorContext.cursors(),
                    visitorContext.inconsistencies(),
                    visitorContext.reusedBuffer(),
                    visitorContext.threadLocalResource(this));
        }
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
            StoreReader.VisitorContext visitorContext) {
        // A relationship is reported from both of its nodes; skipping the INCOMING sighting hashes
        // its pointers once, matching the single value-side entry per value.
        if (direction != RelationshipDirection.INCOMING) {
            checkProperties(
                    BlockConsistencyChecker.EntityType.RELATIONSHIP,
                    relationshipId,
                    rawPropertyValues,
                    visitorContext.cursors(),
                    visitorContext.inconsistencies(),
                    visitorContext.reusedBuffer(),
                    visitorContext.threadLocalResource(this));
        }
    }

    /**
     * Runs the value-side scan, then compares both sides. The big value store is scanned first,
     * then each vector store, each split into parallel partitions with their own statistics,
     * cursors and hash clients; once all have run, merged hashes are compared range by range.
     */
    void check() throws ConsistencyCheckIncompleteException {
        // Set by visitors whose chain or header read failed; such a value is missing from the
        // value-side hashes, so this forces the narrow scan even when every range matches.
        AtomicBoolean errorSignal = new AtomicBoolean();
        // The chunk size is rounded up to a whole number of records per page of the big value
        // store.
        Collection<ThrowingAction<Exception>> bigValuePartitions = context.parallelExecution.partition(
                LongRange.range(0, context.stores.bigPropertyValueStore.getHighWrittenId()),
                (from, to, last) -> () -> {
                    try (BlockConsistencyChecker.SimpleStatistics.Map inconsistencies =
                            new BlockConsistencyChecker.SimpleStatistics.Map(context.summary)) {
                        // Each partition draws fresh clients from the next partitions and closes
                        // them when its chunk ends.
                        try (CursorContext cursorContext = context.createCursorContextFor(TAG);
                                BlockCachedStoreCursors cursors = new BlockCachedStoreCursors(context.stores, cursorContext);
                                OwnerHashesClients ownerHashesClients = new OwnerHashesClients(
                                        nodeOwnerHashes.nextPartition().newClient(),
                                        relationshipOwnerHashes.nextPartition().newClient())) {
                            // Only the head record of an in-use chain is hashed, under its own id,
                            // so it matches an entity only when that id equals the pointer the
                            // entity holds.
                            HashBigPropertyOwnersVisitor bigPropertyChainVisitor =
                                    new HashBigPropertyOwnersVisitor(ownerHashesClients, inconsistencies, errorSignal);
                            context.stores.bigPropertyValueStore.visitAllRecordChains(
                                    cursors, false, bigPropertyChainVisitor, from, to);
                        } catch (Exception e) {
                            // Failures become an UNEXPECTED_EXCEPTION inconsistency and are
                            // swallowed, so one bad chunk does not stop the other partitions.
                            logUnexpectedException(
                                    context, inconsistencies, BlockConsistencyChecker.StoreType.BIG_PROPERTY_VALUE, e);
                        }
                    }
                },
                alignedTo(
                        context.configuration.parallelWorkIdsPerChunk(),
                        context.stores.bigPropertyValueStore.recordUnitsPerPage()));
        // Every big value partition must have finished before the merge below reads the hashes.
        context.parallelExecution.run(TAG, bigValuePartitions);

        // Each vector store is partitioned over its own ids, from 0 to its high id, and run in
        // turn.
        context.stores.vectorStores.visitAllStores(store -> {
            Collection<ThrowingAction<Exception>> vectorPartitions = context.parallelExecution.partition(
                    LongRange.range(0, store.getHighId()),
                    (from, to, last) -> () -> {
                        try (BlockConsistencyChecker.SimpleStatistics.Map inconsistencies =
                                new BlockConsistencyChecker.SimpleStatistics.Map(context.summary)) {
                            // The external visitor may be null; try-with-resources does not close
                            // a null resource, so no guard is needed.
                            try (CursorContext cursorContext = context.createCursorContextFor(TAG);
                                    VectorStore.VectorStoreHeaderVisitor visitor =
                                            externalHeaderVisitorSupplier != null
                                                    ? externalHeaderVisitorSupplier.get()
                                                    : null;
                                    OwnerHashesClients ownerHashesClients = new OwnerHashesClients(
                                            nodeOwnerHashes.nextPartition().newClient(),
                                            relationshipOwnerHashes.nextPartition().newClient())) {
                                HashVectorOwnersVisitor vectorHeaderVisitor = new HashVectorOwnersVisitor(
                                        visitor, ownerHashesClients, context, inconsistencies, errorSignal);
                                store.scanHeaders(cursorContext, context.memoryTracker, vectorHeaderVisitor, from, to);
                            } catch (Exception e) {
                                logUnexpectedException(
                                        context, inconsistencies, BlockConsistencyChecker.StoreType.VECTOR, e);
                            }
                        }
                    });
            context.parallelExecution.run(TAG, vectorPartitions);
        });

        try {
            // Folds all partitions into one OwnerHashes per entity type before their ranges are
            // compared.
            OwnerHashes mergedNodeHashes = nodeOwnerHashes.merged();
            List<LongRange> mismatchingNodeRanges = extractMismatchingRanges(mergedNodeHashes);

            OwnerHashes mergedRelationshipHashes = relationshipOwnerHashes.merged();
            List<LongRange> mismatchingRelationshipRanges = extractMismatchingRanges(mergedRelationshipHashes);

            // With no mismatching range and no read error both sides agree and nothing more is
            // done.
            if (!mismatchingNodeRanges.isEmpty() || !mismatchingRelationshipRanges.isEmpty() || errorSignal.get()) {
                narrowScan(
                        mismatchingNodeRanges,
                        mismatchingRelationshipRanges,
                        mergedNodeHashes,
                        mergedRelationshipHashes,
                        errorSignal.get());
            }
        } catch (IOException e) {
            // An IOException from merging or the narrow scan leaves the outcome unknown, so the
            // check is reported incomplete rather than passed.
            throw new ConsistencyCheckIncompleteException(e);
        }
    }

    /**
     * Reports an unexpected failure while reading the given store as an UNEXPECTED_EXCEPTION
     * inconsistency in the given statistics.
     */
    private static void logUnexpectedException(
            BlockConsistencyChecker.Context context,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            BlockConsistencyChecker.StoreType storeType,
            Exception error) {
        context.logError(
                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.UNEXPECTED_EXCEPTION),
                "There has been an exception whilst trying to read the %s: %s",
                storeType.store(),
                error);
    }

    /**
     * Locates what lies behind the mismatching ranges in three passes. Entities first register,
     * per owner token, how many of their pointers fall in a mismatching range. The big value store
     * and then each vector store decrement those counts for every in-use value in such a range and
     * report values with no count left. Every entity pointer walked is also checked for validity.
     */
    private void narrowScan(
            List<LongRange> mismatchingNodeRanges,
            List<LongRange> mismatchingRelationshipRanges,
            OwnerHashes mergedNodeHashes,
            OwnerHashes mergedRelationshipHashes,
            boolean hasErrors)
            throws ConsistencyCheckIncompleteException, IOException {
        // Shared by every partition of all three passes, so it must be concurrent; the entity pass
        // has fully run before any value pass decrements.
        ConcurrentMap<PropertyRef, AtomicInteger> propertyRefs = new ConcurrentHashMap<>();
        // A read error makes the entity pass walk every entity even without mismatches, so pointer
        // validity is checked everywhere; counting still goes through the filters.
        var hasNodeMismatches = !mismatchingNodeRanges.isEmpty() || hasErrors;
        var hasRelationshipMismatches = !mismatchingRelationshipRanges.isEmpty() || hasErrors;
        // Each filter answers whether a value id lies in one of that entity type's mismatching
        // ranges; with no mismatching range it rejects every id.
        LongPredicate nodeValueIdFilter = valueIdFilter(mismatchingNodeRanges, mergedNodeHashes);
        LongPredicate relationshipValueIdFilter = valueIdFilter(mismatchingRelationshipRanges, mergedRelationshipHashes);
        // Summed over all passes so an unexplained mismatch can be detected at the end.
        LongAdder numErrorsFoundInNarrowScan = new LongAdder();
        // The entity pass walks node ids from 0 to x1HighId; relationships are reached through
        // their nodes, not by id.
        Collection<ThrowingAction<Exception>> partitions = context.parallelExecution.partition(
                LongRange.range(0, context.x1HighId),
                (from, to, last) -> () -> {
                    try (CursorContext cursorContext = context.createCursorContextFor(TAG);
                            BlockCachedStoreCursors cursors = new BlockCachedStoreCursors(context.stores, cursorContext);
                            MemoryTracker memoryTracker = context.memoryTracker.getScopedMemoryTracker();
                            BlockNodeCursor nodeCursor = context.cursorFactory.allocateNodeCursor(
                                    cursorContext, cursors, memoryTracker);
                            BlockRelationshipTraversalCursor relationshipCursor =
                                    context.cursorFactory.allocateRelationshipTraversalCursor(
                                            cursorContext, cursors, memoryTracker);
                            BlockPropertyCursor propertyCursor = context.cursorFactory.allocatePropertyCursor(
                                    cursorContext, cursors, memoryTracker);
                            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies =
                                    new BlockConsistencyChecker.SimpleStatistics.Map(context.summary)) {
                        for (long id = from; id < to; id++) {
                            // next() is false for an id with no node, which is skipped.
                            nodeCursor.single(id);
                            if (nodeCursor.next()) {
                                if (hasNodeMismatches) {
                                    nodeCursor.properties(propertyCursor, PropertySelection.ALL_PROPERTIES);
                                    registerPropertyOwner(
                                            propertyCursor,
                                            propertyRefs,
                                            BlockConsistencyChecker.EntityType.NODE,
                                            nodeCursor.entityReference(),
                                            inconsistencies,
                                            nodeValueIdFilter);
                                }

                                if (hasRelationshipMismatches) {
                                    // Only OUTGOING relationships are walked, so each relationship
                                    // is registered from one of its nodes rather than from both.
                                    nodeCursor.relationships(
                                            relationshipCursor,
                                            RelationshipSelection.selection(Direction.OUTGOING));
                                    while (relationshipCursor.next()) {
                                        relationshipCursor.properties(propertyCursor, PropertySelection.ALL_PROPERTIES);
                                        registerPropertyOwner(
                                                propertyCursor,
                                                propertyRefs,
                                                BlockConsistencyChecker.EntityType.RELATIONSHIP,
                                                relationshipCursor.entityReference(),
                                                inconsistencies,
                                                relationshipValueIdFilter);
                                    }
                                }
                            }
                        }

                        // Inconsistencies counted here come from checkPointerValidity or from
                        // unexpected exceptions.
                        numErrorsFoundInNarrowScan.add(inconsistencies.reportedInconsistencies());
                    }
                });
        context.parallelExecution.run(TAG, partitions);

        // Second pass, over the big value store with the same chunking as in check(); a chunk that
        // holds no mismatching range is skipped unless a read error occurred.
        Collection<ThrowingAction<Exception>> bigValuePartitions = context.parallelExecution.partition(
                LongRange.range(0, context.stores.bigPropertyValueStore.getHighWrittenId()),
                (from, to, last) -> () -> {
                    if (hasErrors
                            || narrowScanPartitionRelevantTo(from, to, mismatchingNodeRanges, mergedNodeHashes)
                            || narrowScanPartitionRelevantTo(
                                    from, to, mismatchingRelationshipRanges, mergedRelationshipHashes)) {
                        try (BlockConsistencyChecker.SimpleStatistics.Map inconsistencies =
                                new BlockConsistencyChecker.SimpleStatistics.Map(context.summary)) {
                            try (CursorContext cursorContext = context.createCursorContextFor(TAG);
                                    BlockCachedStoreCursors cursors = new BlockCachedStoreCursors(context.stores, cursorContext)) {
                                // Decrements the registered count for the head of every in-use
                                // chain whose id passes its owner type's filter.
                                CheckBigPropertyChainVisitor bigPropertyChainVisitor = new CheckBigPropertyChainVisitor(
                                        propertyRefs, inconsistencies, nodeValueIdFilter, relationshipValueIdFilter);
                                context.stores.bigPropertyValueStore.visitAllRecordChains(
                                        cursors, false, bigPropertyChainVisitor, from, to);
                            } catch (Exception e) {
                                logUnexpectedException(
                                        context, inconsistencies, BlockConsistencyChecker.StoreType.BIG_PROPERTY_VALUE, e);
                            }

                            numErrorsFoundInNarrowScan.add(inconsistencies.reportedInconsistencies());
                        }
                    }
                },
                alignedTo(
                        context.configuration.parallelWorkIdsPerChunk(),
                        context.stores.bigPropertyValueStore.recordUnitsPerPage()));
        context.parallelExecution.run(TAG, bigValuePartitions);

        // Third pass, over each vector store, skipping chunks in the same way.
        context.stores.vectorStores.visitAllStores(store -> {
            Collection<ThrowingAction<Exception>> vectorPartitions = context.parallelExecution.partition(
                    LongRange.range(0, store.getHighId()),
                    (from, to, last) -> () -> {
                        if (hasErrors
                                || narrowScanPartitionRelevantTo(from, to, mismatchingNodeRanges, mergedNodeHashes)
                                || narrowScanPartitionRelevantTo(
                                        from, to, mismatchingRelationshipRanges, mergedRelationshipHashes)) {
                            try (BlockConsistencyChecker.SimpleStatistics.Map inconsistencies =
                                    new BlockConsistencyChecker.SimpleStatistics.Map(context.summary)) {
                                try (CursorContext cursorContext = context.createCursorContextFor(TAG)) {
                                    CheckVectorHeaderVisitor vectorHeaderVisitor = new CheckVectorHeaderVisitor(
                                            propertyRefs, inconsistencies, nodeValueIdFilter, relationshipValueIdFilter);
                                    store.scanHeaders(cursorContext, context.memoryTracker, vectorHeaderVisitor, from, to);
                                } catch (Exception e) {
                                    logUnexpectedException(
                                            context, inconsistencies, BlockConsistencyChecker.StoreType.VECTOR, e);
                                }

                                numErrorsFoundInNarrowScan.add(inconsistencies.reportedInconsistencies());
                            }
                        }
                    });
            context.parallelExecution.run(TAG, vectorPartitions);
        });

        // A mismatch that no pass could explain; not flagged when hasErrors, since then the read
        // error alone may have started the narrow scan.
        boolean unexpectedlyEmptyHanded = numErrorsFoundInNarrowScan.sum() == 0 && !hasErrors;
        if (unexpectedlyEmptyHanded) {
            try (BlockConsistencyChecker.SimpleStatistics.Map inconsistencies =
                    new BlockConsistencyChecker.SimpleStatistics.Map(context.summary)) {
                context.logWarning(
                        inconsistencies.get(BlockConsistencyChecker.InconsistencyType.UNKNOWN_NON_INLINE_STORE),
                        "Detected a non-inlined value store inconsistency (hash mismatch), but did not find the exact location in a closer scan");
            }
        }
        // With assertions enabled the warning above also fails the run.
        assert !unexpectedlyEmptyHanded
                : "Detected a non-inlined value store inconsistency (hash mismatch), but did not find the exact location in a closer scan";
    }

    /**
     * Tells whether a partition from..to touches a mismatching range by comparing range indexes,
     * using the same division as OwnerHashes. Example with entitiesPerRange 1000: a partition from
     * 2048 to 4096 spans indexes 2 to 4, and a range starting at 3000 has index 3, so the
     * partition is relevant.
     */
    private static boolean narrowScanPartitionRelevantTo(long from, long to, List<LongRange> ranges, OwnerHashes hashes) {
        var fromIndexRange = from / hashes.entitiesPerRange;
        var toIndexRange = to / hashes.entitiesPerRange;
        for (LongRange range : ranges) {
            var rangeIndex = range.from() / hashes.entitiesPerRange;
            // The upper bound is inclusive, so a range starting exactly at to also counts; that
            // costs only extra reading, as every value is still tested by the id filter.
            if (rangeIndex >= fromIndexRange && rangeIndex <= toIndexRange) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gathers the range index of each mismatching range into an int set and returns a predicate
     * that tests a value id's range index against it. Example with entitiesPerRange 1000: ranges
     * 3000 to 4000 and 7000 to 8000 give {3, 7}, so id 3500 passes and 4500 does not.
     */
    private static LongPredicate valueIdFilter(List<LongRange> ranges, OwnerHashes hashes) {
        var rangeIds = IntSets.mutable.empty();
        ranges.forEach(range -> {
            // Ranges come from extractMismatchingRanges, which always starts them on a range
            // boundary.
            assert range.from() % hashes.entitiesPerRange == 0;
            // toIntExact throws ArithmeticException if an index does not fit in an int.
            rangeIds.addAll(Math.toIntExact(range.from() / hashes.entitiesPerRange));
        });
        return v -> rangeIds.contains(Math.toIntExact(v / hashes.entitiesPerRange));
    }

    /**
     * Walks every property of the entity under the cursor, registering and checking only those
     * stored as pointers; inlined values are ignored.
     */
    private void registerPropertyOwner(
            BlockPropertyCursor propertyCursor,
            ConcurrentMap<PropertyRef, AtomicInteger> propertyRefs,
            BlockConsistencyChecker.EntityType node,
            long entityId,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            LongPredicate valueIdFilter) {
        while (propertyCursor.next()) {
            if (propertyCursor.rawPropertyValue() instanceof PropertyValueFormat.ReadPointerValue pointerValue) {
                registerPropertyOwnerAndCheckValidity(
                        propertyRefs,
                        node,
                        propertyCursor.propertyKey(),
                        pointerValue,
                        entityId,
                        inconsistencies,
                        valueIdFilter);
            }
        }
    }

    /**
     * Lists, in value-id space, each range whose entity-side and value-side hashes differ. Example
     * with entitiesPerRange 1000: a mismatch in range 3 yields 3000 up to 4000, exclusive.
     */
    private List<LongRange> extractMismatchingRanges(OwnerHashes ownerHashes) {
        List<LongRange> mismatchingRanges = new ArrayList<>();
        for (int range = 0; range < ownerHashes.numRanges; range++) {
            if (!ownerHashes.hashesMatch(OwnerHashes.ENTITY_POV, OwnerHashes.VALUE_POV, range)) {
                long size = ownerHashes.entitiesPerRange;
                mismatchingRanges.add(LongRange.range(size * range, size * (range + 1)));
            }
        }
        return mismatchingRanges;
    }

    /**
     * Rounds count up to a multiple of alignment; count 1000 and alignment 64 give 16 * 64 = 1024.
     */
    private static int alignedTo(int count, int alignment) {
        return Math.ceilDiv(count, alignment) * alignment;
    }

    /**
     * Upper bound of value ids across the non-inlined stores: the larger of the big value store's
     * high written id and each vector store's high id.
     */
    private static long figureOutHighestNonInlinedStoreId(Stores stores) {
        var highId = new MutableLong(stores.bigPropertyValueStore.getHighWrittenId());
        stores.vectorStores.visitAllStores(store -> highId.setValue(Math.max(highId.longValue(), store.getHighId())));
        return highId.longValue();
    }

    /**
     * Entity-side hashing for one entity: each pointer property is resolved to a ReadPointerValue,
     * and every value id it and its next indirection refer to is hashed under ENTITY_POV with the
     * owner token that level derives for this entity.
     */
    private void checkProperties(
            BlockConsistencyChecker.EntityType entityType,
            long owner,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            StoreCursors cursors,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            TrackedReusableBlockByteBuffer reusedBuffer,
            OwnerHashesClients ownerHashesClients) {
        rawPropertyValues.forEach(property -> {
            BlockByteBuffer rawValue = property.getTwo();
            try {
                // Inlined values have nothing in the value stores to match and contribute nothing.
                if (!PropertyValueFormat.isReadPointerValue(rawValue)) {
                    return;
                }

                var pointer = (PropertyValueFormat.ReadPointerValue) PropertyValueFormat.getPointer(
                        owner,
                        entityType.toPublicApi(),
                        rawValue,
                        context.stores.bigPropertyValueStore,
                        context.stores.vectorStores,
                        cursors,
                        reusedBuffer);
                // A pointer that resolves to null adds nothing to the hashes.
                if (pointer != null) {
                    // The value side hashes the owner token it has recorded, so this token must
                    // come out identical for the ranges to match.
                    long ownerToken = pointer.ownerToken(owner, entityType.toPublicApi());
                    visitPointers(pointer, (id, valueType, pointerType) -> ownerHashesClients.update(
                            id, ownerToken, OwnerHashes.ENTITY_POV, valueType, pointerType, entityType.toPublicApi()));

                    // Only one further level of indirection is hashed here, unlike the recursion
                    // in registerPropertyOwnerAndCheckValidity.
                    PropertyValueFormat.ReadPointerValue nextIndirection = pointer.nextIndirection();
                    if (nextIndirection != null) {
                        long nextIndirectionOwnerToken =
                                nextIndirection.ownerToken(owner, entityType.toPublicApi());
                        visitPointers(
                                nextIndirection,
                                (id, valueType, pointerType) -> ownerHashesClients.update(
                                        id,
                                        nextIndirectionOwnerToken,
                                        OwnerHashes.ENTITY_POV,
                                        valueType,
                                        pointerType,
                                        entityType.toPublicApi()));
                    }
                }
            } catch (Exception e) {
                logUnexpectedException(context, inconsistencies, BlockConsistencyChecker.StoreType.VECTOR, e);
            }
        });
    }

    /**
     * Feeds each value id a pointer refers to into the visitor, with its value type and pointer
     * type, and returns the visitor so callers can read what it gathered. A vector pointer array
     * gives one call per vector id, a single vector pointer one call, and any other pointer one
     * call with its own pointer type and a value type that folds in the array flag.
     */
    private static <T extends PointerVisitor> T visitPointers(
            PropertyValueFormat.ReadPointerValue pointerValue, T visitor) {
        if (pointerValue instanceof PropertyValueFormat.VectorPointerArrayReadValue vectorPointerArray) {
            for (VectorPropertyValueRecord.VectorRecordId vectorId : vectorPointerArray.vectorIds()) {
                // A vector's value type is its id type's unique id, the same value
                // HashVectorOwnersVisitor hashes for the header.
                visitor.accept(vectorId.id(), vectorId.idType().uniqueId(), PropertyValueFormat.PointerType.VECTOR);
            }
        } else if (pointerValue instanceof PropertyValueFormat.VectorReadPointerValue vectorPointer) {
            visitor.accept(vectorPointer.pointer(), vectorPointer.idType().uniqueId(), PropertyValueFormat.PointerType.VECTOR);
        } else {
            visitor.accept(
                    pointerValue.pointer(),
                    bigValueType(pointerValue.getExternalType(), pointerValue.isArray()),
                    pointerValue.getPointerType());
        }
        return visitor;
    }

    /**
     * Sets bit 0x100 on the external type for arrays, matching what HashBigPropertyOwnersVisitor
     * hashes; external type 5 gives 5 as a scalar and 0x105 as an array.
     */
    private static int bigValueType(byte externalType, boolean isArray) {
        return externalType | (isArray ? 0x100 : 0x0);
    }

    /**
     * Logs an error when the pointer is null or reports itself invalid; the inconsistency and
     * store types follow the pointer type, or the UNKNOWN variants when there is no pointer to
     * ask.
     */
    private void checkPointerValidity(
            BlockConsistencyChecker.EntityType entityType,
            long owner,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            int keyId,
            PropertyValueFormat.ValidityCheckPointer pointer)
            throws IOException {
        if (pointer == null || !pointer.isValid()) {
            Optional<PropertyValueFormat.PointerType> pointerType =
                    Optional.ofNullable(pointer).map(PropertyValueFormat.ValidityCheckPointer::getPointerType);
            BlockConsistencyChecker.InconsistencyType inconsistencyType = pointerType
                    .map(this::inconsistencyTypeOf)
                    .orElse(BlockConsistencyChecker.InconsistencyType.UNKNOWN_NON_INLINE_STORE);
            BlockConsistencyChecker.StoreType storeType = pointerType
                    .map(this::storeTypeOf)
                    .orElse(BlockConsistencyChecker.StoreType.UNKNOWN_NON_INLINE);
            context.logError(
                    inconsistencies.get(inconsistencyType),
                    "The value in the %s for the `%s` is not valid for `%s`",
                    storeType.store(),
                    context.token(BlockConsistencyChecker.TokenType.PROPERTY_KEY, keyId),
                    entityType.withId(owner));
        }
    }

    /**
     * Maps a pointer type to the inconsistency type its store's errors are counted under.
     */
    private BlockConsistencyChecker.InconsistencyType inconsistencyTypeOf(
            PropertyValueFormat.PointerType pointerType) {
        return switch (pointerType) {
            case BIG_PROPERTY -> BlockConsistencyChecker.InconsistencyType.BIG_PROPERTY_VALUE_STORE;
            case VECTOR -> BlockConsistencyChecker.InconsistencyType.VECTOR_STORE;
        };
    }

    private BlockConsistencyChecker.StoreType storeTypeOf(PropertyValueFormat.PointerType pointerType) {
        return switch (pointerType) {
            case BIG_PROPERTY -> BlockConsistencyChecker.StoreType.BIG_PROPERTY_VALUE;
            case VECTOR -> BlockConsistencyChecker.StoreType.VECTOR;
        };
    }

    /**
     * Narrow-scan registration for one pointer and, recursively, each further indirection: counts
     * how many of its value ids pass the filter, adds that to the owner's entry in propertyRefs,
     * then checks validity. Example: a vector array pointer with ids 3100, 3200 and 5100, with
     * only range 3 mismatching and 1000 ids per range, adds 2.
     */
    private void registerPropertyOwnerAndCheckValidity(
            ConcurrentMap<PropertyRef, AtomicInteger> propertyRefs,
            BlockConsistencyChecker.EntityType entityType,
            int keyId,
            PropertyValueFormat.ReadPointerValue pointer,
            long owner,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            LongPredicate valueIdFilter) {
        try {
            int delta = visitPointers(pointer, new PassCounter(valueIdFilter)).delta;
            if (delta > 0) {
                // The key uses the pointer type's owner token so it equals the owner the value
                // store reports, which checkPropertyOwner looks up.
                long ownerToken = pointer.getPointerType().toOwnerToken(owner, entityType.toPublicApi());
                propertyRefs
                        .computeIfAbsent(new PropertyRef(ownerToken, entityType), ref -> new AtomicInteger())
                        .addAndGet(delta);
            }

            // Validity is checked for every pointer, whether or not any of its ids passed the
            // filter.
            checkPointerValidity(entityType, owner, inconsistencies, keyId, pointer);
            PropertyValueFormat.ReadPointerValue next = pointer.nextIndirection();
            if (next != null) {
                registerPropertyOwnerAndCheckValidity(
                        propertyRefs, entityType, keyId, next, owner, inconsistencies, valueIdFilter);
            }
        } catch (Exception e) {
            // The failure is attributed to the store this pointer points into.
            BlockConsistencyChecker.StoreType storeType =
                    switch (pointer.getPointerType()) {
                        case BIG_PROPERTY -> BlockConsistencyChecker.StoreType.BIG_PROPERTY_VALUE;
                        case VECTOR -> BlockConsistencyChecker.StoreType.VECTOR;
                    };
            logUnexpectedException(context, inconsistencies, storeType, e);
        }
    }

    /**
     * Value-side half of the narrow scan: consumes one registration for the value's owner and
     * warns when none is left, meaning the value store holds a value no entity pointer in range
     * accounts for. Example: an owner registered with 2 goes to 1, then to 0 and is removed; a
     * third value for it finds no entry and is reported.
     */
    private void checkPropertyOwner(
            ConcurrentMap<PropertyRef, AtomicInteger> propertyRefs,
            long ownerToken,
            EntityType ownerType,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            BlockConsistencyChecker.InconsistencyType inconsistencyType,
            BlockConsistencyChecker.StoreType valueStoreType) {
        var ref = new PropertyRef(ownerToken, BlockConsistencyChecker.EntityType.fromPublicApi(ownerType));
        var count = propertyRefs.get(ref);
        boolean reportDangling = count == null;
        if (count != null) {
            var decremented = count.decrementAndGet();
            // A negative count means the entry was fetched before another thread removed it and
            // more values arrived than were registered.
            reportDangling = decremented < 0;
            // Removing exhausted entries leaves only owners with registrations still unmatched.
            if (decremented == 0) {
                propertyRefs.remove(ref);
            }
        }
        // Reported as a warning that names the entity store the owner should be in.
        if (reportDangling) {
            BlockConsistencyChecker.StoreType entityStoreType =
                    ref.type() == BlockConsistencyChecker.EntityType.NODE
                            ? BlockConsistencyChecker.StoreType.NODE
                            : BlockConsistencyChecker.StoreType.RELATIONSHIP;
            context.logWarning(
                    inconsistencies.get(inconsistencyType),
                    "A property for `%s` is found in the %s that was not found in the corresponding %s",
                    ref.type().withId(ref.owner()),
                    valueStoreType.store(),
                    entityStoreType.store());
        }
    }

    /**
     * Pair of hash clients for one worker that routes each update by owner type; any type other
     * than NODE goes to the relationship client.
     */
    private record OwnerHashesClients(OwnerHashes.OwnerClient node, OwnerHashes.OwnerClient relationship)
            implements AutoCloseable {
        void update(
                long valueId,
                long ownerToken,
                int type,
                int valueType,
                PropertyValueFormat.PointerType pointerType,
                EntityType entityType) {
            if (entityType == EntityType.NODE) {
                node.update(valueId, ownerToken, type, valueType, pointerType);
            } else {
                relationship.update(valueId, ownerToken, type, valueType, pointerType);
            }
        }

        @Override
        public void close() {
            // try-with-resources closes node after the relationship client even if that close
            // throws, and skips a null node.
            try (node) {
                if (relationship != null) {
                    relationship.close();
                }
            }
        }
    }

    /**
     * Per-range hashes with two slots, ENTITY_POV filled from entity pointers and VALUE_POV from
     * the value stores; a range matches when both slots agree.
     */
    private static class OwnerHashes extends Hashes {
        /**
         * Upper limit for the number of value-id ranges passed to Hashes.numRanges.
         */
        private static final int MAX_NBR_RANGES = 10_000;
        private static final int ENTITY_POV = 0;
        private static final int VALUE_POV = 1;
        private static final int NUM_TYPES = 2;

        OwnerHashes(long highIdOfHighestNonInlinedStore, int maxNumRanges) {
            super(NUM_TYPES, highIdOfHighestNonInlinedStore, maxNumRanges);
        }

        @Override
        OwnerClient newClient() {
            return new OwnerClient();
        }

        /**
         * Maps a value id to its range and adds a two-part hash of owner token, value id, value
         * type and store ordinal to the chosen slot; both sides must supply identical tuples for
         * the slots to agree.
         */
        class OwnerClient extends Hashes.Client {
            void update(long valueId, long ownerToken, int type, int valueType, PropertyValueFormat.PointerType storeType) {
                int rangeIndex = rangeIndex(valueId);
                long msb = hashMSBDependentData(ownerToken, valueId, valueType, storeType.ordinal());
                // The second half takes the first as an input.
                long lsb = hashLSBDependentData(ownerToken, valueId, valueType, storeType.ordinal(), msb);
                super.update(type, rangeIndex, msb, lsb);
            }
        }
    }

    /**
     * Narrow-scan map key: an owner token plus the entity type, so node and relationship owners
     * with the same token stay apart.
     */
    private record PropertyRef(long owner, BlockConsistencyChecker.EntityType type) {}

    /**
     * Value-side hashing for big property chains. visitAllRecordChains calls ownerToken at the
     * start of each chain and accept for each of its records; only the head record of an in-use
     * chain is hashed, keyed by its id.
     */
    private class HashBigPropertyOwnersVisitor implements BigPropertyValueStore.RecordChainVisitor {
        private final OwnerHashesClients ownerHashes;
        private final BlockConsistencyChecker.SimpleStatistics.Map inconsistencies;
        private final AtomicBoolean errorSignal;
        /**
         * Owner data of the chain being visited, set by ownerToken and used when the chain's first
         * record arrives.
         */
        private long ownerToken;
        private EntityType ownerType;
        private boolean firstRecordForOwner;
        private boolean inUse;
        private byte externalType;
        private boolean isArray;

        HashBigPropertyOwnersVisitor(
                OwnerHashesClients ownerHashes,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                AtomicBoolean errorSignal) {
            this.ownerHashes = ownerHashes;
            this.inconsistencies = inconsistencies;
            this.errorSignal = errorSignal;
        }

        @Override
        public void ownerToken(long ownerToken, EntityType ownerType, boolean inUse, byte externalType, boolean isArray) {
            this.ownerToken = ownerToken;
            this.ownerType = ownerType;
            this.firstRecordForOwner = true;
            this.inUse = inUse;
            this.externalType = externalType;
            this.isArray = isArray;
        }

        @Override
        public void accept(BigPropertyValueRecord record, long nextId) {
            // Cleared on the first record so the rest of the chain is ignored.
            if (firstRecordForOwner) {
                firstRecordForOwner = false;
                // Values not in use are left out, so they need no owning entity.
                if (inUse) {
                    ownerHashes.update(
                            record.id(),
                            ownerToken,
                            OwnerHashes.VALUE_POV,
                            bigValueType(externalType, isArray),
                            PropertyValueFormat.PointerType.BIG_PROPERTY,
                            ownerType);
                }
            }
        }

        /**
         * A failed chain read leaves its value out of the hashes; signalling it makes check() run
         * the narrow scan.
         */
        @Override
        public void error(IOException e) {
            errorSignal.set(true);
        }
    }

    /**
     * Narrow-scan counterpart of HashBigPropertyOwnersVisitor: instead of hashing, it calls
     * checkPropertyOwner for the head of each in-use chain whose id passes its owner type's
     * filter.
     */
    private class CheckBigPropertyChainVisitor implements BigPropertyValueStore.RecordChainVisitor {
        private final ConcurrentMap<PropertyRef, AtomicInteger> propertyRefs;
        private final BlockConsistencyChecker.SimpleStatistics.Map inconsistencies;
        private final LongPredicate nodeValueIdFilter;
        private final LongPredicate relationshipValueIdFilter;
        private long ownerToken;
        private EntityType ownerType;
        private boolean inUse;
        private boolean firstRecord;

        CheckBigPropertyChainVisitor(
                ConcurrentMap<PropertyRef, AtomicInteger> propertyRefs,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                LongPredicate nodeValueIdFilter,
                LongPredicate relationshipValueIdFilter) {
            this.propertyRefs = propertyRefs;
            this.inconsistencies = inconsistencies;
            this.nodeValueIdFilter = nodeValueIdFilter;
            this.relationshipValueIdFilter = relationshipValueIdFilter;
        }

        @Override
        public void ownerToken(long ownerToken, EntityType ownerType, boolean inUse, byte externalType, boolean isArray) {
            this.ownerToken = ownerToken;
            this.ownerType = ownerType;
            this.inUse = inUse;
            this.firstRecord = true;
        }

        @Override
        public void accept(BigPropertyValueRecord record, long nextId) {
            if (firstRecord) {
                // firstRecord is only cleared for in-use chains; for the others inUse stays false,
                // so no record of the chain is checked.
                if (inUse) {
                    firstRecord = false;
                    LongPredicate valueIdFilter =
                            switch (ownerType) {
                                case NODE -> nodeValueIdFilter;
                                case RELATIONSHIP -> relationshipValueIdFilter;
                            };
                    if (valueIdFilter.test(record.id())) {
                        checkPropertyOwner(
                                propertyRefs,
                                ownerToken,
                                ownerType,
                                inconsistencies,
                                BlockConsistencyChecker.InconsistencyType.BIG_PROPERTY_VALUE_STORE,
                                BlockConsistencyChecker.StoreType.BIG_PROPERTY_VALUE);
                    }
                }
            }
        }

        /**
         * Read failures are logged directly, since this pass reports rather than hashes.
         */
        @Override
        public void error(IOException e) {
            logUnexpectedException(
                    context, inconsistencies, BlockConsistencyChecker.StoreType.BIG_PROPERTY_VALUE, e);
        }
    }

    /**
     * Value-side hashing for vector headers: each header first goes to the optional external
     * visitor, then in-use headers are hashed under VALUE_POV with the header's owner id and id
     * type.
     */
    private record HashVectorOwnersVisitor(
            VectorStore.VectorStoreHeaderVisitor externalHeaderVisitor,
            OwnerHashesClients ownerHashesClients,
            BlockConsistencyChecker.Context context,
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            AtomicBoolean errorSignal)
            implements VectorStore.VectorStoreHeaderVisitor {
        @Override
        public void visit(
                VectorStoreIdType idType,
                long id,
                long ownerId,
                BlockFormatVersion version,
                EntityType ownerType,
                boolean inUse) {
            if (externalHeaderVisitor != null) {
                externalHeaderVisitor.visit(idType, id, ownerId, version, ownerType, inUse);
            }
            if (inUse) {
                ownerHashesClients.update(
                        id,
                        ownerId,
                        OwnerHashes.VALUE_POV,
                        idType.uniqueId(),
                        PropertyValueFormat.PointerType.VECTOR,
                        ownerType);
            }
        }

        @Override
        public void error(IOException e) {
            errorSignal.set(true);
            // The external visitor hears of the error too; an IOException it throws is dropped,
            // and errorSignal is already set.
            if (externalHeaderVisitor != null) {
                try {
                    externalHeaderVisitor.error(e);
                } catch (IOException ex) {
                    // deliberately swallowed
                }
            }
        }
    }

    /**
     * Narrow-scan counterpart for vector headers, checking in-use headers whose id passes the
     * filter for their owner type.
     */
    private class CheckVectorHeaderVisitor implements VectorStore.VectorStoreHeaderVisitor {
        private final ConcurrentMap<PropertyRef, AtomicInteger> propertyRefs;
        private final BlockConsistencyChecker.SimpleStatistics.Map inconsistencies;
        private final LongPredicate nodeValueIdFilter;
        private final LongPredicate relationshipValueIdFilter;

        CheckVectorHeaderVisitor(
                ConcurrentMap<PropertyRef, AtomicInteger> propertyRefs,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                LongPredicate nodeValueIdFilter,
                LongPredicate relationshipValueIdFilter) {
            this.propertyRefs = propertyRefs;
            this.inconsistencies = inconsistencies;
            this.nodeValueIdFilter = nodeValueIdFilter;
            this.relationshipValueIdFilter = relationshipValueIdFilter;
        }

        @Override
        public void visit(
                VectorStoreIdType idType,
                long id,
                long ownerId,
                BlockFormatVersion version,
                EntityType ownerType,
                boolean inUse) {
            if (inUse) {
                LongPredicate valueIdFilter =
                        switch (ownerType) {
                            case NODE -> nodeValueIdFilter;
                            case RELATIONSHIP -> relationshipValueIdFilter;
                        };
                if (valueIdFilter.test(id)) {
                    checkPropertyOwner(
                            propertyRefs,
                            ownerId,
                            ownerType,
                            inconsistencies,
                            BlockConsistencyChecker.InconsistencyType.VECTOR_STORE,
                            BlockConsistencyChecker.StoreType.VECTOR);
                }
            }
        }

        @Override
        public void error(IOException e) {
            logUnexpectedException(context, inconsistencies, BlockConsistencyChecker.StoreType.VECTOR, e);
        }
    }

    /**
     * Receives each value id a pointer refers to, as produced by visitPointers.
     */
    private interface PointerVisitor {
        void accept(long pointerId, int valueType, PropertyValueFormat.PointerType pointerType);
    }

    /**
     * Counts how many of a pointer's value ids pass the filter;
     * registerPropertyOwnerAndCheckValidity reads delta once visitPointers returns.
     */
    private static class PassCounter implements PointerVisitor {
        private final LongPredicate filter;
        private int delta;

        PassCounter(LongPredicate filter) {
            this.filter = filter;
        }

        @Override
        public void accept(long pointerId, int valueType, PropertyValueFormat.PointerType pointerType) {
            if (filter.test(pointerId)) {
                delta++;
            }
        }
    }
}
