/*
 * Checks that schema value indexes and token lookup indexes agree with the store. A visitor driven
 * through the store reader's sparse and dense stages feeds each thread's VisitorResource. The
 * resource hashes every indexed entity's relevant property values into store-side buckets, grouped
 * by node ID range. It also walks the node label and relationship type lookup indexes in step with
 * ascending node IDs. check() then reads every online index in parallel partitions and hashes its
 * entries into index-side buckets, bucketed the same way, while flagging uniqueness violations
 * between neighbouring entries. Ranges whose two hash sides disagree are rescanned entity by
 * entity, first from store to index and then from index to store, to find the exact inconsistency.
 */
package org.neo4j.internal.blockformat.consistency;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.list.primitive.LongList;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableObjectIntMap;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;
import org.eclipse.collections.impl.factory.primitive.LongLists;
import org.eclipse.collections.impl.factory.primitive.LongSets;
import org.eclipse.collections.impl.factory.primitive.ObjectIntMaps;
import org.neo4j.collection.PrimitiveArrays;
import org.neo4j.common.EntityType;
import org.neo4j.consistency.checking.ConsistencyCheckIncompleteException;
import org.neo4j.function.ThrowingAction;
import org.neo4j.graphdb.Direction;
import org.neo4j.hashing.HashFunction;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockPropertyCursor;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.internal.blockformat.RelationshipId;
import org.neo4j.internal.blockformat.RelationshipIdMapRecord;
import org.neo4j.internal.helpers.collection.PrefetchingResourceIterator;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexCapability;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaPatternMatchingType;
import org.neo4j.internal.schema.constraints.IndexBackedConstraintDescriptor;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.api.index.IndexAccessor;
import org.neo4j.kernel.api.index.IndexEntriesReader;
import org.neo4j.kernel.api.index.ValueIndexReader;
import org.neo4j.kernel.impl.index.schema.EntityTokenRange;
import org.neo4j.kernel.impl.index.schema.IndexUsageTracking;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageEntityCursor;
import org.neo4j.storageengine.api.StorageEntityScanCursor;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

/**
 * The visit callbacks report token lookup mismatches as they go and when each VisitorResource
 * closes. Value index problems, by contrast, are only collected as hashes and are reported once
 * check() compares both sides.
 */
public class IndexValuesConsistencyChecker implements StoreReader.Visitor {
    private static final BlockConsistencyChecker.ContextTag TAG = BlockConsistencyChecker.ContextTag.INDEX_CHECKER;
    // Caps the number of mismatching ranges remembered per index for the second-level narrow check,
    // to bound memory use when many ranges mismatch.
    private static final int MAX_NBR_MISMATCHING_RANGES_PER_INDEX = 1000;

    // Stores created before this point in time may contain leftover relationship type lookup index entries,
    // which are then reported as warnings instead of errors.
    static final long V516_ROLLOUT_COMPLETION = ZonedDateTime.of(2024, 1, 22, 10, 34, 0, 0, ZoneId.of("CET"))
            .toInstant()
            .toEpochMilli();

    /**
     * Shared settings, stores, schema cache, index accessors and error logging, used by the visit
     * callbacks and by check() alike.
     */
    private final BlockConsistencyChecker.Context context;
    /**
     * Created once in the constructor, so every visitor thread and the later check() see the same
     * partitioned store-side and index-side hashes.
     */
    private final IndexReaders indexReaders;

    IndexValuesConsistencyChecker(BlockConsistencyChecker.Context context, long maxMemoryPerChecker) {
        this.context = context;
        this.indexReaders = new IndexReaders(maxMemoryPerChecker);
    }

    /**
     * Only the sparse and dense stages receive a resource; every other stage gets null. Each
     * resource takes its own partition of both hash groups, so threads never update the same
     * IndexHashes. A dense-stage resource opens no token lookup iterators.
     */
    @Override
    public VisitorResource instantiateThreadLocalResource(
            CursorContext cursorContext,
            StoreCursors storeCursors,
            Stage stage,
            long fromNodeId,
            long toNodeId) {
        if (stage.equals(Stage.SPARSE) || stage.equals(Stage.DENSE)) {
            return new VisitorResource(
                    context,
                    cursorContext,
                    stage.equals(Stage.DENSE),
                    fromNodeId,
                    toNodeId,
                    indexReaders.hashesForLargeIndexes.nextPartition(),
                    indexReaders.hashesForSmallIndexes.nextPartition());
        }
        return null;
    }

