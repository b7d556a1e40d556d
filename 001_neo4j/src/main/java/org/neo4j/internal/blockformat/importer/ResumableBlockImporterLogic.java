/*
 * Drives a resumable bulk import from delimited input files into a new block-format database
 * directory, running a fixed sequence of phases. run() validates the input and gathers estimates,
 * then picks a node-id range size, reusing one persisted by an earlier attempt when there is one.
 * It then maps input ids to node ids and divides relationships into per-range intermediate data.
 * After that it writes schema records, then node and relationship data, and finally initializes
 * log files and flushes the stores. Every phase takes its own part of one ExternalProgressMonitor
 * whose total ticks are fixed up front, and shares one DetailedProgressReportBase that is
 * snapshotted to the monitor. validateAndEstimate must run before idType, delimitIds or any phase
 * that reads headersByPath, and the temporary area is deleted only after a successful import.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.ToLongBiFunction;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.IndexImporterFactory;
import org.neo4j.batchimport.api.Monitor;
import org.neo4j.batchimport.api.ResumableStateAccessor;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.batchimport.api.input.Input;
import org.neo4j.batchimport.api.input.ReadableGroups;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.internal.batchimport.ImportLabelConstraintEnforcer;
import org.neo4j.internal.batchimport.OtherAffectedSchemaMonitors;
import org.neo4j.internal.batchimport.SchemaMonitors;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.cache.idmapping.string.EncodingIdMapper;
import org.neo4j.internal.batchimport.input.csv.CsvHeaderExtractor;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.blockformat.BlockCommandReaderFactory;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockStoreVersions;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.helpers.Format;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.io.ByteUnit;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.DatabaseCreationOptions;
import org.neo4j.kernel.api.index.IndexProvidersAccess;
import org.neo4j.logging.InternalLog;
import org.neo4j.logging.internal.LogService;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.Group;
import org.neo4j.scheduler.JobHandle;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.api.LogFilesInitializer;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.token.TokenHolders;
import org.neo4j.util.Preconditions;
import org.neo4j.util.VisibleForTesting;

/**
 * Holds every collaborator for one import attempt; the constructor fails if the target database
 * already exists, so an instance is meant for a single import into an empty layout.
 */
class ResumableBlockImporterLogic {
    private final BlockDatabaseLayout databaseLayout;
    private final FileSystemAbstraction fileSystem;
    /**
     * Built by the constructor rather than passed in; it is handed to the id mapping, relationship
     * intermediate data and store writing steps, and its temporary area is deleted by onComplete
     * only when the import succeeded.
     */
    private final ImportFilesDataManager filesDataManager;
    private final JobScheduler jobScheduler;
    private final Config dbConfig;
    private final PageCacheTracer pageCacheTracer;
    private final CursorContextFactory contextFactory;
    private final Configuration importConfiguration;
    private final IndexImporterFactory indexImporterFactory;
    private final LogService logService;
    private final PrintStream progressOutput;
    private final boolean verboseProgressOutput;
    private final Collector badCollector;
    private final MemoryTracker memoryTracker;
    private final BlockStoreVersions supportedVersions;
    private final Monitor monitor;
    private final ResumableStateAccessor resumableStateAccessor;
    private final LogFilesInitializer logFilesInitializer;
    private final LogMetadataProvider logMetadataProvider;
    private final DatabaseCreationOptions databaseCreationOptions;

    /**
     * Starts as JobHandle.EMPTY so the cancel in run's finally block can be called
     * unconditionally, even when detailed reporting is disabled and no recurring job was ever
     * scheduled.
     */
    private JobHandle<?> detailedProgressReportJob = JobHandle.EMPTY;

    private final Charset encoding;
    private final Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels;
    private final Map<String, List<FileGroup>> relationshipFileGroupsByDefaultType;

    private final Input input;
    private final List<SchemaCommand> schemaCommands;
    private final CsvHeaderExtractor headerExtractor;

    private final InternalLog log;
    /**
     * Not final and null until validateAndEstimate assigns it; doIdMapping and
     * mergeNodeAndRelationshipData read it, so they depend on validation having run first.
     */
    private Map<Path, Header> headersByPath;
    private final ReadableGroups groups;
    private final ProgressMonitorFactory progressFactory;
    private final Path instrumentationDir;
    private final IndexProvidersAccess indexProvidersAccess;

