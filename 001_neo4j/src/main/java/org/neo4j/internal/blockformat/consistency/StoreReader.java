/*
 * Checks the block-format record stores and feeds every record to the registered visitors. It
 * works in stages that each finish before the next starts. First, parallel id ranges read each
 * node's small (x1) node and relationships records plus their dynamic (xd) records. Next, dense
 * nodes are read in batches. Then the observed huge-entity counts are compared with the huge
 * entity store. Last, the relationship id map is read. Each worker owns a VisitorContext holding
 * cursors, a reusable buffer and per-visitor thread-local resources, and closes it when done.
 * Shared state is limited to the atomic counters, the synchronized statistics merge and the
 * visitor list, which worker threads read without locking.
 */
package org.neo4j.internal.blockformat.consistency;

import static java.lang.Math.toIntExact;
import static org.eclipse.collections.impl.tuple.primitive.PrimitiveTuples.pair;
import static org.neo4j.graphdb.Direction.INCOMING;
import static org.neo4j.graphdb.Direction.OUTGOING;
import static org.neo4j.internal.blockformat.NodeRelsFormat.relationshipX1DataHeaderMayHaveDense;
import static org.neo4j.internal.blockformat.NodeRelsFormat.x1RelTypeFilterPosition;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.ContextTag.STORE_READER_DENSE;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.ContextTag.STORE_READER_MAPPED;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.ContextTag.STORE_READER_X1XD;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.EntityType.NODE;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.EntityType.RELATIONSHIP;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.DENSE_RELATIONSHIP_STORE;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.UNEXPECTED_EXCEPTION;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.StoreType.DENSE_DEGREES;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.StoreType.DYNAMIC_NODE;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.StoreType.DYNAMIC_RELATIONSHIP;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.StoreType.HUGE_ENTITY;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.LABEL;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.PROPERTY_KEY;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType.RELATIONSHIP_TYPE;
import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.checkConsistencyCheckable;
import static org.neo4j.internal.blockformat.consistency.StoreReader.Visitor.Stage.DENSE;
import static org.neo4j.internal.blockformat.consistency.StoreReader.Visitor.Stage.MAPPED;
import static org.neo4j.internal.blockformat.consistency.StoreReader.Visitor.Stage.SPARSE;
import static org.neo4j.internal.helpers.collection.LongRange.range;
import static org.neo4j.internal.helpers.progress.ProgressMonitorFactory.NONE;
import static org.neo4j.internal.helpers.progress.ProgressMonitorFactory.mapped;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.collections.api.factory.primitive.IntLists;
import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.api.tuple.primitive.IntObjectPair;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;
import org.eclipse.collections.impl.factory.primitive.IntSets;
import org.neo4j.consistency.checking.ConsistencyCheckIncompleteException;
import org.neo4j.consistency.checking.ConsistencyCheckMonitor;
import org.neo4j.function.ThrowingAction;
import org.neo4j.index.internal.gbptree.DataTreeNotFoundException;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.DynamicRecord;
import org.neo4j.internal.blockformat.DynamicStore;
import org.neo4j.internal.blockformat.LabelsFormat;
import org.neo4j.internal.blockformat.MutableProperties;
import org.neo4j.internal.blockformat.NodeFormat;
import org.neo4j.internal.blockformat.NodeRelsFormat;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.internal.blockformat.RelationshipIdMapRecord;
import org.neo4j.internal.blockformat.RelationshipTypeBloomFilter;
import org.neo4j.internal.blockformat.SharedStore;
import org.neo4j.internal.blockformat.SparseRelationshipsFormat;
import org.neo4j.internal.blockformat.TrackedReusableBlockByteBuffer;
import org.neo4j.internal.blockformat.X1Record;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.ContextTag;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.EntityType;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.SimpleStatistics;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.StoreType;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.TokenType;
import org.neo4j.internal.blockformat.dense.DenseRelationshipStore.DenseRelationshipVisitor;
import org.neo4j.internal.blockformat.huge.HugeEntityStore.HugeEntityVisitor;
import org.neo4j.internal.blockformat.huge.HugeEntityStore.HugeProperties;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.Degrees;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.values.storable.Value;

/**
 * Reads and visits record stores: "local" (x1+xd) and "global" (mapped relationships and dense nodes).
 */
class StoreReader {
    /**
     * Number of dense node ids requested per batch from visitAllDenseNodesBatched; each batch
     * becomes one readDense task on the dense executor.
     */
    private static final int DENSE_NODE_BATCH_SIZE = 100;

    /**
     * Shared source of stores, token holders, parallel execution, cancellation, progress monitors
     * and error logging for every stage.
     */
    private final Context context;
    /**
     * Visitors are called in the order they were added, for every record of every stage. The list
     * is a plain ArrayList iterated by worker threads, so add belongs before readStores.
     */
    private final List<Visitor> visitors = new ArrayList<>();
    /**
     * Summed from the per-partition counts of the x1/xd stage. It counts nodes whose relationships
     * header may have dense relationships, and it sizes the "Read dense" progress part.
     */
    private final AtomicLong numDenseNodes = new AtomicLong();
    /**
     * Incremented once for each in-use node whose x1 header flags offloaded properties, then
     * compared with the node count HugeEntityCountsVisitor reports.
     */
    private final AtomicLong numObservedHugeNodes = new AtomicLong();
    /**
     * Incremented only when an offloaded relationship is seen from its outgoing side, so each
     * relationship adds one even though both endpoints list it.
     */
    private final AtomicLong numObservedHugeRelationships = new AtomicLong();

    StoreReader(Context context) {
        this.context = context;
    }