    @Override
    public void visitNodeBefore(
            long nodeId,
            int[] labels,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            IntObjectMap<Value> propertyValues,
            StoreReader.VisitorContext visitorContext) {
        // Only the sparse stage checks node labels and hashes node properties; calls from any
        // other stage are ignored.
        if (StoreReader.Visitor.Stage.SPARSE == visitorContext.stage()) {
            var resource = (VisitorResource) visitorContext.threadLocalResource(this);
            // The labels are compared with Arrays.equals against tokens that EntityTokens sorts
            // and deduplicates, so the labels passed in are expected in ascending order without
            // repeats.
            resource.nodeTokenIndexCheckForEntity(nodeId, labels, visitorContext.inconsistencies());
            checkProperties(
                    BlockConsistencyChecker.EntityType.NODE,
                    nodeId,
                    labels,
                    propertyValues,
                    visitorContext.cursors(),
                    resource);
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
        // INCOMING visits are skipped, so a relationship visited from both of its nodes is hashed
        // only once. A second store-side update would make the counts and hashes of its range
        // differ from the single index entry.
        if (direction != RelationshipDirection.INCOMING) {
            var resource = (VisitorResource) visitorContext.threadLocalResource(this);
            checkProperties(
                    BlockConsistencyChecker.EntityType.RELATIONSHIP,
                    relationshipId,
                    new int[] {type},
                    propertyValues,
                    visitorContext.cursors(),
                    resource);
        }
    }

    @Override
    public void visitNodeAfter(
            long nodeId,
            IntList relationshipTypes,
            IntList outgoingRelationshipTypes,
            IntList incomingRelationshipTypes,
            int[] labels,
            StoreReader.VisitorContext visitorContext) {
        // The relationship type lookup index is consulted once per node, with all of the node's
        // relationship types and, separately, its outgoing types.
        if (StoreReader.Visitor.Stage.SPARSE == visitorContext.stage()) {
            var resource = (VisitorResource) visitorContext.threadLocalResource(this);
            resource.relationshipTokenIndexCheckForEntity(
                    nodeId,
                    relationshipTypes.toSortedArray(),
                    outgoingRelationshipTypes.toSortedArray(),
                    visitorContext.inconsistencies());
        }
    }

    /**
     * Must run after the store visit, because the store-side hashes compared here are the ones the
     * visitor threads added through their VisitorResource partitions. The structural index check,
     * when enabled, runs first and is independent of the hashing.
     */
    void check() throws ConsistencyCheckIncompleteException {
        if (context.consistencyFlags.checkStructure()) {
            new IndexStructureConsistencyChecker(context).check();
        }
        try (var inconsistencies = context.inconsistencies();
                var cursorContext = context.createCursorContextFor(TAG);
                var storeCursors = new BlockCachedStoreCursors(context.stores, cursorContext)) {
            // readAndHashIndex waits for its parallel tasks before returning, so every index-side
            // hash exists before checkIndexHashes starts comparing.
            indexReaders.readAndHashIndexes(inconsistencies, cursorContext);
            indexReaders.checkIndexHashes(inconsistencies, cursorContext, storeCursors);
        }
    }

    /**
     * Finds the value indexes whose schema involves these tokens and property keys, and adds one
     * store-side hash for each index the entity actually belongs to. Value-returning indexes hash
     * the property tuple; the others use the entity ID as the data hash. readAndHashIndexPartition
     * makes the same choice, so an index entry and its store entity contribute equally.
     */
    private void checkProperties(
            BlockConsistencyChecker.EntityType entityType,
            long entityId,
            int[] entityTokens,
            IntObjectMap<Value> properties,
            StoreCursors storeCursors,
            VisitorResource resource) {
        var relevantIndexes = context.schemaCache.getValueIndexesRelatedTo(
                entityTokens, ArrayUtils.EMPTY_INT_ARRAY, properties.keySet().toSortedArray(), true, entityType.toPublicApi());
        for (var index : relevantIndexes) {
            var relevantValues = entityIntersectionWithSchema(entityTokens, properties, index);
            // Null means the entity is outside this index: its tokens don't match, a required
            // property is missing, or the index rejects a value. In that case it adds nothing to
            // the store side.
            if (relevantValues != null) {
                if (hasValues(index)) {
                    indexReaders.check(index, entityId, hash(relevantValues), storeCursors, resource);
                } else {
                    indexReaders.check(index, entityId, entityId, storeCursors, resource);
                }
            }
        }
    }

    private static boolean hasValues(IndexDescriptor index) {
        return index.getCapability().supportsReturningValues();
    }

    /**
     * Each value's hashCode is multiplied by its 1-based position before being fed in, so [a, b]
     * and [b, a] generally hash differently. For two values the updates are hashCode(a)*1 and
     * hashCode(b)*2, on top of initialise(2). After the final shift the lowest bit is always zero.
     * A finalised hash of zero becomes 1 and is returned as 2.
     */
    private static long hash(Value[] values) {
        long hash = 0L;
        var hashFunction = HashFunction.incrementalXXH64();
        hash = hashFunction.initialise(values.length);
        for (int i = 0; i < values.length; i++) {
            hash = hashFunction.update(hash, (long) values[i].hashCode() * (i + 1));
        }
        hash = hashFunction.finalise(hash);
        // Make sure it doesn't hash to zero since zero has a special meaning in hashes
        hash = hash == 0 ? 1L : hash;
        // Make space for a bit to signal if the type of the hash comes from the value, or entity ID
        return hash << 1;
    }

    // A range read from a token lookup index, which keeps track of the entities in it that have not been
    // visited in the store yet.
    static class EntityTokens {
        /**
         * Entities of this range not yet visited in the store. tokens() removes each entity as it
         * is visited, and whatever remains is what additionalIndexTokens hands back as present
         * only in the index.
         */
        private final MutableLongSet entities;
        private final EntityTokenRange range;

        EntityTokens(EntityTokenRange range) {
            this.range = range;
            // A separate mutable set, so removing visited entities does not change what
            // range.entities() or range.tokens() return.
            this.entities = LongSets.mutable.of(range.entities());
        }

        boolean covers(long entity) {
            return range.covers(entity);
        }

        boolean isBelow(long entity) {
            return range.isBelow(entity);
        }

        int[] tokens(long entity) {
            // Mark the entity as visited, any entities left in this set when this range is no
            // longer needed means that we found a discrepancy between the token lookup index and the store.
            entities.remove(entity);
            return sortAndDeduplicate(range.tokens(entity));
        }

        /**
         * Collects the leftover entities in [fromEntityId, toEntityId) that still carry at least
         * one token. Example: leftovers {3, 9, 12} with bounds 0 and 10, where only 3 has tokens,
         * gives [3]; 9 has none and 12 is outside the bounds.
         */
        LongList additionalIndexTokens(long fromEntityId, long toEntityId) {
            var entitiesWithTokens = LongLists.mutable.empty();
            entities.forEach(
                    entity -> {
                        // Only include those entities which are within the range of this checker, other checkers
                        // report the rest, and only those entities which have any tokens at all.
                        if (entity >= fromEntityId
                                && entity < toEntityId
                                && range.tokens(entity).length > 0) {
                            entitiesWithTokens.add(entity);
                        }
                    });
            return entitiesWithTokens;
        }

        /**
         * Returns a sorted copy without repeats, so [5, 2, 5] becomes [2, 5]. Null or empty input
         * comes back unchanged.
         */
        private static int[] sortAndDeduplicate(int[] labels) {
            if (ArrayUtils.isNotEmpty(labels)) {
                var copy = Arrays.copyOf(labels, labels.length);
                Arrays.sort(copy);
                return PrimitiveArrays.deduplicate(copy);
            }
            return labels;
        }
    }

    /**
     * Store-side and index-side hashes for a fixed list of indexes, kept as two hash types per
     * index in the Hashes buckets. The two sides of an index only match for a range when the same
     * entity and data hash pairs were added to both.
     */
    private static class IndexHashes extends Hashes {
        private static final int OFFSET_INDEX = 0;
        private static final int OFFSET_STORE = 1;
        private static final int NUM_TYPES = 2; // Index and Store
        private static final int MAX_NUM_BUCKETS_LARGE = 100_000;
        private static final int MAX_NUM_BUCKETS_SMALL = 100;

        private final MutableObjectIntMap<IndexDescriptor> indexToId;
        final List<IndexDescriptor> indexes;

        IndexHashes(List<IndexDescriptor> indexes, long highNodeId, int maxNumberOfRanges) {
            // The index at position i owns type i*2 for its index side and i*2+1 for its store
            // side. For example, the fourth index (i = 3) uses types 6 and 7.
            super(indexes.size() * NUM_TYPES, highNodeId, maxNumberOfRanges);
            this.indexToId = ObjectIntMaps.mutable.withInitialCapacity(indexes.size());
            for (int i = 0; i < indexes.size(); i++) {
                this.indexToId.put(indexes.get(i), i * NUM_TYPES);
            }
            this.indexes = indexes;
        }

        void updateStoreHashes(IndexDescriptor index, long nodeId, long entityId, long dataHash) {
            updateHashes(index, OFFSET_STORE, nodeId, entityId, dataHash);
        }

        void updateIndexHashes(IndexDescriptor index, long nodeId, long entityId, long dataHash) {
            updateHashes(index, OFFSET_INDEX, nodeId, entityId, dataHash);
        }

        /**
         * Both halves of the bucket hash are derived from the entity ID and the data hash. The
         * range is chosen from the node ID, so an entity hashed on both sides with the same node
         * ID lands in the same range.
         */
        private void updateHashes(IndexDescriptor index, int offset, long nodeId, long entityId, long dataHash) {
            int type = type(index, offset);
            long msb = hashMSBDependentData(entityId, dataHash);
            long lsb = hashLSBDependentData(entityId, dataHash, msb);
            update(type, rangeIndex(nodeId), msb, lsb);
        }

        /**
         * Callers must pass an index registered in this instance's list, because indexToId.get
         * returns 0 for an unknown index and would map it onto the first index's types.
         */
        private int type(IndexDescriptor index, int offset) {
            return indexToId.get(index) + offset;
        }

        /**
         * True when the index side and the store side of this index agree for the given range.
         */
        boolean checkHashesMatch(IndexDescriptor index, int rangeIndex) {
            return hashesMatch(type(index, OFFSET_INDEX), type(index, OFFSET_STORE), rangeIndex);
        }

        /**
         * The update counts let the narrow scan tell whether every index entry in a range was
         * accounted for by a store entity.
         */
        long getNumberOfStoreUpdates(IndexDescriptor index, int rangeIndex) {
            return getNumberOfUpdates(index, rangeIndex, OFFSET_STORE);
        }

        long getNumberOfIndexUpdates(IndexDescriptor index, int rangeIndex) {
            return getNumberOfUpdates(index, rangeIndex, OFFSET_INDEX);
        }

        private long getNumberOfUpdates(IndexDescriptor index, int rangeIndex, int offset) {
            return getNumberOfUpdates(type(index, offset), rangeIndex);
        }
    }

    /**
     * Owns the two hash groups and runs both sides of the value index comparison. It takes
     * store-side updates from the visit callbacks, reads the index side during check(), and runs
     * the narrowing scans when a range mismatches.
     */
    private class IndexReaders {
        private final PartitionedHashes<IndexHashes> hashesForLargeIndexes;
        private final PartitionedHashes<IndexHashes> hashesForSmallIndexes;

        private IndexReaders(long maxMemoryPerChecker) {
            // Indexes are split by size so that each group gets its own bucket limit and memory
            // budget, and therefore its own range count.
            var descriptors = context.indexAccessors.onlineRules();
            var largeIndexes =
                    descriptors.stream().filter(context.indexSizes::isIndexLarge).toList();
            var smallIndexes = descriptors.stream()
                    .filter(Predicate.not(context.indexSizes::isIndexLarge))
                    .toList();
            // Large indexes get 90% of the per-checker memory and small ones 10%, so a
            // maxMemoryPerChecker of 1,000,000 gives budgets of 900,000 and 100,000. A group
            // without indexes gets a single range, since it has no types to hash.
            var numRangesForLargeIndexes = !largeIndexes.isEmpty()
                    ? Hashes.numRanges(
                            IndexHashes.MAX_NUM_BUCKETS_LARGE,
                            IndexHashes.NUM_TYPES * largeIndexes.size(),
                            context.numberOfThreads,
                            (long) (maxMemoryPerChecker * 0.9))
                    : 1;
            var numRangesForSmallIndexes = !smallIndexes.isEmpty()
                    ? Hashes.numRanges(
                            IndexHashes.MAX_NUM_BUCKETS_SMALL,
                            IndexHashes.NUM_TYPES * smallIndexes.size(),
                            context.numberOfThreads,
                            (long) (maxMemoryPerChecker * 0.1))
                    : 1;
            // Each partition is a full IndexHashes over the group's indexes, sized to x1HighId, so
            // threads can fill partitions independently before they are merged for comparison.
            hashesForLargeIndexes = new PartitionedHashes<>(
                    () -> new IndexHashes(largeIndexes, context.x1HighId, numRangesForLargeIndexes),
                    context.numberOfThreads);
            hashesForSmallIndexes = new PartitionedHashes<>(
                    () -> new IndexHashes(smallIndexes, context.x1HighId, numRangesForSmallIndexes),
                    context.numberOfThreads);
        }

        /**
         * Called from visitor threads. It uses the thread's own partitions from the
         * VisitorResource, so no two threads update the same IndexHashes.
         */
        void check(
                IndexDescriptor index,
                long entityId,
                long dataHash,
                StoreCursors storeCursors,
                VisitorResource visitorResource) {
            var hashes = context.indexSizes.isIndexLarge(index)
                    ? visitorResource.hashesForLargeIndexes
                    : visitorResource.hashesForSmallIndexes;
            // The range follows the node the entity belongs to, computed exactly as on the index
            // side, so both sides choose the same range.
            long nodeId = nodeIdForRangeIndex(
                    entityId, index.schema().entityType(), storeCursors, visitorResource.relationshipIdMapRecord);
            hashes.updateStoreHashes(index, nodeId, entityId, dataHash);
        }

        /**
         * Maps an entity to the node ID that decides its hash range. Nodes map to themselves.
         * Mapped relationship IDs resolve through the relationship ID map to their source node, or
         * to x1HighId when the record can't be read or is not in use. Other relationship IDs
         * decode their node from the local scheme, giving -1 when they can't be decoded.
         */
        private long nodeIdForRangeIndex(
                long entityId,
                EntityType entityType,
                StoreCursors storeCursors,
                RelationshipIdMapRecord relationshipIdMapRecord) {
            if (entityType == EntityType.NODE) {
                return entityId;
            }

            if (RelationshipId.isMapped(entityId)) {
                if (context.stores.relationshipIdMapStore.read(storeCursors, relationshipIdMapRecord, entityId)
                        && relationshipIdMapRecord.inUse()) {
                    return relationshipIdMapRecord.sourceNode();
                } else {
                    // Place entries that can't be resolved at the end of the node ID space, so that they
                    // cluster in the last range.
                    return context.x1HighId;
                }
            } else {
                var scheme = RelationshipId.LocalScheme.decode(entityId);
                return scheme == null ? -1 : scheme.nodeId(entityId);
            }
        }

        /**
         * Indexes are read one after another; each index is itself read in parallel partitions.
         */
        void readAndHashIndexes(
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies, CursorContext cursorContext)
                throws ConsistencyCheckIncompleteException {
            for (var index : context.indexAccessors.onlineRules()) {
                readAndHashIndex(inconsistencies, cursorContext, index);
            }
        }

        @SuppressWarnings("resource")
        private void readAndHashIndex(
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                CursorContext cursorContext,
                IndexDescriptor index)
                throws ConsistencyCheckIncompleteException {
            // The same hashing choice as checkProperties: a tuple hash for value-returning indexes
            // and the entity ID otherwise, so both sides stay comparable.
            boolean hasValues = hasValues(index);
            var hashes = context.indexSizes.isIndexLarge(index) ? hashesForLargeIndexes : hashesForSmallIndexes;
            var accessor = context.indexAccessors.accessorFor(index);
            boolean isUnique = index.isUnique();
            // The owning constraint is looked up once per index and only for unique indexes. It is
            // null when it can't be identified, which only changes the wording of a violation
            // message.
            var constraint = isUnique
                    ? findConstraintForUniquenessIndex(index).orElse(null)
                    : null;
            var partitions = accessor.newAllEntriesValueReader(context.numberOfThreads, cursorContext);
            // The first and last entries of each partition, filled by the tasks and read after all
            // of them finish, to compare values across partition boundaries.
            PartitionSeamData[] firstSeamData = new PartitionSeamData[partitions.length];
            PartitionSeamData[] lastSeamData = new PartitionSeamData[partitions.length];
            var tasks = new ArrayList<ThrowingAction<Exception>>();
            for (int i = 0; i < partitions.length; i++) {
                int partitionIndex = i;
                var partition = partitions[partitionIndex];
                // Each task opens its own cursor context and store cursors and takes its own hash
                // partition through nextPartition. Tasks therefore share only the seam arrays,
                // each writing its own slot, plus the inconsistency map.
                tasks.add(() -> {
                    try (var partitionCursorContext = context.createCursorContextFor(TAG);
                            var storeCursors = new BlockCachedStoreCursors(context.stores, partitionCursorContext)) {
                        readAndHashIndexPartition(
                                partition,
                                index,
                                hasValues,
                                hashes.nextPartition(),
                                storeCursors,
                                isUnique,
                                inconsistencies,
                                constraint,
                                firstSeamData,
                                lastSeamData,
                                partitionIndex);
                    }
                });
            }
            // Must complete before the seam comparison below, since that comparison reads the
            // arrays the tasks fill.
            context.parallelExecution.run(TAG, tasks);
            if (isUnique) {
                // Compares the last entry of partition i with the first entry of partition i+1,
                // the one pair of neighbours the per-partition loop never sees. A partition with
                // no entries leaves its first slot null, and no comparison is made against it.
                for (int i = 0; i < partitions.length - 1; i++) {
                    var left = lastSeamData[i];
                    var right = firstSeamData[i + 1];
                    if (left != null && right != null) {
                        // The hash comparison rules out most pairs cheaply; the full value
                        // comparison then guards against hash collisions.
                        if (left.dataHash == right.dataHash && Arrays.equals(left.values, right.values)) {
                            reportUniquenessConstraintViolation(
                                    inconsistencies,
                                    constraint,
                                    BlockConsistencyChecker.EntityType.fromPublicApi(
                                            index.schema().entityType()),
                                    left.entityId,
                                    right.entityId);
                        }
                    }
                }
            }
        }

        // All implementation detail for how to read all index entries for an index,
        // from the provided parameters.
        private void readAndHashIndexPartition(
                IndexEntriesReader partition,
                IndexDescriptor index,
                boolean hasValues,
                IndexHashes hashes,
                BlockCachedStoreCursors storeCursors,
                boolean isUnique,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                ConstraintDescriptor constraint,
                PartitionSeamData[] firstSeamData,
                PartitionSeamData[] lastSeamData,
                int partitionIndex) {
            // The partition reader is closed when reading ends, whether normally or by an
            // exception.
            try (var reader = partition) {
                var entityType = index.schema().entityType();
                var blockEntityType = BlockConsistencyChecker.EntityType.fromPublicApi(entityType);
                // Duplicates are detected only between adjacent entries, so the uniqueness check
                // relies on the reader returning equal values consecutively.
                long prevEntityId = -1L;
                Value[] prevValues = null;
                long prevDataHash = -1L;
                var relationshipIdMapRecord = new RelationshipIdMapRecord();
                while (reader.hasNext()) {
                    long entityId = reader.next();
                    var values = reader.values();

                    // An out-of-bounds ID is reported, but the entry is still hashed below like
                    // any other.
                    checkEntityIdWithinHighId(index, values, entityType, entityId, inconsistencies);

                    // The index-side hash goes to the same range the store side uses for this
                    // entity.
                    long nodeId = nodeIdForRangeIndex(entityId, entityType, storeCursors, relationshipIdMapRecord);
                    long dataHash = hasValues ? hash(values) : entityId;
                    hashes.updateIndexHashes(index, nodeId, entityId, dataHash);
                    // The first entry of a partition has no predecessor to compare with, so it is
                    // kept as the partition's first seam instead.
                    if (isUnique) {
                        if (prevValues != null) {
                            if (dataHash == prevDataHash && Arrays.equals(values, prevValues)) {
                                reportUniquenessConstraintViolation(
                                        inconsistencies, constraint, blockEntityType, prevEntityId, entityId);
                            }
                        } else {
                            firstSeamData[partitionIndex] = new PartitionSeamData(values, entityId, dataHash);
                        }
                    }

                    prevValues = values;
                    prevEntityId = entityId;
                    prevDataHash = dataHash;
                }
                // Recorded even for an empty partition, in which case the values are null and the
                // entity ID and hash stay -1.
                lastSeamData[partitionIndex] = new PartitionSeamData(prevValues, prevEntityId, prevDataHash);
            }
        }

        /**
         * Validates an index entry's entity ID against store bounds and logs INDEX
         * inconsistencies. Node IDs must lie in [0, x1HighId), and mapped relationship IDs are
         * only compared with relationshipIdMapHighId. Local relationship IDs must decode, carry a
         * valid relationship type token, and encode a node within [0, x1HighId). Example: with
         * x1HighId 100, node 100 is reported as larger than the high ID and node -1 as negative.
         */
        private void checkEntityIdWithinHighId(
                IndexDescriptor index,
                Value[] values,
                EntityType entityType,
                long entityId,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies) {
            long nodeId = -1L;
            boolean checkNodeId = true;
            switch (entityType) {
                case NODE -> nodeId = entityId;
                case RELATIONSHIP -> {
                    if (RelationshipId.isMapped(entityId)) {
                        if (entityId >= context.relationshipIdMapHighId) {
                            context.logError(
                                    inconsistencies.get(BlockConsistencyChecker.InconsistencyType.INDEX),
                                    "Index `%s` has entry `%s` referring to %s, which is larger than high ID %d",
                                    index.getName(),
                                    Arrays.toString(values),
                                    BlockConsistencyChecker.EntityType.fromPublicApi(entityType)
                                            .withId(entityId),
                                    context.relationshipIdMapHighId);
                        }
                        // A mapped ID carries no node, so the node bound below does not apply to
                        // it.
                        checkNodeId = false;
                    } else {
                        var scheme = RelationshipId.LocalScheme.decode(entityId);
                        if (scheme == null) {
                            context.logError(
                                    inconsistencies.get(BlockConsistencyChecker.InconsistencyType.INDEX),
                                    "Index `%s` has entry `%s` referring to %s, which is invalid",
                                    index.getName(),
                                    Arrays.toString(values),
                                    BlockConsistencyChecker.EntityType.fromPublicApi(entityType)
                                            .withId(entityId));
                            // Without a decoded scheme there is no node or type left to check.
                            return;
                        }
                        nodeId = scheme.nodeId(entityId);

                        int typeId = scheme.type(entityId);
                        StoreReader.checkToken(
                                context,
                                inconsistencies,
                                BlockConsistencyChecker.TokenType.RELATIONSHIP_TYPE,
                                -1,
                                typeId,
                                () -> "%s, indexed in `%s` with index entry %s"
                                        .formatted(
                                                BlockConsistencyChecker.EntityType.RELATIONSHIP.withId(entityId),
                                                index.userDescription(context.tokenHolders),
                                                Arrays.toString(values)),
                                1);
                    }
                }
                // Only node and relationship indexes are handled; any other entity type throws,
                // which ends that partition's task.
                default -> throw new IllegalArgumentException(entityType.name());
            }
            if (checkNodeId) {
                if (nodeId >= context.x1HighId) {
                    context.logError(
                            inconsistencies.get(BlockConsistencyChecker.InconsistencyType.INDEX),
                            "Index `%s` has entry `%s` referring to %s, which is larger than high ID %d",
                            index.getName(),
                            Arrays.toString(values),
                            BlockConsistencyChecker.EntityType.fromPublicApi(entityType)
                                    .withId(entityId),
                            context.x1HighId);
                } else if (nodeId < 0) {
                    context.logError(
                            inconsistencies.get(BlockConsistencyChecker.InconsistencyType.INDEX),
                            "Index `%s` has entry `%s` referring to %s, which is negative",
                            index.getName(),
                            Arrays.toString(values),
                            BlockConsistencyChecker.EntityType.fromPublicApi(entityType)
                                    .withId(entityId));
                }
            }
        }

        /**
         * Small indexes are compared before large ones. Each group is compared on its merged
         * partitions, so store-side and index-side updates from all threads are combined first.
         */
        void checkIndexHashes(
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                CursorContext cursorContext,
                BlockCachedStoreCursors storeCursors) {
            checkIndexHashes(hashesForSmallIndexes.merged(), inconsistencies, cursorContext, storeCursors);
            checkIndexHashes(hashesForLargeIndexes.merged(), inconsistencies, cursorContext, storeCursors);
        }

        @SuppressWarnings("resource")
        private void checkIndexHashes(
                IndexHashes hashes,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                CursorContext cursorContext,
                BlockCachedStoreCursors storeCursors) {
            // Comparing this count afterwards tells whether the narrowing scans reported anything
            // at all.
            long inconsistenciesBefore = inconsistencies.reportedInconsistencies();
            boolean anyHashMismatch = false;

            // Per index, the ranges whose index entries were not all explained by store entities.
            // The store-to-index scan fills it, and it is consumed after every range has been
            // compared.
            Map<IndexDescriptor, MutableIntSet> secondLevelNarrowCheck = new HashMap<>();
            ArrayList<IndexDescriptor> mismatchingIndexesInThisRange = new ArrayList<>();
            for (int rangeIndex = 0; rangeIndex < hashes.numRanges; rangeIndex++) {
                mismatchingIndexesInThisRange.clear(); // reuse same list to avoid unnecessary garbage

                // compare hashes (happy path)
                for (var index : hashes.indexes) {
                    if (!hashes.checkHashesMatch(index, rangeIndex)) {
                        mismatchingIndexesInThisRange.add(index);
                        anyHashMismatch = true;
                    }
                }
                if (!mismatchingIndexesInThisRange.isEmpty()) {
                    // Scans only this range, and only for the indexes that mismatched in it.
                    narrowCheckIndexHashesStoreToIndex(
                            mismatchingIndexesInThisRange,
                            hashes,
                            rangeIndex,
                            inconsistencies,
                            secondLevelNarrowCheck,
                            cursorContext,
                            storeCursors);
                }
            }

            // Index-to-store scans run after every range has been handled, once per index, reading
            // that index a single time for all of its queued ranges.
            for (var entry : secondLevelNarrowCheck.entrySet()) {
                narrowCheckIndexHashesIndexToStore(
                        entry.getKey(), hashes, entry.getValue(), inconsistencies, cursorContext, storeCursors);
            }

            if (anyHashMismatch && inconsistenciesBefore == inconsistencies.reportedInconsistencies()) {
                // There was a hash mismatch but the closer scans didn't find any inconsistency,
                // so report the mismatch itself.
                context.logError(
                        inconsistencies.get(BlockConsistencyChecker.InconsistencyType.INDEX),
                        "Detected at least one index value inconsistency (hash mismatch) but did not find the exact location in a closer scan.");
            }
        }

        /**
         * Per-index state for one store-to-index scan of a range. actualStoreToIndexMatches counts
         * store entities that belong in the index, and actualStoreToIndexCorrectMatches counts
         * those with exactly one index entry. The value reader opened here is closed by
         * narrowCheckIndexHashesStoreToIndex.
         */
        private class NarrowSearch {
            private final IndexDescriptor index;
            private final int[] propertyKeyIds;
            private final boolean isNodeIndex;
            private final PropertySelection propertySelection;
            private final MutableLong actualStoreToIndexCorrectMatches = new MutableLong();
            private final MutableLong actualStoreToIndexMatches = new MutableLong();
            private final ValueIndexReader indexReader;
            /**
             * Reused for every entity; readProperties clears it before filling it again.
             */
            private final MutableIntObjectMap<Value> properties = IntObjectMaps.mutable.empty();

            NarrowSearch(IndexDescriptor index) {
                this.index = index;
                this.propertyKeyIds = index.schema().getPropertyIds();
                this.isNodeIndex = index.schema().entityType() == EntityType.NODE;
                this.propertySelection = PropertySelection.selection(propertyKeyIds);
                this.indexReader = context.indexAccessors.accessorFor(index).newValueReader(IndexUsageTracking.NO_USAGE_TRACKING);
            }

            private void matchStoreEntityVsIndex(
                    BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                    StorageEntityCursor entityCursor,
                    BlockPropertyCursor propertyCursor,
                    int[] entityTokens,
                    CursorContext cursorContext) {
                // A cheap token test that avoids reading properties for entities the schema never
                // covers.
                if (!index.schema().isAffected(entityTokens)) {
                    return;
                }

                readProperties(entityCursor, propertyCursor, properties, propertySelection);
                var relevantValues = entityIntersectionWithSchema(entityTokens, properties, index);
                if (relevantValues != null) {
                    // This entity should be in the index, so if not exactly one entry is found for this combo of
                    // entity+values then we know that the mismatch is somewhere in here.
                    actualStoreToIndexMatches.increment();
                    long entityId = entityCursor.entityReference();
                    // Counts the index entries for this entity with exactly these values: 1 is
                    // consistent, 0 means the entry is missing, and more than 1 means duplicates
                    // for the same entity.
                    long indexedCount = indexReader.countIndexedEntities(entityId, cursorContext, propertyKeyIds, relevantValues);
                    if (indexedCount == 1) {
                        actualStoreToIndexCorrectMatches.increment();
                    } else {
                        var entityType = BlockConsistencyChecker.EntityType.fromPublicApi(index.schema().entityType());
                        if (indexedCount == 0) {
                            context.logError(
                                    inconsistencies.get(BlockConsistencyChecker.InconsistencyType.INDEX),
                                    "No entry found in the index '%s' for `%s`",
                                    index.getName(),
                                    entityType.withId(entityId));
                        } else {
                            context.logError(
                                    inconsistencies.get(BlockConsistencyChecker.InconsistencyType.INDEX),
                                    "Multiple entries found in the index '%s' for `%s`",
                                    index.getName(),
                                    entityType.withId(entityId));
                        }
                    }
                }
            }
        }

        // Goes through all entities in a range and checks that each entity the store says should be indexed
        // has exactly one matching entry in the index.
        private void narrowCheckIndexHashesStoreToIndex(
                List<IndexDescriptor> indexes,
                IndexHashes hashes,
                int rangeIndex,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                Map<IndexDescriptor, MutableIntSet> secondLevelNarrowCheck,
                CursorContext cursorContext,
                BlockCachedStoreCursors storeCursors) {
            // For each mismatching index track a Narrow Search instance
            var narrowSearchData =
                    indexes.stream().map(indexDescriptor -> new NarrowSearch(indexDescriptor)).toList();

            // Node indexes are checked on the node itself, while relationship indexes need a
            // traversal of the node's relationships.
            var narrowSearchDataNode =
                    narrowSearchData.stream().filter(n -> n.isNodeIndex).toList();
            var narrowSearchDataRelationship =
                    narrowSearchData.stream().filter(n -> !n.isNodeIndex).toList();

            // The union of relationship types across all mismatching relationship indexes, so a
            // single traversal per node serves all of them.
            MutableIntSet allRelationshipTypeTokens = IntSets.mutable.empty();
            narrowSearchDataRelationship.forEach(n -> {
                for (int entityTokenId : n.index.schema().getEntityTokenIds()) {
                    allRelationshipTypeTokens.add(entityTokenId);
                }
            });
            // Both directions are traversed; the node filter below then keeps only relationships
            // whose bucket node is the node being scanned.
            var relationshipSelection =
                    RelationshipSelection.selection(allRelationshipTypeTokens.toArray(), Direction.BOTH);

            try (var nodeCursor = context.cursorFactory.allocateNodeCursor(
                            cursorContext, storeCursors, context.memoryTracker);
                    var relationshipCursor = context.cursorFactory.allocateRelationshipTraversalCursor(
                            cursorContext, storeCursors, context.memoryTracker);
                    var propertyCursor = context.cursorFactory.allocatePropertyCursor(
                            cursorContext, storeCursors, EmptyMemoryTracker.INSTANCE)) {

                // The scanned node IDs are exactly those that hash into this range on both sides.
                long fromNodeId = hashes.rangeStartId(rangeIndex);
                long toNodeId = hashes.rangeEndId(rangeIndex);

                RelationshipIdMapRecord relationshipIdMapRecord = new RelationshipIdMapRecord();
                for (long nodeId = fromNodeId; nodeId < toNodeId; ++nodeId) {
                    // Node IDs without a node in use make next() return false and are skipped.
                    nodeCursor.single(nodeId);
                    if (nodeCursor.next()) {
                        if (!narrowSearchDataNode.isEmpty()) {
                            int[] labels = nodeCursor.labels();
                            for (var narrowSearch : narrowSearchDataNode) {
                                narrowSearch.matchStoreEntityVsIndex(
                                        inconsistencies, nodeCursor, propertyCursor, labels, cursorContext);
                            }
                        }
                        if (!narrowSearchDataRelationship.isEmpty()) {
                            nodeCursor.relationships(relationshipCursor, relationshipSelection);
                            while (relationshipCursor.next()) {
                                // figure out what node we should check this relationship on
                                long relid = relationshipCursor.currentRelationshipId();
                                long nodeToCheckThisRelationshipOn = -1;

                                if (!RelationshipId.isMapped(relid)) {
                                    var scheme = RelationshipId.LocalScheme.decode(relid);
                                    nodeToCheckThisRelationshipOn = scheme == null ? -1 : scheme.nodeId(relid);
                                } else {
                                    if (context.stores.relationshipIdMapStore.read(
                                                    storeCursors, relationshipIdMapRecord, relid)
                                            && relationshipIdMapRecord.inUse()) {
                                        nodeToCheckThisRelationshipOn =
                                                relationshipIdMapRecord.sourceNode();
                                    }
                                }
                                // Each relationship is checked only on the node it was bucketed
                                // by, so it is counted once and the counts stay comparable with
                                // the range's update counts. IDs that can't be resolved keep -1
                                // and never match.
                                if (nodeToCheckThisRelationshipOn == nodeId) {
                                    var type = new int[] {relationshipCursor.type()};
                                    for (var narrowSearch : narrowSearchDataRelationship) {
                                        narrowSearch.matchStoreEntityVsIndex(
                                                inconsistencies, relationshipCursor, propertyCursor, type, cursorContext);
                                    }
                                }
                            }
                        }
                    }
                }
            } finally {
                // The index readers are closed here even if the scan throws.
                IOUtils.closeAllUnchecked(
                        narrowSearchData.stream().map(n -> n.indexReader).toArray(ValueIndexReader[]::new));
            }

            // After we've looked through the relevant part of the store we can compare its counts
            // with the ones from the initial comparison and the narrow search for the index side.
            for (var n : narrowSearchData) {
                // First validate counts so it's all consistent
                assert hashes.getNumberOfStoreUpdates(n.index, rangeIndex) == n.actualStoreToIndexMatches.longValue();
                // The index side cannot have fewer updates in this range than the entries this
                // scan confirmed.
                assert hashes.getNumberOfIndexUpdates(n.index, rangeIndex)
                        >= n.actualStoreToIndexCorrectMatches.longValue();

                // More index updates than confirmed matches means the range holds index entries
                // that no store entity accounts for. For example, 5 index updates against 4
                // correct matches leaves one stray entry to find from the index side.
                boolean allFound = hashes.getNumberOfIndexUpdates(n.index, rangeIndex)
                        == n.actualStoreToIndexCorrectMatches.longValue();
                if (!allFound) {
                    MutableIntSet mismatchingRanges =
                            secondLevelNarrowCheck.computeIfAbsent(n.index, i -> IntSets.mutable.empty());
                    // Ranges past the cap are not queued, so their stray entries are not looked up
                    // individually.
                    if (mismatchingRanges.size() < MAX_NBR_MISMATCHING_RANGES_PER_INDEX) {
                        mismatchingRanges.add(rangeIndex);
                    }
                }
            }
        }

        /**
         * Reads every entry of one index in a single partition. For entries whose bucket node
         * falls in a queued range, it loads the entity from the store and compares its current
         * indexed values with the entry. A missing entity, an entity no longer matching the
         * schema, or differing values are each reported as a mismatching entry.
         */
        private void narrowCheckIndexHashesIndexToStore(
                IndexDescriptor index,
                IndexHashes hashes,
                IntSet rangeIndexes,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
                CursorContext cursorContext,
                BlockCachedStoreCursors storeCursors) {

            var entityType = index.schema().entityType();
            var isNodeIndex = entityType == EntityType.NODE;

            try (var reader =
                            context.indexAccessors.accessorFor(index).newAllEntriesValueReader(1, cursorContext)[0];
                    var nodeCursor = context.cursorFactory.allocateNodeCursor(
                            cursorContext, storeCursors, context.memoryTracker);
                    var relationshipCursor = context.cursorFactory.allocateRelationshipScanCursor(
                            cursorContext, storeCursors, context.memoryTracker);
                    var propertyCursor = context.cursorFactory.allocatePropertyCursor(
                            cursorContext, storeCursors, EmptyMemoryTracker.INSTANCE); ) {

                var relationshipIdMapRecord = new RelationshipIdMapRecord();
                var properties = IntObjectMaps.mutable.<Value>empty();
                var selection = PropertySelection.selection(index.schema().getPropertyIds());
                // One cursor of the matching kind is reused for every entry through single().
                StorageEntityScanCursor entityCursor = isNodeIndex ? nodeCursor : relationshipCursor;

                while (reader.hasNext()) {
                    long entityId = reader.next();

                    long nodeId =
                            nodeIdForRangeIndex(entityId, entityType, storeCursors, relationshipIdMapRecord);
                    // Entries outside the queued ranges are skipped without touching the store,
                    // using the same node bucketing as both hash sides.
                    if (rangeIndexes.contains(hashes.rangeIndex(nodeId))) {
                        entityCursor.single(entityId);
                        boolean existsInStore = false;
                        if (entityCursor.next()) {
                            readProperties(entityCursor, propertyCursor, properties, selection);
                            var relevantValues = entityIntersectionWithSchema(
                                    isNodeIndex ? nodeCursor.labels() : new int[] {relationshipCursor.type()},
                                    properties,
                                    index);
                            if (relevantValues != null) {
                                // Compared with Arrays.equals against store values in schema
                                // property order, so a value in a different position counts as a
                                // mismatch.
                                Value[] indexValues = reader.values();

                                if (indexValues != null) {
                                    if (Arrays.equals(indexValues, relevantValues)) {
                                        // This value was found in the store properly
                                        existsInStore = true;
                                    }
                                } else {
                                    // this entity is saved in index without values, just assume it's fine
                                    existsInStore = true;
                                }
                            }
                        }

                        if (!existsInStore) {
                            context.logError(
                                    inconsistencies.get(BlockConsistencyChecker.InconsistencyType.INDEX),
                                    "Found index entry for `%s` in index '%s', but with mismatching store values",
                                    BlockConsistencyChecker.EntityType.fromPublicApi(entityType)
                                            .x1WithId(entityId),
                                    index.getName());
                        }
                    }
                }
            }
        }

        /**
         * Clearing first keeps the previous entity's values out of the map. Only properties in the
         * selection are loaded.
         */
        private static void readProperties(
                StorageEntityCursor entityCursor,
                BlockPropertyCursor propertyCursor,
                MutableIntObjectMap<Value> properties,
                PropertySelection propertySelection) {
            properties.clear();
            entityCursor.properties(propertyCursor, propertySelection);
            while (propertyCursor.next()) {
                properties.put(propertyCursor.propertyKey(), propertyCursor.propertyValue());
            }
        }
    }

    /**
     * Reports two entities with equal indexed values. When the owning constraint is unknown, a
     * placeholder replaces its description.
     */
    private void reportUniquenessConstraintViolation(
            BlockConsistencyChecker.SimpleStatistics.Map inconsistencies,
            ConstraintDescriptor constraint,
            BlockConsistencyChecker.EntityType blockEntityType,
            long prevEntityId,
            long entityId) {
        context.logError(
                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.CONSTRAINT_VIOLATION),
                "Entities `%s` and `%s` violate property uniqueness constraint set by constraint '%s'",
                blockEntityType.withId(prevEntityId),
                blockEntityType.withId(entityId),
                constraint != null ? constraint.userDescription(context.tokenHolders) : "<Owning constraint not found>");
    }