    ResumableBlockImporterLogic(
            BlockDatabaseLayout databaseLayout,
            FileSystemAbstraction fileSystem,
            JobScheduler jobScheduler,
            Config dbConfig,
            PageCacheTracer pageCacheTracer,
            CursorContextFactory contextFactory,
            Configuration importConfiguration,
            IndexImporterFactory indexImporterFactory,
            LogService logService,
            PrintStream progressOutput,
            ProgressMonitorFactory progressFactory,
            boolean verboseProgressOutput,
            Collector badCollector,
            MemoryTracker memoryTracker,
            BlockStoreVersions supportedVersions,
            Monitor monitor,
            ResumableStateAccessor resumableStateAccessor,
            LogFilesInitializer logFilesInitializer,
            LogMetadataProvider logMetadataProvider,
            DatabaseCreationOptions databaseCreationOptions,
            Charset encoding,
            Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels,
            Map<String, List<FileGroup>> relationshipFileGroupsByDefaultType,
            IndexProvidersAccess indexProvidersAccess,
            Input input,
            List<SchemaCommand> schemaCommands,
            CsvHeaderExtractor headerExtractor)
            throws IOException {
        this.databaseLayout = databaseLayout;
        this.fileSystem = fileSystem;
        // Creating the manager here ties the temporary files of this attempt to this instance,
        // which later passes the same manager to each phase.
        this.filesDataManager = ImportFilesDataManager.create(fileSystem, importConfiguration, databaseLayout, true);
        this.jobScheduler = jobScheduler;
        this.dbConfig = dbConfig;
        this.pageCacheTracer = pageCacheTracer;
        this.contextFactory = contextFactory;
        this.importConfiguration = importConfiguration;
        this.indexImporterFactory = indexImporterFactory;
        this.logService = logService;
        this.progressOutput = progressOutput;
        this.progressFactory = progressFactory;
        this.verboseProgressOutput = verboseProgressOutput;
        this.badCollector = badCollector;
        this.memoryTracker = memoryTracker;
        this.supportedVersions = supportedVersions;
        this.monitor = monitor;
        this.resumableStateAccessor = resumableStateAccessor;
        this.logFilesInitializer = logFilesInitializer;
        this.logMetadataProvider = logMetadataProvider;
        this.databaseCreationOptions = databaseCreationOptions;
        this.encoding = encoding;
        this.nodeFileGroupsByAdditionalLabels = nodeFileGroupsByAdditionalLabels;
        this.relationshipFileGroupsByDefaultType = relationshipFileGroupsByDefaultType;
        this.indexProvidersAccess = indexProvidersAccess;
        this.input = input;
        this.schemaCommands = schemaCommands;
        this.headerExtractor = headerExtractor;

        // Derived values are computed after all fields are assigned because they read
        // importConfiguration, dbConfig, logService and headerExtractor.
        instrumentationDir = BlockImportLogicHelpers.instrumentationDir(importConfiguration, dbConfig);
        log = logService.getUserLog(getClass());
        // The group count taken here feeds the id mapper memory estimate in
        // calculateNumberOfNodesPerRange.
        groups = headerExtractor.groups();
        // Checked last, so the constructor throws IOException for an existing database only after
        // every field is set.
        BlockImportLogicHelpers.assertDatabaseIsNonExistent(fileSystem, databaseLayout);
    }

    void run() throws IOException {
        // The default range size comes from persisted resumable state or from the estimates; see
        // calculateNumberOfNodesPerRange.
        run(this::calculateNumberOfNodesPerRange);
    }

    // Visible for testing purposes so that we can run pathological cases where we can adjust the number of nodes per
    // range, rather than having that automatically calculated.
    @VisibleForTesting
    void run(long numNodesPerRange) throws IOException {
        // Bypasses both the persisted value and the estimate; the supplied value is still raised
        // to at least 1 and must fit in an int, or run throws ArithmeticException.
        run((estimates, schemaCommands) -> numNodesPerRange);
    }