    /**
     * Read into {@link #context} using added {@link #visitors}.
     */
    void readStores() throws ConsistencyCheckIncompleteException {
        // The x1/xd stage adds into numDenseNodes with addAndGet, so it starts again from zero
        // here.
        reset();
        // The huge entity store is checked as a whole before any entity reads properties or labels
        // from it; no progress is reported for this step.
        checkConsistencyCheckable(
                InconsistencyType.HUGE_ENTITY_STORE,
                context.stores.hugeEntityStore,
                context,
                NONE);

        // Shared by every stage. Workers fill private MutableEntityStatistics instances and merge
        // them in through the synchronized addFrom, and the merged total is reported once at the
        // end.
        MutableEntityStatistics globalEntityStatistics = new MutableEntityStatistics();
        var x1XdTag = STORE_READER_X1XD;
        // One progress tick per x1 id, so the monitor's total is x1HighId.
        try (var progress = context.createProgressMonitorFor(x1XdTag, context.x1HighId)) {
            // Splits [0, x1HighId) into ranges and gives each range its own readX1XD task; the
            // last flag is not used.
            Collection<ThrowingAction<Exception>> partitions = context.parallelExecution.partition(
                    range(0, context.x1HighId),
                    (from, to, last) -> () -> readX1XD(from, to, progress, globalEntityStatistics));
            // The dense stage below reads numDenseNodes, which is complete only after every x1/xd
            // partition has added its local count.
            context.parallelExecution.run(x1XdTag, partitions);
        }

        var denseTag = STORE_READER_DENSE;
        // Given a ProgressListener give out a group for the checking of the dense store
        // and then a group for this thread to read out the dense nodes.
        int overallDenseProgressResolution = 1_000;
        // The 1,000 units of resolution are split into two halves of 500. One half goes to the
        // dense store check and the other to reading the dense nodes, and the reading half is
        // sized by the dense-node count gathered above.
        try (var progressMonitor = context.createProgressMonitorFor(denseTag, overallDenseProgressResolution);
                var readProgress = mapped(progressMonitor, overallDenseProgressResolution / 2)
                        .singlePart("Read dense", numDenseNodes.get());
                var executor = context.parallelExecution.executor(denseTag);
                var cursorContext = context.createCursorContextFor(denseTag)) {
            // The dense relationship store is checked as a whole, reporting into the first half of
            // the dense progress.
            checkConsistencyCheckable(
                    InconsistencyType.DENSE_RELATIONSHIP_STORE,
                    context.stores.denseStore,
                    context,
                    mapped(progressMonitor, overallDenseProgressResolution / 2));
            // Read once, after the x1/xd stage has finished, and used only to derive the batching
            // threshold.
            var numDenseNodes = this.numDenseNodes.get();
            var numDenseNodesSubmitted = new MutableLong();
            // Example: with 1,050 dense nodes the threshold is 945. After nine batches of 100 the
            // total is 900, which is not past it. The tenth batch brings it to 1,000, which is
            // past it, so the callback returns 1.
            var smallBatchesThreshold = numDenseNodes * 0.9;
            // The callback's return value goes back to visitAllDenseNodesBatched. It is 0 once the
            // check is cancelled, 1 after a multi-node batch pushes the submitted total past the
            // threshold, and DENSE_NODE_BATCH_SIZE otherwise.
            context.stores.denseStore.visitAllDenseNodesBatched(cursorContext, DENSE_NODE_BATCH_SIZE, nodeIds -> {
                // The batch is submitted before the cancellation test, so a batch already handed
                // over is still queued. readDense itself stops after the node during which
                // cancellation is seen.
                executor.submit(() -> readDense(nodeIds, readProgress, globalEntityStatistics));
                if (context.cancelled()) {
                    return 0;
                }
                // Once most of the dense nodes have been submitted, continue with single-node batches.
                if (nodeIds.length > 1 && numDenseNodesSubmitted.addAndGet(nodeIds.length) > smallBatchesThreshold) {
                    return 1;
                }
                return DENSE_NODE_BATCH_SIZE;
            });
        }

        // Verify, at the overall level, that huge nodes and relationships we observed matches up with what the
        // HugeEntityStore knows about.
        try (var cursorContext = context.createCursorContextFor(ContextTag.HUGE_ENTITY_STORE_CHECKER);
                SimpleStatistics.Map inconsistencies = new SimpleStatistics.Map(context.summary)) {
            // Counts the entries the huge entity store holds for node properties and relationship
            // properties, so they can be compared with the atomics filled in by the readers.
            var visitor = new HugeEntityCountsVisitor();
            context.stores.hugeEntityStore.visitEntities(cursorContext, visitor);
            // A node counted here had the offloaded-properties flag in its x1 header, so a
            // mismatch means the flags and the huge store disagree.
            if (visitor.numNodesWithProperties != numObservedHugeNodes.get()) {
                context.logError(
                        inconsistencies.get(InconsistencyType.HUGE_ENTITY_STORE),
                        "Number of nodes marked as being huge (%d) doesn't match the number of nodes in %s (%d)",
                        numObservedHugeNodes.get(),
                        HUGE_ENTITY.store(),
                        visitor.numNodesWithProperties);
            }
            // Each relationship is counted once from its outgoing side, so the total is comparable
            // with the store's per-relationship count.
            if (visitor.numRelationshipsWithProperties != numObservedHugeRelationships.get()) {
                context.logError(
                        inconsistencies.get(InconsistencyType.HUGE_ENTITY_STORE),
                        "Number of relationships marked as being huge (%d)"
                                + " doesn't match the number of relationships in %s (%d)",
                        numObservedHugeRelationships.get(),
                        HUGE_ENTITY.store(),
                        visitor.numRelationshipsWithProperties);
            }
        } catch (IOException e) {
            // An I/O failure while visiting the huge entity store leaves the count check
            // unfinished, so it is raised as an incomplete check instead of being logged as an
            // inconsistency.
            throw new ConsistencyCheckIncompleteException(e);
        }

        // The id map is read up to its high id, so the range also covers ids that are not in use;
        // each of those gets visitUnusedMappedRelationship.
        long numMappedRels = context.stores.relationshipIdMapStore.getHighId();
        try (var progress = context.createProgressMonitorFor(STORE_READER_MAPPED, numMappedRels)) {
            // Same partitioning as the x1/xd stage, but over relationship id map ids, with each
            // range read by readAndVisitMappedRelationships.
            Collection<ThrowingAction<Exception>> partitions = context.parallelExecution.partition(
                    range(0, numMappedRels),
                    (from, to, last) -> () -> readAndVisitMappedRelationships(from, to, progress));
            context.parallelExecution.run(STORE_READER_MAPPED, partitions);
        }

        // The relationship counts are halved inside snapshot, because both endpoints report each
        // relationship.
        context.monitor.entityStatistics(globalEntityStatistics.snapshot());
    }

    private void reset() {
        numDenseNodes.set(0);
    }

    /**
     * Reads node ids [fromNodeId, toNodeId) for one partition. Each id indexes both the x1 node
     * store and the x1 relationships store, and both records are checked against each other. It
     * then reads labels and properties, followed by relationships, and calls the visitors.
     * Dense-node and entity counts stay local until the loop ends, so workers touch the shared
     * counters only once per partition.
     */
    private void readX1XD(
            long fromNodeId, long toNodeId, ProgressListener progress, MutableEntityStatistics globalEntityStatistics) {
        SharedStore x1Store = context.stores.x1Store;
        // Records are allocated once per partition and overwritten for every id, so no record
        // outlives a loop iteration.
        X1Record x1Node = x1Store.node.newRecord();
        X1Record x1Rel = x1Store.relationships.newRecord();
        DynamicRecord xdNode = context.stores.dynamicNodeStore.newRecord();
        DynamicRecord xdRel = context.stores.dynamicRelationshipStore.newRecord();
        var localNumDenseNodes = new MutableLong();
        var entityStatistics = new MutableEntityStatistics();

        // Everything opened here is per-thread and closed when the partition ends, including the
        // visitor thread-local resources held by visitorContext.
        try (SimpleStatistics.Map inconsistencies = new SimpleStatistics.Map(context.summary);
                VisitorContext visitorContext =
                        createVisitorContext(inconsistencies, STORE_READER_X1XD, SPARSE, fromNodeId, toNodeId);
                var progressMonitor = progress.threadLocalReporter()) {
            // Scratch collections reused for every node and relationship. The callees clear them
            // after each visitor call, so they carry nothing from one entity to the next.
            MutableIntObjectMap<Value> propertyValues = IntObjectMaps.mutable.empty();
            var rawPropertyValues = new ArrayList<IntObjectPair<BlockByteBuffer>>();
            MutableIntList relationshipTypes = IntLists.mutable.empty();
            MutableIntList outgoingRelationshipTypes = IntLists.mutable.empty();
            MutableIntList incomingRelationshipTypes = IntLists.mutable.empty();
            MutableLongSet relationshipIds = LongSets.mutable.empty();
            StoreCursors cursors = visitorContext.cursors();
            // The loop stops early on cancellation, but the merges after it still run with the
            // partial counts.
            for (long nodeId = fromNodeId; !context.cancelled() && nodeId < toNodeId; nodeId++) {
                // A read failure counts as not in use. readX1 has already logged it, so the checks
                // below treat it like an unused record.
                boolean x1NodeInUse = readX1(x1Store.node, x1Node, nodeId, StoreType.NODE, cursors, inconsistencies)
                        && x1Node.inUse();
                boolean x1RelInUse = readX1(
                                x1Store.relationships, x1Rel, nodeId, StoreType.RELATIONSHIP, cursors, inconsistencies)
                        && x1Rel.inUse();

                // The inconsistency is charged to the side that believes it is not in use. For
                // example, an in-use node record with an unused relationships record is counted as
                // a RELATIONSHIP inconsistency.
                if (x1NodeInUse != x1RelInUse) {
                    context.logError(
                            inconsistencies.get(
                                    x1NodeInUse ? InconsistencyType.RELATIONSHIP : InconsistencyType.NODE),
                            "`%s` believes it is %s; whereas its corresponding `%s` believes it %s",
                            EntityType.NODE.x1WithId(nodeId),
                            x1NodeInUse ? "in use" : "not in use",
                            EntityType.RELATIONSHIP.x1WithId(nodeId),
                            x1RelInUse ? "is" : "is not");
                }

                // Stays empty when the node record is unused, so relationship visitors for that id
                // then receive no labels.
                int[] labels = {};
                if (x1NodeInUse) {
                    entityStatistics.numNodes++;
                    labels = readAndVisitNodeData(
                            x1Node,
                            xdNode,
                            inconsistencies,
                            cursors,
                            visitorContext,
                            rawPropertyValues,
                            propertyValues,
                            entityStatistics);
                } else {
                    // Called whenever the node record is unused or unreadable, even if the
                    // relationships record for the same id is in use and gets read below.
                    for (var visitor : visitors) {
                        visitor.visitUnusedX1(nodeId, visitorContext);
                    }
                }
                // The relationships record is read on its own in-use flag, independent of the node
                // record, which the mismatch check above has already reported.
                if (x1RelInUse) {
                    readAndVisitRelationshipData(
                            x1Rel,
                            xdRel,
                            inconsistencies,
                            cursors,
                            visitorContext,
                            rawPropertyValues,
                            propertyValues,
                            relationshipTypes,
                            outgoingRelationshipTypes,
                            incomingRelationshipTypes,
                            localNumDenseNodes,
                            labels,
                            relationshipIds,
                            entityStatistics);
                }
                // One tick per id, whether or not either record was in use.
                progressMonitor.add(1);
            }
        }

        // Merged once per partition; the statistics merge is synchronized on the global instance.
        numDenseNodes.addAndGet(localNumDenseNodes.longValue());
        globalEntityStatistics.addFrom(entityStatistics);
    }