    /**
     * Looks for the uniqueness constraint that owns this index by index ID. Exactly one candidate
     * is required; zero or several give an empty result.
     */
    private Optional<ConstraintDescriptor> findConstraintForUniquenessIndex(IndexDescriptor index) {
        List<IndexBackedConstraintDescriptor> candidates = StreamSupport.stream(
                        context.schemaCache.constraints().spliterator(), false)
                .filter(ConstraintDescriptor::enforcesUniqueness)
                .filter(ConstraintDescriptor::isIndexBackedConstraint)
                .map(ConstraintDescriptor::asIndexBackedConstraint)
                .filter(IndexBackedConstraintDescriptor::hasOwnedIndexId)
                .filter(c -> c.ownedIndexId() == index.getId())
                .toList();
        if (candidates.size() == 1) {
            return Optional.of(candidates.get(0));
        }
        return Optional.empty();
    }

    /**
     * Returns the entity's values for the index's properties in schema order, or null when the
     * entity does not belong in the index. A missing or rejected value disqualifies the entity,
     * unless the schema matches PARTIAL_ANY_TOKEN, where it becomes NO_VALUE. Example: for schema
     * properties [5, 7] and an entity with only 5 set, a normal schema gives null and a partial
     * one gives [v5, NO_VALUE], subject to the final tuple check.
     */
    private static Value[] entityIntersectionWithSchema(
            int[] entityTokens, IntObjectMap<Value> values, IndexDescriptor index) {
        var schema = index.schema();
        if (!schema.isAffected(entityTokens)) {
            return null;
        }

        IndexCapability capability = index.getCapability();
        boolean noValueIsValid = schema.schemaPatternMatchingType() == SchemaPatternMatchingType.PARTIAL_ANY_TOKEN;
        int[] propertyKeyIds = schema.getPropertyIds();
        var matched = new Value[propertyKeyIds.length];
        for (int i = 0; i < propertyKeyIds.length; i++) {
            // The value goes through ensureEagerlyRead before any acceptance test, hashing or
            // comparison uses it.
            var value = PropertyValueFormat.ensureEagerlyRead(values.get(propertyKeyIds[i]), EmptyMemoryTracker.INSTANCE);
            if (value == null || !capability.areValuesAccepted(value)) {
                if (noValueIsValid) {
                    value = Values.NO_VALUE;
                } else {
                    return null;
                }
            }
            matched[i] = value;
        }
        // The capability also judges the complete tuple, even after accepting every single value.
        return capability.areValuesAccepted(matched) ? matched : null;
    }