    private void run(ToLongBiFunction<Estimates, List<SchemaCommand>> rangeCountFromEstimates) throws IOException {
        // Stays false unless the whole import body returns normally, so any exception makes
        // onComplete report failure and keep the temporary area.
        boolean importOk = false;
        var importStart = System.currentTimeMillis();
        try {
            // Validation comes first because it fills headersByPath and validates the header
            // extractor that idType and delimitIds require.
            Estimates estimates = validateAndEstimate();
            printGlobalImportStats(estimates);
            monitor.started();

            // The total is fixed before any phase starts; for example 1,000 nodes and 5,000
            // relationships give 6,000 ticks before the intermediate data phase plus 1,000 + 5,000
            // × 4 = 21,000 after it, 27,000 in total.
            var externalProgress = new ExternalProgressMonitor(
                    progressTicksBeforeRelationshipsIR(estimates) + progressTicksAfterRelationshipsIR(estimates),
                    monitor);

            // When profiling is off the NOOP recorder takes its place, so the try-with-resources
            // and runProfile call work the same either way.
            try (var profileRecorder =
                    importConfiguration.captureProfile()
                            ? BlockImportProfileRecorder.create(
                                    fileSystem, importConfiguration, log, instrumentationDir, jobScheduler)
                            : BlockImportProfileRecorder.NOOP) {
                profileRecorder.runProfile();

                // Determine the number of nodes per importer thread and number of node id ranges
                var detailedProgressReport = detailedProgressReporting(estimates);
                // Math.max clamps zero or negative answers to 1; Math.toIntExact throws
                // ArithmeticException for any value above Integer.MAX_VALUE instead of silently
                // truncating it.
                int rangeSize = Math.toIntExact(
                        Math.max(1, rangeCountFromEstimates.applyAsLong(estimates, schemaCommands)));

                // Do id mapping
                try (var idMapping = doIdMapping(estimates, rangeSize, externalProgress, detailedProgressReport)) {
                    run(estimates, schemaCommands, rangeSize, idMapping, detailedProgressReport, externalProgress);
                    importOk = true;
                } finally {
                    // The recurring job is cancelled before the final snapshot is sent, so the
                    // last report the monitor gets reflects the state at the end, whether or not
                    // the import succeeded.
                    detailedProgressReportJob.cancel();
                    monitor.detailedProgressReport(detailedProgressReport.resumableSnapshot());
                }
            }
        } finally {
            // Runs on every exit path, including validation failures before the monitor was
            // started.
            onComplete(importStart, importOk);
        }
    }

    /**
     * Sizes off-heap memory from the real id-mapping result, then keeps the page cache, stores and
     * relationship intermediate data open for the merge phase.
     */
    private void run(
            Estimates estimates,
            List<SchemaCommand> schemaCommands,
            int rangeSize,
            NodeIdMappingStep.IdMappingResult idMapping,
            DetailedProgressReportBase detailedProgressReport,
            ExternalProgressMonitor externalProgress)
            throws IOException {
        // Memory held by the id mapper is taken out of the overall budget; for example a 10 GiB
        // maximum with 2 GiB used by the mapper leaves 8 GiB for everything else.
        long idMapperOffHeapUsage = idMapperOffHeapUsage(idMapping);
        // requireNonNull makes the import fail here with NullPointerException if no settings can
        // be derived from these inputs, rather than later in a phase.
        OffHeapImportSettings offHeapImportSettings = Objects.requireNonNull(OffHeapImportSettings.offHeapImportSettings(
                idMapping.highId(),
                estimates.numberOfRelationships(),
                estimates.sizeOfRelationshipProperties(),
                importConfiguration.maxOffHeapMemory() - idMapperOffHeapUsage,
                importConfiguration.maxNumberOfWorkerThreads(),
                rangeSize));
        // Ranges are laid out over the high id actually produced by id mapping, not the estimated
        // node count.
        var nodeIdRange = offHeapImportSettings.nodeIdRangeForHighId(idMapping.highId());

        if (verboseProgressOutput) {
            progressOutput.println("Calculated the import off-heap settings as follows:");
            progressOutput.printf(
                    "\tNode ID ranges: %d range%s of %d nodes%n",
                    nodeIdRange.numRanges(), nodeIdRange.numRanges() == 1 ? "" : "s", nodeIdRange.numNodesPerRange());
            progressOutput.printf("\tWorkers: %d%n", offHeapImportSettings.workers());
            progressOutput.printf(
                    "\tNon ID mapper: reserved %s (page cache=%s, IR tracking=%s per range)%n",
                    ByteUnit.bytesToString(offHeapImportSettings.totalOffHeap()),
                    ByteUnit.bytesToString(offHeapImportSettings.pageCacheMemory()),
                    ByteUnit.bytesToString(offHeapImportSettings.irTrackingPerRange()));
            progressOutput.printf("\tID Mapper: reserved %s%n", ByteUnit.bytesToString(idMapperOffHeapUsage));
            progressOutput.printf(
                    "\tTotal off-heap: reserved %s%n",
                    ByteUnit.bytesToString(offHeapImportSettings.totalOffHeap() + idMapperOffHeapUsage));
        }

        // Native allocations through this tracker are capped at totalOffHeap, which excludes the
        // id mapper's share; the page cache below is given the unlimited tracker instead.
        var limitedMemoryTracker = limitOffHeapMemory(memoryTracker, offHeapImportSettings.totalOffHeap());

        // Create importer state and run
        try (MuninnPageCache pageCache = BlockBatchImporterLogic.instantiatePageCache(
                        offHeapImportSettings.pageCacheMemory(),
                        memoryTracker,
                        pageCacheTracer,
                        dbConfig,
                        fileSystem,
                        jobScheduler);
                var importStoresContext = BlockImportLogicHelpers.openStores(
                        fileSystem,
                        databaseLayout,
                        pageCache,
                        supportedVersions,
                        logMetadataProvider,
                        contextFactory,
                        pageCacheTracer,
                        dbConfig,
                        databaseCreationOptions,
                        jobScheduler);
                var relationshipsIR = writeRelationshipsTempData(
                        importStoresContext.stores(),
                        estimates,
                        externalProgress,
                        detailedProgressReport,
                        idMapping.idMapper(),
                        offHeapImportSettings,
                        nodeIdRange,
                        limitedMemoryTracker)) {
            // Runs inside the try so the stores and intermediate data are still open while nodes
            // and relationships are written.
            mergeNodeAndRelationshipData(
                    importStoresContext,
                    idMapping.idMapper(),
                    relationshipsIR,
                    estimates,
                    schemaCommands,
                    offHeapImportSettings,
                    nodeIdRange,
                    externalProgress,
                    detailedProgressReport,
                    limitedMemoryTracker);
        }
    }

