/*
 * Writes imported nodes and their relationships into the record stores, splitting the node id
 * space into ranges that are processed in parallel. Each range first reads its relationship
 * intermediate representation (IR) into a grouping keyed by node, assigning relationship ids on
 * the initial pass. It then reads the range's nodes and writes every node together with its
 * grouped relationships. Ranges share token batches, a counts updater, a schema-entry step, a
 * relationship id allocation and one error holder; the first recorded error makes the remaining
 * ranges stop. A range tracker makes the end-of-initial-pass callback run for ranges strictly in
 * index order.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.collections.api.factory.primitive.IntLists;
import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.set.primitive.ImmutableLongSet;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.IndexImporterFactory;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.batchimport.api.input.RelationshipsIRPhase;
import org.neo4j.common.TokenNameLookup;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.function.ThrowingAction;
import org.neo4j.function.ThrowingSupplier;
import org.neo4j.internal.batchimport.SchemaMonitors;
import org.neo4j.internal.batchimport.cache.NumberArrayFactories;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.blockformat.BlockCommandReaderFactory;
import org.neo4j.internal.blockformat.BlockCommandSerialization;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockTransactionApplier;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.MutableNode;
import org.neo4j.internal.blockformat.MutableRelationships;
import org.neo4j.internal.blockformat.ParallelUtils;
import org.neo4j.internal.blockformat.RelationshipsCommand;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.logging.InternalLog;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.CountsDelta;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.storageengine.util.IdGeneratorUpdatesWorkSync;
import org.neo4j.util.FeatureToggles;

/**
 * Responsible for writing the import of nodes and relationships to the final record data stores.
 */
class StoreWritingStep {
    /**
     * Fraction of the maximum JVM heap that all workers together may use for relationship buffers;
     * it can be overridden through the feature toggle and defaults to 0.75.
     */
    private static final double WORKER_RAM_SCALING = FeatureToggles.getDouble(StoreWritingStep.class, "workerRAMScaling", 0.75);
    /**
     * Shared empty list passed as the removed-properties argument, since every node written here
     * is new and has nothing to remove.
     */
    private static final IntList REMOVED_PROPERTIES = IntLists.immutable.empty();

    private final ImportFilesDataManager filesDataManager;
    private final Estimates estimates;
    private final NodeIdRange nodeIdRange;
    private final BlockImportLogicHelpers.ImportStoresContext importStoresContext;
    private final IndexImporterFactory indexImporterFactory;
    private final SchemaMonitors nodeSchemaMonitors;
    private final SchemaMonitors relationshipSchemaMonitors;
    private final SchemaMonitors relationshipEndpointLabelSchemaMonitors;
    private final Collector badCollector;
    private final ProgressMonitorFactory progressMonitorFactory;
    private final BlockCommandSerialization serialization;
    private final BlockFormatVersion version;
    private final CommandApplierFactory commandApplierFactory;
    private final BlockBatchImporterLogic.BatchingTokens labelTokens;
    private final BlockBatchImporterLogic.BatchingTokens propertyKeyTokens;
    private final BlockBatchImporterLogic.BatchingTokens relationshipTypeTokens;
    private final CursorContextFactory contextFactory;
    private final MemoryTracker memoryTracker;
    /**
     * At least 1 even when the settings report zero workers, so the parallel run always has a
     * thread.
     */
    private final int maxNumberOfWorkerThreads;
    /**
     * Per-worker heap budget for buffering one node's relationships before a partial batch is
     * flushed; see relationshipBufferWorkerHeapThreshold.
     */
    private final long relationshipBufferWorkerHeapThreshold;
    private final int offHeapIRTrackingPerRange;
    private final int propertiesBufferSize;
    private final int maxPropertiesBuffers;

    private final IdGeneratorUpdatesWorkSync idUpdatesWorkSync;
    private final DetailedProgressReportBase detailedProgressReport;
    private final InternalLog log;
    private final RelationshipsIR relationshipsIR;
    /**
     * Orders the end of the initial relationship pass across ranges; one bit per range.
     */
    private final CompletedRangeTracker irsRangeTracker;
    private final boolean multiversion;
    /**
     * Holds the first failure from any range worker; workers check it to stop early, and
     * applyToStore rethrows it after all tasks finish.
     */
    private final ImportError errors;
    private final NodeReadingTask nodeReadingTask;