    /**
     * Builds the per-worker bundle: a fresh cursor context for the tag, store cursors over it, one
     * thread-local resource per interested visitor, and a reusable buffer. Ownership of all of
     * these passes to the returned VisitorContext, whose close releases them.
     */
    private VisitorContext createVisitorContext(
            SimpleStatistics.Map inconsistencies,
            ContextTag tag,
            Visitor.Stage stage,
            long fromNodeId,
            long toNodeId) {
        CursorContext cursorContext = context.createCursorContextFor(tag);
        BlockCachedStoreCursors storeCursors = new BlockCachedStoreCursors(context.stores, cursorContext);
        return new VisitorContext(
                storeCursors,
                inconsistencies,
                cursorContext,
                createThreadLocalResources(cursorContext, storeCursors, stage, fromNodeId, toNodeId),
                stage,
                context.memoryTracker,
                new TrackedReusableBlockByteBuffer(context.memoryTracker));
    }

    /**
     * Visitors returning null are left out of the map, so threadLocalResource returns null for
     * them.
     */
    private Map<Visitor, AutoCloseable> createThreadLocalResources(
            CursorContext cursorContext, StoreCursors storeCursors, Visitor.Stage stage, long fromNodeId, long toNodeId) {
        Map<Visitor, AutoCloseable> threadLocalResources = new HashMap<>();
        for (Visitor visitor : visitors) {
            AutoCloseable resource = visitor.instantiateThreadLocalResource(
                    cursorContext, storeCursors, stage, fromNodeId, toNodeId);
            if (resource != null) {
                threadLocalResources.put(visitor, resource);
            }
        }
        return threadLocalResources;
    }

    /**
     * Collects a node's labels and properties from its x1 record, the huge entity store and its xd
     * record, logging every conflict between these places. It then hands the result to
     * visitNodeBefore. The labels are returned so the relationship visit for the same id can pass
     * them on. The property collections are cleared before returning, so visitors must copy
     * anything they keep.
     */
    private int[] readAndVisitNodeData(
            X1Record x1,
            DynamicRecord xd,
            SimpleStatistics.Map inconsistencies,
            StoreCursors cursors,
            VisitorContext visitorContext,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            MutableIntObjectMap<Value> propertyValues,
            MutableEntityStatistics entityStatistics) {
        BlockByteBuffer x1Data = x1.data();
        // The x1 data header gives the inline label size, the inline property size and the
        // huge-labels and huge-properties flags.
        short x1Header = NodeFormat.readNodeX1DataHeader(x1Data);
        long xdId = x1.xdId();

        MutableIntList labels = IntLists.mutable.empty();
        int x1LabelsSize = NodeFormat.nodeX1HeaderLabelsSize(x1Header);
        if (x1LabelsSize > 0) {
            // This is x1 labels
            readAndCheckXLabelTokens(x1Data, x1LabelsSize, x1.id(), -1L, inconsistencies, labels);
        }

        // When labels are flagged as huge and are also present inline, the conflict is logged, but
        // both sets are still read and appended to labels.
        boolean hugeLabels = NodeFormat.nodeX1HeaderHasHugeLabels(x1Header);
        if (hugeLabels) {
            if (x1LabelsSize > 0) {
                context.logError(
                        inconsistencies.get(InconsistencyType.NODE),
                        "`%s` is marked as having labels in huge store, but also itself has labels of size %d",
                        NODE.x1WithId(x1.id()),
                        x1LabelsSize);
            }
            // Huge labels are appended after any x1 labels and checked for order only among
            // themselves.
            readAndCheckNodeHugeLabels(x1.id(), xdId, inconsistencies, visitorContext.cursorContext, labels);
        }

        int x1PropertiesSize = NodeFormat.nodeX1HeaderPropertiesSize(x1Header);
        boolean propertiesOffloaded = NodeFormat.nodeX1HeaderHasHugeProperties(x1Header);
        // Entered when there are inline properties, offloaded ones, or both;
        // readAndCheckProperties reads the inline part first and then the huge store.
        if (x1PropertiesSize > 0 || propertiesOffloaded) {
            // The node id serves as both x1Id and entityId, and -1 as xdId means no dynamic record
            // is involved.
            readAndCheckProperties(
                    x1Data,
                    NODE,
                    InconsistencyType.NODE,
                    x1.id(),
                    -1L,
                    x1.id(),
                    inconsistencies,
                    rawPropertyValues,
                    propertyValues,
                    cursors,
                    visitorContext.reusedBuffer,
                    x1PropertiesSize,
                    propertiesOffloaded,
                    visitorContext.cursorContext,
                    entityStatistics::addNumNodeProperties);
        }
        // Counted from the header flag alone, even if the huge store has no such properties. The
        // totals are compared in readStores.
        if (propertiesOffloaded) {
            numObservedHugeNodes.incrementAndGet();
        }

        if (x1.hasXd()) {
            // A failed read and an xd record that is not in use are reported the same way; in
            // either case the xd content is not looked at.
            if (!readXD(context.stores.dynamicNodeStore, xd, xdId, DYNAMIC_NODE, cursors, inconsistencies)
                    || !xd.inUse()) {
                context.logError(
                        inconsistencies.get(InconsistencyType.NODE),
                        "`%s` incorrectly points to `%s`, which %s",
                        NODE.x1WithId(x1.id()),
                        NODE.xdWithId(xdId),
                        "is not in use");
            } else {
                // Visitors learn the xd id and its idSize only after the record is known to be in
                // use, before its content is checked.
                for (var visitor : visitors) {
                    visitor.visitInUseNodeXD(xdId, xd.idSize(), visitorContext);
                }
                var xdHeader = NodeFormat.readNodeXDDataHeader(xd.data());
                // The xd record stores the id of the x1 record that owns it, and the two must
                // point at each other.
                long xdOwnerId = DynamicRecord.readOwnerId(xd.data());
                if (xdOwnerId != x1.id()) {
                    context.logError(
                            inconsistencies.get(InconsistencyType.NODE),
                            "`%s` points to `%s`; however, `%s` believes its owner is `%s`",
                            NODE.x1WithId(x1.id()),
                            NODE.xdWithId(xd.id()),
                            NODE.xdWithId(xd.id()),
                            EntityType.NODE.x1WithId(xdOwnerId));
                }

                int xdLabelsSize = NodeFormat.nodeXDHeaderLabelsSize(xdHeader);
                if (xdLabelsSize > 0) {
                    if (hugeLabels) {
                        context.logError(
                                inconsistencies.get(InconsistencyType.NODE),
                                "`%s` (for `%s`) is marked as having labels in huge store, but also itself has labels of size %d",
                                NODE.xdWithId(xdId),
                                NODE.x1WithId(x1.id()),
                                xdLabelsSize);
                    }
                    // When labels exist both inline in x1 and in xd, only the conflict is logged
                    // and the xd labels are left unread.
                    if (x1LabelsSize > 0) {
                        context.logError(
                                inconsistencies.get(InconsistencyType.NODE),
                                "`%s` is claiming to have labels stored in both a small and a dynamic record, `%s`",
                                NODE.x1WithId(x1.id()),
                                NODE.xdWithId(xd.id()));
                    } else {
                        readAndCheckXLabelTokens(xd.data(), xdLabelsSize, x1.id(), xd.id(), inconsistencies, labels);
                    }
                }

                int xdPropertiesSize = NodeFormat.nodeXDHeaderPropertiesSize(xdHeader);
                if (xdPropertiesSize > 0) {
                    // Same rule as labels: inline x1 properties take precedence, and xd properties
                    // are read only when x1 has none.
                    if (x1PropertiesSize > 0) {
                        context.logError(
                                inconsistencies.get(InconsistencyType.NODE),
                                "`%s` is claiming to have properties stored in both a small and a dynamic record, `%s`",
                                NODE.x1WithId(x1.id()),
                                NODE.xdWithId(xd.id()));
                    } else {
                        // offloaded is false because the huge-store properties were already read
                        // from the x1 header flag above.
                        readAndCheckProperties(
                                xd.data(),
                                NODE,
                                InconsistencyType.NODE,
                                x1.id(),
                                xd.id(),
                                x1.id(),
                                inconsistencies,
                                rawPropertyValues,
                                propertyValues,
                                cursors,
                                visitorContext.reusedBuffer,
                                xdPropertiesSize,
                                false,
                                visitorContext.cursorContext,
                                entityStatistics::addNumNodeProperties);
                    }
                }
            }
        }

        // Labels are kept in read order (x1, then huge, then xd). visitNodeBefore receives both
        // the raw buffers and the decoded values, keyed by property key.
        var labelsArray = labels.toArray();
        for (var visitor : visitors) {
            visitor.visitNodeBefore(x1.id(), labelsArray, rawPropertyValues, propertyValues, visitorContext);
        }
        propertyValues.clear();
        rawPropertyValues.clear();
        return labelsArray;
    }

