/*
 * Turns node input chunks into node store changes for a block-format batch import, with one worker
 * per thread. BatchNodeWorker.call pulls chunks and feeds each entity to a NodeEntityVisitor. The
 * visitor buffers entities and works on each batch in order: it resolves node ids, resolves
 * tokens, adds default property values, runs schema checks and updates the id mapper. It then
 * passes each accepted entity to a NodeDataApplier. DataApplier serializes each change into block
 * commands, applies them, and keeps count and id updates that it flushes in batches and again on
 * close. NodeContext is shared by the workers and carries the first error and the
 * externally-chosen-ids flag.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.collections.api.factory.primitive.IntLists;
import org.eclipse.collections.api.factory.primitive.IntObjectMaps;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.factory.primitive.LongLists;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.IndexImporter;
import org.neo4j.batchimport.api.InputIterator;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.InputChunk;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.batchimport.BatchingIdGetter;
import org.neo4j.internal.batchimport.SchemaMonitor;
import org.neo4j.internal.batchimport.SchemaMonitors;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.input.BatchedInputEntityVisitor;
import org.neo4j.internal.batchimport.input.InputEntity;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockCommand;
import org.neo4j.internal.blockformat.BlockCommandSerialization;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockLayoutVersion_V1;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.BlockPropertyCursor;
import org.neo4j.internal.blockformat.BlockRelationshipTraversalCursor;
import org.neo4j.internal.blockformat.BlockStoreIdType;
import org.neo4j.internal.blockformat.BlockTransactionApplier;
import org.neo4j.internal.blockformat.CommitSerializationBuffers;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.MutableNode;
import org.neo4j.internal.blockformat.MutableRelationships;
import org.neo4j.internal.blockformat.NodeCommand;
import org.neo4j.internal.blockformat.RelationshipsCommand;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.Tombstones;
import org.neo4j.internal.blockformat.id.BlockTransactionIdSequenceProvider;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.kernel.api.exceptions.ConstraintViolationTransactionFailureException;
import org.neo4j.internal.kernel.api.exceptions.DeletedNodeStillHasRelationshipsException;
import org.neo4j.internal.schema.constraints.TypeConstraintDescriptor;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.CountsDelta;
import org.neo4j.storageengine.api.PropertyKeyValue;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.EagerDegrees;
import org.neo4j.storageengine.util.IdGeneratorUpdatesWorkSync;
import org.neo4j.storageengine.util.IdUpdateListener;
import org.neo4j.values.storable.Value;

/**
 * Callable run once per worker thread; all state beyond the constructor arguments lives in the
 * resources that call() opens, so one instance handles exactly one stream of chunks.
 */
public class BatchNodeWorker implements Callable<Void> {

    private final IdMapper idMapper;
    private final BatchNodeInputs nodeIdInputs;
    private final BlockBatchImporterLogic.BatchingTokens propertyTokensRepository;
    private final BlockBatchImporterLogic.BatchingTokens labelTokensRepository;
    private final Stores stores;
    private final CursorContextFactory contextFactory;
    private final InputIterator nodesInput;
    private final Collector badCollector;
    private final ProgressListener importProgress;
    private final SchemaMonitors schemaMonitors;
    private final DetailedProgressReportBase detailedProgressReport;
    private final NodeDataApplierFactory dataApplierFactory;
    private final Configuration importConfiguration;
    /**
     * Used to get a per-worker schema monitor, id mapper getter and setter, and applier, so
     * workers never share those objects.
     */
    private final int workerId;
    /**
     * Shared across workers: it stops this worker early once any worker has recorded an error, and
     * it collects whether any worker saw externally chosen ids.
     */
    private final NodeContext context;

    BatchNodeWorker(
            int workerId,
            NodeContext context,
            IdMapper idMapper,
            BatchNodeInputs nodeIdInputs,
            BlockBatchImporterLogic.BatchingTokens propertyTokensRepository,
            BlockBatchImporterLogic.BatchingTokens labelTokensRepository,
            Stores stores,
            CursorContextFactory contextFactory,
            InputIterator nodesInput,
            Collector badCollector,
            ProgressListener importProgress,
            SchemaMonitors schemaMonitors,
            DetailedProgressReportBase detailedProgressReport,
            NodeDataApplierFactory dataApplierFactory,
            Configuration importConfiguration) {
        this.workerId = workerId;
        this.context = context;
        this.idMapper = idMapper;
        this.nodeIdInputs = nodeIdInputs;
        this.propertyTokensRepository = propertyTokensRepository;
        this.labelTokensRepository = labelTokensRepository;
        this.stores = stores;
        this.contextFactory = contextFactory;
        this.nodesInput = nodesInput;
        this.badCollector = badCollector;
        this.importProgress = importProgress;
        this.schemaMonitors = schemaMonitors;
        this.detailedProgressReport = detailedProgressReport;
        this.dataApplierFactory = dataApplierFactory;
        this.importConfiguration = importConfiguration;
    }

    /**
     * Reads chunks until the input runs out or another worker has failed. It then flushes the last
     * partial batch and reports the id flag. Resources close in reverse order, so the progress
     * reporter, then the visitor (and through it the applier), then the schema monitor, then the
     * chunk.
     */
    @Override
    public Void call() throws IOException {
        try (
            InputChunk chunk = nodesInput.newChunk();
            var schemaMonitor = schemaMonitors.newMonitor(workerId);
            var nodeVisitor = new NodeEntityVisitor(
                workerId,
                idMapper,
                nodeIdInputs,
                propertyTokensRepository,
                labelTokensRepository,
                stores,
                contextFactory,
                schemaMonitor,
                badCollector,
                detailedProgressReport,
                dataApplierFactory.newApplier(workerId, schemaMonitor),
                importConfiguration);
            ProgressListener progress = importProgress.threadLocalReporter();
        ) {

            // The error check comes before next(chunk), so after a failure elsewhere no further
            // chunk is taken from the shared input; the chunk in progress is still finished.
            while (!context.hasErrors() && nodesInput.next(chunk)) {
                var numberOfNodes = 0;
                while (chunk.next(nodeVisitor)) {
                    numberOfNodes++;
                }
                progress.add(numberOfNodes);
            }
            // The visitor only handles full batches as they fill up, so without this call the
            // trailing entities (fewer than one batch size) would never be applied.
            nodeVisitor.flush();
            // Runs only after flush, because flushing can still assign ids from an id sequence or
            // from the input and set the flag.
            context.donePutting(nodeVisitor.hasExternallyChosenActualIds);
        } catch (Throwable t) {
            context.error.error(t);
            throw t;
        }

        return null;
    }