    /**
     * Per-thread state for one node range [fromNodeId, toNodeId). It holds the thread's hash
     * partitions, a scratch relationship ID map record and, in the sparse stage, lookup index
     * iterators advanced in step with the visited nodes. Closing it reports lookup entries that no
     * visited node matched.
     */
    static class VisitorResource implements AutoCloseable {
        final PrefetchingResourceIterator<EntityTokens> nodeLabelIndexIterator;
        final PrefetchingResourceIterator<EntityTokens> relTypeIndexIterator;
        /**
         * A scratch record reused for every relationship ID map read on this thread.
         */
        final RelationshipIdMapRecord relationshipIdMapRecord = new RelationshipIdMapRecord();
        final IndexHashes hashesForLargeIndexes;
        final IndexHashes hashesForSmallIndexes;
        private final BlockConsistencyChecker.Context context;
        private final long fromNodeId;
        private final long toNodeId;

        VisitorResource(
                BlockConsistencyChecker.Context context,
                CursorContext cursorContext,
                boolean denseStage,
                long fromNodeId,
                long toNodeId,
                IndexHashes hashesForLargeIndexes,
                IndexHashes hashesForSmallIndexes) {
            this.context = context;
            this.fromNodeId = fromNodeId;
            this.toNodeId = toNodeId;
            // The dense stage does no token lookup checks, so it opens no lookup index readers.
            if (denseStage) {
                this.nodeLabelIndexIterator = null;
                this.relTypeIndexIterator = null;
            } else {
                this.nodeLabelIndexIterator =
                        tokensIterator(context.indexAccessors.nodeLabelIndex(), fromNodeId, toNodeId, cursorContext);
                this.relTypeIndexIterator = tokensIterator(
                        context.indexAccessors.relationshipTypeIndex(), fromNodeId, toNodeId, cursorContext);
            }
            this.hashesForLargeIndexes = hashesForLargeIndexes;
            this.hashesForSmallIndexes = hashesForSmallIndexes;
        }