    /**
     * Reads the relationships side of one node id. The dense relationship types come first, from
     * the degrees store, when the x1 header allows dense relationships. The sparse groups in the
     * x1 record or its xd record follow. Types from both sources are gathered into the shared
     * lists, and the visitors are called per relationship and once with visitNodeAfter. The lists
     * and the id set are reused across nodes, so they are cleared first.
     */
    private void readAndVisitRelationshipData(
            X1Record x1,
            DynamicRecord xd,
            SimpleStatistics.Map inconsistencies,
            StoreCursors cursors,
            VisitorContext visitorContext,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            MutableIntObjectMap<Value> propertyValues,
            MutableIntList relationshipTypes,
            MutableIntList outgoingRelationshipTypes,
            MutableIntList incomingRelationshipTypes,
            MutableLong localNumDenseNodes,
            int[] labels,
            MutableLongSet relationshipIds,
            MutableEntityStatistics entityStatistics) {
        long x1Id = x1.id();
        BlockByteBuffer x1Data = x1.data();
        byte x1Header = NodeRelsFormat.readRelationshipX1DataHeader(x1Data);
        int x1RelsSize = NodeRelsFormat.relationshipX1HeaderRelationshipsSize(x1Header);
        long xdId = x1.xdId();

        // A non-null filter marks a node whose header allows dense relationships; the sparse
        // reader later checks that no sparse type is in this filter.
        RelationshipTypeBloomFilter filter = createFilterFromX1(x1Header, x1Data);

        relationshipTypes.clear();
        outgoingRelationshipTypes.clear();
        incomingRelationshipTypes.clear();
        relationshipIds.clear();
        int denseTypeCount = 0;
        if (filter != null) {
            // Counted as soon as the header allows dense relationships, even if loading its types
            // fails below.
            localNumDenseNodes.increment();
            try {
                // Dense types are added first, sorted and unique, so the lists start with dense
                // types and the sparse types are appended after them.
                loadTypesFromDegreeStore(x1Id, relationshipTypes, outgoingRelationshipTypes, incomingRelationshipTypes);
                // Remembers how many entries came from the dense side, so the duplicate check can
                // tell whether both sources added types.
                denseTypeCount = relationshipTypes.size();
            } catch (IOException e) {
                // The failure is logged, not rethrown; the node still gets its sparse
                // relationships read and visitNodeAfter called.
                context.logError(
                        inconsistencies.get(UNEXPECTED_EXCEPTION),
                        "There has been an exception whilst trying to read the %s: %s",
                        DENSE_DEGREES.store(),
                        e);
            }
        }

        // When both x1 and xd claim relationships, the x1 ones are skipped and the xd ones below
        // are still read.
        if (x1RelsSize > 0) {
            if (x1.hasXd()) {
                context.logError(
                        inconsistencies.get(InconsistencyType.RELATIONSHIP),
                        "`%s` is claiming to have relationships stored in both a small and a dynamic record, `%s`",
                        RELATIONSHIP.x1WithId(x1Id),
                        RELATIONSHIP.xdWithId(x1.xdId()));
            } else {
                // -1 as xdId marks relationships that come from the x1 record itself.
                readCheckAndVisitSparseRelationships(
                        x1Data,
                        x1RelsSize,
                        x1Id,
                        -1,
                        filter,
                        inconsistencies,
                        rawPropertyValues,
                        propertyValues,
                        relationshipTypes,
                        outgoingRelationshipTypes,
                        incomingRelationshipTypes,
                        cursors,
                        visitorContext,
                        relationshipIds,
                        labels,
                        entityStatistics);
            }
        }

        if (x1.hasXd()) {
            // As for nodes, a failed read and an unused xd record are both reported as an xd
            // record that is not in use.
            if (!readXD(context.stores.dynamicRelationshipStore, xd, xdId, DYNAMIC_RELATIONSHIP, cursors, inconsistencies)
                    || !xd.inUse()) {
                context.logError(
                        inconsistencies.get(InconsistencyType.RELATIONSHIP),
                        "`%s` incorrectly points to `%s`, which %s",
                        RELATIONSHIP.x1WithId(x1Id),
                        RELATIONSHIP.xdWithId(xdId),
                        "is not in use");
            } else {
                for (var visitor : visitors) {
                    visitor.visitInUseRelationshipsXD(xdId, xd.idSize(), visitorContext);
                }

                var xdHeader = NodeRelsFormat.readRelationshipXDDataHeader(xd.data());
                long xdOwnerId = DynamicRecord.readOwnerId(xd.data());
                // The xd record must name this x1 id as its owner; a mismatch is logged and the
                // record is still read.
                if (xdOwnerId != x1Id) {
                    context.logError(
                            inconsistencies.get(InconsistencyType.RELATIONSHIP),
                            "`%s` points to `%s`; however, `%s` believes its owner is `%s`",
                            RELATIONSHIP.x1WithId(x1Id),
                            RELATIONSHIP.xdWithId(xd.id()),
                            RELATIONSHIP.xdWithId(xd.id()),
                            RELATIONSHIP.x1WithId(xdOwnerId));
                }

                int xdRelsSize = NodeRelsFormat.relationshipXDHeaderRelationshipsSize(xdHeader);
                // The relationship ids seen in x1 are not cleared here, so a duplicate across x1
                // and xd would also be reported.
                if (xdRelsSize > 0) {
                    readCheckAndVisitSparseRelationships(
                            xd.data(),
                            xdRelsSize,
                            x1Id,
                            xd.id(),
                            filter,
                            inconsistencies,
                            rawPropertyValues,
                            propertyValues,
                            relationshipTypes,
                            outgoingRelationshipTypes,
                            incomingRelationshipTypes,
                            cursors,
                            visitorContext,
                            relationshipIds,
                            labels,
                            entityStatistics);
                }
            }
        }

        // The sparse reader already rejects repeats within one record, so repeats can only arise
        // between dense and sparse types. Example: dense [2, 5] plus sparse [5] gives [2, 5, 5],
        // which is flagged.
        if (denseTypeCount > 0 && denseTypeCount < relationshipTypes.size()) {
            checkForDuplicateRelationshipTypes(x1Id, relationshipTypes, inconsistencies);
        }

        // For a dense node the type lists include its dense types, so visitors see every type the
        // node has.
        for (var visitor : visitors) {
            visitor.visitNodeAfter(
                    x1Id, relationshipTypes, outgoingRelationshipTypes, incomingRelationshipTypes, labels, visitorContext);
        }
    }