    /**
     * The schema command list is accepted only to match the ToLongBiFunction shape used by run and
     * is not read.
     */
    private long calculateNumberOfNodesPerRange(Estimates estimates, List<SchemaCommand> _ignored) {
        // -1 means no value has been persisted; any other value from an earlier attempt is reused
        // as is, so a resumed import keeps the same range layout.
        long lastNodesPerRange = resumableStateAccessor.lastNodesPerRange();
        if (lastNodesPerRange != -1) {
            return lastNodesPerRange;
        }

        var nodes = estimates.numberOfNodes();
        // An empty or unknown estimate yields one node per range, and this early return skips
        // persisting a value.
        if (nodes <= 0) {
            return 1;
        }
        long numNodesPerRange;
        // A forced range count from the configuration takes priority over the memory-based
        // prediction below.
        if (importConfiguration.forcedNumberOfNodeIdRanges() != -1) {
            var forcedRanges = importConfiguration.forcedNumberOfNodeIdRanges();
            progressOutput.println("Forcing the import to be split up into " + forcedRanges + " node id ranges");
            numNodesPerRange =
                    NodeIdRange.fromNumRangesUnchecked(
                                    estimates.numberOfNodes(),
                                    importConfiguration.forcedNumberOfNodeIdRanges())
                            .numNodesPerRange();
        } else if (OffHeapImportSettings.isSingleRangePossible(estimates)) {
            numNodesPerRange = nodes;
        } else {
            // Otherwise the predicted id mapper memory is taken out of the budget first, and the
            // remaining off-heap memory decides how many nodes fit in each range.
            var idMappingOffHeap = EncodingIdMapper.estimateMemory(estimates.numberOfNodes(), groups.size());
            var offHeapImportSettings = OffHeapImportSettings.offHeapImportSettingsPrediction(
                    estimates,
                    importConfiguration.maxOffHeapMemory() - idMappingOffHeap,
                    importConfiguration.maxNumberOfWorkerThreads());
            var nodeIdRange = offHeapImportSettings.nodeIdRangeForHighId(nodes);
            if (verboseProgressOutput) {
                progressOutput.printf(
                        "Estimating that the import should be split up into %d node id ranges, where each range contains %d nodes%n%n",
                        nodeIdRange.numRanges(), nodeIdRange.numNodesPerRange());
            }
            numNodesPerRange = nodeIdRange.numNodesPerRange();
        }
        // Persisted only on the computed paths, so the next resumed attempt takes the early return
        // above with this same value.
        resumableStateAccessor.persistNodesPerRange(numNodesPerRange);
        return numNodesPerRange;
    }