    StoreWritingStep(
            ImportFilesDataManager filesDataManager,
            Estimates estimates,
            NodeIdRange nodeIdRange,
            RelationshipsIR relationshipsIR,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Configuration csvConfiguration,
            IdType idType,
            Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels,
            BlockImportLogicHelpers.ImportStoresContext importStoresContext,
            IndexImporterFactory indexImporterFactory,
            SchemaMonitors nodeSchemaMonitors,
            SchemaMonitors relationshipSchemaMonitors,
            SchemaMonitors relationshipEndpointLabelSchemaMonitors,
            LogMetadataProvider logMetadataProvider,
            OffHeapImportSettings importMemorySettings,
            boolean delimitIds,
            Collector badCollector,
            IdMapper idMapper,
            ProgressMonitorFactory progressMonitorFactory,
            DetailedProgressReportBase detailedProgressReport,
            InternalLog log,
            MemoryTracker memoryTracker,
            CursorContextFactory contextFactory) {
        this.filesDataManager = filesDataManager;
        this.estimates = estimates;
        this.nodeIdRange = nodeIdRange;
        this.importStoresContext = importStoresContext;
        this.indexImporterFactory = indexImporterFactory;
        this.nodeSchemaMonitors = nodeSchemaMonitors;
        this.relationshipSchemaMonitors = relationshipSchemaMonitors;
        this.relationshipEndpointLabelSchemaMonitors = relationshipEndpointLabelSchemaMonitors;
        this.contextFactory = contextFactory;
        this.memoryTracker = memoryTracker;
        // The threshold below is computed from the unclamped worker count and guards against zero
        // with its own Math.max.
        this.maxNumberOfWorkerThreads = Math.max(1, importMemorySettings.workers());
        this.relationshipBufferWorkerHeapThreshold =
                relationshipBufferWorkerHeapThreshold(importMemorySettings.workers());
        this.offHeapIRTrackingPerRange = importMemorySettings.irTrackingPerRange();
        this.propertiesBufferSize = importMemorySettings.irPropertiesBufferSize();
        this.maxPropertiesBuffers = importMemorySettings.maxIrPropertiesBuffers();

        this.idUpdatesWorkSync = importStoresContext.idUpdatesWorkSync();
        this.badCollector = badCollector;
        this.progressMonitorFactory = progressMonitorFactory;
        this.detailedProgressReport = detailedProgressReport;
        this.log = log;

        var kernelVersion = logMetadataProvider.kernelVersion();
        // The command serialization and the block format version both follow the kernel version
        // reported by the log metadata, so written records match what the kernel will read.
        this.serialization = BlockCommandReaderFactory.INSTANCE.get(kernelVersion);
        var stores = importStoresContext.stores();
        // Picks the newest block format that the store layout supports for this kernel version.
        this.version = stores.layoutVersion().latestSupportedVersion(kernelVersion);
        this.commandApplierFactory = new CommandApplierFactory(stores, kernelVersion);

        this.labelTokens = new BlockBatchImporterLogic.BatchingTokens(stores.labelTokenStore, kernelVersion, contextFactory);
        this.propertyKeyTokens =
                new BlockBatchImporterLogic.BatchingTokens(stores.propertyKeyTokenStore, kernelVersion, contextFactory);
        this.relationshipTypeTokens = new BlockBatchImporterLogic.BatchingTokens(
                stores.relationshipTypeTokenStore, kernelVersion, contextFactory);

        this.relationshipsIR = relationshipsIR;
        // Sized to the number of node ranges so each range has its own completion bit.
        this.irsRangeTracker = new CompletedRangeTracker(nodeIdRange.numRanges());

        // Records whether the stores were opened multi-versioned; this flag is passed into every
        // range's write context.
        this.multiversion = this.importStoresContext.stores().openOptions.contains(PageCacheOpenOptions.MULTI_VERSIONED);

        // One shared error holder for the node reader and all range tasks.
        this.errors = new ImportError(log);

        this.nodeReadingTask = new NodeReadingTask(
                filesDataManager,
                nodeIdRange,
                encoding,
                headersByPath,
                csvConfiguration,
                labelTokens,
                propertyKeyTokens,
                idType,
                nodeFileGroupsByAdditionalLabels,
                delimitIds,
                idMapper,
                errors,
                contextFactory);
    }