    /**
     * Sorts a copy of the types so that any repeat lands next to its twin. Only one error is
     * logged, carrying the whole sorted list.
     */
    private void checkForDuplicateRelationshipTypes(
            long x1Id, IntList relationshipTypes, SimpleStatistics.Map inconsistencies) {
        int[] sortedTypes = relationshipTypes.toSortedArray();
        for (int i = 1; i < sortedTypes.length; i++) {
            if (sortedTypes[i] == sortedTypes[i - 1]) {
                context.logError(
                        inconsistencies.get(InconsistencyType.RELATIONSHIP_TYPE),
                        "The %s tokens for `%s` found in the %s contain duplicates: %s",
                        RELATIONSHIP.toString(),
                        NODE.x1WithId(x1Id),
                        StoreType.RELATIONSHIP.store(),
                        Arrays.toString(sortedTypes));
                break;
            }
        }
    }

    /**
     * Returns null when the header rules out dense relationships. Otherwise it deserializes the
     * Bloom filter from its header-derived position. The buffer position is restored afterwards,
     * so reads from x1Data that follow start where they would have without the filter.
     */
    private RelationshipTypeBloomFilter createFilterFromX1(byte x1Header, BlockByteBuffer data) {
        if (!relationshipX1DataHeaderMayHaveDense(x1Header)) {
            return null;
        }
        int start = data.position();
        int filterStart = x1RelTypeFilterPosition(x1Header);
        RelationshipTypeBloomFilter filter = RelationshipTypeBloomFilter.empty(
                        context.stores.recordSizes.relationshipTypeBloomFilterNumLongs)
                .deserialize(data.position(filterStart));
        data.position(start);
        return filter;
    }

    /**
     * Builds sorted, unique type lists from the degrees store for one dense node. It uses its own
     * cursor context, closed when the call ends. The sets remove repeats across the degree entries
     * before the sorted arrays are appended to the caller's lists.
     */
    private void loadTypesFromDegreeStore(
            long x1Id,
            MutableIntList relationshipTypes,
            MutableIntList outgoingRelationshipTypes,
            MutableIntList incomingRelationshipTypes)
            throws IOException {
        try (CursorContext cursorContext = context.createCursorContextFor(STORE_READER_DENSE)) {
            MutableIntSet uniqueTypes = IntSets.mutable.empty();
            MutableIntSet uniqueOutgoingTypes = IntSets.mutable.empty();
            MutableIntSet uniqueIncomingTypes = IntSets.mutable.empty();
            context.stores.relationshipDegreesStore.degrees(x1Id, new Degrees.Mutator() {
                @Override
                public boolean add(int type, long outgoing, long incoming, long loop) {
                    // A loop counts as both outgoing and incoming. For example, type 3 with
                    // outgoing 0, incoming 0 and loop 2 lands in all three sets.
                    if (outgoing > 0 || loop > 0) {
                        uniqueOutgoingTypes.add(type);
                    }
                    if (incoming > 0 || loop > 0) {
                        uniqueIncomingTypes.add(type);
                    }
                    if (outgoing > 0 || loop > 0 || incoming > 0) {
                        uniqueTypes.add(type);
                    }
                    // Returns false once the check has been cancelled.
                    return !context.cancelled();
                }

                public boolean isSplit() {
                    return true;
                }
            }, cursorContext);
            relationshipTypes.addAll(uniqueTypes.toSortedArray());
            outgoingRelationshipTypes.addAll(uniqueOutgoingTypes.toSortedArray());
            incomingRelationshipTypes.addAll(uniqueIncomingTypes.toSortedArray());
        }
    }

    /**
     * Walks one block of sparse relationships group by group, one relationship type per group. It
     * records the types and directions, rejects relationship ids repeated within the node, checks
     * each relationship's properties and calls visitRelationship. The type token is checked after
     * its group so an invalid type can be weighted by the number of relationships in it.
     */
    private void readCheckAndVisitSparseRelationships(
            BlockByteBuffer relationshipData,
            int relsSize,
            long x1Id,
            long xdId,
            RelationshipTypeBloomFilter filter,
            SimpleStatistics.Map inconsistencies,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            MutableIntObjectMap<Value> propertyValues,
            MutableIntList relationshipTypes,
            MutableIntList outgoingRelationshipTypes,
            MutableIntList incomingRelationshipTypes,
            StoreCursors cursors,
            VisitorContext visitorContext,
            MutableLongSet relationshipIds,
            int[] labels,
            MutableEntityStatistics entityStatistics) {
        SparseRelationshipsFormat.Reader rels = new SparseRelationshipsFormat.Reader();
        rels.initialize(relationshipData, x1Id, relsSize);

        // Starting below every valid token means the first type can never be reported as
        // duplicated or out of order.
        int prevType = Integer.MIN_VALUE;
        while (rels.nextGroup()) {
            int relType = rels.currentType();
            if (rels.hasIncoming()) {
                incomingRelationshipTypes.add(relType);
            }
            if (rels.hasOutgoing()) {
                outgoingRelationshipTypes.add(relType);
            }
            relationshipTypes.add(relType);

            int relsInGroup = 0;
            while (rels.nextRelationship()) {
                entityStatistics.numRelationships++;
                long relationshipId = rels.currentRelationshipId();
                // relationshipIds holds every id seen for this node across x1 and xd, so an id
                // listed twice for the same node is reported.
                if (!relationshipIds.add(relationshipId)) {
                    context.logError(
                            inconsistencies.get(InconsistencyType.RELATIONSHIP),
                            "Duplicate relationship ID %s in %s",
                            RELATIONSHIP.withId(relationshipId),
                            RELATIONSHIP.x1WithId(x1Id));
                }
                // The outgoing side decides whether offloaded properties count toward
                // numObservedHugeRelationships.
                boolean isOutgoing = rels.currentDirection().matches(OUTGOING);
                relsInGroup++;
                readAndCheckProperties(
                        rels.currentPropertiesBuffer(),
                        RELATIONSHIP,
                        InconsistencyType.RELATIONSHIP,
                        x1Id,
                        xdId,
                        relationshipId,
                        inconsistencies,
                        rawPropertyValues,
                        propertyValues,
                        cursors,
                        visitorContext.reusedBuffer,
                        rels.currentPropertiesSize(),
                        rels.currentPropertiesOffloaded(),
                        visitorContext.cursorContext,
                        entityStatistics::addNumRelationshipProperties);
                if (rels.currentPropertiesOffloaded() && isOutgoing) {
                    numObservedHugeRelationships.incrementAndGet();
                }
                // Example: node 7 with an outgoing relationship to 9 gets source 7 and target 9;
                // the same relationship read from node 9 as incoming also gives source 7 and
                // target 9.
                long sourceNode = isOutgoing ? x1Id : rels.currentOtherNodeId();
                long targetNode =
                        rels.currentDirection().matches(INCOMING) ? x1Id : rels.currentOtherNodeId();
                for (var visitor : visitors) {
                    visitor.visitRelationship(
                            x1Id,
                            relationshipId,
                            rels.currentType(),
                            rels.currentOtherNodeId(),
                            rels.currentDirection(),
                            sourceNode,
                            targetNode,
                            rawPropertyValues,
                            propertyValues,
                            visitorContext);
                }
                // Cleared after the visitors, so each relationship's visitors see only its own
                // properties.
                propertyValues.clear();
                rawPropertyValues.clear();
            }
            // The last argument weights invalid or unknown type errors by the relationships in the
            // group. Example: an unknown type in a group of 4 relationships counts as 4
            // inconsistencies.
            checkToken(
                    context,
                    inconsistencies,
                    RELATIONSHIP_TYPE,
                    prevType,
                    relType,
                    () -> RELATIONSHIP.withIds(x1Id, xdId, x1Id),
                    relsInGroup);
            // A sparse type must not appear in the node's own dense Bloom filter. Negative types
            // are skipped here because checkToken has already reported them.
            if (relType >= 0 && filter != null && filter.mayHaveType(relType)) {
                logSparseRelationshipInBloomFilter(
                        inconsistencies.get(InconsistencyType.RELATIONSHIP), x1Id, xdId, relType);
            }
            prevType = relType;
        }
    }