    private void mergeNodeAndRelationshipData(
            BlockImportLogicHelpers.ImportStoresContext importStoresContext,
            IdMapper idMapper,
            RelationshipsIR relationshipsIR,
            Estimates estimates,
            List<SchemaCommand> schemaCommands,
            OffHeapImportSettings offHeapImportSettings,
            NodeIdRange nodeIdRange,
            ExternalProgressMonitor externalProgress,
            DetailedProgressReportBase detailedProgressReport,
            MemoryTracker limitedMemoryTracker)
            throws IOException {
        // Write schema records before node/relationship data
        writeSchemaRecords(importStoresContext, estimates, schemaCommands, detailedProgressReport);

        // Timing is opened last and therefore closed first, so the store-applying timer stops
        // before the schema monitors and indexing context are closed.
        try (var indexingContext = indexingContext(importStoresContext);
                SchemaMonitors nodeSchemaMonitors =
                        schemaMonitors(EntityType.NODE, indexingContext, importStoresContext.stores());
                SchemaMonitors relationshipSchemaMonitors =
                        schemaMonitors(EntityType.RELATIONSHIP, indexingContext, importStoresContext.stores());
                SchemaMonitors relationshipEndpointLabelSchemaMonitors =
                        relationshipEndpointLabelSchemaMonitors(indexingContext, importStoresContext.stores());
                Timing ignored = new Timing(detailedProgressReport.storeApplyingTimer())) {

            var storeWritingStep = new StoreWritingStep(
                    filesDataManager,
                    estimates,
                    nodeIdRange,
                    relationshipsIR,
                    encoding,
                    headersByPath,
                    headerExtractor.config(),
                    idType(),
                    nodeFileGroupsByAdditionalLabels,
                    importStoresContext,
                    indexImporterFactory,
                    nodeSchemaMonitors,
                    relationshipSchemaMonitors,
                    relationshipEndpointLabelSchemaMonitors,
                    logMetadataProvider,
                    offHeapImportSettings,
                    delimitIds(),
                    badCollector,
                    idMapper,
                    progressFactory,
                    detailedProgressReport,
                    log,
                    limitedMemoryTracker,
                    contextFactory);

            // Takes the next part of the shared external progress, after the parts used by id
            // mapping and the relationship intermediate data.
            storeWritingStep.applyToStore(externalProgress.next());
        }

        // Log files are initialized only after the store writing step and its monitors have been
        // closed.
        logFilesInitializer.initializeLogFiles(
                databaseLayout,
                importStoresContext.stores().metaDataStore,
                logMetadataProvider,
                fileSystem,
                "Resumable importer checkpoint",
                dbConfig);
        long flushStart = System.currentTimeMillis();
        progressOutput.println("Flushing stores");
        // Counts stores are caught up before the checkpoint so their state is flushed together
        // with the other stores.
        importStoresContext.stores().catchUpCountsStores(logMetadataProvider);
        try (DatabaseFlushEvent flushEvent = pageCacheTracer.beginDatabaseFlush();
                CursorContext cursorContext = contextFactory.create("FlushingStores")) {
            // The checkpoint gets the empty async block accessor and a dedicated cursor context
            // that is closed with the flush event.
            importStoresContext.stores().checkpoint(flushEvent, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext);
        }
        progressOutput.printf("Flush completed in %s%n", Format.duration(System.currentTimeMillis() - flushStart));
    }

    /**
     * A zero or negative interval from the monitor disables detailed reporting and scheduling; an
     * initial snapshot is still sent at once.
     */
    private DetailedProgressReportBase detailedProgressReporting(Estimates estimates) {
        long detailedProgressReportInterval = monitor.detailedProgressReportIntervalMillis();
        var detailedProgressReport = new DetailedProgressReportBase(
                estimates.numberOfNodes(), estimates.numberOfRelationships(), detailedProgressReportInterval > 0);
        monitor.detailedProgressReport(detailedProgressReport.resumableSnapshot());
        if (detailedProgressReportInterval > 0) {
            // The first recurring snapshot comes one full interval after scheduling, then once
            // every interval until run cancels the job.
            detailedProgressReportJob = jobScheduler.scheduleRecurring(
                    Group.DATA_COLLECTOR,
                    () -> monitor.detailedProgressReport(detailedProgressReport.resumableSnapshot()),
                    detailedProgressReportInterval,
                    detailedProgressReportInterval,
                    TimeUnit.MILLISECONDS);
        }
        return detailedProgressReport;
    }

    /**
     * Only printed; nothing in the import reads these figures back.
     */
    private void printGlobalImportStats(Estimates estimates) {
        progressOutput.println("Import starting");
        progressOutput.printf("  Number of worker threads: %d%n", importConfiguration.maxNumberOfWorkerThreads());
        // The estimates are formatted with '.' given as the digit group separator.
        progressOutput.printf("  Estimated number of nodes: %s%n", Format.numberToStringWithGroups(estimates.numberOfNodes(), '.'));
        progressOutput.printf(
                "  Estimated number of relationships: %s%n", Format.numberToStringWithGroups(estimates.numberOfRelationships(), '.'));
        progressOutput.println();
    }