    /**
     * Runs every node range as a separate task on at most maxNumberOfWorkerThreads threads, then
     * completes the schema step. That step may delete data violating constraints, and it runs only
     * after the id allocation and progress listener are closed. When there are no nodes per range,
     * no ranges run, but the schema completion is still invoked.
     */
    void applyToStore(ProgressMonitorFactory.IndicatorListener indicatorListener) throws IOException {
        // Lets the progress report print token names instead of ids, resolved through the shared
        // token batches.
        detailedProgressReport.setTokenNameLookup(tokenNameLookup());
        log.debug(
                "Applying nodes and relationships IR to store: threads=%d, ranges=%s",
                maxNumberOfWorkerThreads, nodeIdRange);

        // The cursor context, counts updater and schema step outlive the inner resources, because
        // the schema step is completed after relationship id allocation has been closed.
        try (var cursorContext = contextFactory.create("StoreWritingStep");
                var countsUpdater = new BatchingCounts(importStoresContext.stores(), cursorContext);
                var schemaEntryWritingStep = schemaEntryWritingStep()) {
            try (var mappedIdAllocator = new BlockBatchImporterLogic.SingleIdAllocator(
                            importStoresContext.stores().relationshipIdMapStore.idGenerator());
                    var idAllocation = new RelationshipIdAllocation(
                            filesDataManager.fileSystem(),
                            importStoresContext.pageCache(),
                            importStoresContext.pageCache().pagePayloadSize(importStoresContext
                                    .stores()
                                    .openOptions),
                            filesDataManager.relationshipsIdsDirectory(),
                            maxNumberOfWorkerThreads,
                            nodeIdRange,
                            NumberArrayFactories.OFF_HEAP,
                            mappedIdAllocator,
                            memoryTracker,
                            cursorContext);
                    var progressListener = progressMonitorFactory.singlePart(
                            "Writing the node and relationship stores",
                            ResumableBlockImporterLogic.progressTicksAfterRelationshipsIR(estimates),
                            indicatorListener)) {
                // A zero per-range size means there are no nodes to write, so the whole parallel
                // phase is skipped.
                if (nodeIdRange.numNodesPerRange() > 0L) {
                    final var tasks = new ArrayList<Runnable>();
                    for (var rangeIdx = 0; rangeIdx < nodeIdRange.numRanges(); rangeIdx++) {
                        // Copies the loop index into an effectively final local so each lambda
                        // captures its own range.
                        var theRangeIdx = rangeIdx;
                        tasks.add(() -> importRange(
                                countsUpdater, theRangeIdx, schemaEntryWritingStep, idAllocation, progressListener, cursorContext));
                    }
                    // Range tasks never throw: importRange records any Throwable in errors, so
                    // failures are only visible through the check below.
                    ParallelUtils.runAll("Running StoreWritingStep", tasks, maxNumberOfWorkerThreads);

                    // Rethrows the recorded failure as an IOException. An IOException passes
                    // through unchanged, an UncheckedIOException is unwrapped to its IOException
                    // cause, and anything else is wrapped. Throwing here also skips the schema
                    // completion below, while the resources are still closed.
                    if (errors.hasError()) {
                        var error = errors.error();
                        if (error instanceof IOException ioex) {
                            throw ioex;
                        } else if (error instanceof UncheckedIOException uioex) {
                            throw uioex.getCause();
                        } else {
                            throw new IOException("Something went wrong during the (resumable) import", error);
                        }
                    }
                }
            }

            // Only reached when every range finished without a recorded error.
            schemaEntryWritingStep.completeSchemaAndDeleteViolatingData(countsUpdater);
        }
    }

    /**
     * Imports one node range in two passes. First it reads the range's relationship IR into a
     * per-node grouping, allocating ids through idAllocation. Then it reads the range's nodes and
     * writes each node with its grouped relationships. Any Throwable is stored in errors instead
     * of being propagated, so the other ranges can see it and stop.
     */
    private void importRange(
            BatchingCounts countsUpdater,
            int rangeIx,
            SchemaEntryWritingStep schemaEntryWritingStep,
            RelationshipIdAllocation idAllocation,
            ProgressListener progressListener,
            CursorContext cursorContext) {
        if (errors.hasError()) {
            // if there's a reported error from another range then just skip this range
            return;
        }

        // Node id range for this index; it bounds the relationship id allocator created lazily
        // during the initial pass.
        var range = nodeIdRange.range(rangeIx);
        try (var schemaHandler = schemaEntryWritingStep.newHandler(rangeIx)) {
            // check the node constraints if there are any relevant constraints
            ImmutableLongSet invalidNodeIds;
            Collector readBadCollector;
            // When node constraints exist, the range's nodes are read once up front to find the
            // violating ones. Each invalid node is counted as processed right away, because the
            // writing pass skips it instead of writing it.
            if (schemaHandler.hasNodeConstraintChecks()) {
                invalidNodeIds = nodeReadingTask.checkNodeConstraints(rangeIx, schemaHandler, badCollector);
                detailedProgressReport.nodeStats().numProcessed().add(invalidNodeIds.size());
                progressListener.add(invalidNodeIds.size());
                // Swapping in the empty collector keeps the node reading pass from reporting the
                // same bad nodes a second time.
                readBadCollector = Collector.EMPTY; // bad nodes were already reported by the constraint check
                // The constraint check may have recorded an error in the shared holder, for this
                // range or another one.
                if (errors.hasError()) {
                    return; // stop this range
                }
            } else {
                // With no node constraints nothing is invalid, and bad input found while reading
                // nodes goes to the real collector.
                invalidNodeIds = LongSets.immutable.empty();
                readBadCollector = badCollector;
            }

            // include all kernel writing logic resources in this try-with-resources
            try (var writeContext = RangeImportContext.applyingPassContext(
                            importStoresContext.stores(),
                            serialization,
                            version,
                            commandApplierFactory,
                            idUpdatesWorkSync,
                            schemaHandler.updateListener(),
                            cursorContext,
                            memoryTracker,
                            multiversion);
                    var irGrouping = relationshipsIRGrouping(rangeIx);
                    var irGrouper = new RelationshipsIRGroupedByNode(
                            relationshipsIR,
                            irGrouping,
                            rangeIx,
                            propertiesBufferSize,
                            maxPropertiesBuffers,
                            writeContext.serializationContext(),
                            writeContext.idUpdates(),
                            memoryTracker)) {
                try (var localReporter = progressListener.threadLocalReporter()) {
                    // Read and set up sorted relationships
                    var typesClient = relationshipTypeTokens.newClient();
                    try (var irBuilder = new SortingIrBuilder(
                            importStoresContext.stores(),
                            () -> idAllocation.createAllocator(range, cursorContext),
                            irGrouper,
                            rangeIx,
                            typesClient,
                            propertyKeyTokens.newClient(),
                            schemaHandler,
                            invalidNodeIds,
                            localReporter)) {
                        // Feeds every relationship of this range through the builder's callbacks.
                        // Closing the builder afterwards releases any id allocator still open.
                        relationshipsIR.read(rangeIx, irBuilder);
                    }
                    // Another range, or this range's IR read, may have failed; writing nodes after
                    // that would be wasted work.
                    if (errors.hasError()) {
                        return;
                    }

                    // Read nodes from source(s), do actual writing and counts collection
                    try (var storeWriter = new StoreWriter(
                            importStoresContext.stores(),
                            irGrouper,
                            countsUpdater,
                            writeContext,
                            schemaHandler,
                            typesClient,
                            localReporter)) {
                        // invalidNodeIds is passed so those nodes go to onInValidNode instead of
                        // being written.
                        nodeReadingTask.read(rangeIx, storeWriter, readBadCollector, invalidNodeIds);
                    }
                    // Called only after a range was fully written; an early return or an exception
                    // skips it.
                    relationshipsIR.rangeCompleted(rangeIx);
                }
            }

        } catch (Throwable e) {
            errors.error(e);
        }
    }