    /**
     * Reads an x1 record and turns an UncheckedIOException into a logged error plus a false
     * return, so the caller treats the id as not in use and carries on. The store type chooses the
     * entity and inconsistency kind used in the message.
     */
    private boolean readX1(
            SharedStore.Accessor accessor,
            X1Record into,
            long id,
            StoreType storeType,
            StoreCursors cursors,
            SimpleStatistics.Map inconsistencies) {
        var entityType = storeType == StoreType.NODE ? EntityType.NODE : EntityType.RELATIONSHIP;
        try {
            return accessor.read(cursors, into, id);
        } catch (UncheckedIOException e) {
            var inconsistencyType =
                    storeType == StoreType.NODE ? InconsistencyType.NODE : InconsistencyType.RELATIONSHIP;
            context.logError(
                    inconsistencies.get(inconsistencyType),
                    "Error reading the record `%s` in the %s: %s",
                    entityType.x1WithId(id),
                    storeType.store(),
                    e.getCause());
            return false;
        }
    }

    /**
     * The dynamic-record counterpart of readX1: a read failure is logged against the node or
     * relationship xd record and reported as false.
     */
    private boolean readXD(
            DynamicStore store,
            DynamicRecord into,
            long id,
            StoreType storeType,
            StoreCursors cursors,
            SimpleStatistics.Map inconsistencies) {
        var entityType = storeType == DYNAMIC_NODE ? EntityType.NODE : EntityType.RELATIONSHIP;
        try {
            return store.read(cursors, into, id);
        } catch (UncheckedIOException e) {
            var inconsistencyType = storeType == DYNAMIC_NODE ? InconsistencyType.NODE : InconsistencyType.RELATIONSHIP;
            context.logError(
                    inconsistencies.get(inconsistencyType),
                    "Error reading the record `%s` in the %s: %s",
                    entityType.xdWithId(id),
                    storeType.store(),
                    e.getCause());
            return false;
        }
    }

    /**
     * Reads one batch of dense nodes from the dense relationship store. For each node it gets the
     * labels through a node cursor, checks every relationship's properties and calls the visitors.
     * The visitor context spans the whole range [0, x1HighId) because a batch may hold any node
     * ids. Statistics are merged only when the batch runs to its end; a cancelled batch returns
     * first.
     */
    private void readDense(
            long[] nodeIds, ProgressListener progressMonitor, MutableEntityStatistics globalEntityStatistics) {
        try (SimpleStatistics.Map inconsistencies = new SimpleStatistics.Map(context.summary);
                VisitorContext visitorContext =
                        createVisitorContext(inconsistencies, STORE_READER_DENSE, DENSE, 0, context.x1HighId);
                var progress = progressMonitor.threadLocalReporter();
                BlockNodeCursor nodeCursor = context.cursorFactory.allocateNodeCursor(
                        visitorContext.cursorContext, visitorContext.cursors, visitorContext.memoryTracker);
                // Property reads in this stage use this buffer rather than
                // visitorContext.reusedBuffer.
                TrackedReusableBlockByteBuffer reusedBigValueBuffer =
                        new TrackedReusableBlockByteBuffer(context.memoryTracker)) {
            MutableIntObjectMap<Value> propertyValues = IntObjectMaps.mutable.empty();
            ArrayList<IntObjectPair<BlockByteBuffer>> rawPropertyValues = new ArrayList<>();
            StoreCursors cursors = visitorContext.cursors;
            CursorContext cursorContext = visitorContext.cursorContext;

            var entityStatistics = new MutableEntityStatistics();
            for (long node : nodeIds) {
                context.stores.denseStore.visitAllRelationships(node, cursorContext, new DenseRelationshipVisitor() {
                    int[] labels;

                    @Override
                    public boolean visitNodeBefore(long nodeId) {
                        // The node cursor is positioned on the dense node only to read its labels,
                        // which are kept for visitNodeAfter.
                        nodeCursor.single(nodeId);
                        nodeCursor.next();
                        labels = nodeCursor.labels();
                        for (Visitor visitor : visitors) {
                            // Dense nodes pass null for both property collections; only labels are
                            // given.
                            visitor.visitNodeBefore(nodeId, labels, null, null, visitorContext);
                        }
                        return false;
                    }

                    @Override
                    public boolean visit(
                            long relationshipId,
                            long nodeId,
                            int type,
                            long otherNodeId,
                            RelationshipDirection direction,
                            BlockByteBuffer properties,
                            boolean propertiesOffloaded,
                            int effectiveKeySize,
                            int effectiveValueSize) {
                        entityStatistics.numRelationships++;
                        var isOutgoing = direction.matches(OUTGOING);
                        long sourceNode = isOutgoing ? nodeId : otherNodeId;
                        long targetNode = direction.matches(INCOMING) ? nodeId : otherNodeId;

                        // Dense relationships have no x1 or xd record, so both ids are -1 and
                        // entityId alone identifies them in messages. A null properties buffer
                        // gives size 0, so only offloaded properties are then read.
                        readAndCheckProperties(
                                properties,
                                RELATIONSHIP,
                                DENSE_RELATIONSHIP_STORE,
                                -1,
                                -1,
                                relationshipId,
                                inconsistencies,
                                rawPropertyValues,
                                propertyValues,
                                cursors,
                                reusedBigValueBuffer,
                                properties != null ? properties.limit() : 0,
                                propertiesOffloaded,
                                cursorContext,
                                entityStatistics::addNumRelationshipProperties);
                        // As in the sparse path, only the outgoing side counts, so both endpoints
                        // add just one per relationship.
                        if (propertiesOffloaded && isOutgoing) {
                            numObservedHugeRelationships.incrementAndGet();
                        }
                        for (Visitor visitor : visitors) {
                            visitor.visitRelationship(
                                    nodeId,
                                    relationshipId,
                                    type,
                                    otherNodeId,
                                    direction,
                                    sourceNode,
                                    targetNode,
                                    rawPropertyValues,
                                    propertyValues,
                                    visitorContext);
                        }
                        rawPropertyValues.clear();
                        propertyValues.clear();
                        return false;
                    }

                    @Override
                    public boolean visitNodeAfter(long nodeId) {
                        for (Visitor visitor : visitors) {
                            // Null is passed for all three type lists, which were already handed
                            // to visitors for this node by the x1/xd stage.
                            visitor.visitNodeAfter(nodeId, null, null, null, labels, visitorContext);
                        }
                        // Progress advances once per node, after all its relationships.
                        progress.add(1);
                        return false;
                    }
                });

                if (context.cancelled()) {
                    return;
                }
            }

            globalEntityStatistics.addFrom(entityStatistics);
        }
    }

    /**
     * Reads relationship id map records [from, to). In-use records go to visitMappedRelationship
     * with their type and endpoints. Records that are unreadable or unused go to
     * visitUnusedMappedRelationship. No error is logged here, so any checking of these records
     * happens in the visitors.
     */
    private void readAndVisitMappedRelationships(long from, long to, ProgressListener progress) {
        var record = new RelationshipIdMapRecord();
        try (CursorContext cursorContext = context.createCursorContextFor(STORE_READER_MAPPED);
                BlockCachedStoreCursors cursors = new BlockCachedStoreCursors(context.stores, cursorContext);
                SimpleStatistics.Map inconsistencies = new SimpleStatistics.Map(context.summary);
                VisitorContext visitorContext =
                        createVisitorContext(inconsistencies, STORE_READER_X1XD, MAPPED, from, to);
                var progressMonitor = progress.threadLocalReporter()) {
            for (var id = from; !context.cancelled() && id < to; id++) {
                if (context.stores.relationshipIdMapStore.read(cursors, record, id) && record.inUse()) {
                    for (var visitor : visitors) {
                        visitor.visitMappedRelationship(
                                id, record.relationshipType(), record.sourceNode(), record.targetNode(), visitorContext);
                    }
                } else {
                    for (var visitor : visitors) {
                        visitor.visitUnusedMappedRelationship(id, visitorContext);
                    }
                }
                progressMonitor.add(1);
            }
        }
    }