    /**
     * Package-private so it can be called on its own; the preconditions in idType and delimitIds
     * name this method as the one that must run first.
     */
    Estimates validateAndEstimate() throws IOException {
        var result = new ValidateAndEstimateStep(
                        fileSystem,
                        importConfiguration,
                        encoding,
                        nodeFileGroupsByAdditionalLabels,
                        relationshipFileGroupsByDefaultType,
                        headerExtractor)
                .validateAndEstimate();
        // Stored for later phases, which reuse the headers parsed here instead of reading them
        // again.
        headersByPath = result.headersByPath();
        return result.estimates();
    }

    /**
     * Builds the id mapping step, runs it on the next part of external progress, and closes the
     * step while the returned result stays open for the caller.
     */
    private NodeIdMappingStep.IdMappingResult doIdMapping(
            Estimates estimates,
            long rangeSize,
            ExternalProgressMonitor externalProgress,
            DetailedProgressReportBase detailedProgressReport)
            throws IOException {
        // rangeSize and the resumable state accessor let the step lay out its work per node-id
        // range, the same range size used later for relationships.
        try (var idMappingStep = new NodeIdMappingStep(
                filesDataManager,
                jobScheduler,
                dbConfig,
                pageCacheTracer,
                importConfiguration,
                logService,
                memoryTracker,
                headerExtractor.config(),
                encoding,
                nodeFileGroupsByAdditionalLabels,
                headersByPath,
                delimitIds(),
                idType(),
                estimates,
                groups,
                badCollector,
                progressFactory,
                rangeSize,
                resumableStateAccessor,
                detailedProgressReport)) {
            return idMappingStep.doIdMapping(externalProgress.next());
        }
    }

    /**
     * Delegates to SchemaRecordWritingStep using the stores and page cache opened by the caller;
     * the full memory tracker is passed, not the limited one.
     */
    @SuppressWarnings("SameParameterValue")
    private void writeSchemaRecords(
            BlockImportLogicHelpers.ImportStoresContext importStoresContext,
            Estimates estimates,
            List<SchemaCommand> schemaCommands,
            DetailedProgressReportBase detailedProgressReport)
            throws IOException {
        var schemaRecordWritingStep = new SchemaRecordWritingStep(
                fileSystem,
                databaseLayout,
                estimates,
                importStoresContext.stores(),
                importStoresContext.pageCache(),
                jobScheduler,
                dbConfig,
                importConfiguration,
                indexImporterFactory,
                logMetadataProvider,
                badCollector,
                logService,
                progressFactory,
                progressOutput,
                detailedProgressReport,
                memoryTracker,
                pageCacheTracer,
                contextFactory);
        schemaRecordWritingStep.writeSchemaRecords(schemaCommands);
    }

    /**
     * Tokens are loaded with a short-lived cursor context that is closed before the indexing
     * context is built, which keeps only the loaded token holders.
     */
    private BlockBatchImporterLogic.IndexingContext indexingContext(
            BlockImportLogicHelpers.ImportStoresContext importStoresContext) throws IOException {
        TokenHolders tokenHolders;
        try (CursorContext cursorContext = contextFactory.create("loadTokensForSchemaMonitors")) {
            tokenHolders = importStoresContext.stores().loadTokens(cursorContext);
        }
        return new BlockBatchImporterLogic.IndexingContext(
                databaseLayout,
                fileSystem,
                importStoresContext.pageCache(),
                dbConfig,
                pageCacheTracer,
                contextFactory,
                tokenHolders,
                importStoresContext.stores().indexingBehaviour,
                importStoresContext.stores().schemaCache,
                indexProvidersAccess);
    }

    /**
     * Returns NO_SCHEMA when, after excluding indexes configured not to be populated, this entity
     * type needs no schema monitoring.
     */
    private SchemaMonitors schemaMonitors(
            EntityType entityType, BlockBatchImporterLogic.IndexingContext indexingContext, Stores stores) {
        Predicate<IndexDescriptor> excludedIndexes = importConfiguration.indexConfig()::isExcludedFromPopulating;
        if (!BlockImportLogicHelpers.needsSchemaMonitoring(stores.schemaCache, entityType, excludedIndexes)) {
            return SchemaMonitors.NO_SCHEMA;
        }
        // Monitors built here never check node labels; only the endpoint label monitors below use
        // a store-backed checker.
        IntFunction<OtherAffectedSchemaMonitors.NodeLabelChecker> nodeLabelCheckerFactory =
                (OtherAffectedSchemaMonitors.NodeLabelChecker.DISABLED_NODE_CHECKER_FACTORY);

        return BlockImportLogicHelpers.instantiateOtherAffectedSchemaMonitors(
                fileSystem,
                indexingContext,
                entityType,
                jobScheduler,
                importConfiguration,
                dbConfig,
                excludedIndexes,
                BlockImportLogicHelpers.calculateIndexPopulationConfiguration(
                        stores.schemaCache,
                        entityType,
                        importConfiguration,
                        importConfiguration.maxNumberOfWorkerThreads(),
                        dbConfig,
                        progressOutput,
                        verboseProgressOutput),
                nodeLabelCheckerFactory);
    }