    private SchemaEntryWritingStep schemaEntryWritingStep() throws IOException {
        return new SchemaEntryWritingStep(
                filesDataManager.fileSystem(),
                importStoresContext,
                serialization,
                version,
                commandApplierFactory,
                indexImporterFactory,
                nodeSchemaMonitors,
                relationshipSchemaMonitors,
                relationshipEndpointLabelSchemaMonitors,
                relationshipTypeTokens,
                progressMonitorFactory,
                badCollector,
                detailedProgressReport,
                memoryTracker,
                contextFactory);
    }

    /**
     * Builds the adaptive grouping for one range, which buffers grouped relationships in memory up
     * to offHeapIRTrackingPerRange. The lifecycle callbacks decide which IR files can be deleted
     * at each stage. channelCreated records whether the grouping asked for a file, which means it
     * spilled the dense-relationship data to disk.
     */
    private RelationshipsIRGrouping relationshipsIRGrouping(int rangeIx) throws IOException {
        return RelationshipsIRGrouping.adaptiveGrouping(
                new RelationshipsIRGrouping.AdaptiveLifecycle() {
                    private boolean channelCreated;

                    @Override
                    public StoreChannel createChannel() throws IOException {
                        // Set before opening, so the cleanup callbacks treat the range as spilled
                        // even if the open call then fails.
                        channelCreated = true;
                        return filesDataManager
                                .fileSystem()
                                .open(
                                        relationshipsIR.pathForDenseRelationships(rangeIx),
                                        Set.of(StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE));
                    }

                    @Override
                    public void onWritingComplete() throws IOException {
                        // Once the grouped data is on disk, the initial and final IRs are no
                        // longer read and can be removed early. When everything is buffered in
                        // memory they are left in place.
                        if (channelCreated) {
                            log.info("Writing IR grouping for range %d complete", rangeIx);
                            relationshipsIR.clearInitialAndFinalIRs(rangeIx);
                        } else {
                            log.info("Buffering IR grouping for range %d complete", rangeIx);
                        }
                    }

                    @Override
                    public void onReadingComplete() throws IOException {
                        log.info("Reading IR grouping for range %d complete", rangeIx);

                        // IRs and properties are no longer needed at this point,
                        // so clear them so we don't need to have everything on disk afterwards
                        relationshipsIR.clearProperties(rangeIx);
                        // The grouped IR file exists only when the grouping spilled; otherwise
                        // there is nothing on disk to clear.
                        if (channelCreated) {
                            relationshipsIR.clearGroupedIR(rangeIx);
                        }
                    }
                },
                offHeapIRTrackingPerRange,
                memoryTracker);
    }