        @Override
        public void close() throws Exception {
            // Leftover ranges must be reported before the iterators are closed, because reporting
            // peeks at them.
            try (var inconsistencies = context.inconsistencies()) {
                reportRemainingTokenLookupIndexInconsistencies(BlockConsistencyChecker.EntityType.NODE, inconsistencies);
                reportRemainingTokenLookupIndexInconsistencies(
                        BlockConsistencyChecker.EntityType.RELATIONSHIP, inconsistencies);
            }
            IOUtils.closeAll(nodeLabelIndexIterator, relTypeIndexIterator);
        }

        private static PrefetchingResourceIterator<EntityTokens> tokensIterator(
                IndexAccessor accessor, long fromNodeId, long toNodeId, CursorContext cursorContext) {
            // A missing lookup index disables that check: a null iterator makes the check methods
            // and the close-time reporting return immediately.
            if (accessor == null) {
                return null;
            }
            var tokens = accessor.newAllEntriesTokenReader(fromNodeId, toNodeId, cursorContext);
            var iterator = tokens.iterator();
            return new PrefetchingResourceIterator<>() {
                @Override
                protected EntityTokens fetchNextOrNull() {
                    return iterator.hasNext() ? new EntityTokens(iterator.next()) : null;
                }

                @Override
                public void close() {
                    IOUtils.closeAllUnchecked(tokens);
                }
            };
        }

