/*
 * Imports relationship input on several worker threads at once. Each worker pulls chunks of parsed
 * input entities and resolves their start and end node ids, type tokens and relationship ids. It
 * then fills in constraint default values, checks schema rules and registers each surviving
 * relationship with its own sorter. A shared batch collector decides on every call whether the
 * worker should parse and sort more input, apply an already sorted batch, wait or stop. Applying
 * goes node by node through a data applier, which reads the node, tracks created, updated and
 * deleted relationships and hands one command per node to a block transaction applier while counts
 * and id updates build up and are flushed. Bad input and constraint violations go to the bad
 * collector instead of failing the import.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.eclipse.collections.api.IntIterable;
import org.eclipse.collections.api.block.procedure.Procedure;
import org.eclipse.collections.api.factory.primitive.IntLists;
import org.eclipse.collections.api.factory.primitive.IntObjectMaps;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.factory.primitive.LongLists;
import org.eclipse.collections.api.iterator.LongIterator;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.IndexImporter;
import org.neo4j.batchimport.api.InputIterator;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.InputChunk;
import org.neo4j.collection.PrimitiveLongCollections;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.batchimport.SchemaMonitor;
import org.neo4j.internal.batchimport.SchemaMonitors;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.input.BatchedInputEntityVisitor;
import org.neo4j.internal.batchimport.input.InputEntity;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockCommandSerialization;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.BlockPropertyCursor;
import org.neo4j.internal.blockformat.BlockRelationshipScanCursor;
import org.neo4j.internal.blockformat.BlockRelationshipTraversalCursor;
import org.neo4j.internal.blockformat.BlockTransactionApplier;
import org.neo4j.internal.blockformat.CommitSerializationBuffers;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.MutableProperties;
import org.neo4j.internal.blockformat.MutableRelationships;
import org.neo4j.internal.blockformat.NodeRelsFormat;
import org.neo4j.internal.blockformat.RelationshipId;
import org.neo4j.internal.blockformat.RelationshipTypeBloomFilter;
import org.neo4j.internal.blockformat.RelationshipsCommand;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.Tombstones;
import org.neo4j.internal.blockformat.TrackedReusableBlockByteBuffer;
import org.neo4j.internal.blockformat.X1Record;
import org.neo4j.internal.blockformat.id.BlockTransactionIdSequenceProvider;
import org.neo4j.internal.helpers.collection.PrefetchingIterator;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.schema.constraints.TypeConstraintDescriptor;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.kernel.api.exceptions.schema.ConflictingDefaultValuesException;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.CountsDelta;
import org.neo4j.storageengine.api.PropertyKeyValue;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.storageengine.api.StorageRelationshipCursor;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.IdGeneratorUpdatesWorkSync;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

/**
 * One worker's import loop. Instances share the collector, id mapper, token repositories and
 * stores, while each owns its sorter and the chunk, cursor context, schema monitor and data
 * applier opened in call().
 */
class BatchRelationshipsWorker implements Callable<Void> {
    /**
     * Names the cursor context that the entity visitor creates for its store reads.
     */
    private static final String TAG = "relationshipsImporter";

    private final IdMapper idMapper;
    private final BatchCollector collector;
    private final BlockBatchImporterLogic.BatchingTokens propertyTokensRepository;
    private final BlockBatchImporterLogic.BatchingTokens typeTokensRepository;
    private final ProgressListener importProgress;
    private final MemoryTracker memoryTracker;
    private final InputIterator relationshipsInput;
    /**
     * Obtained from the collector once per worker and handed to the entity visitor, so parsing, id
     * allocation and registration for this worker all go into the same sorter.
     */
    private final BatchCollector.Sorter sorter;
    private final SchemaMonitors schemaMonitors;
    private final NodeIdRange.Range nodeIdRange;
    private final RelationshipsToImportLater relationshipsToImportLater;
    private final DetailedProgressReportBase detailedProgressReport;
    private final CursorContextFactory contextFactory;
    /**
     * Identifies this worker to the schema monitor, the data applier factory and the id mapper
     * getter.
     */
    private final int workerId;
    private final Collector badCollector;
    private final BlockBatchImporterLogic.SingleIdAllocator mappedRelationshipIdAllocator;
    private final RelationshipDataApplierFactory dataApplierFactory;
    private final Stores stores;
    private final Configuration importConfiguration;

    BatchRelationshipsWorker(
            int workerId,
            IdMapper idMapper,
            BlockBatchImporterLogic.SingleIdAllocator mappedRelationshipIdAllocator,
            BatchCollector collector,
            BlockBatchImporterLogic.BatchingTokens propertyTokensRepository,
            BlockBatchImporterLogic.BatchingTokens typeTokensRepository,
            Stores stores,
            InputIterator relationshipsInput,
            CursorContextFactory contextFactory,
            Collector badCollector,
            ProgressListener importProgress,
            MemoryTracker memoryTracker,
            SchemaMonitors schemaMonitors,
            NodeIdRange.Range nodeIdRange,
            RelationshipsToImportLater relationshipsToImportLater,
            DetailedProgressReportBase detailedProgressReport,
            RelationshipDataApplierFactory dataApplierFactory,
            Configuration importConfiguration) {
        this.workerId = workerId;
        this.idMapper = idMapper;
        this.mappedRelationshipIdAllocator = mappedRelationshipIdAllocator;
        this.contextFactory = contextFactory;
        this.badCollector = badCollector;
        this.propertyTokensRepository = propertyTokensRepository;
        this.typeTokensRepository = typeTokensRepository;
        this.importProgress = importProgress;
        this.memoryTracker = memoryTracker;
        this.stores = stores;
        this.collector = collector;
        this.schemaMonitors = schemaMonitors;
        this.nodeIdRange = nodeIdRange;
        this.relationshipsToImportLater = relationshipsToImportLater;
        this.detailedProgressReport = detailedProgressReport;
        this.dataApplierFactory = dataApplierFactory;
        this.importConfiguration = importConfiguration;
        this.sorter = collector.newWorkerSorter();
        this.relationshipsInput = relationshipsInput;
    }