    /**
     * Each lookup creates a fresh client on the shared token batch, so the lookup can be used from
     * any thread that reports progress.
     */
    private TokenNameLookup tokenNameLookup() {
        return new TokenNameLookup() {
            @Override
            public String labelGetName(int labelId) {
                return labelTokens.newClient().getName(labelId);
            }

            @Override
            public String relationshipTypeGetName(int relationshipTypeId) {
                return relationshipTypeTokens.newClient().getName(relationshipTypeId);
            }

            @Override
            public String propertyKeyGetName(int propertyKeyId) {
                return propertyKeyTokens.newClient().getName(propertyKeyId);
            }
        };
    }

    /**
     * Example: a 16 GiB max heap with the default scaling of 0.75 and 4 workers gives 16 × 0.75 /
     * 4 = 3 GiB per worker. A worker count of 0 is treated as 1.
     */
    private static long relationshipBufferWorkerHeapThreshold(int numberOfWorkerThreads) {
        return (long) (Runtime.getRuntime().maxMemory() * WORKER_RAM_SCALING / Math.max(1.0, numberOfWorkerThreads));
    }

    /**
     * Receives one range's relationships from the IR reader and adds them to the per-node
     * grouping. On the initial pass it resolves tokens, adds default property values, drops
     * relationships owned by invalid nodes or failing relationship constraints, and allocates ids.
     * Later passes deliver relationships that already have ids. At the end of the initial pass it
     * waits for all lower ranges before running the final-phase callback, keeping that callback in
     * range order.
     */
    private class SortingIrBuilder implements RelationshipsIR.RelationshipsHandler, AutoCloseable {
        private final Stores stores;
        private final ThrowingSupplier<RelationshipIdAllocation.IdAllocator, IOException> idAllocatorSupplier;
        private final RelationshipsIRGroupedByNode relationshipsGrouping;
        private final int rangeIx;
        private final BlockBatchImporterLogic.BatchingTokens.Client typesClient;
        private final BlockBatchImporterLogic.BatchingTokens.Client propertiesClient;
        private final SchemaEntryWritingStep.SchemaHandler schemaHandler;
        private final ImmutableLongSet invalidNodeIds;
        private final ProgressListener progressListener;

        /**
         * Non-null only between the start of an initial pass that has relationships and the start
         * of the next phase or close.
         */
        private RelationshipIdAllocation.IdAllocator idAllocator;

        private SortingIrBuilder(
                Stores stores,
                ThrowingSupplier<RelationshipIdAllocation.IdAllocator, IOException> idAllocatorSupplier,
                RelationshipsIRGroupedByNode relationshipsGrouping,
                int rangeIx,
                BlockBatchImporterLogic.BatchingTokens.Client typesClient,
                BlockBatchImporterLogic.BatchingTokens.Client propertiesClient,
                SchemaEntryWritingStep.SchemaHandler schemaHandler,
                ImmutableLongSet invalidNodeIds,
                ProgressListener progressListener) {
            this.stores = stores;
            this.idAllocatorSupplier = idAllocatorSupplier;
            this.relationshipsGrouping = relationshipsGrouping;
            this.rangeIx = rangeIx;
            this.typesClient = typesClient;
            this.propertiesClient = propertiesClient;
            this.schemaHandler = schemaHandler;
            this.invalidNodeIds = invalidNodeIds;
            this.progressListener = progressListener;
        }

        @Override
        public int resolveRelationshipType(String type) {
            // getOrCreateId may create a new relationship type token in the shared batch when the
            // name has not been seen.
            return typesClient.getOrCreateId(type);
        }

        @Override
        public int resolveProperty(String type) {
            return propertiesClient.getOrCreateId(type);
        }

        @Override
        public void onStart(RelationshipsIRPhase phase, boolean hasRelationships) throws IOException {
            if (phase == RelationshipsIRPhase.INITIAL_PASS) {
                if (hasRelationships) {
                    idAllocator = idAllocatorSupplier.get();
                } else {
                    // No relationships in this range: wait for all preceding ranges to complete
                    // and then mark this range as cleared.
                    waitForPreviousRangesToComplete(null);
                }
            } else {
                // The id allocator is only needed during the initial pass.
                IOUtils.closeAll(idAllocator);
                idAllocator = null;
            }
        }

        @Override
        public void onRelationship(long start, int type, long end, List<StorageProperty> properties)
                throws IOException {
            // Fills in default property values for the type before the constraint check, so the
            // checks see the completed property list. -1 is passed because no relationship id
            // exists yet.
            BatchRelationshipsWorker.generateDefaultPropertyValues(stores, -1L, type, properties);

            if (skipInitialPassRelationship(start, type, end, properties)) {
                // A skipped relationship advances progress by 4 ticks instead of the 1 used for a
                // kept one.
                progressListener.add(4L);
                return;
            }

            // An id is drawn only for relationships that are kept, so skipped ones consume no ids.
            relationshipsGrouping.addRelationship(idAllocator.nextId(start, type, end), start, type, end, properties);
            progressListener.add(1);
        }