    /**
     * Null is ignored, so callers can pass a visitor that may not exist.
     */
    void add(Visitor visitor) {
        if (visitor != null) {
            visitors.add(visitor);
        }
    }

    /**
     * Interested in records of a store.
     */
    interface Visitor {
        /**
         * Called once per VisitorContext, that is per partition or dense batch, with the stage and
         * id range. A non-null result is stored for threadLocalResource and closed with the
         * context.
         */
        default AutoCloseable instantiateThreadLocalResource(
                CursorContext cursorContext, StoreCursors storeCursors, Stage stage, long fromNodeId, long toNodeId) {
            return null;
        }

        /**
         * SPARSE is the x1/xd stage, DENSE the dense batches and MAPPED the relationship id map.
         */
        enum Stage {
            SPARSE,
            DENSE,
            MAPPED
        }

        /**
         * In SPARSE, labels and both property collections are filled. In DENSE, the property
         * collections are null. Both collections are cleared once the call returns.
         */
        default void visitNodeBefore(
                long nodeId,
                int[] labels,
                List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
                IntObjectMap<Value> propertyValues,
                VisitorContext visitorContext) {}

        /**
         * Called once for each endpoint record that lists the relationship, so a relationship
         * between two nodes is normally visited twice, with the same source and target each time.
         */
        default void visitRelationship(
                long nodeId,
                long relationshipId,
                int type,
                long otherNode,
                RelationshipDirection direction,
                long sourceNode,
                long targetNode,
                List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
                IntObjectMap<Value> propertyValues,
                VisitorContext visitorContext) {}

        /**
         * In SPARSE the type lists hold the dense types (sorted) followed by the sparse types in
         * group order. In DENSE they are null.
         */
        default void visitNodeAfter(
                long nodeId,
                IntList relationshipTypes,
                IntList outgoingRelationshipTypes,
                IntList incomingRelationshipTypes,
                int[] labels,
                VisitorContext visitorContext) {}

        default void visitMappedRelationship(
                long relationshipId, int type, long sourceNode, long targetNode, VisitorContext visitorContext) {}

        /**
         * Called when the x1 node record is unused or could not be read.
         */
        default void visitUnusedX1(long id, VisitorContext visitorContext) {}

        /**
         * Called only for xd records that were read and are in use, before their owner and content
         * are checked.
         */
        default void visitInUseNodeXD(long id, int numIds, VisitorContext visitorContext) {}

        default void visitInUseRelationshipsXD(long id, int numIds, VisitorContext visitorContext) {}

        default void visitUnusedMappedRelationship(long id, VisitorContext visitorContext) {}
    }

    /**
     * Per-worker bundle passed to every visitor call. It is created by createVisitorContext and
     * closed by the worker that created it; nothing in it is shared between threads.
     */
    public record VisitorContext(
            StoreCursors cursors,
            SimpleStatistics.Map inconsistencies,
            CursorContext cursorContext,
            Map<Visitor, AutoCloseable> threadLocalResources,
            Visitor.Stage stage,
            MemoryTracker memoryTracker,
            TrackedReusableBlockByteBuffer reusedBuffer)
            implements AutoCloseable {
        @SuppressWarnings("unchecked")
        <T extends AutoCloseable> T threadLocalResource(Visitor visitor) {
            return (T) threadLocalResources.get(visitor);
        }

        @Override
        public void close() {
            // Visitor resources are closed first, then the buffer, the cursors and finally the
            // cursor context.
            var closeables = new ArrayList<AutoCloseable>(threadLocalResources.values());
            closeables.add(reusedBuffer);
            closeables.add(cursors);
            closeables.add(cursorContext);
            IOUtils.closeAllUnchecked(closeables);
        }
    }

    /**
     * Reads a node's labels from the huge entity store, checks each as a label token in stored
     * order, and appends them to readLabels. Each check is weighted 1.
     */
    private void readAndCheckNodeHugeLabels(
            long nodeId,
            long xdId,
            SimpleStatistics.Map inconsistencies,
            CursorContext cursorContext,
            MutableIntList readLabels) {
        int[] labels = context.stores.hugeEntityStore.readNodeLabels(nodeId, cursorContext);
        int prevLabel = Integer.MIN_VALUE;
        for (int label : labels) {
            int intLabel = toIntExact(label);
            checkToken(
                    context,
                    inconsistencies,
                    LABEL,
                    prevLabel,
                    intLabel,
                    () -> NODE.withIds(nodeId, xdId, nodeId),
                    1);
            readLabels.add(label);
            prevLabel = intLabel;
        }
    }

    /**
     * Validates the label header before decoding. An unexpected header state is logged once and no
     * labels are read. Otherwise labels are read until the reader stops; each is checked for
     * validity and order and appended. A shortfall against the header's count is logged, weighted
     * by the number missing. Example: a header count of 5 with 3 labels read counts as 2
     * inconsistencies.
     */
    private void readAndCheckXLabelTokens(
            BlockByteBuffer labelData,
            int labelsSize,
            long x1Id,
            long xdId,
            SimpleStatistics.Map inconsistencies,
            MutableIntList readLabels) {
        var headerState = LabelsFormat.validate(labelData, labelsSize);
        if (headerState != LabelsFormat.HeaderState.EXPECTED) {
            invalidNodeLabelHeaderState(inconsistencies.get(InconsistencyType.LABEL), headerState, x1Id, xdId);
        } else {
            LabelsFormat.Reader labels = new LabelsFormat.Reader();
            int labelCount = labels.initialize(labelData, labelsSize);
            int processedLabels = 0;
            int prevLabel = Integer.MIN_VALUE;
            while (labels.unsanitizedNext()) {
                int label = labels.label();
                checkToken(
                        context,
                        inconsistencies,
                        LABEL,
                        prevLabel,
                        label,
                        () -> NODE.withIds(x1Id, xdId, x1Id),
                        1);
                readLabels.add(label);
                prevLabel = label;
                processedLabels++;
            }

            if (processedLabels < labelCount) {
                context.logError(
                        inconsistencies.get(InconsistencyType.LABEL),
                        labelCount - processedLabels,
                        "`%s` expects to have %d %s; however, only %d %s have been processed",
                        NODE.withIds(x1Id, xdId),
                        labelCount,
                        LABEL,
                        processedLabels,
                        LABEL);
            }
        }
    }

    /**
     * Checks one token against the previous one in the same list. A negative token is invalid. A
     * non-negative token must exist in the token holder and be strictly greater than prevToken.
     * Example: prev 4 and token 2 is out of order, and prev 4 and token 4 is a duplicate. The
     * validity errors are weighted by numInconsistencies; the order errors always count once. The
     * description supplier is evaluated only when an error is logged.
     */
    static void checkToken(
            Context context,
            SimpleStatistics.Map inconsistencies,
            TokenType tokenType,
            int prevToken,
            int token,
            Supplier<String> entityDescription,
            int numInconsistencies) {
        if (token < 0) {
            context.logError(
                    inconsistencies.get(tokenType.inconsistencyType()),
                    numInconsistencies,
                    "Invalid token `%s` was found whilst reading `%s`",
                    context.token(tokenType, token),
                    entityDescription.get());
        } else {
            if (!tokenType.tokenHolder(context.tokenHolders).hasToken(token)) {
                context.logError(
                        inconsistencies.get(tokenType.inconsistencyType()),
                        numInconsistencies,
                        "`%s`, found whilst reading `%s`, does not exist in the store",
                        context.token(tokenType, token),
                        entityDescription.get());
            }
            // Negative tokens skip this ordering check, and tokens missing from the holder are
            // still checked for order.
            if (prevToken == token) {
                context.logError(
                        inconsistencies.get(tokenType.inconsistencyType()),
                        "Duplicated token `%s` was found whilst reading `%s`",
                        context.token(tokenType, token),
                        entityDescription.get());
            } else if (prevToken > token) {
                context.logError(
                        inconsistencies.get(tokenType.inconsistencyType()),
                        "Tokens `%s` and `%s` were found out of order whilst reading `%s`",
                        context.token(tokenType, prevToken),
                        context.token(tokenType, token),
                        entityDescription.get());
            }
        }
    }