    /**
     * Built only when at least one relationship endpoint label constraint exists; otherwise
     * NO_SCHEMA skips all endpoint checks.
     */
    private SchemaMonitors relationshipEndpointLabelSchemaMonitors(
            BlockBatchImporterLogic.IndexingContext indexingContext, Stores stores) {
        if (!hasRelationshipEndpointLabelConstraint(stores.schemaCache)) {
            return SchemaMonitors.NO_SCHEMA;
        }
        // Each worker id gets its own checker and its own cursor context, named after that worker
        // id.
        IntFunction<OtherAffectedSchemaMonitors.NodeLabelChecker> nodeLabelCheckerFactory =
                workerId -> BlockBatchImporterLogic.StoreBackedNodeLabelChecker.of(
                        stores, memoryTracker, contextFactory.create("endpoint-label-checker-" + workerId));
        return ImportLabelConstraintEnforcer.of(stores.schemaCache, indexingContext.tokenHolders, nodeLabelCheckerFactory);
    }

    /**
     * Linear scan over all cached constraints that stops at the first match; an empty cache
     * returns false.
     */
    private static boolean hasRelationshipEndpointLabelConstraint(SchemaCache schemaCache) {
        for (ConstraintDescriptor constraint : schemaCache.constraints()) {
            if (constraint.isRelationshipEndpointLabelConstraint()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes relationships into per-range intermediate data and returns it still open; the
     * caller's try-with-resources owns and closes it.
     */
    private RelationshipsIR writeRelationshipsTempData(
            Stores stores,
            Estimates estimates,
            ExternalProgressMonitor externalProgress,
            DetailedProgressReportBase detailedProgressReport,
            IdMapper idMapper,
            OffHeapImportSettings offHeapImportSettings,
            NodeIdRange nodeIdRange,
            MemoryTracker limitedMemoryTracker)
            throws IOException {
        // Version customizations come from the kernel version reported by the log metadata
        // provider, so the data written here matches that version.
        var versionCustomizations = BlockCommandReaderFactory.INSTANCE
                .get(logMetadataProvider.kernelVersion())
                .versionCustomizations();
        // The intermediate data gets both the configured intermediary buffer size and the buffer
        // size from the off-heap settings, and allocates through the limited tracker.
        var relationshipsIR = new RelationshipsIR(
                filesDataManager,
                versionCustomizations,
                nodeIdRange,
                importConfiguration.intermediaryBufferSize(),
                offHeapImportSettings.irBufferSize(),
                limitedMemoryTracker);
        // The progress listener covers one part of external progress, sized by the estimated
        // relationship count.
        try (ProgressListener progressListener = progressFactory.singlePart(
                "Dividing relationships into ranges based on their node IDs",
                estimates.numberOfRelationships(),
                externalProgress.next())) {
            var writingStep = new RelationshipsIRWritingStep(
                    stores,
                    input,
                    idMapper,
                    new Configuration.Overridden(importConfiguration) {
                        @Override
                        public int maxNumberOfWorkerThreads() {
                            return offHeapImportSettings.workers();
                        }
                    },
                    badCollector,
                    logMetadataProvider,
                    contextFactory,
                    resumableStateAccessor,
                    detailedProgressReport);
            writingStep.writeIR(relationshipsIR, progressListener);
        }
        return relationshipsIR;
    }

    /**
     * Logs and prints the outcome with the elapsed time since importStart, then tells the monitor.
     */
    private void onComplete(long importStart, boolean success) throws IOException {
        String duration = Format.duration(System.currentTimeMillis() - importStart);
        log.info("Import %s, took %s.", success ? "completed successfully" : "failed", duration);
        progressOutput.printf("IMPORT %s in %s.%n", success ? "DONE" : "FAILED", duration);
        // On failure the temporary area is left in place.
        if (success) {
            filesDataManager.deleteTemporaryArea();
        }
        // Called last, after the temporary area has been handled; if that deletion throws, this
        // call is skipped.
        monitor.completed(success);
    }

    /**
     * Uses the actual high id from mapping, so the reserved amount matches the mapper that was
     * really built.
     */
    private static long idMapperOffHeapUsage(NodeIdMappingStep.IdMappingResult idMapping) {
        return BlockImportLogicHelpers.calculateIdMapperOffHeapMemory(idMapping.idMapper(), idMapping.highId());
    }


    /**
     * One tick per node and per relationship; for example 1,000 nodes and 5,000 relationships give
     * 6,000 ticks.
     */
    private static long progressTicksBeforeRelationshipsIR(Estimates estimates) {
        long nodeTicks = estimates.numberOfNodes();
        long relationshipTicks = estimates.numberOfRelationships();
        return nodeTicks + relationshipTicks;
    }

    /**
     * Package-private static; relationships weigh four ticks each here, so 1,000 nodes and 5,000
     * relationships give 21,000 ticks.
     */
    static long progressTicksAfterRelationshipsIR(Estimates estimates) {
        long nodeTicks = estimates.numberOfNodes();
        long relationshipTicks = estimates.numberOfRelationships() * 4;
        return nodeTicks + relationshipTicks;
    }


    /**
     * Lets a timer bracket a try-with-resources block: it is started when constructed and ended on
     * close.
     */
    private record Timing(DetailedProgressReportBase.Timer timer) implements AutoCloseable {
        private Timing(DetailedProgressReportBase.Timer timer) {
            this.timer = timer;
            // Starting in the constructor means the timer only runs if the resource was actually
            // created.
            timer.start();
        }

        @Override
        public void close() {
            timer.end();
        }
    }

    /**
     * Wraps a tracker so native allocations beyond maxOffHeapMemory are refused, while heap
     * accounting is passed straight to the wrapped tracker.
     */
    private static MemoryTracker limitOffHeapMemory(MemoryTracker memoryTracker, long maxOffHeapMemory) {
        return new MemoryTracker() {
            // Since we still allocate things on-heap we can't really account for a limit there,
            // so we just account for the off-heap.
            private volatile long allocatedOffHeapMemory;

            public long usedNativeMemory() {
                return allocatedOffHeapMemory;
            }

            @Override
            public long estimatedHeapMemory() {
                return memoryTracker.estimatedHeapMemory();
            }

            @Override
            public synchronized void allocateNative(long bytes) {
                // The limit is checked before delegating, so a refused request is never recorded
                // in either tracker; with a 100 MiB limit and 90 MiB allocated, a 20 MiB request
                // gives 110 > 100 and throws OutOfMemoryError.
                if (allocatedOffHeapMemory + bytes > maxOffHeapMemory) {
                    throw new OutOfMemoryError(String.format(
                            "Memory limit %s reached", ByteUnit.bytesToString(maxOffHeapMemory)));
                }
                memoryTracker.allocateNative(bytes);
                allocatedOffHeapMemory += bytes;
            }

            @Override
            public synchronized void releaseNative(long bytes) {
                // Releases go to the wrapped tracker first and then reduce the local count, with
                // no lower-bound check.
                memoryTracker.releaseNative(bytes);
                allocatedOffHeapMemory -= bytes;
            }

            @Override
            public void allocateHeap(long bytes) {
                memoryTracker.allocateHeap(bytes);
            }

            @Override
            public void releaseHeap(long bytes) {
                memoryTracker.releaseHeap(bytes);
            }

            @Override
            public long heapHighWaterMark() {
                return memoryTracker.heapHighWaterMark();
            }

            @Override
            public void reset() {
                // Delegates to the wrapped tracker; the local off-heap count is not changed.
                memoryTracker.reset();
            }

            @Override
            public MemoryTracker getScopedMemoryTracker() {
                // Returns the wrapped tracker's scoped tracker, so allocations made through it are
                // not counted against maxOffHeapMemory.
                return memoryTracker.getScopedMemoryTracker();
            }
        };
    }

    /**
     * Fails the precondition check unless the header extractor has been validated, which
     * validateAndEstimate is expected to do first.
     */
    IdType idType() {
        Preconditions.checkState(headerExtractor.hasBeenValidated(), "must call validateAndEstimate before calling idType");
        return headerExtractor.idType();
    }

    /**
     * Same requirement as idType; the result is passed to both the id mapping and the store
     * writing steps.
     */
    boolean delimitIds() {
        Preconditions.checkState(
                headerExtractor.hasBeenValidated(), "must call validateAndEstimate before calling delimitIds");
        return headerExtractor.delimitIds();
    }

}