        /**
         * Merge-walks the lookup ranges against ascending node IDs. Ranges wholly below the node
         * are finished, so their unvisited entities are reported and the range is dropped. A
         * covering range is compared and kept for later nodes, and a range above the node means it
         * has no index entry. Example: for ranges [0,64) and [128,192), node 70 drains the first
         * range and stops at the second, so its labels are reported missing.
         */
        void nodeTokenIndexCheckForEntity(
                long entity, int[] tokens, BlockConsistencyChecker.SimpleStatistics.Map inconsistencies) {
            if (nodeLabelIndexIterator == null) {
                return;
            }

            // Nodes are assumed to arrive in ascending ID order; a node arriving after its range
            // was dropped would be reported as missing.
            while (nodeLabelIndexIterator.hasNext()) {
                var tokenRange = nodeLabelIndexIterator.peek();
                if (tokenRange.covers(entity)) {
                    var indexTokens = tokenRange.tokens(entity);
                    if (!Arrays.equals(tokens, indexTokens)) {
                        context.logError(
                                inconsistencies.get(BlockConsistencyChecker.InconsistencyType.LABEL_TOKEN_STORE),
                                "The %s indexed tokens for `%s` did not match those found in the %s: %s vs. %s",
                                BlockConsistencyChecker.EntityType.NODE.toString(),
                                BlockConsistencyChecker.EntityType.NODE.x1WithId(entity),
                                BlockConsistencyChecker.StoreType.NODE.store(),
                                Arrays.toString(indexTokens),
                                Arrays.toString(tokens));
                    }
                    return;
                } else if (tokenRange.isBelow(entity)) {
                    reportAdditionalIndexEntities(
                            tokenRange, BlockConsistencyChecker.EntityType.NODE, inconsistencies);
                    nodeLabelIndexIterator.next();
                    continue;
                } else {
                    break;
                }
            }

            // Reached when no range covers the node. A node without labels needs no index entry,
            // so only a non-empty label set is an inconsistency, counted once per label.
            if (tokens.length > 0) {
                context.logError(
                        inconsistencies.get(BlockConsistencyChecker.InconsistencyType.LABEL_TOKEN_STORE),
                        tokens.length,
                        "The %s tokens %s for `%s` were not found in the %s",
                        BlockConsistencyChecker.EntityType.NODE.toString(),
                        Arrays.toString(tokens),
                        BlockConsistencyChecker.EntityType.NODE.x1WithId(entity),
                        BlockConsistencyChecker.StoreType.LABEL_INDEX.store());
            }
        }