    /**
     * Logs one label inconsistency for a label block whose header failed validation.
     */
    private void invalidNodeLabelHeaderState(
            SimpleStatistics inconsistencies, LabelsFormat.HeaderState headerState, long x1Id, long xdId) {
        context.logError(
                inconsistencies,
                "Invalid %s header state `%s` was found whilst reading `%s`: "
                        + "the label length or bits per label has probably been corrupted",
                LABEL,
                headerState,
                NODE.withIds(x1Id, xdId));
    }

    /**
     * Logs a sparse relationship type that the node's own dense Bloom filter reports as possibly
     * present.
     */
    private void logSparseRelationshipInBloomFilter(
            SimpleStatistics inconsistencies, long x1Id, long xdId, int relType) {
        context.logError(
                inconsistencies,
                "`%s` in `%s` was found in its own Bloom filter",
                context.token(RELATIONSHIP_TYPE, relType),
                RELATIONSHIP.withIds(x1Id, xdId));
    }

    /**
     * Checks an entity's inline properties and then, if offloaded, its huge-store properties.
     * Every readable, known key is added to both collections for the visitors. The previous-key
     * holder is shared across both sources, so key order is checked across the boundary too. For
     * example, inline keys 1 and 3 followed by huge key 2 is reported out of order. Every iterated
     * property, valid or not, counts toward the statistics.
     */
    private void readAndCheckProperties(
            BlockByteBuffer propertyData,
            EntityType entityType,
            InconsistencyType inconsistencyType,
            long x1Id,
            long xdId,
            long entityId,
            SimpleStatistics.Map inconsistencies,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            MutableIntObjectMap<Value> propertyValues,
            StoreCursors cursors,
            TrackedReusableBlockByteBuffer reusedBigValueBuffer,
            int propertiesSize,
            boolean offloaded,
            CursorContext cursorContext,
            IntConsumer numPropertiesStatistics) {
        var wrappedPrevKey = new MutableInt(Integer.MIN_VALUE);
        int numProperties = 0;
        if (propertiesSize > 0) {
            var propertiesIterator = MutableProperties.iterateProperties(propertyData);
            while (propertiesIterator.next()) {
                int key = propertiesIterator.key();
                var rawValue = propertiesIterator.valueBuffer();
                checkProperty(
                        entityType,
                        inconsistencyType,
                        x1Id,
                        xdId,
                        entityId,
                        inconsistencies,
                        rawPropertyValues,
                        propertyValues,
                        cursors,
                        wrappedPrevKey,
                        key,
                        rawValue,
                        reusedBigValueBuffer);
                numProperties++;
            }
        }

        if (offloaded) {
            try {
                // Huge properties are read by entity id alone, so x1Id and xdId are -1 in their
                // messages.
                HugeProperties hugeProperties = context.stores.hugeEntityStore.readProperties(
                        entityId, entityType.toPublicApi(), PropertySelection.ALL_PROPERTY_KEYS, cursors, cursorContext, true, reusedBigValueBuffer);
                for (int i = 0; i < hugeProperties.keys().length; i++) {
                    checkProperty(
                            entityType,
                            inconsistencyType,
                            -1,
                            -1,
                            entityId,
                            inconsistencies,
                            rawPropertyValues,
                            propertyValues,
                            cursors,
                            wrappedPrevKey,
                            hugeProperties.keys()[i],
                            hugeProperties.rawValues()[i],
                            reusedBigValueBuffer);
                    numProperties++;
                }
            } catch (DataTreeNotFoundException e) {
                // Missing huge properties are logged against the entity rather than failing the
                // check. Properties read before this point are still counted.
                context.logError(
                        inconsistencies.get(inconsistencyType),
                        "`%s` is marked as having properties in %s,"
                                + " but no such properties found in that store",
                        entityType.withId(entityId),
                        HUGE_ENTITY.store());
            }
        }

        numPropertiesStatistics.accept(numProperties);
    }

    /**
     * Checks a property key and, when it is a known non-negative token, records the raw buffer and
     * its decoded value. The buffer's position is saved and restored, so the raw buffer handed to
     * visitors still starts at the value. A read failure is logged unless the value was identified
     * as a pointer value before the failure. The previous key is updated even for invalid keys.
     */
    private void checkProperty(
            EntityType entityType,
            InconsistencyType inconsistencyType,
            long x1Id,
            long xdId,
            long entityId,
            SimpleStatistics.Map inconsistencies,
            List<IntObjectPair<BlockByteBuffer>> rawPropertyValues,
            MutableIntObjectMap<Value> propertyValues,
            StoreCursors cursors,
            MutableInt wrappedPrevKey,
            int key,
            BlockByteBuffer buffer,
            TrackedReusableBlockByteBuffer reusedBigValueBuffer) {
        checkToken(
                context,
                inconsistencies,
                PROPERTY_KEY,
                wrappedPrevKey.intValue(),
                key,
                () -> entityType.withIds(x1Id, xdId, entityId),
                1);
        // Invalid or unknown keys have already been reported by checkToken, and their values are
        // neither decoded nor passed to visitors.
        if (key >= 0 && context.tokenHolders.propertyKeyTokens().hasToken(key)) {
            rawPropertyValues.add(pair(key, buffer));

            int pos = buffer.position();
            boolean isPointerValue = false;
            try {
                isPointerValue = PropertyValueFormat.isPointerValue(buffer);
                Value value = PropertyValueFormat.read(
                        -1L,
                        entityType.toPublicApi(),
                        buffer,
                        context.stores.bigPropertyValueStore,
                        context.stores.vectorStores,
                        cursors,
                        reusedBigValueBuffer);
                propertyValues.put(key, value);
            } catch (RuntimeException e) {
                if (!isPointerValue) {
                    context.logError(
                            inconsistencies.get(inconsistencyType),
                            "The value for %s on %s could not be read",
                            context.token(PROPERTY_KEY, key),
                            entityType.withId(entityId));
                }
            } finally {
                buffer.position(pos);
            }
        }
        wrappedPrevKey.setValue(key);
    }

    /**
     * Counts the entries the huge entity store reports per kind, for the comparison in readStores.
     */
    private static class HugeEntityCountsVisitor implements HugeEntityVisitor {
        private int numNodesWithProperties;
        private int numRelationshipsWithProperties;
        private int numNodesWithLabels;

        @Override
        public void nodeProperties(long nodeId) {
            numNodesWithProperties++;
        }

        @Override
        public void relationshipProperties(long relationshipId) {
            numRelationshipsWithProperties++;
        }

        @Override
        public void nodeLabels(long nodeId) {
            numNodesWithLabels++;
        }
    }

    /**
     * Plain counters filled by one worker without locking. Only addFrom is synchronized, on the
     * instance being merged into, which lets many workers merge into the global instance.
     */
    static class MutableEntityStatistics {
        long numNodes;
        long numRelationships;
        long numNodeProperties;
        long numRelationshipProperties;

        void addNumNodeProperties(int numProperties) {
            this.numNodeProperties += numProperties;
        }

        void addNumRelationshipProperties(int numProperties) {
            this.numRelationshipProperties += numProperties;
        }

        synchronized void addFrom(MutableEntityStatistics source) {
            this.numNodes += source.numNodes;
            this.numRelationships += source.numRelationships;
            this.numNodeProperties += source.numNodeProperties;
            this.numRelationshipProperties += source.numRelationshipProperties;
        }

        /**
         * Relationships and their properties are halved because each relationship is seen from
         * both endpoints. For example, 10 relationships counted 20 times are reported as 10.
         */
        ConsistencyCheckMonitor.EntityStatistics snapshot() {
            return new ConsistencyCheckMonitor.EntityStatistics(
                    numNodes, numRelationships / 2, numNodeProperties, numRelationshipProperties / 2);
        }
    }
}