        /**
         * Tests whether this relationship should be skipped, either because its owning node is invalid
         * (it is then reported as bad) or because it violates a non-endpoint relationship constraint.
         */
        private boolean skipInitialPassRelationship(
                long start, int type, long end, List<StorageProperty> properties) {
            // A relationship is owned by its lower-id endpoint. For example, start 10 and end 3
            // give owner 3, so it is dropped when node 3 failed its constraints.
            var ownerId = Math.min(start, end);
            if (invalidNodeIds.contains(ownerId)) {
                // Reported with the owner id as the offending node and -1 for the missing
                // relationship id.
                badCollector.collectBadRelationship(start, null, typesClient.getName(type), end, null, ownerId, null, -1L);
                return true;
            }
            // Returns true, meaning skip, when the schema handler rejects the relationship,
            // resolving ids back to names for its report.
            return !schemaHandler.checkNonEndpointRelationshipConstraints(
                    start, type, end, properties, typesClient::getName, propertiesClient::getName);
        }

        @Override
        public void onRelationship(
                long id, long start, int type, long end, PropertiesEncoder.EncodedProperties properties)
                throws IOException {
            // This overload serves passes after the initial one, where ids were already assigned
            // and the allocator has been closed.
            assert idAllocator == null && id != -1L;
            relationshipsGrouping.addRelationship(id, start, type, end, properties);
            progressListener.add(1);
        }

        @Override
        public void onEnd(RelationshipsIRPhase phase) throws IOException {
            // The grouping is told that a phase is finished before any range-order synchronization
            // happens.
            relationshipsGrouping.allRelationshipsAdded(phase);
            if (phase == RelationshipsIRPhase.INITIAL_PASS) {
                // The final-phase callback runs only after every lower range has cleared, so calls
                // to onFinalPhaseComplete happen in ascending range order.
                waitForPreviousRangesToComplete(() -> relationshipsIR.onFinalPhaseComplete(rangeIx));
            }
        }

        @Override
        public void close() throws Exception {
            // Closes an allocator left open when reading ended early, for example on an error
            // during the initial pass.
            IOUtils.closeAll(idAllocator);
        }

        /**
         * Blocks until all lower ranges are cleared, runs the optional action, then marks this
         * range cleared. If an error was recorded while waiting, it returns without marking, and
         * ranges waiting on this one then bail out through the same error check.
         */
        private void waitForPreviousRangesToComplete(ThrowingAction<IOException> action) throws IOException {
            if (!irsRangeTracker.awaitCompletedUpTo(rangeIx, errors)) {
                return;
            }
            if (action != null) {
                action.apply();
            }
            irsRangeTracker.markerCleared(rangeIx);
        }
    }

    /**
     * Writes each node of a range and then its grouped relationships as commands through the
     * range's applier, accumulating counts and id updates and flushing them when needed. One
     * node's relationships are written in one or more chunks: when buffering the next relationship
     * would exceed the per-worker heap threshold, the buffered part is applied early. The first
     * chunk creates the node's relationship records and later chunks update them.
     */
    private class StoreWriter implements NodeReadingTask.NodeHandler, AutoCloseable {
        private final Stores stores;
        private final RelationshipsIRGroupedByNode relationshipsGrouping;
        private final BatchingCounts countsUpdater;
        private final SchemaEntryWritingStep.SchemaHandler schemaHandler;
        private final BlockBatchImporterLogic.BatchingTokens.Client typesClient;
        private final ProgressListener progressListener;
        private final RelationshipsWorkerMemoryTracker relationshipsMemoryTracker;
        private final BlockTransactionApplier applier;
        private final IdUpdates idUpdates;
        private final GraphUpdates.SerializationContext serializationContext;

        private final MutableNode nodeChanges;
        private final MutableRelationships relationshipChanges;
        private final CountsDelta counts;
        /**
         * Produces the relationship command for a node that ends up with no relationships at all.
         */
        private final EmptyX1RecordCreator emptyRecords;

        /**
         * Number of relationship chunks applied for the current node; zero means the next command
         * must create records rather than update them.
         */
        private int relationshipChunksApplied;