        /**
         * The same merge walk as for labels, applied per node to relationship types. The indexed
         * types must include every outgoing type, which is always an error otherwise. They must
         * also not include types the node lacks, which is a warning for stores created before
         * V516_ROLLOUT_COMPLETION.
         */
        void relationshipTokenIndexCheckForEntity(
                long entity,
                int[] tokens,
                int[] outgoingTokens,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies) {
            if (relTypeIndexIterator == null) {
                return;
            }

            while (relTypeIndexIterator.hasNext()) {
                var tokenRange = relTypeIndexIterator.peek();
                if (tokenRange.covers(entity)) {
                    var indexTokens = tokenRange.tokens(entity);

                    if (!IntSets.immutable.of(indexTokens).containsAll(outgoingTokens)) {
                        // This is an actual inconsistency, no matter when the store was created
                        context.logError(
                                inconsistencies.get(
                                        BlockConsistencyChecker.InconsistencyType.RELATIONSHIP_TYPE_TOKEN_STORE),
                                "The %s indexed tokens for `%s` are not a superset of the outgoing relationship types found in the %s: %s vs. %s",
                                BlockConsistencyChecker.EntityType.RELATIONSHIP.toString(),
                                BlockConsistencyChecker.EntityType.NODE.x1WithId(entity),
                                BlockConsistencyChecker.StoreType.RELATIONSHIP.store(),
                                Arrays.toString(indexTokens),
                                Arrays.toString(outgoingTokens));
                    } else if (!IntSets.immutable.of(tokens).containsAll(indexTokens)) {
                        logPreV516LookupIndexLeftover(
                                inconsistencies.get(
                                        BlockConsistencyChecker.InconsistencyType.RELATIONSHIP_TYPE_TOKEN_STORE),
                                "The %s indexed tokens for `%s` are not a subset of the relationship types found in the %s: %s vs. %s",
                                BlockConsistencyChecker.EntityType.RELATIONSHIP.toString(),
                                BlockConsistencyChecker.EntityType.NODE.x1WithId(entity),
                                BlockConsistencyChecker.StoreType.RELATIONSHIP.store(),
                                Arrays.toString(indexTokens),
                                Arrays.toString(tokens));
                    }
                    return;
                } else if (tokenRange.isBelow(entity)) {
                    reportAdditionalIndexEntities(
                            tokenRange, BlockConsistencyChecker.EntityType.RELATIONSHIP, inconsistencies);
                    relTypeIndexIterator.next();
                } else {
                    break;
                }
            }

            // With no covering range, only outgoing types count as missing, since the index
            // entries only have to cover those.
            if (outgoingTokens.length > 0) {
                context.logError(
                        inconsistencies.get(BlockConsistencyChecker.InconsistencyType.RELATIONSHIP_TYPE_TOKEN_STORE),
                        outgoingTokens.length,
                        "The %s tokens %s for `%s` were not found in the %s",
                        BlockConsistencyChecker.EntityType.RELATIONSHIP.toString(),
                        Arrays.toString(outgoingTokens),
                        BlockConsistencyChecker.EntityType.NODE.x1WithId(entity),
                        BlockConsistencyChecker.StoreType.RELATIONSHIP_TYPE_INDEX.store());
            }
        }