    /**
     * Wraps an id listener so that marking ids as used is dropped for the X1 id generator only,
     * while ids of every other type and all markIdAsUnused calls pass through unchanged.
     */
    private static IdUpdateListener ignoreX1NodeCreate(IdUpdateListener actual) {
        return new IdUpdateListener() {
            @Override
            public void markIdAsUsed(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
                // Only the used-marking is filtered; an X1 id marked unused still reaches the
                // wrapped listener.
                if (idGenerator.idType() != BlockStoreIdType.X1) {
                    actual.markIdAsUsed(idGenerator, id, size, cursorContext);
                }
            }

            @Override
            public void markIdAsUnused(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
                actual.markIdAsUnused(idGenerator, id, size, cursorContext);
            }

            @Override
            public void close() throws Exception {
                actual.close();
            }
        };
    }

    /**
     * Builds one applier per worker, bound to that worker's schema monitor.
     */
    public interface NodeDataApplierFactory {
        NodeDataApplier newApplier(int workerId, SchemaMonitor schemaMonitor);
    }

    /**
     * Receives entities that have passed schema checks and holds the store writes; it is also the
     * property-key lookup the schema monitor queries for existing nodes.
     */
    public interface NodeDataApplier extends SchemaMonitor.ExistingPropertyKeysLookup, Closeable {
        void apply(
                long nodeId,
                IntSet labelIds,
                IntSet removedLabelIds,
                List<StorageProperty> properties,
                IntSet removePropertyKeyIds,
                ApplicationMode applicationMode)
                throws IOException;

        /**
         * Deletes a node by id without the label, property or relationship lookup that apply does.
         */
        void delete(long nodeId) throws IOException;
    }

    /**
     * Writes node changes straight to the stores by serializing NodeCommand and
     * RelationshipsCommand objects and handing them to a transaction applier. Count changes build
     * up in counts and id updates in idUpdates, and both are flushed every batch of applies and
     * once more on close. Its cursors are its own and read the stores while it writes.
     */
    static class DataApplier implements NodeDataApplier {
        private final BlockCommandSerialization serialization;
        private final BlockFormatVersion version;
        private final Stores stores;
        private final CommitSerializationBuffers commitSerializationBuffers;
        private final CursorContext cursorContext;
        private final MemoryTracker memoryTracker;
        private final BlockTransactionApplier applier;
        private final EmptyX1RecordCreator emptyRecords;
        /**
         * Count changes buffered since the last flush; filled by registerCounts,
         * deleteRelationships and delete, and drained by countsUpdater.
         */
        private final CountsDelta counts = new CountsDelta();
        private final BatchingCounts countsUpdater;
        private final IdUpdates idUpdates;
        private final IndexImporterUpdateListener indexUpdateListener;
        private final IndexImporter.Writer labelLookupIndexWriter;
        private final IndexImporter.Writer relationshipTypeLookupIndexWriter;
        private final BlockCachedStoreCursors storeCursors;
        private final RelationshipsToImportLater.Writer relationshipsToDeleteLater;
        private final ProgressListener progress;
        private final BlockNodeCursor nodeCursor;
        private final BlockPropertyCursor propertyCursor;
        private final BlockRelationshipTraversalCursor relationshipsCursor;
        private final IdSequenceProvider idSequenceProvider;
        private final GraphUpdates.SerializationContext serializationContext;
        /**
         * Number of applies since the last batch flush; see the check in apply.
         */
        private int counter;

        /**
         * Largest node id passed to apply; stays -1 if apply is never called, and is pushed to the
         * X1 id generator on close.
         */
        private long highestNodeId = -1;