        private StoreWriter(
                Stores stores,
                RelationshipsIRGroupedByNode relationshipsGrouping,
                BatchingCounts countsUpdater,
                RangeImportContext.ApplyingPassContext writeContext,
                SchemaEntryWritingStep.SchemaHandler schemaHandler,
                BlockBatchImporterLogic.BatchingTokens.Client typesClient,
                ProgressListener progressListener) {
            this.stores = stores;
            this.relationshipsGrouping = relationshipsGrouping;
            this.countsUpdater = countsUpdater;
            this.schemaHandler = schemaHandler;
            this.typesClient = typesClient;
            this.progressListener = progressListener;
            this.relationshipsMemoryTracker =
                    new RelationshipsWorkerMemoryTracker(memoryTracker, relationshipBufferWorkerHeapThreshold);
            this.applier = writeContext.applier();
            applier.forDirectApplication(false, true);
            this.idUpdates = writeContext.idUpdates();
            this.serializationContext = writeContext.serializationContext();

            // These change holders are reused for every node and reset after each command, so no
            // state carries over between nodes.
            this.nodeChanges = MutableNode.create();
            this.relationshipChanges = MutableRelationships.create();
            this.counts = new CountsDelta();
            this.emptyRecords = new EmptyX1RecordCreator(
                    serializationContext.serialization(),
                    serializationContext.version(),
                    importStoresContext.stores(),
                    serializationContext.commitSerializationBuffers(),
                    serializationContext.memoryTracker(),
                    serializationContext.cursorContext());
        }

        @Override
        public void onNode(long nodeId, IntSet labels, List<StorageProperty> properties) throws IOException {
            // write the node and its relationships
            addNode(nodeId, labels, properties);
            addRelationships(nodeId, labels);

            // Both flushes are conditional, so id and count updates are batched across many nodes.
            idUpdates.maybeFlush();
            countsUpdater.maybeFlush(counts);
        }

        @Override
        public void onInValidNode(long nodeId) {
            // skip the relationships of the invalid node, letting the schema handler delete them
            long skipped = 0;
            // The callback is a no-op because these relationships are not written, so no
            // memory-driven batch flush is needed.
            var relationships = relationshipsGrouping.relationships(nodeId, propertiesSize -> {
                // nothing to apply
            });
            while (relationships.hasNext()) {
                var relationship = relationships.next();
                skipped++;
                // Each relationship of the invalid node is passed to the schema handler for
                // deletion and counted as processed.
                schemaHandler.deleteRelationshipForLowerRange(relationship, typesClient::getName);
            }
            detailedProgressReport.relationshipStats().numProcessed().add(skipped);
            progressListener.add(skipped);
        }

        @Override
        public void close() throws IOException {
            // The memory tracker is closed even when one of the final flushes throws.
            try (var _r = relationshipsMemoryTracker) {
                // A forced flush so the ids used by the last nodes of the range are not left
                // pending.
                idUpdates.flush(true);
                countsUpdater.flush(counts);
            }
        }

        private void addNode(long nodeId, IntSet labels, List<StorageProperty> properties) throws IOException {
            // Labels are passed as added, with null for removed labels, because every node here is
            // new.
            nodeChanges.updateLabels(labels, null); // labels in as add, no removed labels
            // Default values for the labels' properties are added to the list before it is
            // serialized.
            BatchNodeWorker.generateDefaultPropertyValues(stores, labels, properties, ignore -> {});
            nodeChanges.updateProperties(nodeId, properties, REMOVED_PROPERTIES); // properties in as add, no removed properties
            applier.handle(nodeChanges.serialize(nodeId, serializationContext));
            // Resets the reusable holder after serialization so the next node starts empty.
            nodeChanges.resetInSameState();

            detailedProgressReport.nodeStats().numProcessed().add(1);
            detailedProgressReport.registerNodeStats(ApplicationMode.CREATE, labels);
            progressListener.add(1);

            // Adds one to the count for each of the node's labels.
            CountsDeltaUpdates.nodeCounts(counts, labels.toArray(), 1);
        }

        /**
         * Streams the node's grouped relationships into relationshipChanges and skips those that
         * fail endpoint constraints. It always applies a final batch, so every written node gets a
         * relationship command even when it has no relationships.
         */
        private void addRelationships(long nodeId, IntSet labels) throws IOException {
            relationshipChunksApplied = 0;
            // Reserves the fixed command and container cost before any relationship is buffered.
            relationshipsMemoryTracker.allocateHeap(
                    NodeIdRange.RELATIONSHIP_COMMAND_HEAP_SIZE + NodeIdRange.RELATIONSHIP_CONTAINER_HEAP_SIZE);
            // The callback receives a relationship's property size before it is buffered. If the
            // tracker cannot fit that cost, the buffered part is applied first. For example, 40
            // bytes of properties cost PER_RELATIONSHIP_HEAP_COST + 40.
            var relationships = relationshipsGrouping.relationships(nodeId, propertiesSize -> {
                if (!relationshipsMemoryTracker.canAllocate(bufferHeapCost(propertiesSize))) {
                    applyRelationshipsBatch(nodeId);
                }
            });

            while (relationships.hasNext()) {
                var relationship = relationships.next();

                // check the schema entry
                if (!schemaHandler.checkEndpointRelationshipConstraints(nodeId, relationship, typesClient::getName)) {
                    // violates endpoint constraint
                    continue;
                }

                relationshipsMemoryTracker.allocateHeap(bufferHeapCost(relationship));
                relationshipChanges.track(relationship);
                updateCounts(relationship, labels);

                // Stats are registered only from the lower-id endpoint, so a relationship listed
                // under both of its nodes is registered once.
                if (nodeId == Math.min(relationship.nodeId(), relationship.otherNodeId())) {
                    detailedProgressReport.registerRelationshipStats(ApplicationMode.CREATE, relationship.type());
                }
            }
            // Applies what remains. After earlier partial chunks this is an update, even when
            // nothing new was buffered.
            applyRelationshipsBatch(nodeId);
        }