        /**
         * Each leftover is counted under the lookup inconsistency type for its kind. The entity is
         * always shown as a node, because both lookup walks here are keyed by node ID.
         */
        private void reportAdditionalIndexEntities(
                EntityTokens tokenRange,
                BlockConsistencyChecker.EntityType type,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies) {
            // Reports entities that have tokens in the token lookup index but were not visited in the store.
            var isNode = type == BlockConsistencyChecker.EntityType.NODE;
            var entityStoreType =
                    isNode ? BlockConsistencyChecker.StoreType.NODE : BlockConsistencyChecker.StoreType.RELATIONSHIP;
            var tokenStoreType = isNode
                    ? BlockConsistencyChecker.StoreType.LABEL_INDEX
                    : BlockConsistencyChecker.StoreType.RELATIONSHIP_TYPE_INDEX;
            var inconsistencyType = isNode
                    ? BlockConsistencyChecker.InconsistencyType.LABEL_TOKEN_STORE
                    : BlockConsistencyChecker.InconsistencyType.RELATIONSHIP_TYPE_TOKEN_STORE;

            // Only leftovers in [fromNodeId, toNodeId) are reported by this resource.
            var iterator = tokenRange.additionalIndexTokens(fromNodeId, toNodeId).longIterator();
            while (iterator.hasNext()) {
                long nodeId = iterator.next();
                var statistics = inconsistencies.get(inconsistencyType);

                var message = "%s tokens for the entity `%s` were found in the %s but were not present in the %s";
                var arguments = new Object[] {
                    type.toString(),
                    BlockConsistencyChecker.EntityType.NODE.x1WithId(nodeId),
                    tokenStoreType.store(),
                    entityStoreType.store()
                };
                if (isNode) {
                    context.logError(statistics, message, arguments);
                } else {
                    // Relationship type lookup index entries may be leftovers in stores created before 5.16.
                    logPreV516LookupIndexLeftover(statistics, message, arguments);
                }
            }
        }

        /**
         * Chooses between a warning and an error by comparing the store's creation time with
         * V516_ROLLOUT_COMPLETION. It is used both for unexpected indexed types and for leftover
         * relationship type entries.
         */
        private void logPreV516LookupIndexLeftover(
                BlockConsistencyChecker.SimpleStatistics statistics, String format, Object... arguments) {
            if (context.storeCreationTime() < V516_ROLLOUT_COMPLETION) {
                // Stores created before this point may contain such leftovers, so report them as warnings
                context.logWarning(statistics, format, arguments);
            } else {
                context.logError(statistics, format, arguments);
            }
        }

        /**
         * Drains the ranges still ahead of the iterator at close, past the last visited node, and
         * reports their unvisited entities.
         */
        private void reportRemainingTokenLookupIndexInconsistencies(
                BlockConsistencyChecker.EntityType entityType,
                BlockConsistencyChecker.SimpleStatistics.Map inconsistencies) {
            var lookup =
                    entityType == BlockConsistencyChecker.EntityType.NODE ? nodeLabelIndexIterator : relTypeIndexIterator;
            if (lookup == null) {
                return;
            }

            // The range peek() returns may be a covering range whose visited entities were already
            // removed, so only its unvisited leftovers are reported.
            while (lookup.hasNext()) {
                reportAdditionalIndexEntities(lookup.peek(), entityType, inconsistencies);
                lookup.next();
            }
        }
    }

    // First or last entry of an index partition, used to check uniqueness across partition boundaries.
    private record PartitionSeamData(Value[] values, long entityId, long dataHash) {}
}