    /**
     * Asks the collector what to do next and does one unit of that work. It returns false only
     * when the collector reports DONE, so every other outcome keeps the caller's loop running.
     */
    private boolean next(
            InputChunk chunk,
            BatchCollector.RegisteredRelationshipBatch batch,
            RelationshipEntityVisitor relationshipVisitor,
            RelationshipDataApplier dataApplier,
            CursorContext context)
            throws Exception {
        BatchCollector.Workload workload =
                collector.next(relationshipsInput, chunk, sorter, batch, dataApplier, importProgress, context);
        switch (workload) {
                // We've got a batch to deal with locally
            case SORT:
                // Parses the whole chunk that the collector filled, passing each entity to the
                // visitor.
                while (chunk.next(relationshipVisitor)) {
                    // Keep on parsing
                }
                // The visitor flush hands over the entities it still holds from the end of the
                // chunk, so they get registered. The applier then flushes id and count updates
                // only if they are due.
                relationshipVisitor.flush();
                dataApplier.flush(false);
                return true;

                // Let's apply the whole thing
            case APPLY:
                // Applies a sorted batch given to this worker, node by node, with non-blocking id
                // updates and no node locking.
                dataApplier.apply(batch);
                dataApplier.flush(false);
                return true;

                // Inconclusive here, so just park and retry
            case WAIT:
                // Parks for 3 ms before the loop asks again, so a worker with nothing to do yet
                // doesn't spin.
                LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(3));
                return true;

                // We're done
            case DONE:
                return false;

            // Any other workload value is unexpected and aborts the worker.
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Opens the per-worker resources and runs the loop until the collector is done.
     * Try-with-resources closes them in reverse order: the entity visitor closes first and raises
     * the id allocator's high id, then the data applier flushes its remaining counts, and the
     * chunk and cursor context close last. It returns null because the task has no result.
     */
    @Override
    public Void call() throws Exception {
        try (CursorContext context = contextFactory.create("BatchRelationshipsWorker");
                InputChunk chunk = relationshipsInput.newChunk();
                ProgressListener progress = importProgress.threadLocalReporter();
                SchemaMonitor schemaMonitor = schemaMonitors.newMonitor(workerId);
                RelationshipDataApplier dataApplier = dataApplierFactory.newApplier(workerId, progress, schemaMonitor);
                RelationshipEntityVisitor entity = new RelationshipEntityVisitor(
                        workerId,
                        stores,
                        contextFactory,
                        propertyTokensRepository,
                        typeTokensRepository,
                        relationshipsToImportLater,
                        memoryTracker,
                        mappedRelationshipIdAllocator,
                        idMapper,
                        progress,
                        sorter,
                        schemaMonitor,
                        nodeIdRange,
                        badCollector,
                        detailedProgressReport,
                        dataApplier,
                        importConfiguration)) {
            pullDataFromChunk(chunk, entity, dataApplier, context);
        }
        return null;
    }

    /**
     * Calls next() until the collector reports DONE. A failure is first handed to the collector
     * together with this worker's batch and sorter, and only then rethrown, so the collector knows
     * the worker has stopped before the exception ends call().
     */
    private void pullDataFromChunk(
            InputChunk chunk,
            RelationshipEntityVisitor entity,
            RelationshipDataApplier dataApplier,
            CursorContext cursorContext)
            throws Exception {
        // The batch registered for this worker, which next() gives to the collector to fill and
        // later applies.
        var applier = collector.newWorkerApplier();
        boolean moreWork = true;
        do {
            try {
                moreWork = next(chunk, applier, entity, dataApplier, cursorContext);
            } catch (Throwable e) {
                collector.error(e, applier, sorter);
                throw e;
            }
        } while (moreWork);
    }

    /**
     * Creates one data applier per worker, bound to that worker's progress reporter and schema
     * monitor.
     */
    public interface RelationshipDataApplierFactory {
        RelationshipDataApplier newApplier(int workerId, ProgressListener progress, SchemaMonitor schemaMonitor);
    }

    /**
     * Applies sorted relationship batches and encodes relationship properties; the entity visitor
     * passes the same object to the sorter both as applier and as property encoder.
     */
    public interface RelationshipDataApplier extends BatchCollector.Sorter.Applier, PropertiesEncoder {
        void apply(BatchCollector.RelationshipBatch batch) throws Exception;

        /**
         * Identifies existing relationships of the given type from the start node to the end node
         * which match the identifying properties.
         */
        LongIterator identifyRelationships(
                long startId, int type, long endId, List<StorageProperty> identifyingProperties);

        /**
         * Identifies existing relationships for each of the given relationships, {@code null} where none was found.
         */
        default long[][] identifyRelationships(RelationshipToIdentify[] relationships) {
            // One slot per input relationship. A slot stays null when its lookup yields nothing,
            // so callers must treat null and "no match" alike. Each iterator is drained before the
            // next lookup, which matters for implementations such as DataApplier whose iterators
            // all share one cursor.
            var identifiedRelationshipIds = new long[relationships.length][];
            for (int i = 0; i < relationships.length; i++) {
                var relationship = relationships[i];
                var idIterator = identifyRelationships(
                        relationship.startId, relationship.type, relationship.endId, relationship.identifyingProperties);
                if (idIterator.hasNext()) {
                    MutableLongList ids = LongLists.mutable.empty();
                    while (idIterator.hasNext()) {
                        ids.add(idIterator.next());
                    }
                    identifiedRelationshipIds[i] = ids.toArray();
                }
            }

            return identifiedRelationshipIds;
        }
    }

    /**
     * Lookup key for existing relationships: one type, from a start node to an end node, whose
     * properties match the identifying ones.
     */
    public record RelationshipToIdentify(
            long startId, int type, long endId, List<StorageProperty> identifyingProperties)
            implements Serializable {
        /**
         * Returns the same instance when there are no identifying properties, and otherwise a copy
         * with an empty list.
         */
        RelationshipToIdentify withoutIdentifyingProperties() {
            return identifyingProperties.isEmpty()
                    ? this
                    : new RelationshipToIdentify(startId, type, endId, Collections.emptyList());
        }
    }

    /**
     * Wraps every batch in startBatch and endBatch, so subclasses have a command applier open for
     * exactly one batch or one node's relationships. endBatch runs in finally, so the applier is
     * closed even when applying throws.
     */
    public abstract static class AbstractRelationshipDataApplier implements RelationshipDataApplier {
        @Override
        public void apply(BatchCollector.RelationshipBatch batch) throws Exception {
            // Whole-batch application uses non-blocking id updates and the EMPTY locking and
            // checker, so no node or type locks are taken.
            startBatch(false);
            try {
                while (batch.nextNode()) {
                    applyRelationships(batch.relationships(), NodeApplyLocking.EMPTY, NodeApplyLocking.EMPTY_CHECKER);
                }
            } finally {
                endBatch();
            }
        }

        /**
         * Applies one node's relationships under the caller's node locking, with blocking id
         * updates. The lock checker is scoped to that node and is closed after endBatch has run.
         * Checked exceptions other than IOException are wrapped, so callers only ever see
         * IOException.
         */
        @Override
        public void applyBatch(BatchCollector.RelationshipIterator relationships, NodeApplyLocking nodeLocking)
                throws IOException {
            try {
                startBatch(true);
                try (var lockChecker = nodeLocking.checker(relationships.nodeId())) {
                    try {
                        applyRelationships(relationships, nodeLocking, lockChecker);
                    } finally {
                        endBatch();
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        /**
         * Called before each batch and must always be paired with endBatch.
         */
        protected abstract void startBatch(boolean blockingIdUpdates);

        protected abstract void applyRelationships(
                BatchCollector.RelationshipIterator relationships,
                NodeApplyLocking nodeLocking,
                NodeApplyLocking.LockChecker lockChecker)
                throws IOException;

        protected abstract void endBatch() throws Exception;
    }

    /**
     * Applies relationships through a block transaction applier and keeps a counts delta, id
     * updates and read cursors. Work for each node follows a fixed cycle: beginApplyRelationships
     * starts tracking, trackRelationship adds changes, and endApplyRelationships emits one
     * command. The node id, labels and mutableRels fields carry state across that cycle, so work
     * on different nodes must not interleave.
     */
    static class DataApplier extends AbstractRelationshipDataApplier {
        private final EmptyX1RecordCreator emptyX1;
        private final boolean lazilyCreateNodes;
        private final Stores stores;
        private final StoreCursors storeCursors;
        private final BlockFormatVersion version;
        private final IdUpdates idUpdates;
        private final MemoryTracker memoryTracker;
        private final CursorContext cursorContext;
        private final ProgressListener progress;
        /**
         * Reusable record holders for node and relationship x1 reads; every read overwrites them.
         */
        private final X1Record x1NodeRecord;
        private final X1Record x1RelationshipRecord;
        /**
         * Counts changes collected across nodes until they are flushed to countsUpdater.
         */
        private final CountsDelta counts = new CountsDelta();
        /**
         * Labels of the node being applied, used to assign relationship count changes to labels.
         */
        private final MutableIntList labels = IntLists.mutable.empty();
        private final BlockNodeCursor nodeCursor;
        private final CommandApplierFactory commandApplierFactory;
        private final IndexImporterUpdateListener tokenIndexUpdateListener;
        private final IndexImporter.Writer lookupIndexWriter;
        private final BatchingCounts countsUpdater;
        /**
         * A separate set of cursors for identification reads, so looking up existing relationships
         * doesn't move the write-side storeCursors or nodeCursor.
         */
        private final StoreCursors readStoreCursors;
        private final BlockNodeCursor nodeReadCursor;
        private final BlockRelationshipTraversalCursor relationshipReadCursor;
        private final BlockRelationshipScanCursor relationshipScanReadCursor;
        private final BlockPropertyCursor propertyReadCursor;
        private final IdSequenceProvider<?> idSequenceProvider;
        private final TrackedReusableBlockByteBuffer reusedBuffer;
        private final BlockByteBuffer propertiesBuffer;
        /**
         * Raw properties set for the relationship being registered; encodeProperties encodes them
         * when no pre-encoded form was supplied.
         */
        private final FastList<StorageProperty> properties = FastList.newList();
        private final GraphUpdates.SerializationContext serializationContext;
        /**
         * Pre-encoded properties for the relationship being registered. They are set on final
         * passes and take precedence in encodeProperties.
         */
        private PropertiesEncoder.EncodedProperties encodedProperties;
        /**
         * Non-null only between startBatch and endBatch.
         */
        private BlockTransactionApplier commandApplier;
        /**
         * Changes tracked for the current node; non-null only from a successful
         * beginApplyRelationships until endApplyRelationships.
         */
        private MutableRelationships mutableRels;
        /**
         * -1 while no node is being applied; clear() sets it back to -1.
         */
        private long currentlyApplyingNodeId = -1L;

        DataApplier(
                Stores stores,
                BlockCommandSerialization serialization,
                BlockFormatVersion version,
                CommandApplierFactory commandApplierFactory,
                IdGeneratorUpdatesWorkSync idGeneratorUpdatesWorkSync,
                IndexImporter lookupIndex,
                BatchingCounts countsUpdater,
                MemoryTracker memoryTracker,
                SchemaMonitor schemaMonitor,
                CursorContextFactory contextFactory,
                boolean lazilyCreateNodes,
                ProgressListener progress) {
            this.stores = stores;
            this.cursorContext = contextFactory.create("RelationshipApplier");
            // Whether the stores are multi-versioned changes how the write store cursors are
            // created, and is also passed on to the serialization context.
            var multiversion = stores.openOptions.contains(PageCacheOpenOptions.MULTI_VERSIONED);
            this.storeCursors = new BlockCachedStoreCursors(stores, cursorContext, !multiversion);
            this.version = version;
            var commitSerializationBuffers = new CommitSerializationBuffers(stores);
            this.commandApplierFactory = commandApplierFactory;
            this.idUpdates = new IdUpdates(idGeneratorUpdatesWorkSync);
            this.countsUpdater = countsUpdater;
            this.memoryTracker = memoryTracker;
            this.progress = progress;
            this.emptyX1 =
                    new EmptyX1RecordCreator(serialization, version, stores, commitSerializationBuffers, memoryTracker, cursorContext);
            this.lazilyCreateNodes = lazilyCreateNodes;
            this.x1NodeRecord = stores.x1Store.node.newRecord();
            this.x1RelationshipRecord = stores.x1Store.relationships.newRecord();
            this.idSequenceProvider = new BlockTransactionIdSequenceProvider(stores.idGeneratorSupplier);
            this.reusedBuffer = new TrackedReusableBlockByteBuffer(memoryTracker);
            this.nodeCursor = new BlockNodeCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, storeCursors, memoryTracker, BlockNodeCursor.BlockCursorType.IMPORT);
            this.lookupIndexWriter = lookupIndex.writer(true);
            this.tokenIndexUpdateListener = new IndexImporterUpdateListener(null, lookupIndexWriter, schemaMonitor);
            // Sized like the properties buffer of the commit serialization buffers, so encoding
            // here has the same room.
            this.propertiesBuffer = BlockByteBuffer.allocate(
                    commitSerializationBuffers.propertiesBuffer().capacity());
            this.readStoreCursors = new BlockCachedStoreCursors(stores, cursorContext);
            this.nodeReadCursor = new BlockNodeCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, readStoreCursors, memoryTracker, BlockNodeCursor.BlockCursorType.IMPORT);
            this.relationshipReadCursor = new BlockRelationshipTraversalCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, readStoreCursors, memoryTracker);
            this.relationshipScanReadCursor = new BlockRelationshipScanCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, readStoreCursors, memoryTracker, stores.cursorSelector());
            this.propertyReadCursor = new BlockPropertyCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, readStoreCursors, memoryTracker, stores.cursorSelector());

            this.serializationContext = GraphUpdates.serializationContext(
                    serialization,
                    version,
                    stores,
                    Tombstones.NONE,
                    commitSerializationBuffers,
                    storeCursors,
                    cursorContext,
                    memoryTracker,
                    idSequenceProvider,
                    multiversion);
        }

        /**
         * Builds a new command applier. Its id updates block or not as requested, and its token
         * index updates go to the lookup index writer.
         */
        private BlockTransactionApplier commandApplier(boolean blockingIdUpdates) {
            return commandApplierFactory.newApplier(
                    ctx -> idUpdates.asApplierIdUpdateListener(blockingIdUpdates),
                    ctx -> tokenIndexUpdateListener,
                    cursorContext,
                    storeCursors,
                    memoryTracker);
        }

        @Override
        protected void startBatch(boolean blockingIdUpdates) {
            // The previous batch must have ended before another starts.
            assert commandApplier == null;
            commandApplier = commandApplier(blockingIdUpdates);
            commandApplier.forDirectApplication(false, true);
        }

        @Override
        protected void endBatch() throws Exception {
            // Nulling the applier lets the next startBatch pass its assertion. The non-forced
            // flush then pushes id and count updates only if they are due.
            commandApplier.close();
            commandApplier = null;
            flush(false);
        }

        /**
         * Nodes that don't exist and aren't created lazily are skipped together with all their
         * relationships. The lock checker may take a lock for each type. Only if it actually took
         * one is the node's type bloom filter read back and passed to the node locking.
         */
        @Override
        protected void applyRelationships(
                BatchCollector.RelationshipIterator relationships,
                NodeApplyLocking nodeLocking,
                NodeApplyLocking.LockChecker lockChecker)
                throws IOException {
            var nodeId = relationships.nodeId();
            if (beginApplyRelationships(nodeId, nodeLocking)) {
                while (relationships.next()) {
                    lockChecker.maybeLock(relationships.type());
                    trackRelationship(
                            relationships.relationshipId(),
                            nodeId,
                            relationships.otherNodeId(),
                            relationships.type(),
                            relationships.outgoing(),
                            relationships.properties(),
                            relationships.propertiesOffloaded(),
                            relationships.addedProperties(),
                            relationships.removedProperties(),
                            relationships.mode());
                }

                var relationshipTypeBloomFilter = endApplyRelationships(lockChecker.wasLocked());
                if (relationshipTypeBloomFilter != null) {
                    nodeLocking.updateDenseTypeInformation(nodeId, relationshipTypeBloomFilter);
                }
            }
        }

        boolean beginApplyRelationships(long nodeId, NodeApplyLocking nodeLocking) throws IOException {
            currentlyApplyingNodeId = nodeId;
            // A node counts as existing only if its x1 record can be read and is in use.
            var nodeExists = stores.x1Store.node.read(storeCursors, x1NodeRecord, nodeId) && x1NodeRecord.inUse();
            if (nodeExists) {
                readLabelsForNode(nodeId);
            } else if (lazilyCreateNodes) {
                labels.clear();
                nodeLocking.lockNode(nodeId);
                try {
                    // Reads the node again under its lock because another worker may have created
                    // it between the first read and the lock. Without this second read, empty node
                    // and relationship records could be created twice.
                    nodeExists = stores.x1Store.node.read(storeCursors, x1NodeRecord, nodeId) && x1NodeRecord.inUse();
                    if (!nodeExists) {
                        commandApplier.handle(emptyX1.createEmptyNode(nodeId));
                        commandApplier.handle(emptyX1.createEmptyRelationships(nodeId));
                    }
                } finally {
                    nodeLocking.unlockNode(nodeId);
                }
            } else {
                // The caller skips this node's relationships.
                return false;
            }

            mutableRels = MutableRelationships.update(true, true);
            return true;
        }

        /**
         * Turns one relationship change into a MutableRelationships entry and reports one unit of
         * progress. Counts move by +1 on CREATE and -1 on DELETE, split by the node's current
         * labels, the type, the direction and whether the relationship is a loop; UPDATE leaves
         * counts alone.
         */
        void trackRelationship(
                long relationshipId,
                long nodeId,
                long otherNodeId,
                int type,
                boolean outgoing,
                byte[] properties,
                boolean propertiesOffloaded,
                Iterable<StorageProperty> addedProperties,
                IntIterable removedProperties,
                ApplicationMode mode) {
            var hasEncodedProperties = properties != null;
            var hasRawProperties = addedProperties != null || removedProperties != null;
            // Properties arrive either encoded or as added and removed sets, never both; having
            // neither is allowed.
            assert (!hasEncodedProperties && !hasRawProperties) || hasEncodedProperties != hasRawProperties;
            // A loop has the same node at both ends, which the counts treat separately.
            var loop = nodeId == otherNodeId;
            MutableRelationships.Relationship relationship =
                    switch (mode) {
                        case CREATE -> {
                            CountsDeltaUpdates.relationshipCounts(counts, labels, outgoing, loop, type, 1);
                            var rel = MutableRelationships.Relationship.create(
                                    relationshipId, nodeId, otherNodeId, type, outgoing, properties, propertiesOffloaded);
                            // Without encoded bytes, the raw added and removed properties are
                            // applied to the new relationship.
                            if (properties == null) {
                                rel.updateProperties(addedProperties, removedProperties);
                            }
                            yield rel;
                        }
                        case UPDATE -> {
                            var rel = MutableRelationships.Relationship.update(
                                    relationshipId, nodeId, otherNodeId, type, outgoing);
                            // An update can't carry offloaded property data, so it fails here
                            // instead of being tracked.
                            if (propertiesOffloaded) {
                                throw new UnsupportedOperationException(
                                        "Things become difficult adding/removing a 'huge' amount of property data, not supported yet");
                            }
                            if (properties != null) {
                                // The encoded bytes are decoded lazily into property updates
                                // through PropertyIterator; each call to the supplier starts a new
                                // iterator over the same bytes.
                                rel.updateProperties(() -> new PropertyIterator(properties));
                            } else {
                                rel.updateProperties(addedProperties, removedProperties);
                            }
                            yield rel;
                        }
                        case DELETE -> {
                            CountsDeltaUpdates.relationshipCounts(counts, labels, outgoing, loop, type, -1);
                            yield MutableRelationships.Relationship.delete(
                                    relationshipId, nodeId, otherNodeId, type, outgoing);
                        }
                    };
            mutableRels.track(relationship);
            progress.add(1);
        }

        /**
         * Adapts the encoded-properties iterator to a prefetching iterator, where returning null
         * marks the end.
         */
        private static class PropertyIterator extends PrefetchingIterator<MutableProperties.Property> {
            final MutableProperties.PropertiesIterator propertiesIterator;

            PropertyIterator(byte[] properties) {
                this.propertiesIterator = MutableProperties.iterateProperties(BlockByteBuffer.wrap(properties));
            }

            @Override
            protected MutableProperties.Property fetchNextOrNull() {
                return propertiesIterator.next() ? propertiesIterator.property() : null;
            }
        }

        /**
         * @return {@link RelationshipTypeBloomFilter} of this node after updating relationships, if requested and
         * the update has dense changes, otherwise {@code null}
         */
        RelationshipTypeBloomFilter endApplyRelationships(boolean fetchRelTypeFilter) throws IOException {
            // Must follow a beginApplyRelationships that returned true.
            assert currentlyApplyingNodeId != -1;

            RelationshipTypeBloomFilter relationshipTypeBloomFilter = null;
            // A node with no tracked changes emits no command and returns null.
            if (!mutableRels.isEmpty()) {
                RelationshipsCommand command = mutableRels.update(currentlyApplyingNodeId, serializationContext);
                commandApplier.handle(command);
                // The filter is read back only when the caller asked for it and the command
                // changed the node's dense form.
                if (fetchRelTypeFilter && command.hasDenseChanges()) {
                    BlockByteBuffer x1Buffer;
                    // Uses the new x1 bytes from the command if it carries them. Otherwise it
                    // reads the stored x1 record, after the command has already been handed to the
                    // applier.
                    if (command.x1() != null) {
                        x1Buffer = BlockByteBuffer.wrap(command.x1());
                    } else {
                        stores.x1Store.relationships.read(storeCursors, x1RelationshipRecord, currentlyApplyingNodeId);
                        x1Buffer = x1RelationshipRecord.data();
                    }
                    // It contains the bloom filter for the node after updating the relationships.
                    var header = x1Buffer.get(0);
                    // The header byte determines where the relationship type filter starts inside
                    // the x1 data.
                    x1Buffer.position(NodeRelsFormat.x1RelTypeFilterPosition(header));
                    relationshipTypeBloomFilter = RelationshipTypeBloomFilter.empty(
                                    stores.recordSizes.relationshipTypeBloomFilterNumLongs)
                            .deserialize(x1Buffer);
                }
            }
            // Always cleared, so the next node has to go through beginApplyRelationships again.
            mutableRels = null;
            return relationshipTypeBloomFilter;
        }

        /**
         * Loads the node's labels into the shared list for the counts. It is only called after an
         * in-use x1 read, so a node the cursor can't find is an illegal state.
         */
        private void readLabelsForNode(long nodeId) {
            labels.clear();
            nodeCursor.single(nodeId);
            if (nodeCursor.next()) {
                labels.addAll(nodeCursor.labels());
            } else {
                throw new IllegalStateException("X1(" + nodeId + ") doesn't exist");
            }
        }

        /**
         * A forced flush pushes id updates in blocking mode and writes all accumulated counts.
         * Otherwise ids and counts are each flushed only if their own maybeFlush decides so.
         */
        @Override
        public void flush(boolean forcedAndBlocking) throws IOException {
            if (forcedAndBlocking) {
                idUpdates.flush(true);
                countsUpdater.flush(counts);
            } else {
                idUpdates.maybeFlush();
                countsUpdater.maybeFlush(counts);
            }
        }

        /**
         * Resets the per-relationship registration state before each relationship is registered,
         * including the labels and the current node id.
         */
        @Override
        public void clear() {
            properties.clear();
            propertiesBuffer.clear();
            encodedProperties = null;
            labels.clear();
            this.currentlyApplyingNodeId = -1L;
        }

        @Override
        public void setEncodedProperties(PropertiesEncoder.EncodedProperties encodedProperties) {
            this.encodedProperties = encodedProperties;
        }

        @Override
        public void setProperty(StorageProperty property) {
            properties.add(property);
        }

        @Override
        public void setProperties(List<StorageProperty> properties) {
            this.properties.addAll(properties);
        }

        /**
         * Pre-encoded properties take precedence. Otherwise the collected raw properties are
         * gathered into MutableProperties for this relationship id and encoded into
         * propertiesBuffer, with any id use reported through idUpdates.
         */
        @Override
        public PropertiesEncoder.EncodedProperties encodeProperties(long startNodeId, long relationshipId)
                throws IOException {
            if (encodedProperties != null) {
                return encodedProperties;
            }
            var mutableProperties = MutableProperties.empty(relationshipId, EntityType.RELATIONSHIP);
            properties.forEach((Procedure<StorageProperty>) mutableProperties::process);
            return BlockImportLogicHelpers.encodeProperties(
                    stores,
                    version,
                    serializationContext.serialization().versionCustomizations(),
                    idUpdates,
                    idSequenceProvider,
                    propertiesBuffer,
                    relationshipId,
                    mutableProperties,
                    memoryTracker,
                    cursorContext,
                    storeCursors,
                    reusedBuffer);
        }

        /**
         * Returns a lazy iterator over outgoing relationships of the given type from startId to
         * endId whose properties match. The iterator reads from the shared relationshipReadCursor,
         * so it is valid only until the next call. A start node that can't be read fails instead
         * of yielding nothing.
         */
        @Override
        public LongIterator identifyRelationships(
                long startId, int type, long endId, List<StorageProperty> identifyingProperties) {
            nodeReadCursor.single(startId);
            if (!nodeReadCursor.next()) {
                throw new IllegalStateException("Couldn't read node " + startId);
            }
            // Only outgoing relationships of the given type from the start node to the end node are considered
            nodeReadCursor.relationshipsTo(
                    relationshipReadCursor, RelationshipSelection.selection(type, Direction.OUTGOING), endId);
            // Also sorts identifyingProperties in place by key id, which the matching loop depends
            // on.
            var propertySelection = propertiesSelection(identifyingProperties);

            return new PrimitiveLongCollections.AbstractPrimitiveLongBaseIterator() {
                @Override
                protected boolean fetchNext() {
                    while (relationshipReadCursor.next()) {
                        if (relationshipMatchesProperties(relationshipReadCursor, propertySelection, identifyingProperties)) {
                            return next(relationshipReadCursor.entityReference());
                        }
                    }
                    return false;
                }
            };
        }

        /**
         * Checks one relationship by id against identifying properties; a relationship that can't
         * be read fails with IllegalStateException.
         */
        public boolean relationshipMatchesProperties(long relationshipId, List<StorageProperty> identifyingProperties) {
            return relationshipMatchesProperties(
                    relationshipId, propertiesSelection(identifyingProperties), identifyingProperties);
        }

        /**
         * Returns null for an empty list; the matchers return true before using the selection in
         * that case.
         */
        static PropertySelection propertiesSelection(List<StorageProperty> identifyingProperties) {
            if (!identifyingProperties.isEmpty()) {
                // Sort the input so that we can compare with the already-sorted properties in the cursor
                identifyingProperties.sort(Comparator.comparingInt(StorageProperty::propertyKeyId));
                // For example, identifying keys 7 and 3 leave the list ordered 3, 7 and select
                // exactly keys 3 and 7.
                return PropertySelection.selection(identifyingProperties.stream()
                        .mapToInt(StorageProperty::propertyKeyId)
                        .toArray());
            }
            return null;
        }

        protected boolean relationshipMatchesProperties(
                long relationshipId,
                PropertySelection identifierPropertySelection,
                List<StorageProperty> identifyingProperties) {
            relationshipScanReadCursor.single(relationshipId);
            if (!relationshipScanReadCursor.next()) {
                throw new IllegalStateException("Couldn't find relationship " + relationshipId);
            }
            return relationshipMatchesProperties(relationshipScanReadCursor, identifierPropertySelection, identifyingProperties);
        }

        /**
         * Walks the selected properties in key order alongside the sorted identifying list, and
         * each one must match both key and value at the same position. With identifying (1, 5) and
         * (3, "a"), a relationship with key 1 = 5 and key 3 = "a" matches. One without key 3 runs
         * out of properties and fails, and keys outside the selection are ignored.
         */
        private boolean relationshipMatchesProperties(
                StorageRelationshipCursor relationshipCursor,
                PropertySelection identifierPropertySelection,
                List<StorageProperty> identifyingProperties) {
            // No identifying properties means every relationship of the type between the two nodes
            // matches.
            if (identifyingProperties.isEmpty()) {
                return true;
            }
            relationshipCursor.properties(propertyReadCursor, identifierPropertySelection);
            for (var matchHint : identifyingProperties) {
                if (!propertyReadCursor.next()
                        || propertyReadCursor.propertyKey() != matchHint.propertyKeyId()
                        || !propertyReadCursor.propertyValue().equals(matchHint.value())) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public void close() throws IOException {
            // Remaining counts are flushed first, then every cursor, writer, listener and context
            // is closed.
            IOUtils.closeAll(new AutoCloseable[] {
                () -> countsUpdater.flush(counts),
                serializationContext,
                nodeCursor,
                tokenIndexUpdateListener,
                lookupIndexWriter,
                idUpdates,
                storeCursors,
                cursorContext,
                nodeReadCursor,
                relationshipReadCursor,
                relationshipScanReadCursor,
                propertyReadCursor,
                readStoreCursors
            });
        }
    }

    /**
     * Adds properties with the default values of the type constraints for property keys missing in the given properties.
     */
    static void generateDefaultPropertyValues(
            Stores stores,
            long relationshipId,
            int type,
            List<StorageProperty> properties)
            throws IOException {
        // Only constraints that have a default value are fetched, and keys already present keep
        // their values. Example: with present keys {1} and defaults on keys 1 and 2, one property
        // is added for key 2. Two defaults for the same missing key conflict: the second put
        // returns the first, and an IOException naming both constraints is thrown.
        Collection<TypeConstraintDescriptor> typeConstraints =
                stores.schemaCache.typeConstraintsWithDefaultValue(type, EntityType.RELATIONSHIP);
        if (!typeConstraints.isEmpty()) {
            MutableIntSet propertyKeySet = IntSets.mutable.empty();
            for (var property : properties) {
                propertyKeySet.add(property.propertyKeyId());
            }

            MutableIntObjectMap<TypeConstraintDescriptor> generatedProperties = IntObjectMaps.mutable.empty();
            for (var typeConstraint : typeConstraints) {
                int propertyKeyId = typeConstraint.schema().getPropertyId();
                if (!propertyKeySet.contains(propertyKeyId)) {
                    var conflict = generatedProperties.put(propertyKeyId, typeConstraint);
                    if (conflict != null) {
                        throw new IOException(ConflictingDefaultValuesException.conflictingDefaultValues(
                                typeConstraint, conflict, relationshipId, stores.tokenNameLookup));
                    }
                    // The default is appended to the caller's list, so later schema checks and
                    // property encoding see it.
                    properties.add(new PropertyKeyValue(
                            propertyKeyId, typeConstraint.defaultValue().get().value()));
                }
            }
        }
    }

    /**
     * Receives parsed input entities in batches and turns each batch into registered
     * relationships. It owns per-worker token clients, an id mapper getter and a writer for
     * relationships imported later, and tracks the highest mapped relationship id seen.
     */
    static class RelationshipEntityVisitor extends BatchedInputEntityVisitor {
        private final Stores stores;
        private final RelationshipsToImportLater.Writer relationshipToImportLaterWriter;
        private final BlockBatchImporterLogic.SingleIdAllocator mappedRelationshipIdAllocator;
        private final BlockBatchImporterLogic.BatchingTokens.Client propertyKeyTokens;
        private final BlockBatchImporterLogic.BatchingTokens.Client relationshipTypeTokens;
        private final StoreCursors storeCursors;
        /**
         * When set, an update or delete that matches several existing relationships applies to all
         * of them; otherwise it must match exactly one.
         */
        private final boolean updateAllMatchingRelationships;

        private final BlockPropertyCursor propertyCursor;
        private final CursorContext cursorContext;
        private final DetailedProgressReportBase detailedProgressReport;
        private final RelationshipDataApplier dataApplier;
        private final IdMapper.Getter idMapperGetter;
        private final ProgressListener progress;
        private final BatchCollector.Sorter sorter;
        private final SchemaMonitor schemaMonitor;
        private final NodeIdRange.Range nodeIdRange;
        private final Collector badCollector;

        /**
         * Highest mapped relationship id supplied by the input; -1 means none, so close raises the
         * high id to 0.
         */
        private long highestExternalMappedRelationshipId = -1;

        RelationshipEntityVisitor(
                int workerId,
                Stores stores,
                CursorContextFactory contextFactory,
                BlockBatchImporterLogic.BatchingTokens propertyKeyTokens,
                BlockBatchImporterLogic.BatchingTokens relationshipTypeTokens,
                RelationshipsToImportLater relationshipToImportLater,
                MemoryTracker memoryTracker,
                BlockBatchImporterLogic.SingleIdAllocator mappedRelationshipIdAllocator,
                IdMapper idMapper,
                ProgressListener progress,
                BatchCollector.Sorter sorter,
                SchemaMonitor schemaMonitor,
                NodeIdRange.Range nodeIdRange,
                Collector badCollector,
                DetailedProgressReportBase detailedProgressReport,
                RelationshipDataApplier dataApplier,
                Configuration importConfiguration) {
            // Passes the configured entity batch size to the base visitor.
            super(importConfiguration.entityBatchSize());
            this.stores = stores;
            // Null when no deferral store is given; it is passed to registerRelationship either
            // way.
            this.relationshipToImportLaterWriter =
                    relationshipToImportLater != null ? relationshipToImportLater.newWriter() : null;
            this.mappedRelationshipIdAllocator = mappedRelationshipIdAllocator;
            // Null without an id mapper; resolveStartEndNodeIds only uses it for entities that
            // carry object ids.
            this.idMapperGetter = idMapper != null ? idMapper.newGetter(workerId) : null;
            this.progress = progress;
            this.sorter = sorter;
            this.schemaMonitor = schemaMonitor;
            this.nodeIdRange = nodeIdRange;
            this.badCollector = badCollector;
            this.propertyKeyTokens = propertyKeyTokens.newClient();
            this.relationshipTypeTokens = relationshipTypeTokens.newClient();
            this.cursorContext = contextFactory.create(TAG);
            this.detailedProgressReport = detailedProgressReport;
            this.dataApplier = dataApplier;
            this.storeCursors = new BlockCachedStoreCursors(stores, cursorContext);
            this.updateAllMatchingRelationships = importConfiguration.updateAllMatchingRelationships();
            this.propertyCursor = new BlockPropertyCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, storeCursors, memoryTracker, stores.cursorSelector());

            reset();
        }

        @Override
        protected void handle(InputEntity[] entities) throws IOException {
            // Every entity in the batch counts as processed, including those rejected below.
            detailedProgressReport.relationshipStats().numProcessed().add(entities.length);

            // The steps run in a fixed order. Node ids come first because resolveTokenIds copies
            // the long start and end ids into the relationships, and identification needs them.
            // Relationship ids need the resolved types. Defaults are added before the schema check
            // so constraints see them. Entities rejected at any step become null and are skipped
            // afterwards.
            resolveStartEndNodeIds(entities, idMapperGetter, this::reportBadRelationship);
            var relationships = resolveTokenIds(entities);
            relationships = resolveRelationshipIds(entities, relationships);
            // resolveRelationshipIds may return the original array with its nulls, so nulls are
            // skipped here.
            for (SchemaMonitor.Relationship relationship : relationships) {
                if (relationship != null) {
                    generateDefaultPropertyValues(
                            stores, relationship.entityId, relationship.relationshipType(), relationship.properties);
                }
            }

            // The accept flags line up with the array returned by resolveRelationshipIds, not with
            // the input entities.
            var schemaMonitorResult = checkSchemaForInitialPass(relationships);
            registerRelationships(relationships, schemaMonitorResult);
        }

        /**
         * Returns one accept flag per relationship: null entries are rejected, final-pass ones are
         * accepted, and the rest go through one schema monitor call whose results are mapped back
         * with toCheckIndexes. Example: [null, A, B with encoded properties, C] checks [A, C], and
         * results [true, false] give [false, true, true, false].
         */
        private boolean[] checkSchemaForInitialPass(SchemaMonitor.Relationship[] relationships) {
            var result = new boolean[relationships.length];
            var toCheck = new ArrayList<SchemaMonitor.Relationship>(relationships.length);
            var toCheckIndexes = new int[relationships.length];
            int toCheckCount = 0;
            for (int i = 0; i < relationships.length; i++) {
                var relationship = relationships[i];
                if (relationship == null) {
                    result[i] = false;
                } else if (isFinalPassRelationship(relationship)) {
                    // Final-pass relationships are accepted without a schema check here
                    result[i] = true;
                } else {
                    toCheck.add(relationship);
                    toCheckIndexes[toCheckCount++] = i;
                }
            }

            // Checked without looking up existing property keys, violations go to the bad collector
            var checked = schemaMonitor.handle(
                    toCheck.toArray(new SchemaMonitor.Relationship[0]),
                    SchemaMonitor.NO_EXISTING_PROPERTY_KEYS_LOOKUP,
                    (entity, constraintDescription) -> {
                        var relationship = (SchemaMonitor.Relationship) entity;
                        badCollector.collectRelationshipViolatingConstraint(
                                namedProperties(relationship.propertiesMap()),
                                constraintDescription,
                                relationship.startId,
                                null,
                                relationshipTypeTokens.getName(relationship.relationshipType()),
                                relationship.endId,
                                null,
                                entity.sourceDescription,
                                entity.lineNumber);
                    },
                    SchemaMonitor.EMPTY_UNIQUENESS_UPDATES_LISTENER);
            for (int i = 0; i < checked.length; i++) {
                result[toCheckIndexes[i]] = checked[i];
            }
            return result;
        }

        private static boolean isFinalPassRelationship(SchemaMonitor.Relationship relationship) {
            // Final-pass relationships come with already encoded properties.
            return relationship.encodedProperties != null;
        }

        /**
         * Translates input node ids which aren't long ids to node ids via the id mapper, reporting and
         * removing relationships whose start or end node can't be resolved.
         */
        static void resolveStartEndNodeIds(
                InputEntity[] entities, IdMapper.Getter idMapperGetter, Consumer<InputEntity> badReporter) {
            // Object ids go to the id mapper in a single call, two entries per entity (start, then
            // end), so foundIds pairs up with those entities in order.
            List<Object> inputIds = null;
            List<Group> groups = null;
            for (int i = 0; i < entities.length; i++) {
                var entity = entities[i];
                // An entity has either both ids as longs or both as objects.
                assert entity.hasLongStartId == entity.hasLongEndId;

                if (!entity.hasLongStartId) {
                    if (inputIds == null) {
                        int expected = entities.length * 2;
                        inputIds = new ArrayList<>(expected);
                        groups = new ArrayList<>(expected);
                    }
                    inputIds.add(entity.objectStartId);
                    groups.add(entity.startIdGroup);

                    inputIds.add(entity.objectEndId);
                    groups.add(entity.endIdGroup);
                } else if (entity.longStartId == -1 || entity.longEndId == -1) {
                    // A missing start or end node id makes the relationship bad
                    badReporter.accept(entity);
                    entities[i] = null;
                }
            }
            if (inputIds != null) {
                var foundIds = idMapperGetter.get(inputIds.toArray(), groups.toArray(new Group[0]));
                int index = 0;
                // index moves by two only for entities that sent ids. Those are never nulled in
                // the first loop, so it stays aligned. Example: entities [A with object ids, B
                // with long ids, C with object ids] send [A.start, A.end, C.start, C.end].
                // foundIds [5, -1, 7, 9] sets A's start to 5 and reports A as bad for its missing
                // end, while C gets 7 and 9.
                for (int i = 0, entitiesLength = entities.length; i < entitiesLength; i++) {
                    var entity = entities[i];
                    if (entity != null) {
                        if (!entity.hasLongStartId) {
                            if (foundIds[index] != -1) {
                                entity.startId(foundIds[index]);
                            }
                            if (foundIds[index + 1] != -1) {
                                entity.endId(foundIds[index + 1]);
                            }

                            // Only report a bad relationship if either source or target cannot be found.
                            if (foundIds[index] == -1 || foundIds[index + 1] == -1) {
                                badReporter.accept(entity);
                                entities[i] = null;
                            }
                            index += 2;
                        }
                    }
                }
            }
        }

        /**
         * Relationships that already have an id keep it. CREATEs without one get an id from the
         * sorter, and other modes are looked up in the store by start node, type, end node and
         * identifying properties. Nulls are dropped only when a lookup happens, and looked-up
         * relationships are placed after all others, so the order can differ from the input.
         */
        private SchemaMonitor.Relationship[] resolveRelationshipIds(
                InputEntity[] inputRelationships, SchemaMonitor.Relationship[] relationships) throws IOException {
            List<RelationshipToIdentify> relationshipsToIdentify = null;
            MutableIntList indexes = null;
            var resolvedRelationships = new ArrayList<SchemaMonitor.Relationship>();
            for (int i = 0; i < relationships.length; i++) {
                var relationship = relationships[i];
                if (relationship == null) {
                    continue;
                }
                if (relationship.entityId != -1) {
                    resolvedRelationships.add(relationship);
                    // Mapped ids from the input are tracked so close can raise the allocator's
                    // high id past them.
                    if (RelationshipId.isMapped(relationship.entityId)) {
                        highestExternalMappedRelationshipId =
                                Math.max(highestExternalMappedRelationshipId, relationship.entityId);
                    }
                    continue;
                }

                if (relationship.mode == ApplicationMode.CREATE) {
                    // The sorter allocates the id for this start node, end node and type within
                    // this worker's node id range, drawing mapped ids from the shared allocator.
                    relationship.entityId = sorter.allocateRelationshipId(
                            cursorContext,
                            mappedRelationshipIdAllocator::nextId,
                            -1,
                            relationship.startNodeId,
                            relationship.endNodeId,
                            relationship.relationshipType(),
                            nodeIdRange);
                    resolvedRelationships.add(relationship);
                } else {
                    if (relationshipsToIdentify == null) {
                        relationshipsToIdentify = new ArrayList<>();
                        indexes = IntLists.mutable.empty();
                    }
                    relationshipsToIdentify.add(new RelationshipToIdentify(
                            relationship.startNodeId,
                            relationship.relationshipType(),
                            relationship.endNodeId,
                            relationship.identifyingProperties));
                    // Remembers the original slot, so results can be mapped back to both the
                    // relationship and the input entity.
                    indexes.add(i);
                }
            }

            if (relationshipsToIdentify == null) {
                return relationships;
            }

            // Returns one slot per relationship to identify, null where nothing matched.
            var additionalRelationshipIds = dataApplier.identifyRelationships(
                    relationshipsToIdentify.toArray(new RelationshipToIdentify[0]));
            for (int i = 0; i < additionalRelationshipIds.length; i++) {
                var additionalIds = additionalRelationshipIds[i];
                var baseRelationship = relationships[indexes.get(i)];
                var baseInputRelationship = inputRelationships[indexes.get(i)];
                if (additionalIds != null && additionalIds.length > 0) {
                    // Each match becomes its own copy of the relationship carrying that id.
                    if (updateAllMatchingRelationships) {
                        for (var additionalId : additionalIds) {
                            resolvedRelationships.add(baseRelationship.newWithEntityId(additionalId));
                        }
                    } else if (additionalIds.length == 1) {
                        baseRelationship.entityId = additionalIds[0];
                        resolvedRelationships.add(baseRelationship);
                    } else {
                        // Several matches without updateAllMatchingRelationships are ambiguous, so
                        // the input is reported as bad.
                        reportBadRelationship(baseInputRelationship);
                    }
                } else {
                    // No matching relationship exists, so the update or delete is reported as bad.
                    reportBadRelationship(inputRelationships[indexes.get(i)]);
                }
            }

            return resolvedRelationships.toArray(new SchemaMonitor.Relationship[0]);
        }

        /**
         * Registers each accepted relationship with the sorter. The data applier serves as scratch
         * state: it is cleared, then given the properties, removals as NO_VALUE entries and, on
         * final passes, pre-encoded bytes, which encodeProperties then prefers.
         */
        private void registerRelationships(SchemaMonitor.Relationship[] relationships, boolean[] schemaMonitorResult)
                throws IOException {
            for (int i = 0; i < schemaMonitorResult.length; i++) {
                if (schemaMonitorResult[i]) {
                    var relationship = relationships[i];
                    dataApplier.clear();
                    dataApplier.setProperties(relationship.properties);
                    // Removed keys are recorded as properties with NO_VALUE.
                    relationship.removedProperties.forEach(
                            key -> dataApplier.setProperty(key, Values.NO_VALUE));
                    if (relationship.encodedProperties != null) {
                        // We come from a final importer pass here
                        dataApplier.setEncodedProperties(new PropertiesEncoder.EncodedProperties(
                                BlockByteBuffer.wrap(relationship.encodedProperties),
                                relationship.encodedPropertiesOffloaded));
                    }
                    // Every id passes the filter given here. registerRelationship reports whether
                    // it registered, and stats are recorded only if it did.
                    boolean registered = sorter.registerRelationship(
                            relationship.mode,
                            relationship.entityId,
                            relationship.startNodeId,
                            relationship.endNodeId,
                            relationship.relationshipType(),
                            dataApplier,
                            dataApplier,
                            progress,
                            id -> true,
                            nodeIdRange,
                            relationshipToImportLaterWriter);
                    if (registered) {
                        detailedProgressReport.registerRelationshipStats(
                                relationship.mode, relationship.relationshipType());
                    }
                }
            }
        }

        /**
         * Builds one schema-monitor relationship per entity. Slots stay null for entities already
         * rejected and for those whose type is missing or can't be resolved, which are reported.
         * Properties are split into ordinary and identifying ones by the node visitor's extractor,
         * and removed keys are resolved through the property tokens.
         */
        private SchemaMonitor.Relationship[] resolveTokenIds(InputEntity[] entities) {
            var result = new SchemaMonitor.Relationship[entities.length];
            for (int i = 0; i < entities.length; i++) {
                var entity = entities[i];
                if (entity != null) {
                    if (entity.stringType == null && entity.intType == -1) {
                        reportBadRelationship(entity);
                    } else {
                        int relationshipType = resolveRelationshipType(entity);
                        if (relationshipType == -1) {
                            reportBadRelationship(entity);
                        } else {
                            var properties = new ArrayList<StorageProperty>(entity.properties.size());
                            var identifyingProperties = new ArrayList<StorageProperty>();
                            BatchNodeWorker.NodeEntityVisitor.extractProperties(
                                    entity, properties, identifyingProperties, propertyKeyTokens);
                            IntSet removedProperties = entity.removedPropertyIds(propertyKeyTokens::get);
                            // The type is stored as the only relationship type token; the other
                            // token sets are empty.
                            result[i] = new SchemaMonitor.Relationship(
                                    entity.longId,
                                    properties,
                                    identifyingProperties,
                                    entity.encodedProperties,
                                    entity.propertiesOffloaded,
                                    removedProperties,
                                    IntSets.immutable.empty(),
                                    IntSets.immutable.of(relationshipType),
                                    IntSets.immutable.empty(),
                                    IntSets.immutable.empty(),
                                    entity.applicationMode(),
                                    entity.longStartId,
                                    entity.longEndId,
                                    entity.objectStartId,
                                    entity.objectEndId,
                                    entity.sourceDescription,
                                    entity.lineNumber);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * An int type is used as it is, with -1 meaning none; a string type is looked up, and its
         * token is created if needed.
         */
        private int resolveRelationshipType(InputEntity entity) {
            return entity.hasIntType
                    ? (entity.intType == -1 ? -1 : entity.intType)
                    : entity.stringType == null
                            ? -1
                            : relationshipTypeTokens.getOrCreateId(entity.stringType);
        }

        /**
         * Reports object ids in preference to long ids, and the type name in preference to its id.
         * The id named as missing is the start's object id when the long start id is -1, otherwise
         * the end's; for example, long start -1 with object start "x" reports "x".
         */
        private void reportBadRelationship(InputEntity relationship) {
            Object startIdObject = relationship.objectStartId;
            long startId = relationship.longStartId;
            Group startIdGroup = relationship.startIdGroup;

            String typeName = relationship.stringType;
            int type = relationship.intType;

            Object endIdObject = relationship.objectEndId;
            long endId = relationship.longEndId;
            Group endIdGroup = relationship.endIdGroup;

            String source = relationship.sourceDescription;
            long line = relationship.lineNumber;
            badCollector.collectBadRelationship(
                    idToReport(startIdObject, startId),
                    startIdGroup,
                    tokenToReport(typeName, type, relationshipTypeTokens),
                    idToReport(endIdObject, endId),
                    endIdGroup,
                    startId == -1 ? startIdObject : endIdObject,
                    source,
                    line);
        }

        @Override
        public void close() throws IOException {
            // The base close runs first. The last step raises the allocator's high id to one past
            // the highest mapped id seen, or to 0 if none was seen.
            IOUtils.closeAll(new AutoCloseable[] {
                super::close,
                relationshipToImportLaterWriter,
                propertyCursor,
                idMapperGetter,
                storeCursors,
                cursorContext,
                () -> mappedRelationshipIdAllocator.updateHighIdFromExternalAllocation(
                        highestExternalMappedRelationshipId + 1)
            });
        }

        private Object idToReport(Object inputId, long recordFieldId) {
            // Example: input id null with field 42 gives 42, and null with -1 gives null.
            return inputId != null ? inputId : (recordFieldId != -1 ? recordFieldId : null);
        }

        private String tokenToReport(
                String name, int tokenId, BlockBatchImporterLogic.BatchingTokens.Client tokenNameLookup) {
            // A type name given in the input takes precedence over a name looked up from the token
            // id.
            if (name != null) {
                return name;
            }
            return tokenId == -1 ? null : tokenNameLookup.getName(tokenId);
        }

        protected Map<String, Object> namedProperties(IntObjectMap<Value> properties) {
            // convert token keys to string names
            Map<String, Object> result = new HashMap<>();
            // Keys become token names and values become plain Java copies for the bad collector.
            properties.forEachKeyValue(
                    (keyId, value) -> result.put(this.propertyKeyTokens.getName(keyId), value.asObjectCopy()));
            return result;
        }
    }
}