        private void applyRelationshipsBatch(long nodeId) throws IOException {
            RelationshipsCommand command;
            // The first chunk creates the records: empty relationship records when there is
            // nothing to write, otherwise new ones. Later chunks update what the first chunk
            // created.
            if (relationshipChunksApplied == 0) {
                if (relationshipChanges.isEmpty()) {
                    command = emptyRecords.createEmptyRelationships(nodeId);
                } else {
                    command = relationshipChanges.create(nodeId, serializationContext);
                }
            } else {
                command = relationshipChanges.update(nodeId, serializationContext);
            }

            applier.handle(command);

            // Progress advances by the number of relationships in this chunk, so a node written in
            // chunks reports progress per chunk.
            long processedCount = relationshipChanges.modifiedRelationshipsCount();
            if (processedCount > 0L) {
                detailedProgressReport.relationshipStats().numProcessed().add(processedCount);
                progressListener.add(processedCount);
            }

            relationshipChanges.resetInSameState();
            // The buffered chunk has been handed to the applier, so its heap reservation is
            // released before buffering more.
            relationshipsMemoryTracker.reset();
            relationshipChunksApplied++;
        }

        private void updateCounts(MutableRelationships.Relationship relationship, IntSet labels) {
            var direction = relationship.direction();
            // A relationship counts as outgoing from this node when its direction is OUTGOING or
            // LOOP, and as a loop only for LOOP. The node's labels are counted against the
            // relationship's type.
            CountsDeltaUpdates.relationshipCounts(
                    counts,
                    labels,
                    direction == RelationshipDirection.OUTGOING || direction == RelationshipDirection.LOOP,
                    direction == RelationshipDirection.LOOP,
                    relationship.type(),
                    1);
        }

        private static long bufferHeapCost(MutableRelationships.Relationship relationship) {
            // A relationship without merged properties costs only the fixed per-relationship
            // amount.
            var properties = relationship.mergedProperties();
            return bufferHeapCost(properties != null ? properties.remaining() : 0);
        }

        private static long bufferHeapCost(int propertiesSize) {
            return NodeIdRange.PER_RELATIONSHIP_HEAP_COST + propertiesSize;
        }
    }

    /**
     * Tracks which ranges have cleared their initial pass, and the lowest index below which all
     * ranges are cleared. A range waits until every lower range is cleared, which puts the work it
     * runs next in range order. All access goes through this object's monitor.
     */
    private static class CompletedRangeTracker {
        private static final long ERROR_CHECK_INTERVAL_MILLIS = 100;

        private final BitSet completedRanges;
        /**
         * Every range below this index is cleared; it only grows.
         */
        private int completedUpToRange;

        CompletedRangeTracker(int numberOfNodeRanges) {
            this.completedRanges = new BitSet(numberOfNodeRanges);
        }

        /**
         * Returns true once every range below rangeIx has cleared; range 0 never waits. The timed
         * wait releases the monitor and wakes every 100 ms to check for errors, so a failed lower
         * range cannot block this one forever. Returns false when an error was recorded.
         */
        synchronized boolean awaitCompletedUpTo(int rangeIx, ImportError errors) throws InterruptedIOException {
            while (completedUpToRange < rangeIx) {
                if (errors.hasError()) {
                    // We can bail immediately here because we know that the errors will be handled appropriately
                    return false;
                }

                try {
                    wait(ERROR_CHECK_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before converting the interruption into an
                    // InterruptedIOException for the IO-declaring callers.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for the ranges before " + rangeIx
                            + " to complete");
                }
            }
            return true;
        }

        synchronized void markerCleared(int rangeIx) {
            completedRanges.set(rangeIx);
            // let's advance completedUpToRange if possible
            completedUpToRange = Math.max(completedUpToRange, completedRanges.nextClearBit(completedUpToRange));

            // Wakes all waiters, since any of them may now be allowed to proceed.
            notifyAll();
        }

        @Override
        public String toString() {
            // Shows the contiguous completion index and the set of cleared ranges, which can
            // differ when higher ranges clear first.
            return "[completed=%d, tracked=%s]".formatted(completedUpToRange, completedRanges);
        }
    }
}