        DataApplier(
                BlockCommandSerialization serialization,
                BlockFormatVersion version,
                Stores stores,
                IndexImporter labelLookupIndexImporter,
                IndexImporter relationshipTypeLookupIndexImporter,
                CommandApplierFactory commandApplierFactory,
                RelationshipsToImportLater relationshipsToDeleteLater,
                BatchingCounts countsUpdater,
                IdGeneratorUpdatesWorkSync idGeneratorUpdatesWorkSync,
                boolean ignoreX1NodeCreate,
                SchemaMonitor schemaMonitor,
                CursorContextFactory contextFactory,
                MemoryTracker memoryTracker,
                ProgressListener progress) {
            this.serialization = serialization;
            this.version = version;
            this.stores = stores;
            // The multi-versioned open option decides both the cache flag given to the store
            // cursors and the multiversion flag of the serialization context below.
            var multiversion = stores.openOptions.contains(PageCacheOpenOptions.MULTI_VERSIONED);
            this.commitSerializationBuffers = new CommitSerializationBuffers(stores);
            this.countsUpdater = countsUpdater;
            this.cursorContext = contextFactory.create("NodeDataApplier");
            this.memoryTracker = memoryTracker;
            this.storeCursors = new BlockCachedStoreCursors(stores, cursorContext, !multiversion);
            // Optional: when no relationships-to-import-later sink is given, deleted relationships
            // are only removed and not also recorded for a later pass.
            this.relationshipsToDeleteLater =
                    relationshipsToDeleteLater != null ? relationshipsToDeleteLater.newWriter() : null;
            this.progress = progress;

            this.emptyRecords = new EmptyX1RecordCreator(
                    serialization, version, stores, commitSerializationBuffers, memoryTracker, cursorContext);
            // Both lookup index writers are closed by close() and are also fed by the index update
            // listener while commands are applied.
            this.labelLookupIndexWriter = labelLookupIndexImporter.writer(true);
            this.relationshipTypeLookupIndexWriter = relationshipTypeLookupIndexImporter.writer(true);
            this.indexUpdateListener = new IndexImporterUpdateListener(
                    labelLookupIndexWriter, relationshipTypeLookupIndexWriter, schemaMonitor);
            this.idUpdates = new IdUpdates(idGeneratorUpdatesWorkSync);
            // The id listener is either the plain IdUpdates or the wrapper that drops used-marking
            // for X1 ids; both factories ignore their context and always return the same shared
            // instance.
            this.applier = commandApplierFactory.newApplier(
                    ignoreX1NodeCreate ? ctx -> ignoreX1NodeCreate(idUpdates) : ctx -> idUpdates,
                    ctx -> indexUpdateListener,
                    cursorContext,
                    storeCursors,
                    memoryTracker);
            this.applier.forDirectApplication(false, true);
            this.nodeCursor = new BlockNodeCursor(
                    stores,
                    CursorAccessPatternTracer.NO_TRACING,
                    cursorContext,
                    storeCursors,
                    EmptyMemoryTracker.INSTANCE,
                    BlockNodeCursor.BlockCursorType.IMPORT);
            this.propertyCursor = new BlockPropertyCursor(
                    stores,
                    CursorAccessPatternTracer.NO_TRACING,
                    cursorContext,
                    storeCursors,
                    memoryTracker,
                    BlockLayoutVersion_V1.INSTANCE.cursorSelector());
            this.relationshipsCursor = new BlockRelationshipTraversalCursor(
                    stores, CursorAccessPatternTracer.NO_TRACING, cursorContext, storeCursors, EmptyMemoryTracker.INSTANCE);
            // Transaction id sequences come from the stores' id generators; the serialization
            // context uses them when it serializes node and relationship changes.
            this.idSequenceProvider = new BlockTransactionIdSequenceProvider(stores.idGeneratorSupplier);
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
         * Builds the node change, serializes it, and applies it together with the relationship
         * records it needs. For a create, those are empty relationship records; for a delete, all
         * relationships of the node are removed. It then records counts and flushes in batches.
         */
        @Override
        public void apply(
                long nodeId,
                IntSet labelIds,
                IntSet removedLabelIds,
                List<StorageProperty> properties,
                IntSet removePropertyKeyIds,
                ApplicationMode applicationMode)
                throws IOException {
            // Tracked so close() can raise the X1 id generator's highest id in use to cover every
            // node written here.
            highestNodeId = Math.max(highestNodeId, nodeId);

            MutableNode mutableNode = buildNodeMutation(
                    nodeId, applicationMode, labelIds, removedLabelIds, properties, removePropertyKeyIds);

            // The command's mode and its removed and added labels, not the requested
            // ApplicationMode, drive everything below.
            NodeCommand command = mutableNode.serialize(nodeId, serializationContext);
            Pair<int[], int[]> removedAndAddedLabels = command.removedAndAddedLabels();
            // Must run before the command is handled and before the relationship deletion, so the
            // degrees come from the node's relationships as they are before this call's commands
            // are applied.
            EagerDegrees relationshipDegrees = extractRelationshipDegreesIfNeeded(command, removedAndAddedLabels);

            // The node command is handled first and the relationship command after it, for creates
            // and deletes alike.
            applier.handle(command);
            // For a create, empty relationship records are written for the new node; for a delete,
            // every existing relationship of the node is removed and counted.
            if (command.mode == BlockCommand.Mode.CREATE) {
                applier.handle(emptyRecords.createEmptyRelationships(nodeId));
            } else if (command.mode == BlockCommand.Mode.DELETE) {
                deleteRelationships(nodeId);
            }
            // Node and label-relationship counts use the labels the command reports; for a delete
            // they are registered after deleteRelationships has already subtracted the
            // relationship counts themselves.
            registerCounts(command, removedAndAddedLabels, relationshipDegrees);

            // counts and id updates are flushed in batches
            if (counter++ == 1_000) {
                flush();
                counter = 0;
            }
            progress.add(1);
        }

        /**
         * Serializes a relationships delete that tracks nothing; the checked exception the
         * serializer can throw is rethrown unchecked.
         */
        private RelationshipsCommand deleteEmptyRelationshipsCommand(long nodeId) {
            try {
                return MutableRelationships.delete().delete(nodeId, serializationContext);
            } catch (DeletedNodeStillHasRelationshipsException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Applies the node deletion and then the empty relationship deletion, and subtracts one
         * from the node count of each label the command reports as removed. It does not walk
         * relationships, check degrees or update highestNodeId.
         */
        @Override
        public void delete(long nodeId) throws IOException {
            var deletedNode = MutableNode.delete();
            var command = deletedNode.serialize(nodeId, serializationContext);
            applier.handle(command);
            applier.handle(deleteEmptyRelationshipsCommand(nodeId));
            // Label-change relationship counts are not touched here, unlike the delete path in
            // apply.
            CountsDeltaUpdates.nodeCounts(counts, command.removedAndAddedLabels().getLeft(), -1);
        }

        /**
         * Returns the subset of keysToLookup that the stored node currently has. It throws if the
         * node is not found, so callers may only ask about nodes that already exist in the store.
         */
        public IntSet lookupPropertyKeys(long entityId, IntSet keysToLookup) {
            nodeCursor.single(entityId);

            if (!nodeCursor.next()) {
                throw new IllegalStateException("Node " + entityId + " does not exist");
            }

            // Keys are passed sorted, which is the form the key-only selection is built from.
            nodeCursor.properties(
                    propertyCursor, PropertySelection.onlyKeysSelection(keysToLookup.toSortedArray()));

            MutableIntSet foundKeys = IntSets.mutable.empty();

            while (propertyCursor.next()) {
                foundKeys.add(propertyCursor.propertyKey());
            }

            return foundKeys;
        }

        /**
         * maybeFlush on both leaves the decision to flush to the counts updater and to IdUpdates;
         * close() uses an unconditional flush for counts.
         */
        private void flush() throws IOException {
            countsUpdater.maybeFlush(counts);
            idUpdates.maybeFlush();
        }

        /**
         * Walks every relationship of the node and queues each one for deletion. Each one
         * decrements the relationship counts, and when a sink exists it is also written to the
         * later-deletion sink. All deletions are then serialized into one RelationshipsCommand
         * anchored at this node.
         */
        private void deleteRelationships(long nodeId) throws IOException {
            MutableRelationships relationshipDeletion = MutableRelationships.delete(true);

            // Initialising with the same id twice and all relationships selects every relationship
            // of the node in both directions.
            relationshipsCursor.init(nodeId, nodeId, RelationshipSelection.ALL_RELATIONSHIPS);

            while (relationshipsCursor.next()) {
                boolean outgoing = relationshipsCursor.currentDirection().matches(Direction.OUTGOING);
                // A loop is a relationship whose other end is this node; the count update treats
                // it apart from plain outgoing or incoming.
                boolean loop = nodeId == relationshipsCursor.currentOtherNodeId();
                var type = relationshipsCursor.currentType();
                long relationshipId = relationshipsCursor.currentRelationshipId();
                relationshipDeletion.track(MutableRelationships.Relationship.delete(
                        relationshipId, nodeId, relationshipsCursor.currentOtherNodeId(), type, outgoing));
                CountsDeltaUpdates.relationshipCounts(counts, IntLists.immutable.empty(), outgoing, loop, type, -1);

                // The sink receives the cursor's source and target node references, so the
                // relationship is recorded with its real direction and not relative to the node
                // being deleted.
                if (this.relationshipsToDeleteLater != null) {
                    relationshipsToDeleteLater.writeInitial(
                            ApplicationMode.DELETE,
                            relationshipsCursor.sourceNodeReference(),
                            relationshipsCursor.targetNodeReference(),
                            type,
                            relationshipId,
                            Collections.emptyList());
                }
            }

            // A constraint failure during serialization comes back as an IOException, so apply's
            // callers only have to handle IOException.
            try {
                RelationshipsCommand relationshipsCommand = relationshipDeletion.serialize(nodeId, serializationContext);
                applier.handle(relationshipsCommand);
            } catch (ConstraintViolationTransactionFailureException e) {
                throw new IOException(e);
            }
        }

        /**
         * Keeps node counts per label in step with the command. A create adds one per added label,
         * and a delete subtracts one per removed label. An update does both through
         * incrementNodeCount. For example, an update that removes label 3 and adds 7 on a node
         * with 2 outgoing and 1 incoming relationships of type 4 adds -2/-1 to (type 4, label 3)
         * and +2/+1 to (type 4, label 7).
         */
        private void registerCounts(
                NodeCommand command, Pair<int[], int[]> removedAndAddedLabels, EagerDegrees relationshipDegrees) {
            switch (command.mode) {
                case CREATE -> CountsDeltaUpdates.nodeCounts(counts, removedAndAddedLabels.getRight(), 1);
                case DELETE -> CountsDeltaUpdates.nodeCounts(counts, removedAndAddedLabels.getLeft(), -1);
                // For an update the removed and added label arrays are applied separately, so a
                // label that is in both would cancel to zero.
                case UPDATE -> {
                    counts.incrementNodeCount(removedAndAddedLabels.getLeft(), -1);
                    counts.incrementNodeCount(removedAndAddedLabels.getRight(), 1);
                }
                default -> {}
            }
            // Degrees are null for creates and for changes with no label change, and then only
            // node counts move.
            if (relationshipDegrees != null) {
                for (int type : relationshipDegrees.types()) {
                    long out = relationshipDegrees.outgoingDegree(type);
                    long in = relationshipDegrees.incomingDegree(type);
                    for (int removedLabel : removedAndAddedLabels.getLeft()) {
                        counts.incrementRelationshipCountsForLabelChange(type, removedLabel, -out, -in);
                    }
                    for (int addedLabel : removedAndAddedLabels.getRight()) {
                        counts.incrementRelationshipCountsForLabelChange(type, addedLabel, out, in);
                    }
                }
            }
        }

        /**
         * Reads the node's degree per relationship type and direction only when existing labels
         * change. An update that only touches properties, and every create, returns null without
         * reading the store.
         */
        private EagerDegrees extractRelationshipDegreesIfNeeded(
                NodeCommand command, Pair<int[], int[]> removedAndAddedLabels) {
            EagerDegrees relationshipDegrees = null;
            if (command.mode != BlockCommand.Mode.CREATE
                    && (removedAndAddedLabels.getLeft().length > 0
                            || removedAndAddedLabels.getRight().length > 0)) {
                relationshipDegrees = new EagerDegrees();
                nodeCursor.single(command.nodeId());
                // The result of next() is not checked; the command comes from an existing node, so
                // the cursor is expected to be on it.
                nodeCursor.next();
                nodeCursor.degrees(RelationshipSelection.ALL_RELATIONSHIPS, relationshipDegrees);
            }
            return relationshipDegrees;
        }

        /**
         * Maps the ApplicationMode to a MutableNode. CREATE sets labels and properties with
         * nothing to remove. UPDATE also passes the labels and property keys to remove. Every
         * other mode becomes a delete that ignores labels and properties.
         */
        private MutableNode buildNodeMutation(
                long nodeId,
                ApplicationMode applicationMode,
                IntSet labelIds,
                IntSet removedLabelIds,
                List<StorageProperty> properties,
                IntSet removePropertyKeyIds)
                throws IOException {
            MutableNode mutableNode;
            // A create gets null as removed labels and an empty removal list, so removedLabelIds
            // and removePropertyKeyIds are ignored for creates.
            if (applicationMode == ApplicationMode.CREATE) {
                mutableNode = MutableNode.create();
                mutableNode.updateLabels(labelIds, null);
                mutableNode.updateProperties(nodeId, properties, IntLists.immutable.empty());
            } else if (applicationMode == ApplicationMode.UPDATE) {
                mutableNode = MutableNode.update(true);
                mutableNode.updateLabels(labelIds, removedLabelIds);
                mutableNode.updateProperties(nodeId, properties, removePropertyKeyIds);
            } else {
                mutableNode = MutableNode.delete();
            }
            return mutableNode;
        }

        /**
         * Closes everything this applier owns in one closeAll call, with the id-generator update
         * and the final counts flush included as closeables.
         */
        @Override
        public void close() throws IOException {
            // The highest id in use is set from highestNodeId, which is still -1 when no apply
            // happened. Counts are flushed unconditionally here, so counts left over from the last
            // partial batch are not lost.
            IOUtils.closeAll(
                    () -> stores.x1Store.idGenerator().setHighestPossibleIdInUse(highestNodeId),
                    applier,
                    idUpdates,
                    indexUpdateListener,
                    labelLookupIndexWriter,
                    relationshipTypeLookupIndexWriter,
                    relationshipsToDeleteLater,
                    nodeCursor,
                    propertyCursor,
                    relationshipsCursor,
                    serializationContext,
                    storeCursors,
                    () -> countsUpdater.flush(counts),
                    cursorContext);
        }
    }

    /**
     * State shared by all node workers of one import: the error holder that every worker checks
     * between chunks, and a flag set when any worker used externally chosen node ids.
     */
    public static class NodeContext {
        private final ImportError error;
        /**
         * Volatile because several worker threads may set it and another thread reads it
         * afterwards.
         */
        private volatile boolean hasExternallyChosenActualIds;

        NodeContext(ImportError error) {
            this.error = error;
        }

        boolean hasErrors() {
            return error.hasError();
        }

        /**
         * Only ever moves the flag from false to true, so one worker that saw externally chosen
         * ids is enough, and a later worker reporting false cannot clear it.
         */
        public void donePutting(boolean hasExternallyChosenActualIds) {
            if (hasExternallyChosenActualIds) {
                this.hasExternallyChosenActualIds = true;
            }
        }

        boolean hasExternallyChosenActualIds() {
            return hasExternallyChosenActualIds;
        }
    }

    /**
     * Computes which property keys would get default values for a node with these labels and
     * properties, without changing anything. Only labels that have type constraints with defaults
     * count. Keys already present are skipped, and a key that two constraints both default reports
     * the second constraint to the handler and is still returned once.
     */
    static IntSet propertyKeysToBeDefaulted(
            Stores stores,
            IntSet labels,
            List<StorageProperty> properties,
            Consumer<TypeConstraintDescriptor> conflictingDefaultValuesHandler) {
        // Filters the labels down to those having at least one node type constraint with a default
        // value; with none, the result is empty right away.
        IntSet relevantLabels =
                stores.schemaCache.typeConstraintsWithDefaultValueEntityTokens(EntityType.NODE).select(labels::contains);

        if (relevantLabels.isEmpty()) {
            return IntSets.immutable.empty();
        }

        IntSet propertyKeys;

        if (properties.isEmpty()) {
            propertyKeys = IntSets.immutable.empty();
        } else {
            MutableIntSet keys = IntSets.mutable.empty();

            for (StorageProperty property : properties) {
                keys.add(property.propertyKeyId());
            }

            propertyKeys = keys;
        }

        // Created lazily so the common case of nothing to default allocates no mutable set.
        MutableIntSet defaultedPropertyKeys = null;

        for (int labelId : relevantLabels.toArray()) {
            for (TypeConstraintDescriptor typeConstraint : stores.schemaCache.typeConstraintsWithDefaultValue(
                    labelId, EntityType.NODE)) {
                int propertyKeyId = typeConstraint.schema().getPropertyId();
                if (propertyKeys.contains(propertyKeyId)) {
                    continue;
                }
                if (defaultedPropertyKeys == null) {
                    defaultedPropertyKeys = IntSets.mutable.empty();
                }
                // add returns false for a key already defaulted by an earlier constraint, from
                // this label or another one, which is the conflict case.
                if (!defaultedPropertyKeys.add(propertyKeyId)) {
                    conflictingDefaultValuesHandler.accept(typeConstraint);
                }
            }
        }

        // Never returns null: the empty immutable set stands for no defaults.
        return defaultedPropertyKeys != null ? defaultedPropertyKeys : IntSets.immutable.empty();
    }

    /**
     * Appends default values to the given list, which must be mutable, for each defaulted key the
     * node lacks. It returns false on the first key that two constraints both want to default,
     * after passing the later constraint to the handler. Defaults appended before that point stay
     * in the list.
     */
    static boolean generateDefaultPropertyValues(
            Stores stores,
            IntSet labels,
            List<StorageProperty> properties,
            Consumer<TypeConstraintDescriptor> conflictingDefaultValuesHandler) {
        IntSet relevantLabels =
                stores.schemaCache.typeConstraintsWithDefaultValueEntityTokens(EntityType.NODE).select(labels::contains);

        if (relevantLabels.isEmpty()) {
            return true;
        }

        MutableIntSet propertyKeySet = IntSets.mutable.empty();

        for (StorageProperty property : properties) {
            propertyKeySet.add(property.propertyKeyId());
        }

        // Maps each defaulted key to the constraint that supplied it, so a second constraint on
        // the same key shows up as a non-null put result.
        MutableIntObjectMap<TypeConstraintDescriptor> generatedProperties = IntObjectMaps.mutable.empty();

        for (int labelId : relevantLabels.toArray()) {
            for (TypeConstraintDescriptor typeConstraint : stores.schemaCache.typeConstraintsWithDefaultValue(
                    labelId, EntityType.NODE)) {
                int propertyKeyId = typeConstraint.schema().getPropertyId();
                if (propertyKeySet.contains(propertyKeyId)) {
                    continue;
                }
                // Example: labels A and B both have a default-valued constraint on key 5, and the
                // node lacks key 5. A's put returns null and its default is added. B's put returns
                // A's constraint, so B's constraint goes to the handler and the method returns
                // false.
                var conflict = generatedProperties.put(propertyKeyId, typeConstraint);
                if (conflict != null) {
                    conflictingDefaultValuesHandler.accept(typeConstraint);
                    return false;
                }
                // The default value is read straight from the constraint; the constraints reached
                // here come from a lookup of type constraints with a default value.
                properties.add(new PropertyKeyValue(
                        propertyKeyId, typeConstraint.defaultValue().get().value()));
            }
        }

        return true;
    }

    /**
     * Buffers input entities into batches of the configured entity batch size and handles each
     * full batch in handle(). Node ids are resolved or allocated per batch. Ids allocated for
     * creates that are later rejected go into abandonedNodeIds and are reused by the next creates.
     * Its own cursors only read existing nodes, while all writes go through dataApplier.
     */
    static class NodeEntityVisitor extends BatchedInputEntityVisitor {
        private final BlockBatchImporterLogic.BatchingTokens.Client propertyTokens;
        private final BlockBatchImporterLogic.BatchingTokens.Client labelTokens;

        private final SchemaMonitor schemaMonitor;

        private final Collector badCollector;
        private final IdMapper idMapper;
        private final IdMapper.Getter idMapperGetter;
        private final IdMapper.Setter idMapperSetter;
        private final BatchingIdGetter nodeIdSequence;
        private final BatchNodeInputs.Writer tempIdWriter;
        private final CursorContext cursorContext;
        private final Stores stores;
        private final DetailedProgressReportBase detailedProgressReport;
        private final NodeDataApplier dataApplier;
        private final StoreCursors storeCursors;
        private final BlockNodeCursor nodeCursor;
        private final BlockPropertyCursor propertyCursor;
        private boolean hasExternallyChosenActualIds;
        /**
         * Node ids that were allocated for creates but ended up unused, kept in allocation order;
         * the next creates take them from the front, and any left at close are marked deleted.
         */
        private final MutableLongList abandonedNodeIds = LongLists.mutable.empty();

        NodeEntityVisitor(
                int workerId,
                IdMapper idMapper,
                BatchNodeInputs nodeIdInputs,
                BlockBatchImporterLogic.BatchingTokens propertyTokens,
                BlockBatchImporterLogic.BatchingTokens labelTokens,
                Stores stores,
                CursorContextFactory contextFactory,
                SchemaMonitor schemaMonitor,
                Collector badCollector,
                DetailedProgressReportBase detailedProgressReport,
                NodeDataApplier dataApplier,
                Configuration importConfiguration)
                throws IOException {
            // The batch size given to the superclass is the size of the entities array that
            // handle() receives for full batches.
            super(importConfiguration.entityBatchSize());
            this.stores = stores;
            this.detailedProgressReport = detailedProgressReport;
            this.dataApplier = dataApplier;
            this.idMapper = idMapper;
            this.idMapperGetter = idMapper.newGetter(workerId);
            this.idMapperSetter = idMapper.newSetter(workerId);
            // Node ids for creates with no long id and no id sequence of their own come from the
            // X1 store's id generator, fetched in groups of ids per page.
            this.nodeIdSequence =
                    new BatchingIdGetter(stores.x1Store.idGenerator(), stores.x1Store.recordUnitsPerPage());
            this.tempIdWriter = nodeIdInputs.newWriter();

            this.propertyTokens = propertyTokens.newClient();
            this.labelTokens = labelTokens.newClient();
            this.cursorContext = contextFactory.create("NodeEntity");
            this.schemaMonitor = schemaMonitor;
            this.badCollector = badCollector;
            boolean multiversion = stores.openOptions.contains(PageCacheOpenOptions.MULTI_VERSIONED);
            this.storeCursors = new BlockCachedStoreCursors(stores, cursorContext, !multiversion);
            this.nodeCursor = new BlockNodeCursor(
                    stores,
                    CursorAccessPatternTracer.NO_TRACING,
                    cursorContext,
                    storeCursors,
                    EmptyMemoryTracker.INSTANCE,
                    BlockNodeCursor.BlockCursorType.IMPORT);
            this.propertyCursor = new BlockPropertyCursor(
                    stores,
                    CursorAccessPatternTracer.NO_TRACING,
                    cursorContext,
                    storeCursors,
                    EmptyMemoryTracker.INSTANCE,
                    null);
        }

        /**
         * Records the input id to node id pair in the temporary lookup. String ids use the string
         * overload, and any other id must be a Number and is written as a long. The checked
         * IOException is rethrown unchecked so the method can be called where no IOException is
         * allowed.
         */
        private void writeNodeIdLookup(Object inputId, long nodeId) {
            try {
                if (inputId instanceof String stringInputId) {
                    tempIdWriter.write(stringInputId, nodeId);
                } else {
                    tempIdWriter.write(((Number) inputId).longValue(), nodeId);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Steps run in a fixed order: ids first, so updates and deletes know their node; then
         * tokens; then defaults on resolved entities; then schema checks. The id mapper update
         * comes next and can still reject creates. Only entities with a true result reach the
         * applier.
         */
        @Override
        protected void handle(InputEntity[] entities) throws IOException {
            detailedProgressReport.nodeStats().numProcessed().add(entities.length);
            resolveNodeIds(entities);
            var resolvedEntities = resolveTokens(entities);
            generateDefaults(resolvedEntities);
            // The result array is parallel to resolvedEntities, and the entries that earlier steps
            // set to null were skipped or rejected. Constraint violations are reported through
            // badCollector with property names resolved for the report.
            boolean[] schemaMonitorResult = schemaMonitor.handle(
                    resolvedEntities,
                    dataApplier,
                    (entity, constraintDescription) -> badCollector.collectEntityViolatingConstraint(
                            entity.inputId,
                            entity.entityId,
                            namedProperties(entity.propertiesMap()),
                            constraintDescription,
                            EntityType.NODE,
                            entity.sourceDescription,
                            entity.lineNumber),
                    SchemaMonitor.EMPTY_UNIQUENESS_UPDATES_LISTENER);

            // Must run after the schema checks because it reads their results, and before the
            // apply loop because a failed id mapper put turns an entity's result to false here.
            updateIdMapper(entities, schemaMonitorResult);

            // The index i lines up resolvedEntities, schemaMonitorResult and the original entities
            // array; registerNodeStats receives the added and the removed label sets.
            for (int i = 0; i < resolvedEntities.length; i++) {
                if (schemaMonitorResult[i]) {
                    var entity = resolvedEntities[i];
                    dataApplier.apply(
                            entity.entityId,
                            entity.entityTokens,
                            entity.removedEntityTokens,
                            entity.properties,
                            entity.removedProperties,
                            entity.mode);
                    detailedProgressReport.registerNodeStats(
                            entity.mode, new IntSet[] {entity.entityTokens, entity.removedEntityTokens});
                }
            }
        }

        /**
         * Adds constraint default values to each resolved entity's property list. On a conflict
         * the entity is reported as violating the constraint and its slot is set to null, so the
         * later steps no longer see it.
         */
        private void generateDefaults(SchemaMonitor.Entity[] resolvedEntities) {
            for (int i = 0; i < resolvedEntities.length; i++) {
                var entity = resolvedEntities[i];

                if (entity == null) {
                    continue;
                }

                if (!generateDefaultPropertyValues(stores, entity.entityTokens, entity.properties, conflictingTypeConstraint -> {
                    badCollector.collectEntityViolatingConstraint(
                            entity.inputId,
                            entity.entityId,
                            namedProperties(entity.propertiesMap()),
                            conflictingTypeConstraint.userDescription(stores.tokenNameLookup),
                            EntityType.NODE,
                            entity.sourceDescription,
                            entity.lineNumber);
                })) {
                    // Setting the slot to null removes the entity from the batch; its defaults
                    // already appended before the conflict have no further effect.
                    resolvedEntities[i] = null;
                }
            }
        }

        /**
         * Gives each entity a node id. An entity with a long id keeps it. An entity with an id
         * sequence takes the next id from that sequence. Other creates reuse an abandoned id or
         * draw a new one. Updates and deletes are looked up by input id in one batched id mapper
         * call.
         */
        private void resolveNodeIds(InputEntity[] entities) {
            List<Object> inputIds = null;
            List<Group> groups = null;
            for (InputEntity entity : entities) {
                // Both kinds of caller-supplied ids (an explicit long id or an id sequence) set
                // hasExternallyChosenActualIds, which is later reported to NodeContext.
                if (!entity.hasLongId) {
                    if (entity.idSequence != null) {
                        assert entity.applicationMode() == ApplicationMode.CREATE;
                        entity.id(entity.idSequence.nextId(cursorContext));
                        hasExternallyChosenActualIds = true;
                    } else if (entity.applicationMode != ApplicationMode.UPDATE
                            && entity.applicationMode != ApplicationMode.DELETE) {
                        // Reused ids are taken before new ones, so an id abandoned in an earlier
                        // batch is given to the next create that needs one.
                        entity.id(!abandonedNodeIds.isEmpty()
                                ? takeAbandonedNodeId()
                                : nodeIdSequence.nextId(cursorContext));
                    } else {
                        // The lists are only created when a lookup is needed, so a batch of
                        // creates makes no id mapper call at all.
                        if (inputIds == null) {
                            inputIds = new ArrayList<>();
                            groups = new ArrayList<>();
                        }
                        inputIds.add(entity.objectId);
                        groups.add(entity.idGroup);
                    }
                } else {
                    hasExternallyChosenActualIds = true;
                }
            }
            // inputIds and groups hold the lookups in entity order, which batchedIdMapperGet
            // relies on to match results back.
            if (inputIds != null) {
                // Here we have a list of entities (affecting existing nodes) for which we were given an input ID
                // and need to find their node id.
                batchedIdMapperGet(entities, inputIds, groups, idMapperGetter, badCollector);
            }
        }

        /**
         * Resolves the input ids with one get call and writes the found ids back into the matching
         * entities. An id not found comes back as -1, and that entity is set to null in the array
         * and reported with its input id and group.
         */
        static void batchedIdMapperGet(
                InputEntity[] entities,
                List<Object> inputIds,
                List<Group> groups,
                IdMapper.Getter idMapperGetter,
                Collector badCollector) {
            // Do a batched ID mapper get
            long[] foundIds = idMapperGetter.get(
                    inputIds.toArray(), groups.toArray(new Group[groups.size()])); // <-- the batched get
            // index walks foundIds and only advances for entities without a long id that are not
            // creates, the same entities resolveNodeIds added to inputIds, in the same order.
            // Example: [create, update x, delete y] gives inputIds [x, y]; foundIds [12, -1] gives
            // the update id 12 and drops the delete.
            int index = 0;
            for (int i = 0, entitiesLength = entities.length; i < entitiesLength; i++) {
                var entity = entities[i];

                // Entities already set to null in this array are not checked here, so the array
                // has to be non-null on entry, as resolveNodeIds passes it.
                if (!entity.hasLongId && entity.applicationMode() != ApplicationMode.CREATE) {
                    if (foundIds[index] != -1L) {
                        entity.id(foundIds[index]);
                    } else {
                        // The slot is set to null before the report is built; the local variable
                        // entity still holds the source and line used in the message.
                        entities[i] = null;
                        badCollector.collectOtherNodeViolation(
                                Collector.standardisedErrorMessage(
                                        "Couldn't find node",
                                        entity.sourceDescription,
                                        entity.lineNumber,
                                        String.format("Id:%s in group:%s", inputIds.get(index), groups.get(index))));
                    }
                    index++;
                }
            }
        }

        /**
         * Builds a SchemaMonitor.Entity for each entity still in the batch. Property and label
         * names become token ids, and existing labels are read for updates. Null entries and
         * rejected updates leave a null in the matching result slot, so the result stays parallel
         * to the input array.
         */
        private SchemaMonitor.Entity[] resolveTokens(InputEntity[] entities) {
            var result = new SchemaMonitor.Entity[entities.length];
            for (int i = 0; i < entities.length; i++) {
                InputEntity entity = entities[i];
                if (entity == null) {
                    continue;
                }

                // properties receives what gets written; identifyingProperties receives every
                // identifier property, for the schema checks and for the removal check below.
                List<StorageProperty> properties = new ArrayList<>(entity.properties.size());
                List<StorageProperty> identifyingProperties = new ArrayList<>();
                extractProperties(entity, properties, identifyingProperties, propertyTokens);

                // Removed property keys and removed labels are resolved with get and not
                // getOrCreateId, so removing a name never creates a new token; new labels, by
                // contrast, are created on demand.
                IntSet removedProperties = entity.removedPropertyIds(propertyTokens::get);
                IntSet labels = entity.labelIds(labelTokens::getOrCreateId);
                IntSet removedLabels = entity.removedLabelIds(labelTokens::get);
                IntSet existingEntityTokens = IntSets.immutable.empty();

                // Only updates read the stored node; for creates and deletes the existing labels
                // stay empty.
                if (entity.applicationMode == ApplicationMode.UPDATE) {
                    // Removing an identifying property of an existing node is rejected
                    if (removingAnyIdentifierProperty(removedProperties, identifyingProperties)) {
                        badCollector.collectOtherNodeViolation(
                                Collector.standardisedErrorMessage(
                                        "Removing an identifier property from a node isn't allowed",
                                        entity.sourceDescription,
                                        entity.lineNumber,
                                        String.format("Identifiers:%s", namedProperties(identifyingProperties))));
                        continue;
                    }

                    // entity.longId was set by resolveNodeIds, from the batched id mapper lookup
                    // unless the input gave a long id directly.
                    nodeCursor.single(entity.longId);
                    nodeCursor.next();

                    // The node's current labels let the schema checks judge the update against
                    // what is stored.
                    existingEntityTokens = IntSets.immutable.of(nodeCursor.labels());
                }

                // The nulls, false flags and empty sets here are fixed for every node entity built
                // on this path.
                result[i] = new SchemaMonitor.Entity(
                        entity.objectId,
                        entity.longId,
                        properties,
                        identifyingProperties,
                        null,
                        false,
                        removedProperties,
                        existingEntityTokens,
                        labels,
                        removedLabels,
                        IntSets.immutable.empty(),
                        entity.applicationMode(),
                        entity.sourceDescription,
                        entity.lineNumber);
            }
            return result;
        }

        /**
         * Turns input properties into key id and value pairs, creating key tokens when only a name
         * is given. Identifier properties always go into identifyingProperties. They go into
         * properties only for creates, so an update or delete never writes its identifying values
         * again.
         */
        static void extractProperties(
                InputEntity entity,
                List<StorageProperty> properties,
                List<StorageProperty> identifyingProperties,
                BlockBatchImporterLogic.BatchingTokens.Client propertyTokens) {
            for (InputEntity.Property property : entity.properties) {
                int keyId = property.hasKeyId() ? property.keyId() : propertyTokens.getOrCreateId(property.keyName());
                PropertyKeyValue p = new PropertyKeyValue(keyId, property.asValue());
                if (property.identifier()) {
                    identifyingProperties.add(p);
                }
                // For non-create modes the identifier is only used to find or check the node, so
                // it is left out of the written properties.
                if (property.identifier() && entity.applicationMode() != ApplicationMode.CREATE) {
                    continue;
                }
                properties.add(p);
            }
        }

        /**
         * Applies this batch's results to the id mapper. Accepted creates are written to the
         * temporary lookup and then put in one call. Rejected creates give their ids back to
         * abandonedNodeIds. Deletes are removed in one call, and updates are left as they are. A
         * put that fails also turns the entity's schema result false, so the apply loop skips it.
         */
        private void updateIdMapper(InputEntity[] entities, boolean[] schemaMonitorResult) {
            MutableIntList indexes = IntLists.mutable.withInitialCapacity(entities.length);
            List<Object> inputIds = new ArrayList<>(entities.length);
            MutableLongList nodeIds = LongLists.mutable.withInitialCapacity(entities.length);
            List<Group> groups = new ArrayList<>(entities.length);

            List<Object> removedInputIds = new ArrayList<>();
            MutableLongList removedNodeIds = LongLists.mutable.empty();
            List<Group> removedGroups = new ArrayList<>();

            for (int i = 0; i < entities.length; i++) {
                var entity = entities[i];

                // entities whose node couldn't be found have been removed from the batch
                if (entity == null || entity.objectId == null) {
                    continue;
                }

                var applicationMode = entity.applicationMode();

                // A create rejected by the schema checks never reaches the mapper, and its already
                // allocated id is kept for reuse.
                if (applicationMode == ApplicationMode.CREATE) {
                    if (!schemaMonitorResult[i]) {
                        abandonedNodeIds.add(entity.longId);
                        continue;
                    }

                    // The temporary lookup is written before the batched put, for each accepted
                    // create.
                    writeNodeIdLookup(entity.objectId, entity.longId);

                    inputIds.add(entity.objectId);
                    nodeIds.add(entity.longId);
                    groups.add(entity.idGroup);
                    indexes.add(i);
                } else if (applicationMode == ApplicationMode.DELETE && schemaMonitorResult[i]) {
                    removedInputIds.add(entity.objectId);
                    removedNodeIds.add(entity.longId);
                    removedGroups.add(entity.idGroup);
                }
            }
            if (!inputIds.isEmpty()) {
                // indexes maps each position in setResult back to the entity position, so failures
                // update the right schemaMonitorResult slot.
                boolean[] setResult =
                        idMapperSetter.put(inputIds.toArray(), nodeIds.toArray(), groups.toArray(new Group[0]));
                // Example: creates at batch positions 2 and 5 are put; setResult [true, false]
                // turns schemaMonitorResult[5] to false and abandons the id of entity 5.
                for (int i = 0; i < setResult.length; i++) {
                    if (!setResult[i]) {
                        int index = indexes.get(i);
                        schemaMonitorResult[index] = false;
                        abandonedNodeIds.add(entities[index].longId);
                    }
                }
            }
            // Only deletes accepted by the schema checks are removed from the mapper.
            if (!removedInputIds.isEmpty()) {
                idMapper.remove(removedInputIds.toArray(), removedNodeIds.toArray(), removedGroups.toArray(new Group[0]));
            }
        }

        /**
         * True when any identifier property's key id is in the set of removed keys; both inputs
         * empty or either empty gives false without a scan.
         */
        private boolean removingAnyIdentifierProperty(
                IntSet removedProperties, List<StorageProperty> identifyingProperties) {
            if (removedProperties.isEmpty() || identifyingProperties.isEmpty()) {
                return false;
            }

            for (StorageProperty identifyingProperty : identifyingProperties) {
                if (removedProperties.contains(identifyingProperty.propertyKeyId())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Takes the oldest abandoned id first; callers check that the list is not empty.
         */
        private long takeAbandonedNodeId() {
            assert !abandonedNodeIds.isEmpty();
            return abandonedNodeIds.removeAtIndex(0);
        }

        /**
         * Turns key ids into property names for error reports, copying values to plain Java
         * objects; if two keys resolve to the same name, the later one wins in the HashMap.
         */
        protected Map<String, Object> namedProperties(IntObjectMap<Value> properties) {
            Map<String, Object> result = new HashMap<>();
            properties.forEachKeyValue(
                    (keyId, value) -> result.put(propertyTokens.getName(keyId), value.asObjectCopy()));
            return result;
        }

        private Map<String, Object> namedProperties(List<StorageProperty> properties) {
            Map<String, Object> result = new HashMap<>();
            properties.forEach(p ->
                    result.put(propertyTokens.getName(p.propertyKeyId()), p.value().asObjectCopy()));
            return result;
        }

        /**
         * Closes the superclass first, then the temporary id writer. Next, ids fetched but never
         * handed out are marked deleted, and then abandoned ids are marked deleted too. Only after
         * that are the applier, cursors and id mapper getter and setter closed.
         */
        @Override
        public void close() throws IOException {
            // Only ids still in abandonedNodeIds at close are marked deleted; ids reused by later
            // creates were already removed from the list.
            Closeable deleteAbandonedId = () -> abandonedNodeIds.forEach(id -> nodeIdSequence.markIdAsDeleted(id, cursorContext));
            Closeable deleteUnusedIds = () -> nodeIdSequence.markUnusedIdsAsDeleted(cursorContext);
            // super.close() is listed first; the applier is closed only after both id-marking
            // steps.
            IOUtils.closeAll(
                    () -> super.close(),
                    tempIdWriter,
                    deleteUnusedIds,
                    deleteAbandonedId,
                    dataApplier,
                    nodeCursor,
                    propertyCursor,
                    storeCursors,
                    idMapperGetter,
                    idMapperSetter);
        }
    }
}
