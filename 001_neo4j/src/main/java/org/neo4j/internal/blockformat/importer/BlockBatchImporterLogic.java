/*
 * Runs a block-format batch import as a sequence of steps that share mutable state held in fields.
 * The steps are initialize, then schema import, node import, relationship preparation and import,
 * then post-processing and close. initialize sets up estimates, a temporary area, a page cache and
 * the stores. Node import maps input ids through an id mapper and may first convert updates into
 * intermediary files. Relationship preparation splits the node id space into ranges, may stage
 * relationships per range, and swaps in a larger page cache before relationships are written range
 * by range. BatchingTokens caches token name/id pairs for worker threads. SingleIdAllocator hands
 * out relationship ids. IndexingContext owns the index providers used for schema monitoring.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.LongFunction;
import java.util.function.Predicate;

import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.factory.primitive.ObjectIntMaps;
import org.eclipse.collections.api.iterator.LongIterator;
import org.eclipse.collections.api.map.primitive.MutableObjectIntMap;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.neo4j.batchimport.api.AdditionalInitialIds;
import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.IndexConfig;
import org.neo4j.batchimport.api.IndexImporter;
import org.neo4j.batchimport.api.IndexImporterFactory;
import org.neo4j.batchimport.api.InputIterator;
import org.neo4j.batchimport.api.Monitor;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.Input;
import org.neo4j.collection.Dependencies;
import org.neo4j.common.EntityType;
import org.neo4j.common.TokenNameLookup;
import org.neo4j.configuration.Config;
import org.neo4j.configuration.GraphDatabaseInternalSettings;
import org.neo4j.configuration.pagecache.ConfigurableIOBufferFactory;
import org.neo4j.dbms.database.readonly.DatabaseReadOnlyChecker;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.batchimport.BackgroundFlusher;
import org.neo4j.internal.batchimport.DefaultAdditionalIds;
import org.neo4j.internal.batchimport.OtherAffectedSchemaMonitors;
import org.neo4j.internal.batchimport.SchemaMonitor;
import org.neo4j.internal.batchimport.SchemaMonitors;
import org.neo4j.internal.batchimport.cache.NumberArrayFactories;
import org.neo4j.internal.batchimport.cache.NumberArrayFactory;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.cache.idmapping.IdMappers;
import org.neo4j.internal.batchimport.cache.idmapping.IndexIdMapper;
import org.neo4j.internal.batchimport.cache.idmapping.cuckoo.CuckooIdMapper;
import org.neo4j.internal.batchimport.cache.idmapping.string.EncodingIdMapper;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockCommandReaderFactory;
import org.neo4j.internal.blockformat.BlockCommandSerialization;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.BlockStorageEngineFactory;
import org.neo4j.internal.blockformat.BlockStorageIndexingBehaviour;
import org.neo4j.internal.blockformat.BlockStoreVersions;
import org.neo4j.internal.blockformat.BlockTokenLengthValidator;
import org.neo4j.internal.blockformat.BlockX1IdGeneratorRebuilder;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.DirectVectorStoreCreator;
import org.neo4j.internal.blockformat.ParallelUtils;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.VectorStoreHolderFactory;
import org.neo4j.internal.blockformat.WorkSyncRegisteringIdGeneratorFactory;
import org.neo4j.internal.blockformat.metadata.GBPTreeTokenStore;
import org.neo4j.internal.blockformat.metadata.TokenNamePartitioner;
import org.neo4j.internal.helpers.Format;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.DefaultIdGeneratorFactory;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.internal.kernel.api.TokenWrite;
import org.neo4j.internal.kernel.api.exceptions.schema.IllegalTokenNameException;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.io.ByteUnit;
import org.neo4j.io.IOUtils;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.ExternallyManagedPageCache;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.impl.muninn.VersionStorage;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.DatabaseCreationOptions;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.api.index.IndexPopulator;
import org.neo4j.kernel.api.index.IndexProvidersAccess;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.kernel.impl.api.index.stats.IndexStatisticsStore;
import org.neo4j.kernel.lifecycle.LifecycleAdapter;
import org.neo4j.kernel.lifecycle.Lifespan;
import org.neo4j.logging.InternalLog;
import org.neo4j.logging.internal.LogService;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.Group;
import org.neo4j.scheduler.JobHandle;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.api.LogFilesInitializer;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.storageengine.api.StandardConstraintRuleAccessor;
import org.neo4j.storageengine.util.IdGeneratorUpdatesWorkSync;
import org.neo4j.token.TokenHolders;
import org.neo4j.token.api.NamedToken;
import org.neo4j.util.Preconditions;

/**
 * Holds all state of one import run, so calls must follow the step order. importNodes needs the id
 * mapper created by ensureIdMapperInstantiated. importRelationships reads the nodeIdRange computed
 * in prepareRelationshipImport. The completion set by postImportNodes is run when the node phase
 * ends. The class is also its own PageCacheSwitchListener, so the stores can be closed and
 * reopened around a page cache change.
 */
public class BlockBatchImporterLogic
        implements PageCacheSwitchListener, BlockBatchImportSteps {
    /**
     * Regression threshold handed to the node-phase ReportingImportPerformanceInstrumentation; the
     * relationship phase uses the smaller value below.
     */
    private static final double NODE_IMPORT_REGRESSION_REPORTING_THRESHOLD = 0.4;
    private static final double RELATIONSHIP_IMPORT_REGRESSION_REPORTING_THRESHOLD = 0.2;
    /**
     * Progress increment passed to writeRelationships for every relationship copied into the
     * per-range intermediary files.
     */
    private static final int PROGRESS_INCREMENT_PER_RELATIONSHIP = 4;

    private final BlockDatabaseLayout databaseLayout;

    private final FileSystemAbstraction fileSystem;
    private final JobScheduler jobScheduler;
    private final Config dbConfig;
    private final PageCacheTracer pageCacheTracer;
    private final CursorContextFactory contextFactory;
    private final int numberOfWorkers;
    private final Configuration importConfiguration;
    private final LogService logService;
    private final InternalLog log;
    private final PrintStream progressOutput;
    private final boolean verboseProgressOutput;
    private final Collector badCollector;
    private final LogFilesInitializer logFilesInitializer;
    /**
     * Not final because it is only known once initialize creates it. close deletes it recursively,
     * but only if it was ever set.
     */
    private Path temporaryArea;
    private final MemoryTracker memoryTracker;
    private final BlockStoreVersions supportedVersions;
    private final Monitor monitor;
    private final IndexProvidersAccess indexProvidersAccess;
    private final Function<Stores.Builder, Stores.Builder> storeCustomizations;
    private final IndexImporterFactory indexImporterFactory;
    private final IndexConfig indexConfig;
    /**
     * Notified in registration order around a page cache switch that this class performs itself.
     * They are never called when the configuration supplies its own page cache.
     */
    private final List<PageCacheSwitchListener> externalPageCacheSwitchListeners = new ArrayList<>();
    private final LogMetadataProvider logMetadataProvider;
    private final DatabaseCreationOptions databaseCreationOptions;

    /**
     * Stays null until initialize. This is why reportDetailedProgressReport checks it before
     * taking a snapshot.
     */
    private DetailedProgressReportBase detailedProgressReport;

    private CustomizationHooks customizationHooks;
    private long importStart;
    private boolean importDone;
    private Estimates estimates;
    /**
     * Together with stores, the token holders, lookup index importers and counts updater, this is
     * replaced when the relationship page cache is installed. References taken before
     * prepareRelationshipImport point at a closed cache.
     */
    private PageCache pageCache;
    private Stores stores;
    /**
     * Assigned by postImportNodes and run by endNodeImport. It either rebuilds the x1 id generator
     * or does nothing.
     */
    private Completion nodeImportCompletion;
    private BlockCommandSerialization serialization;
    private BlockFormatVersion version;
    /**
     * Created lazily by ensureIdMapperInstantiated. It is closed and set to null when
     * relationships were staged per node id range, because from then on staged relationships
     * already carry resolved ids.
     */
    private IdMapper idMapper;
    private Input input;
    private ProgressMonitorFactory progressFactory;
    private BatchNodeInputs nodeIdInputs;
    private IndexImporter nodeLookupIndex;
    private IndexImporter relationshipLookupIndex;
    private BatchingTokens propertyTokens;
    private BatchingTokens labelTokens;
    private BatchingTokens relationshipTypeTokens;
    private ExternalProgressMonitor externalProgress;
    private IdGeneratorUpdatesWorkSync idUpdatesWorkSync;
    private NumberArrayFactory numberArrayFactory;
    /**
     * Only set when the node id space is split into more than one range. In that case each range's
     * relationships are read back from these files.
     */
    private RelationshipsToImportLater relationshipsToImportLater;
    private CommandApplierFactory commandApplierFactory;
    private BatchingCounts countsUpdater;
    /**
     * Only created when the estimates report node updates. A non-zero count forces
     * calculateNodeIdRange to size ranges as if the id mapper were closed.
     */
    private RelationshipsToImportLater relationshipsToDeleteLater;
    private IndexingContext indexingContext;
    /**
     * Computed once by prepareRelationshipImport and read by importRelationships to loop over the
     * ranges.
     */
    private NodeIdRange nodeIdRange;
    /**
     * Starts as the empty handle so close can cancel it whether or not a recurring report was
     * scheduled.
     */
    private JobHandle<?> detailedProgressReportJob = JobHandle.EMPTY;
    /**
     * Shared by every instrumentation instance of the run. close prints the instrumentation
     * directory only when one of them captured something.
     */
    private final AtomicBoolean hasCapturedSomething = new AtomicBoolean(false);
    private final Path instrumentationDir;
    private BlockImportProfileRecorder profileRecorder;

    public BlockBatchImporterLogic(
            BlockDatabaseLayout databaseLayout,
            FileSystemAbstraction fileSystem,
            JobScheduler jobScheduler,
            Config dbConfig,
            PageCacheTracer pageCacheTracer,
            CursorContextFactory contextFactory,
            Configuration importConfiguration,
            LogService logService,
            LogFilesInitializer logFilesInitializer,
            IndexImporterFactory indexImporterFactory,
            PrintStream progressOutput,
            boolean verboseProgressOutput,
            Collector badCollector,
            MemoryTracker memoryTracker,
            AdditionalInitialIds additionalInitialIds,
            BlockStoreVersions supportedVersions,
            Monitor monitor,
            LogMetadataProvider logMetadataProvider,
            IndexProvidersAccess indexProvidersAccess,
            Function<Stores.Builder, Stores.Builder> storeCustomizations,
            DatabaseCreationOptions databaseCreationOptions) {
        this.jobScheduler = jobScheduler;
        this.dbConfig = dbConfig;
        // Computed up front because both the profile recorder and the per-phase instrumentation
        // write into this directory.
        this.instrumentationDir = BlockImportLogicHelpers.instrumentationDir(importConfiguration, dbConfig);
        this.pageCacheTracer = pageCacheTracer;
        this.contextFactory = contextFactory;
        // The worker count from the import configuration is used for every parallel phase: node
        // conversion, node import, relationship import and constraint validation.
        this.numberOfWorkers = importConfiguration.maxNumberOfWorkerThreads();
        this.databaseLayout = databaseLayout;
        this.fileSystem = fileSystem;
        this.importConfiguration = importConfiguration;
        this.indexConfig = importConfiguration.indexConfig();
        this.logService = logService;
        this.log = logService.getUserLog(getClass());
        this.logFilesInitializer = logFilesInitializer;
        this.indexImporterFactory = indexImporterFactory;
        this.progressOutput = progressOutput;
        this.verboseProgressOutput = verboseProgressOutput;
        this.badCollector = badCollector;
        this.memoryTracker = memoryTracker;
        this.supportedVersions = supportedVersions;
        this.monitor = monitor;
        this.logMetadataProvider = logMetadataProvider;
        this.indexProvidersAccess = indexProvidersAccess;
        this.storeCustomizations = storeCustomizations;
        this.databaseCreationOptions = databaseCreationOptions;

        // A custom AdditionalInitialIds seeds the log metadata with the given last committed
        // transaction, append index, log position and checksum, plus the checkpoint log version.
        // The default instance leaves the metadata untouched.
        if (additionalInitialIds != DefaultAdditionalIds.EMPTY) {
            this.logMetadataProvider.setLastCommittedAndClosedTransactionId(
                    additionalInitialIds.lastCommittedTransactionId(),
                    additionalInitialIds.lastCommittedTransactionAppendIndex(),
                    logMetadataProvider.kernelVersion(),
                    0L,
                    additionalInitialIds.lastCommittedTransactionLogByteOffset(),
                    additionalInitialIds.lastCommittedTransactionLogVersion(),
                    additionalInitialIds.lastAppendIndex(),
                    -1L,
                    additionalInitialIds.lastCommittedBatchChecksum());
            this.logMetadataProvider.setCheckpointLogVersion(additionalInitialIds.checkpointLogVersion());
        }
    }

    public LogMetadataProvider logMetadataProvider() {
        return logMetadataProvider;
    }

    /**
     * Reads temporaryArea, so it only yields a usable configuration after initialize has created
     * that directory.
     */
    private BatchCollector.Configuration collectRelationshipsConfiguration() {
        return new BatchCollector.Configuration(
                numberOfWorkers,
                temporaryArea,
                64,
                BatchCollector.Configuration.DEFAULT_SORTER_SIZE_SWITCH_FACTOR);
    }

    /**
     * Listeners added here see each switch phase after this class has done its own part: flush
     * preparation, close preparation, and then the new cache wrapped as an
     * ExternallyManagedPageCache.
     */
    void addPageCacheSwitchListener(PageCacheSwitchListener listener) {
        externalPageCacheSwitchListeners.add(listener);
    }

    @Override
    public void initialize(Input input, CustomizationHooks customizationHooks) throws IOException {
        this.customizationHooks = customizationHooks;
        // The start time and the reset flag feed the duration and the success or failure message
        // printed by close.
        importStart = System.currentTimeMillis();
        importDone = false;
        if (customizationHooks.isInitialImport()) {
            // Only an initial import requires the database to not exist yet, incremental imports
            // write into the existing store.
            BlockImportLogicHelpers.assertDatabaseIsNonExistent(fileSystem, databaseLayout);
        }
        // Created under the database directory. It holds node id inputs, intermediary node and
        // relationship files, and number arrays, and is deleted in close.
        temporaryArea = BlockImportLogicHelpers.createTemporaryArea(
                fileSystem, importConfiguration, databaseLayout.databaseDirectory());
        // These estimates drive almost every sizing decision later: page cache, id mapper memory,
        // progress totals and node id ranges.
        estimates = input.validateAndEstimate(
                new BlockPropertySizeCalculator(), importConfiguration.maxNumberOfWorkerThreads());
        // Detailed progress is only tracked when a report interval is set
        long detailedProgressReportInterval = monitor.detailedProgressReportIntervalMillis();
        // Seeded with estimated totals. The boolean turns on detailed tracking only when the
        // monitor asks for a positive report interval.
        detailedProgressReport = new DetailedProgressReportBase(
                estimates.numberOfNodes(),
                estimates.numberOfRelationships(),
                detailedProgressReportInterval > 0);

        long maxPageCacheSize = calculateMaxPageCacheSize(
                input, estimates, importConfiguration.maxOffHeapMemory());
        ExternallyManagedPageCache providedPageCache = importConfiguration.providedPageCache();
        // A self-made cache is capped at 2 GiB for the node phase. For example, a 10 GiB budget
        // with a 3 GiB id mapper estimate gives 7 GiB, which is cut to 2 GiB. instantiatePageCache
        // also raises tiny sizes to 8 MiB.
        pageCache = providedPageCache == null
                ? instantiatePageCache(
                        Math.min(maxPageCacheSize, ByteUnit.gibiBytes(2)), // capped at 2 GiB
                        memoryTracker,
                        pageCacheTracer,
                        dbConfig,
                        fileSystem,
                        jobScheduler)
                : providedPageCache;
        // Must come after the page cache is set, because every store, token holder and lookup
        // index opens through it.
        openStores();
        // inject high ids with possibility to expect specific ids
        stores.x1Store.idGenerator().setHighId(customizationHooks.firstIncrementalNodeId());
        // The relationship allocator created in importRelationships starts from this high id.
        stores.relationshipIdMapStore
                .idGenerator()
                .setHighId(customizationHooks.firstIncrementalMappedRelationshipId());

        printGlobalImportStats(estimates, pageCache);
        monitor.started();
        // Both the command serialization and the store format version follow the kernel version
        // recorded in the log metadata. The chosen version is then asserted against the store
        // layout.
        KernelVersion kernelVersion = logMetadataProvider.kernelVersion();
        serialization = BlockCommandReaderFactory.INSTANCE.get(kernelVersion);
        version = stores.layoutVersion().latestSupportedVersion(kernelVersion);
        stores.layoutVersion().assertValidVersion(version);
        // Backed by files in the temporary area and opened with the stores' open options, so it
        // can only be created after openStores.
        nodeIdInputs = new BatchNodeInputs(pageCache, temporaryArea, stores.openOptions);
        progressFactory = ProgressMonitorFactory.textual(progressOutput, true, 10, 5, 20);

        // The local variable now holds an input whose schema commands are resolved against the
        // stores. The field is updated only at the end, so the hardware check and schema estimate
        // below see the resolved commands.
        input = BlockImportLogicHelpers.inputWithResolveSchemaCommands(input, stores, contextFactory, memoryTracker);

        customizationHooks
                .hardwareValidator()
                .validateFor(
                        BlockImportLogicHelpers.assertResolvedSchemaCommands(input.schemaCommandSource()),
                        estimates);

        // Built only to estimate schema progress, with its printed output discarded. importSchema
        // rebuilds the updates for real with token creation.
        var schemaUpdates = BlockImportLogicHelpers.createSchemaUpdates(
                BlockImportLogicHelpers.assertResolvedSchemaCommands(input.schemaCommandSource()),
                stores.schemaCache,
                estimates,
                new PrintStream(OutputStream.nullOutputStream()));

        // Calculate how much progress each part will cover
        externalProgress = new ExternalProgressMonitor(
                estimates.numberOfNodes()
                        + BlockImportLogicHelpers.relationshipProgressTotal(estimates) * 2
                        + schemaUpdates.estimateTotal(),
                monitor);

        // When profiling is enabled, the recorder is started here and closed last in close.
        if (importConfiguration.captureProfile()) {
            this.profileRecorder = BlockImportProfileRecorder.create(
                    fileSystem, importConfiguration, log, instrumentationDir, jobScheduler);
            profileRecorder.runProfile();
        }

        // Reports once right away, then repeats every interval on the scheduler. The repeating job
        // is cancelled in close.
        reportDetailedProgressReport();
        if (detailedProgressReportInterval > 0) {
            this.detailedProgressReportJob = this.jobScheduler.scheduleRecurring(
                    Group.DATA_COLLECTOR,
                    this::reportDetailedProgressReport,
                    detailedProgressReportInterval,
                    detailedProgressReportInterval,
                    TimeUnit.MILLISECONDS);
        }
        // Published last, so getInput's assertion still fails if initialize threw part way.
        this.input = input;
    }

    /**
     * Called from the scheduled job, at the end of each import phase and from close. It can
     * therefore run before initialize has created the report.
     */
    private void reportDetailedProgressReport() {
        // Not set before initialization
        if (detailedProgressReport != null) {
            monitor.detailedProgressReport(detailedProgressReport.snapshot());
        }
    }

    /**
     * Subtracts the estimated id mapper memory from the off-heap budget, but never returns less
     * than half the budget. For example, an 8 GiB budget with a 6 GiB estimate gives max(2 GiB, 4
     * GiB) = 4 GiB. The encoding mapper's estimate is padded by 10 percent.
     */
    static long calculateMaxPageCacheSize(Input input, Estimates estimates, long maxOffHeapMemory) {
        long estimatedIdMapperMemoryUsage;
        if (IdMappers.USE_CUCKOO_MAPPER) {
            estimatedIdMapperMemoryUsage = CuckooIdMapper.estimateMemory(estimates.numberOfNodes());
        } else {
            estimatedIdMapperMemoryUsage =
                    (long) (EncodingIdMapper.estimateMemory(estimates.numberOfNodes(), input.groups().size()) * 1.1D);
        }
        return Math.max(maxOffHeapMemory - estimatedIdMapperMemoryUsage, maxOffHeapMemory / 2);
    }

    /**
     * Runs at initialize and again after the page cache switch. It rebuilds the id work sync,
     * stores, token holders, token name lookup, number array factory, lookup index importers,
     * command applier factory and counts updater against the current pageCache.
     */
    private void openStores() throws IOException {
        idUpdatesWorkSync = new IdGeneratorUpdatesWorkSync(true);
        // An initial import uses the import-specific id generator factory. An incremental import
        // opens existing id files with immediate recovery cleanup. Either way, generators register
        // with idUpdatesWorkSync.
        var idGeneratorFactory = new WorkSyncRegisteringIdGeneratorFactory(
                customizationHooks.isInitialImport()
                        ? new BlockImportIdGeneratorFactory(
                                fileSystem, pageCacheTracer, databaseLayout.getDatabaseName())
                        : new DefaultIdGeneratorFactory(
                                fileSystem,
                                RecoveryCleanupWorkCollector.immediate(),
                                true,
                                pageCacheTracer,
                                databaseLayout.getDatabaseName(),
                                true,
                                true,
                                null),
                idUpdatesWorkSync);
        var storesBuilder = Stores.blockStores(
                        fileSystem, databaseLayout, pageCache, supportedVersions, logMetadataProvider)
                .with(VectorStoreHolderFactory.defaultWith(DirectVectorStoreCreator.of(() -> stores.vectorStores)))
                .with(contextFactory)
                .with(idGeneratorFactory)
                .withMultiWritesAllowed()
                // Empty VersionStorage that does nothing when updating/checkpointing
                .with(Dependencies.dependenciesOf(VersionStorage.EMPTY_STORAGE))
                .with(Config.newBuilder().fromConfig(dbConfig)
                        .set(GraphDatabaseInternalSettings.strictly_prioritize_id_freelist, false)
                        .build())
                .with(Dependencies.dependenciesOf(VersionStorage.EMPTY_STORAGE))
                .with(databaseCreationOptions)
                .with(jobScheduler);
        // Caller customizations are applied to the fully configured builder, so they can override
        // any setting above before the stores are built.
        stores = storeCustomizations.apply(storesBuilder).build();
        stores.start();
        // The schema cache must be loaded before getOrCreateLookupIndexImporter, which looks up
        // existing lookup indexes in it.
        stores.reloadSchemaCacheUnchecked();
        propertyTokens = new BatchingTokens(
                stores.propertyKeyTokenStore, logMetadataProvider.kernelVersion(), contextFactory);
        labelTokens = new BatchingTokens(stores.labelTokenStore, logMetadataProvider.kernelVersion(), contextFactory);
        relationshipTypeTokens = new BatchingTokens(
                stores.relationshipTypeTokenStore, logMetadataProvider.kernelVersion(), contextFactory);

        // Rebound on every openStores, because the BatchingTokens instances it reads are replaced
        // each time.
        detailedProgressReport.setTokenNameLookup(tokenNameLookup(propertyTokens, labelTokens, relationshipTypeTokens));
        this.numberArrayFactory = NumberArrayFactories.auto(fileSystem, temporaryArea, log);
        // On an initial import, a lookup index disabled in the index config gets an empty
        // importer. Otherwise an existing index is opened, and it is only created on an initial
        // import.
        nodeLookupIndex = getOrCreateLookupIndexImporter(
                EntityType.NODE, indexConfig.createLabelIndex(), customizationHooks.isInitialImport());
        relationshipLookupIndex = getOrCreateLookupIndexImporter(
                EntityType.RELATIONSHIP, indexConfig.createRelationshipIndex(), customizationHooks.isInitialImport());
        commandApplierFactory = new CommandApplierFactory(stores, logMetadataProvider.kernelVersion());
        countsUpdater = new BatchingCounts(stores, contextFactory.create("counts"));
    }

    /**
     * Stops lookup indexes, counts, tokens and the indexing context from using the cache before it
     * is flushed.
     */
    @Override
    public void beforeFlushPageCache() throws IOException {
        // Close lookup indexes, counts and token stores before the page cache gets flushed
        closeLookupsCountsAndTokenStores();
    }

    @Override
    public void beforeClosePageCache() throws IOException {
        // Checkpoint the stores explicitly before closing them
        try (var cursorContext = contextFactory.create("beforeClosePageCache")) {
            // Checkpoints with empty flush and async accessors so store state is persisted before
            // the stores close with the old cache.
            stores.checkpoint(DatabaseFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext);
        }
        stores.close();
    }

    @Override
    public void afterSwitchPageCache(PageCache pageCache) throws IOException {
        // Reopens everything against the new cache. The class's own switch calls openStores
        // directly instead.
        this.pageCache = pageCache;
        openStores();
    }

    /**
     * The node phase always ends here, even with a provided cache. In that case no switch follows.
     * Otherwise the order is: close own users, notify, flush, checkpoint and close stores, notify,
     * close the cache. Only then is a larger cache built from the off-heap budget minus what stays
     * reserved.
     */
    private void switchToRelationshipImportPageCacheAndStores(NodeIdRange nodeIdRange, boolean closeIdMapper)
            throws IOException {
        endNodeImport(closeIdMapper);

        ExternallyManagedPageCache externallyManagedPageCache;
        if (importConfiguration.providedPageCache() != null) {
            // No need to switch page cache if we just use an externally provided page cache
            return;
        }
        beforeFlushPageCache();
        for (PageCacheSwitchListener listener : externalPageCacheSwitchListeners) {
            listener.beforeFlushPageCache();
        }
        pageCache.flushAndForce(DatabaseFlushEvent.NULL);
        beforeClosePageCache();
        for (PageCacheSwitchListener listener : externalPageCacheSwitchListeners) {
            listener.beforeClosePageCache();
        }
        pageCache.close();

        // Reserve off-heap memory for the node temp data and, if it stays open, the id mapper
        long reservedOffHeapMemory = calculateNodeTempDataCacheSize(nodeIdRange.numNodesPerRange());
        // The id mapper memory is reserved only when the mapper stays open, that is, with a single
        // node id range.
        if (!closeIdMapper) {
            reservedOffHeapMemory += BlockImportLogicHelpers.calculateIdMapperOffHeapMemory(
                    idMapper, stores.x1Store.getHighId());
        }
        // For example, with a 10 GiB budget and 100,000,000 nodes per range, 1.6 GB is reserved
        // for node temp data. The new cache gets the remaining roughly 8.4 GB, minus the mapper if
        // it is kept.
        long largePageCacheSize = importConfiguration.maxOffHeapMemory() - reservedOffHeapMemory;

        pageCache = instantiatePageCache(largePageCacheSize, memoryTracker, pageCacheTracer, dbConfig, fileSystem,
                jobScheduler);
        printlnVerbose(
                "Switched to bigger page cache for relationship import %s",
                ByteUnit.bytesToStringWithoutScientificNotation(pageCache.maxCachedPages() * pageCache.pageSize()));
        openStores();
        // External listeners receive the new cache wrapped as externally managed, which matches
        // how a provided cache is passed in.
        externallyManagedPageCache = new ExternallyManagedPageCache(pageCache);

        for (PageCacheSwitchListener listener : externalPageCacheSwitchListeners) {
            listener.afterSwitchPageCache(externallyManagedPageCache);
        }
    }

    /**
     * Reserves 16 bytes per node. For example, 50,000,000 nodes reserve 800,000,000 bytes.
     */
    static long calculateNodeTempDataCacheSize(long numberOfNodes) {
        return numberOfNodes * 16L;
    }

    /**
     * Closes the node id inputs, optionally the id mapper, and then runs the completion chosen by
     * postImportNodes. After this, the node fields must not be used.
     */
    void endNodeImport(boolean closeIdMapper) throws IOException {
        nodeIdInputs.close();
        nodeIdInputs = null;
        if (closeIdMapper) {
            idMapper.close();
            idMapper = null;
        }
        nodeImportCompletion.run();
    }

    private void printlnVerbose(String format, Object... params) {
        if (verboseProgressOutput) {
            progressOutput.printf(format + "%n", params);
        }
    }

    ProgressMonitorFactory progressMonitorFactory() {
        return this.progressFactory;
    }

    /**
     * Idempotent. The mapper may only use the off-heap budget left over after the page cache. For
     * example, a 4 GiB budget with a 2 GiB cache gives 2 GiB, and the result never drops below
     * zero. That limit is enforced through limitOffHeapMemory.
     */
    private void ensureIdMapperInstantiated() throws IOException {
        if (idMapper != null) {
            return;
        }

        // The id mapper may use the off-heap memory not occupied by the page cache
        long idMapperMaxOffHeapMemory = Math.max(
                importConfiguration.maxOffHeapMemory() - pageCache.maxCachedPages() * pageCache.pageSize(), 0L);

        this.idMapper = customizationHooks.idMapper(
                input,
                estimates,
                importConfiguration,
                numberArrayFactory,
                limitOffHeapMemory(memoryTracker, idMapperMaxOffHeapMemory),
                nodeIdInputs,
                this::indexingContext);
    }

    @Override
    public void importSchema() throws IOException {
        // The default schema step allocates new schema rule ids.
        importSchema(ImporterSchemaManager.ALLOCATE_NEW);
    }

    public ImporterSchemaManager.SchemaResults importSchema(
            ImporterSchemaManager.SchemaRuleIdAllocation schemaRuleIdAllocation) throws IOException {
        return importSchema(
                schemaRuleIdAllocation,
                BlockImportLogicHelpers.assertResolvedSchemaCommands(input.schemaCommandSource()),
                true);
    }

    public ImporterSchemaManager.SchemaResults importSchema(
            ImporterSchemaManager.SchemaRuleIdAllocation schemaRuleIdAllocation,
            List<SchemaCommand> schemaCommands,
            boolean failOnErrors)
            throws IOException {
        // An empty command list returns all-zero results without touching the lookup index
        // importers.
        if (schemaCommands.isEmpty()) {
            return new ImporterSchemaManager.SchemaResults(
                    0, 0, 0, 0, false, Collections.emptyMap(), Collections.emptyMap());
        }

        // The lookup importers are closed before schema changes and reopened afterwards.
        // allowCreate is false, so only lookup indexes present in the reloaded schema cache are
        // opened.
        IOUtils.closeAll(nodeLookupIndex, relationshipLookupIndex);
        nodeLookupIndex = null;
        relationshipLookupIndex = null;

        var schemaUpdates = BlockImportLogicHelpers.createSchemaUpdatesAndTokens(
                schemaCommands,
                stores.schemaCache,
                labelTokens,
                relationshipTypeTokens,
                propertyTokens,
                estimates,
                progressOutput);

        var result = executeSchemaCommands(schemaRuleIdAllocation, schemaUpdates, failOnErrors);

        // Recreate the lookup index importers
        nodeLookupIndex = getOrCreateLookupIndexImporter(EntityType.NODE, false);
        relationshipLookupIndex = getOrCreateLookupIndexImporter(EntityType.RELATIONSHIP, false);

        return result;
    }

    @Override
    public void importNodes() throws IOException {
        // The monitors are closed as soon as the node step returns, whether it succeeds or fails.
        try (var schemaMonitors = schemaMonitors(EntityType.NODE)) {
            importNodes(schemaMonitors);
        }
    }

    public void importNodes(SchemaMonitors schemaMonitors) throws IOException {
        // The default applier is created per worker with ignoreX1NodeCreate set and no progress
        // listener.
        importNodes(schemaMonitors, (workerId, schemaMonitor) -> newNodeDataApplier(true, schemaMonitor));
    }

    public SchemaMonitors schemaMonitors(EntityType entityType) throws IOException {
        return schemaMonitors(entityType, this::storeBackedNodeLabelChecker);
    }

    public SchemaMonitors schemaMonitors(
            EntityType entityType,
            IntFunction<OtherAffectedSchemaMonitors.NodeLabelChecker> relationshipNodeLabelCheckerFactory)
            throws IOException {
        // The id mapper must exist before indexesManagedByIdMapper inspects it for node indexes.
        if (entityType == EntityType.NODE) {
            ensureIdMapperInstantiated();
        }

        // Returns the no-op monitors when no index in the schema cache needs population for this
        // entity type, once excluded indexes are ignored.
        if (!needsSchemaMonitoring(entityType)) {
            return SchemaMonitors.NO_SCHEMA;
        }

        // Node monitoring never checks labels through the store. Relationship monitoring uses the
        // given factory, by default one store-backed checker per worker.
        IntFunction<OtherAffectedSchemaMonitors.NodeLabelChecker> nodeLabelCheckerFactory =
                switch (entityType) {
                    case NODE -> OtherAffectedSchemaMonitors.NodeLabelChecker.DISABLED_NODE_CHECKER_FACTORY;
                    case RELATIONSHIP -> relationshipNodeLabelCheckerFactory;
                };
        return instantiateOtherAffectedSchemaMonitors(entityType, nodeLabelCheckerFactory);
    }

    /**
     * Each worker gets its own cursors and cursor context, named after the worker id, because the
     * checker's cursor is stateful.
     */
    public OtherAffectedSchemaMonitors.NodeLabelChecker storeBackedNodeLabelChecker(int workerId) {
        return StoreBackedNodeLabelChecker.of(
                stores, memoryTracker, contextFactory.create("node-label-checker-" + workerId));
    }

    private boolean needsSchemaMonitoring(EntityType entityType) {
        return BlockImportLogicHelpers.needsSchemaMonitoring(
                stores.schemaCache, entityType, indexesManagedByIdMapper(entityType));
    }

    /**
     * For nodes with an IndexIdMapper, the indexes that mapper maintains are excluded from
     * population, as well as config-excluded ones. Every other case excludes only what the index
     * config excludes.
     */
    private Predicate<IndexDescriptor> indexesManagedByIdMapper(EntityType entityType) {

        if (entityType == EntityType.NODE && idMapper instanceof IndexIdMapper indexIdMapper) {
            var excludedIndexes = indexIdMapper.indexDescriptors(true);
            return ix -> excludedIndexes.contains(ix) || indexConfig.isExcludedFromPopulating(ix);
        }

        return indexConfig::isExcludedFromPopulating;
    }

    OtherAffectedSchemaMonitors instantiateOtherAffectedSchemaMonitors(
            EntityType entityType, IntFunction<OtherAffectedSchemaMonitors.NodeLabelChecker> nodeLabelCheckerFactory)
            throws IOException {
        // The indexing context is created on first use and shared by all monitors until it is
        // closed.
        var indexing = indexingContext();
        return BlockImportLogicHelpers.instantiateOtherAffectedSchemaMonitors(
                fileSystem,
                indexing,
                entityType,
                jobScheduler,
                importConfiguration,
                dbConfig,
                indexesManagedByIdMapper(entityType),
                calculateIndexPopulationConfiguration(entityType),
                nodeLabelCheckerFactory);
    }

    private IndexPopulator.Configuration calculateIndexPopulationConfiguration(EntityType entityType) {
        return BlockImportLogicHelpers.calculateIndexPopulationConfiguration(
                stores.schemaCache,
                entityType,
                importConfiguration,
                numberOfWorkers,
                dbConfig,
                progressOutput,
                verboseProgressOutput);
    }

    BatchNodeWorker.DataApplier newNodeDataApplier(boolean ignoreX1NodeCreate, SchemaMonitor schemaMonitor) {
        return newNodeDataApplier(ignoreX1NodeCreate, schemaMonitor, ProgressListener.NONE);
    }

    BatchNodeWorker.DataApplier newNodeDataApplier(
            boolean ignoreX1NodeCreate, SchemaMonitor schemaMonitor, ProgressListener progress) {
        return new BatchNodeWorker.DataApplier(
                serialization,
                version,
                stores,
                nodeLookupIndex,
                relationshipLookupIndex,
                commandApplierFactory,
                relationshipsToDeleteLater,
                countsUpdater,
                idUpdatesWorkSync,
                ignoreX1NodeCreate,
                schemaMonitor,
                contextFactory,
                memoryTracker,
                progress);
    }

    /**
     * With node updates, input is converted first: updates are partitioned by a page-cache-sized
     * node id range and creations go into a single range. The updates are imported before the
     * creations. Without updates, the input is imported directly using the estimated node count.
     */
    public BatchNodeWorker.NodeContext importNodes(
            SchemaMonitors schemaMonitors, BatchNodeWorker.NodeDataApplierFactory dataApplierFactory)
            throws IOException {
        detailedProgressReport.nodeTimer().start();

        ensureIdMapperInstantiated();
        if (estimates.containsNodeUpdates()) {
            // A single range up to Long.MAX_VALUE keeps every staged deletion in range 0, which is
            // where convertToIntermediaryRelationshipFormat reads it back.
            relationshipsToDeleteLater = new RelationshipsToImportLater(
                    fileSystem,
                    temporaryArea.resolve("deletions"),
                    serialization.versionCustomizations(),
                    NodeIdRange.singleRange(Long.MAX_VALUE),
                    importConfiguration.intermediaryBufferSize(),
                    memoryTracker);
        }
        var context = new BatchNodeWorker.NodeContext(new ImportError(log));

        if (estimates.containsNodeUpdates()) {
            // The range is sized from the current cache capacity and the x1 high id. Only the
            // updated nodes are split by it.
            var nodeIdRange = NodeIdRange.fromPageCacheSize(
                    pageCache.maxCachedPages() * pageCache.pageSize(),
                    stores.x1Store.getHighId(),
                    0,
                    2,
                    pageCache.pagePayloadSize(stores.openOptions));
            printlnVerbose("Range data for intermediary node conversion: %s", nodeIdRange);

            var updatedNodes = new NodesToImportLater(
                    fileSystem,
                    temporaryArea.resolve("updated-nodes"),
                    serialization.versionCustomizations(),
                    nodeIdRange,
                    input.groups(),
                    importConfiguration.intermediaryBufferSize(),
                    memoryTracker);
            var createdNodes = new NodesToImportLater(
                    fileSystem,
                    temporaryArea.resolve("created-nodes"),
                    serialization.versionCustomizations(),
                    NodeIdRange.singleRange(Long.MAX_VALUE),
                    input.groups(),
                    importConfiguration.intermediaryBufferSize(),
                    memoryTracker);
            convertNodesToIntermediaryFormat(updatedNodes, createdNodes);
            var updates = updatedNodes.readAll();
            var creations = createdNodes.readAll();
            // The progress total is the real number of staged nodes, not the estimate.
            long count = updatedNodes.count() + createdNodes.count();
            importNodes(schemaMonitors, dataApplierFactory, context, count, updates, creations);
        } else {
            importNodes(
                    schemaMonitors, dataApplierFactory, context, estimates.numberOfNodes(), input.nodes(badCollector)
                            .iterator());
        }

        LongSet otherViolatingNodes;
        // When indexes are affected, validation takes 70 percent of the "Complete indexes"
        // progress and writing to the target takes 30 percent. Nodes that violate constraints are
        // also handed to the id mapper's prepare step.
        try (var progress = !schemaMonitors.affectedIndexes().isEmpty()
                ? progressFactory.singlePart("Complete indexes", 1000)
                : ProgressListener.NONE) {
            otherViolatingNodes = schemaMonitors.validate(
                    badCollector, ProgressMonitorFactory.mappedFraction(progress, 0.7f));
            idMapper.prepare(nodeIdInputs, badCollector, progressFactory, otherViolatingNodes);
            schemaMonitors.writeToTarget(
                    null, LongSets.immutable.empty(), ProgressMonitorFactory.mappedFraction(progress, 0.3f));
        }
        // Duplicate-id leftovers from the mapper and constraint violators are merged into one
        // sorted stream and deleted before the node id generator is finalized.
        deleteNodes(
                IdMappers.combineSkipListSorted(idMapper.leftOverDuplicateNodesIds(), otherViolatingNodes),
                dataApplierFactory,
                schemaMonitors);
        postImportNodes(context.hasExternallyChosenActualIds());

        detailedProgressReport.nodeTimer().end();
        progressOutput.printf(
                "Imported %s nodes in %s%n",
                detailedProgressReport.nodeStats().snapshot(),
                Format.duration(detailedProgressReport.nodeTimer().snapshot().toMillis()));
        reportDetailedProgressReport();

        return context;
    }

    /**
     * Each iterator is processed in turn by a fresh set of numberOfWorkers workers that all pull
     * from it. The iterator is closed once its tasks have run. The background flusher and
     * instrumentation span all iterators.
     */
    private void importNodes(
            SchemaMonitors schemaMonitors,
            BatchNodeWorker.NodeDataApplierFactory dataApplierFactory,
            BatchNodeWorker.NodeContext context,
            long numberOfNodes,
            InputIterator... nodesToImport)
            throws IOException {
        try (var pageCacheFlusher = new BackgroundFlusher(
                        pageCache, 0, importConfiguration.sequentialBackgroundFlushing());
                var instrumentation = importConfiguration.enableInstrumentation()
                        ? new ReportingImportPerformanceInstrumentation(
                                "node-import",
                                jobScheduler,
                                detailedProgressReport.nodeTimer(),
                                instrumentationDir,
                                fileSystem,
                                hasCapturedSomething,
                                NODE_IMPORT_REGRESSION_REPORTING_THRESHOLD,
                                verboseProgressOutput,
                                importConfiguration.instrumentationCaptureJFRs(),
                                importConfiguration.instrumentationCaptureThreadDumps())
                        : ImportPerformanceInstrumentation.NO_INSTRUMENTATION;
                var importProgress = progressFactory.singlePart(
                        "Importing nodes", numberOfNodes, new WrappedExternalProgressMonitor(externalProgress.next(), instrumentation))) {
            pageCacheFlusher.resume();
            for (InputIterator nodes : nodesToImport) {
                try (var iterator = nodes) {
                    List<Callable<Void>> tasks = new ArrayList<>();
                    for (int i = 0; i < numberOfWorkers; i++) {
                        tasks.add(new BatchNodeWorker(
                                i,
                                context,
                                idMapper,
                                nodeIdInputs,
                                propertyTokens,
                                labelTokens,
                                stores,
                                contextFactory,
                                nodes,
                                badCollector,
                                importProgress,
                                schemaMonitors,
                                detailedProgressReport,
                                dataApplierFactory,
                                importConfiguration));
                    }
                    ParallelUtils.runAllTasks("Import Nodes", tasks);
                }
            }
        }
    }

    /**
     * Every worker owns its own converter and chunk, and they all draw chunks from one shared
     * input iterator. The converter is closed at the end of each worker's task.
     */
    private void convertNodesToIntermediaryFormat(
            NodesToImportLater updatedNodes, NodesToImportLater createdNodes) throws IOException {
        try (var progress =
                        progressFactory.singlePart("Convert nodes to intermediary format", estimates.numberOfNodes());
                var inputNodes = input.nodes(badCollector).iterator()) {
            List<Callable<Void>> tasks = new ArrayList<>();
            for (int i = 0; i < numberOfWorkers; i++) {
                int workerId = i;
                Callable<Void> task = () -> {
                    try (var writer = new IntermediaryNodeFormatConverter(
                                    workerId,
                                    updatedNodes,
                                    createdNodes,
                                    idMapper,
                                    labelTokens,
                                    propertyTokens,
                                    badCollector,
                                    progress,
                                    importConfiguration);
                            var chunk = inputNodes.newChunk()) {
                        while (inputNodes.next(chunk)) {
                            // chunk.next(writer) feeds the next node to the converter, so the loop
                            // body is empty.
                            while (chunk.next(writer)) {
                                // Work is expected to happen in the writer
                            }
                        }
                    }
                    return null;
                };
                tasks.add(task);
            }
            ParallelUtils.runAllTasks("Convert nodes to interim.format", tasks);
        }
    }

    void postImportNodes(boolean hasExternallyChosenNodeIds) {
        // Marks the x1 high id as the highest written id, before any rebuild.
        stores.x1Store.idGenerator().markHighestWrittenAtHighId();
        // Only nodes with externally chosen ids need the x1 id generator rebuilt after the node
        // phase. Otherwise nothing runs.
        nodeImportCompletion = hasExternallyChosenNodeIds
                ? new BlockX1IdGeneratorRebuilder(
                        fileSystem,
                        pageCache,
                        databaseLayout,
                        dbConfig,
                        stores,
                        progressFactory,
                        pageCacheTracer,
                        contextFactory)
                : Completion.EMPTY;
    }

    @Override
    public void prepareRelationshipImport() throws IOException {

        detailedProgressReport.relationshipTimer().start();

        // Printed only in verbose mode. The range count decides whether relationships are staged
        // per range.
        nodeIdRange = calculateNodeIdRange();
        printlnVerbose("Range partitioning on node ID: %s", nodeIdRange);
        if (nodeIdRange.hasMultipleRanges()) {
            printlnVerbose("Each range completion is marked with a `-` character in the progress");
            printlnVerbose("Range splitting into sub-ranges marks splits with a '|' character in the progress");
        }

        boolean closeIdMapper = false;
        // With several ranges, relationships are mapped through the id mapper once and written
        // into per-range files. The mapper can then be closed at the switch.
        if (nodeIdRange.hasMultipleRanges()) {
            // Write the relationships into intermediary files divided by node id range,
            // after which the id mapper is no longer needed
            relationshipsToImportLater = convertToIntermediaryRelationshipFormat(
                    input.relationships(badCollector).iterator(), nodeIdRange);
            closeIdMapper = true;
        }
        // The larger page cache is needed only when relationships are estimated; the node phase
        // ends either way.
        if (estimates.numberOfRelationships() > 0) {
            switchToRelationshipImportPageCacheAndStores(nodeIdRange, closeIdMapper);
        } else {
            endNodeImport(closeIdMapper);
        }
    }

    @Override
    public void importRelationships() throws IOException {
        try (var schemaMonitors = schemaMonitors(EntityType.RELATIONSHIP)) {
            importRelationships(schemaMonitors);
        }
    }

    public void importRelationships(SchemaMonitors schemaMonitors) throws IOException {
        importRelationships(
                schemaMonitors,
                this::newRelationshipDataApplier,
                NodeApplyLocking.NodeApplyLocker::new);
    }

    public void importRelationships(
            SchemaMonitors schemaMonitors,
            BatchRelationshipsWorker.RelationshipDataApplierFactory dataApplierFactory,
            LongFunction<NodeApplyLocking> nodeLockingFactory)
            throws IOException {
        // The relationship instrumentation is told about this many phases, one per call it
        // expects.
        final int RELATIONSHIP_PHASE_COUNT = 2;
        detailedProgressReport.relationshipTimer().start();

        InputIterator relationships = null;
        var collectorConfiguration = collectRelationshipsConfiguration();
        progressOutput.printf("  using configuration:%s%n", collectorConfiguration);
        // Only multi-range imports get a warmer for each range. A single range gets the no-op
        // warmer.
        Function<NodeIdRange.Range, Closeable> x1Warmer = nodeIdRange.hasMultipleRanges()
                ? new X1Warmer(stores, pageCache, contextFactory, jobScheduler)
                : X1Warmer.EMPTY;
        ImportPerformanceInstrumentation relationshipInstrumentation = importConfiguration.enableInstrumentation()
                ? new ReportingImportPerformanceInstrumentation(
                        "relationship-import",
                        jobScheduler,
                        detailedProgressReport.relationshipTimer(),
                        instrumentationDir,
                        fileSystem,
                        hasCapturedSomething,
                        RELATIONSHIP_IMPORT_REGRESSION_REPORTING_THRESHOLD,
                        verboseProgressOutput,
                        importConfiguration.instrumentationCaptureJFRs(),
                        importConfiguration.instrumentationCaptureThreadDumps(),
                        RELATIONSHIP_PHASE_COUNT)
                : ImportPerformanceInstrumentation.NO_INSTRUMENTATION;
        WrappedExternalProgressMonitor wrappedExternalProgressMonitor = new WrappedExternalProgressMonitor(
                externalProgress.next(), relationshipInstrumentation);
        // The resources close in reverse order. The allocator closes first and writes its final
        // high id back to the relationship id map generator. The collector, flusher, progress and
        // instrumentation follow.
        try (var instrumentation = relationshipInstrumentation;
                ProgressListener.WithProgressGetter importProgress = progressFactory.singlePart(
                        "Importing relationships",
                        BlockImportLogicHelpers.relationshipProgressTotal(estimates),
                        wrappedExternalProgressMonitor);
                var pageCacheFlusher = new BackgroundFlusher(
                        pageCache, 0, importConfiguration.sequentialBackgroundFlushing());
                var collector = new BatchCollector(
                        fileSystem,
                        pageCache,
                        collectorConfiguration,
                        logService,
                        stores.x1Store.getHighId(),
                        stores.openOptions,
                        nodeIdRange,
                        numberArrayFactory,
                        x1Warmer,
                        pageCacheFlusher,
                        nodeLockingFactory.apply(stores.x1Store.getHighId()),
                        wrappedExternalProgressMonitor,
                        verboseProgressOutput);
                var relationshipIdAllocator =
                        new SingleIdAllocator(stores.relationshipIdMapStore.idGenerator())) {
            // Each range runs separately: prepare the collector, open that range's relationships,
            // run all workers over them, then end the range. The flusher is resumed again for
            // every range after the first.
            for (int i = 0; i < nodeIdRange.numRanges(); i++) {
                if (i > 0) {
                    pageCacheFlusher.resumeSingle();
                }
                var roundRange = nodeIdRange.range(i);
                collector.initializeRange(i);

                if (relationships != null) {
                    relationships.close();
                }
                // A single range reads straight from the input. Multiple ranges read the file
                // staged for range i.
                relationships = nodeIdRange.hasMultipleRanges()
                        ? relationshipsToImportLater.read(i)
                        : input.relationships(badCollector).iterator();
                if (verboseProgressOutput) {
                    // Mark the start of each following range in the progress
                    if (i > 0) {
                        importProgress.mark('-');
                    }
                }
                ArrayList<Callable<Void>> tasks = new ArrayList<>();
                for (int j = 0; j < numberOfWorkers; j++) {
                    tasks.add(new BatchRelationshipsWorker(
                            j,
                            idMapper,
                            relationshipIdAllocator,
                            collector,
                            propertyTokens,
                            relationshipTypeTokens,
                            stores,
                            relationships,
                            contextFactory,
                            badCollector,
                            importProgress,
                            memoryTracker,
                            schemaMonitors,
                            roundRange,
                            relationshipsToImportLater,
                            detailedProgressReport,
                            dataApplierFactory,
                            importConfiguration));
                }
                ParallelUtils.runAllTasks("Import relationships", tasks);
                collector.endRange();
            }
        } finally {
            // Closes the last range's iterator. Earlier ones are closed when the next range opens.
            if (relationships != null) {
                relationships.close();
            }
        }

        LongSet otherViolatingRelationships;
        try (var progress = !schemaMonitors.affectedIndexes().isEmpty()
                ? progressFactory.singlePart("Complete indexes", 1000)
                : ProgressListener.NONE) {
            otherViolatingRelationships = schemaMonitors.validate(
                    badCollector, ProgressMonitorFactory.mappedFraction(progress, 0.7f));
            schemaMonitors.writeToTarget(
                    null, LongSets.immutable.empty(), ProgressMonitorFactory.mappedFraction(progress, 0.3f));
        }

        // Relationships found to violate constraints are removed in one batch after all ranges are
        // done.
        deleteRelationships(otherViolatingRelationships, dataApplierFactory, schemaMonitors);
        reportDetailedProgressReport();
        detailedProgressReport.relationshipTimer().end();
        progressOutput.printf(
                "Imported %s relationships in %s%n",
                detailedProgressReport.relationshipStats().snapshot(),
                Format.duration(detailedProgressReport.relationshipTimer().snapshot().toMillis()));
    }

    /**
     * A forced range count other than -1 wins. Otherwise a first attempt keeps the id mapper
     * resident and reserves 16 bytes per estimated node.
     */
    private NodeIdRange calculateNodeIdRange() {
        if (importConfiguration.forcedNumberOfNodeIdRanges() != -1) {
            // User explicitly overrides how many ranges the node id space should be split into.
            return NodeIdRange.fromNumRanges(
                    stores.x1Store.getHighId(), importConfiguration.forcedNumberOfNodeIdRanges());
        }
        long idMapperMemory = BlockImportLogicHelpers.calculateIdMapperOffHeapMemory(
                idMapper, stores.x1Store.getHighId());
        int payloadSize = pageCache.pagePayloadSize(stores.openOptions);
        // For example, a 16 GiB budget, a 4 GiB mapper and 500,000,000 nodes (8 GB of temp data)
        // leave about 4 GiB for relationship ranges.
        var nodeIdRangeWithCoexistingIdMapper = NodeIdRange.fromPageCacheSize(
                importConfiguration.maxOffHeapMemory()
                        - idMapperMemory
                        - calculateNodeTempDataCacheSize(estimates.numberOfNodes()),
                stores.x1Store.getHighId(),
                BlockImportLogicHelpers.estimateRelationshipTempDataSize(estimates, true),
                1,
                payloadSize);
        // Staged deletions also trigger the recalculation, since they must pass through the
        // per-range files.
        if (nodeIdRangeWithCoexistingIdMapper.hasMultipleRanges()
                || (relationshipsToDeleteLater != null && relationshipsToDeleteLater.count() != 0)) {
            // Recalculate without the id mapper, since it will be closed when splitting into ranges
            return NodeIdRange.fromPageCacheSize(
                    importConfiguration.maxOffHeapMemory(),
                    stores.x1Store.getHighId(),
                    BlockImportLogicHelpers.estimateRelationshipTempDataSize(estimates, false),
                    2,
                    payloadSize);
        }
        return nodeIdRangeWithCoexistingIdMapper;
    }

    BatchRelationshipsWorker.DataApplier newRelationshipDataApplier(
            int workerId, ProgressListener progress, SchemaMonitor schemaMonitor) {
        return new BatchRelationshipsWorker.DataApplier(
                stores,
                serialization,
                version,
                commandApplierFactory,
                idUpdatesWorkSync,
                relationshipLookupIndex,
                countsUpdater,
                memoryTracker,
                schemaMonitor,
                contextFactory,
                customizationHooks.lazilyCreateNodes(),
                progress);
    }

    /**
     * Staged node deletions are written into the same range files ahead of the input
     * relationships. The progress total grows by four times the number of deletions.
     */
    private RelationshipsToImportLater convertToIntermediaryRelationshipFormat(
            InputIterator relationships, NodeIdRange nodeIdRange) throws IOException {
        var relationshipToImportLater = new RelationshipsToImportLater(
                fileSystem,
                temporaryArea.resolve("rels-for-later"),
                serialization.versionCustomizations(),
                nodeIdRange,
                importConfiguration.intermediaryBufferSize(),
                memoryTracker);
        long deletionsCount = relationshipsToDeleteLater != null ? relationshipsToDeleteLater.count() : 0;
        try (var progress = progressFactory.singlePart(
                "Dividing relationships into ranges based on their node IDs",
                BlockImportLogicHelpers.relationshipProgressTotal(estimates)
                        + PROGRESS_INCREMENT_PER_RELATIONSHIP * deletionsCount,
                externalProgress.next())) {

            if (relationshipsToDeleteLater != null) {
                try (var deletions = relationshipsToDeleteLater.read(0)) {
                    BlockImportLogicHelpers.writeRelationships(
                            deletions,
                            relationshipToImportLater,
                            progress,
                            PROGRESS_INCREMENT_PER_RELATIONSHIP,
                            idMapper,
                            relationshipTypeTokens,
                            propertyTokens,
                            badCollector,
                            importConfiguration);
                }
            }
            // Closing the iterator here means the caller must not reuse it after staging.
            try (var iterator = relationships) {
                BlockImportLogicHelpers.writeRelationships(
                        relationships,
                        relationshipToImportLater,
                        progress,
                        PROGRESS_INCREMENT_PER_RELATIONSHIP,
                        idMapper,
                        relationshipTypeTokens,
                        propertyTokens,
                        badCollector,
                        importConfiguration);
            }
        }
        return relationshipToImportLater;
    }

    /**
     * Returns null when the updates contain no change. Otherwise the schema cache is reloaded
     * before executing the commands and again in finally, so it also reflects partial changes
     * after a failure.
     */
    private ImporterSchemaManager.SchemaResults executeSchemaCommands(
            ImporterSchemaManager.SchemaRuleIdAllocation schemaRuleIdAllocation,
            ImporterSchemaManager.SchemaUpdates schemaUpdates,
            boolean failOnErrors)
            throws IOException {
        if (!schemaUpdates.hasChanges()) {
            return null;
        }

        stores.reloadSchemaCacheUnchecked();
        try {
            return BlockImportLogicHelpers.executeSchemaCommands(
                    stores,
                    schemaUpdates,
                    indexConfig,
                    tokenHolders -> new ImporterSchemaManager(
                            dbConfig,
                            fileSystem,
                            databaseLayout,
                            stores,
                            tokenHolders,
                            contextFactory,
                            indexImporterFactory,
                            context -> new PartitionedConstraintValidator(
                                    stores,
                                    context.tokenHolders(),
                                    context.contextFactory(),
                                    context.memoryTracker(),
                                    numberOfWorkers,
                                    context.badCollector()),
                            pageCache,
                            logMetadataProvider,
                            jobScheduler,
                            pageCacheTracer,
                            logService,
                            badCollector,
                            total -> progressFactory.singlePart("Building schema", total, externalProgress.next()),
                            memoryTracker,
                            detailedProgressReport),
                    schemaRuleIdAllocation,
                    progressOutput,
                    failOnErrors,
                    contextFactory);
        } finally {
            stores.reloadSchemaCacheUnchecked();
        }
    }

    /**
     * The token holders are only dropped, not closed. The indexing context is closed last, so a
     * later indexingContext call builds a new one.
     */
    private void closeLookupsCountsAndTokenStores() throws IOException {
        // Close all resources that uses the page cache, but ensure that all
        // close methods are called even if one throws exception
        IOUtils.closeAll(nodeLookupIndex, relationshipLookupIndex, countsUpdater);
        nodeLookupIndex = null;
        relationshipLookupIndex = null;
        propertyTokens = null;
        labelTokens = null;
        relationshipTypeTokens = null;
        countsUpdater = null;
        if (indexingContext != null) {
            indexingContext.close();
            indexingContext = null;
        }
    }

    @Override
    public void postProcessing(Set<PostProcessingTask> tasks) throws IOException {
        // Preparation closes page cache users, writes the initial transaction logs with the
        // importer's checkpoint reason, and then brings the counts stores up to the logged state.
        if (tasks.contains(PostProcessingTask.prepare)) {
            closeLookupsCountsAndTokenStores();

            logFilesInitializer.initializeLogFiles(
                    databaseLayout, stores.metaDataStore, logMetadataProvider, fileSystem, "Batch importer checkpoint",
                    dbConfig);

            stores.catchUpCountsStores(logMetadataProvider);
        }
        if (tasks.contains(PostProcessingTask.flush_page_cache) || tasks.contains(PostProcessingTask.checkpoint)) {
            long startTime = System.currentTimeMillis();
            progressOutput.println("Flushing stores");
            // Flush and checkpoint share one flush event. When both are requested, the flush
            // happens first.
            try (var flusher = pageCacheTracer.beginDatabaseFlush();
                    var cursorContext = contextFactory.create("flushing")) {
                if (tasks.contains(PostProcessingTask.flush_page_cache)) {
                    pageCache.flushAndForce(flusher);
                }
                if (tasks.contains(PostProcessingTask.checkpoint)) {
                    stores.checkpoint(flusher, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext);
                }
            }
            progressOutput.printf(
                    "Flush completed in %s%n", Format.duration(System.currentTimeMillis() - startTime));
        }
        // Only a checkpoint marks the import as successful. Without one, close reports failure.
        if (tasks.contains(PostProcessingTask.checkpoint)) {
            importDone = true;
        }
    }

    @Override
    public void close() throws IOException {
        // The duration is computed before closing, so it excludes the time spent tearing down.
        String duration = Format.duration(System.currentTimeMillis() - importStart);
        log.info("Import %s, took %s.", importDone ? "completed successfully" : "failed", duration);

        // One last detailed report is sent, then the recurring job is cancelled. Staging files,
        // mappers, indexes, stores and the completion all close before the page cache. Temporary
        // files are deleted after the cache closes, and the profiler is stopped last.
        IOUtils.closeAll(
                this::reportDetailedProgressReport,
                () -> detailedProgressReportJob.cancel(),
                indexingContext,
                relationshipsToImportLater,
                relationshipsToDeleteLater,
                nodeIdInputs,
                nodeLookupIndex,
                relationshipLookupIndex,
                idMapper,
                countsUpdater,
                stores,
                nodeImportCompletion,
                pageCache,
                numberArrayFactory,
                () -> {
                    if (temporaryArea != null) {
                        fileSystem.deleteRecursively(temporaryArea);
                    }
                },
                profileRecorder);

        if (hasCapturedSomething.get()) {
            progressOutput.println(
                    "Additional diagnostic information captured during import step(s), logs can be found in "
                            + instrumentationDir);
        }
        progressOutput.printf("IMPORT %s in %s.%n", importDone ? "DONE" : "FAILED", duration);
        // The monitor learns success only from importDone, which requires a checkpoint in
        // postProcessing.
        monitor.completed(importDone);
    }

    public boolean successful() {
        return importDone;
    }

    static MuninnPageCache instantiatePageCache(
            long pageCacheSize,
            MemoryTracker memoryTracker,
            PageCacheTracer pageCacheTracer,
            Config dbConfig,
            FileSystemAbstraction fileSystem,
            JobScheduler jobScheduler) {
        // Never smaller than 8 MiB. A 1 MiB request becomes 8 MiB, and a 2 GiB request stays 2
        // GiB. The cache closes its allocator on shutdown.
        var pageCacheConfiguration = MuninnPageCache.forMemory(Math.max(pageCacheSize, ByteUnit.mebiBytes(8)))
                .memoryTracker(memoryTracker)
                .pageCacheTracer(pageCacheTracer)
                .bufferFactory(new ConfigurableIOBufferFactory(dbConfig, memoryTracker))
                .closeAllocatorOnShutdown(true)
                .faultLockStriping(2048);
        return new MuninnPageCache(fileSystem, jobScheduler, pageCacheConfiguration);
    }

    private void printGlobalImportStats(Estimates estimates, PageCache pageCache) {
        progressOutput.println("Import starting");
        progressOutput.printf(
                "  Page cache size: %s%n", ByteUnit.bytesToString(pageCache.pageSize() * pageCache.maxCachedPages()));
        progressOutput.printf("  Number of worker threads: %d%n", numberOfWorkers);
        progressOutput.printf(
                "  Estimated number of nodes: %s%n",
                Format.numberToStringWithGroups(estimates.numberOfNodes(), '.'));
        progressOutput.printf(
                "  Estimated number of relationships: %s%n",
                Format.numberToStringWithGroups(estimates.numberOfRelationships(), '.'));
        progressOutput.println(); // Create some space between the stats and the stages of the progress
    }

    /**
     * An initial import with the index disabled by config gets an empty importer. Otherwise an
     * initial import may create the lookup index, while an incremental import only opens one that
     * already exists.
     */
    private IndexImporter getOrCreateLookupIndexImporter(
            EntityType entityType, boolean enabledByConfig, boolean isInitialImport) throws IOException {
        return isInitialImport && !enabledByConfig
                ? IndexImporter.EMPTY_IMPORTER
                : getOrCreateLookupIndexImporter(entityType, isInitialImport);
    }

    private IndexImporter getOrCreateLookupIndexImporter(EntityType entityType, boolean allowCreate)
            throws IOException {
        // The lookup index is found by its any-token schema for the entity type. Creation only
        // builds a new descriptor through the helper when none is found.
        try (var cursorContext = contextFactory.create("indexLookupFor" + entityType)) {
            var indexDescriptor = stores.schemaCache
                    .indexForSchemaAndType(SchemaDescriptors.forAnyEntityTokens(entityType), IndexType.LOOKUP);
            if (indexDescriptor == null) {
                if (!allowCreate) {
                    return IndexImporter.EMPTY_IMPORTER;
                }

                indexDescriptor = BlockImportLogicHelpers.lookupIndexDescriptor(
                        entityType, stores, logMetadataProvider.kernelVersion(), cursorContext);
            }

            return indexImporterFactory.getImporter(
                    indexDescriptor, databaseLayout, fileSystem, pageCache, contextFactory, PageCacheTracer.NULL,
                    stores.openOptions,
                    stores.indexingBehaviour);
        }
    }

    /**
     * Runs on the calling thread with worker id 0. Each deleted node is also removed from the
     * detailed node statistics.
     */
    private void deleteNodes(
            LongIterator nodeIds,
            BatchNodeWorker.NodeDataApplierFactory dataApplierFactory,
            SchemaMonitors schemaMonitors)
            throws IOException {
        if (!nodeIds.hasNext()) {
            return;
        }
        try (var schemaMonitor = schemaMonitors.newMonitor(0);
                var dataApplier = dataApplierFactory.newApplier(0, schemaMonitor)) {
            while (nodeIds.hasNext()) {
                dataApplier.delete(nodeIds.next());
                detailedProgressReport.nodeStats().unregister();
            }
        }
    }

    /**
     * All ids go to the applier as one deletion batch. Non-IO failures are wrapped in IOException
     * so callers handle a single checked type.
     */
    void deleteRelationships(
            final LongSet relationshipIds,
            BatchRelationshipsWorker.RelationshipDataApplierFactory dataApplierFactory,
            SchemaMonitors schemaMonitors)
            throws IOException {
        if (relationshipIds.isEmpty()) {
            return;
        }

        try {
            try (var schemaMonitor = schemaMonitors.newMonitor(0);
                    var dataApplier = dataApplierFactory.newApplier(0, ProgressListener.NONE, schemaMonitor);
                    var deletionBatch = new RelationshipDeletions(stores, contextFactory, memoryTracker)) {
                dataApplier.apply(deletionBatch.asRelationshipBatch(relationshipIds));
                detailedProgressReport.relationshipStats().unregister(relationshipIds.size());
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    Stores stores() {
        return stores;
    }

    BatchingTokens propertyKeyTokens() {
        return propertyTokens;
    }

    BatchingTokens labelTokens() {
        return labelTokens;
    }

    BatchingTokens relationshipTypeTokens() {
        return relationshipTypeTokens;
    }

    PageCache pageCache() {
        return pageCache;
    }

    public IdMapper idMapper() {
        return idMapper;
    }

    public Estimates estimates() {
        return estimates;
    }

    public JobScheduler jobScheduler() {
        return jobScheduler;
    }

    public Configuration configuration() {
        return importConfiguration;
    }

    /**
     * Built lazily from tokens freshly loaded from the stores. It is bound to the page cache
     * current at creation time.
     */
    IndexingContext indexingContext() throws IOException {
        if (indexingContext == null) {
            try (var context = contextFactory.create("loadTokens")) {
                var tokenHolders = stores.loadTokens(context);
                indexingContext = instantiateIndexingContext(tokenHolders);
            }
        }
        return indexingContext;
    }

    IndexingContext instantiateIndexingContext(TokenHolders tokenHolders) throws IOException {
        return new IndexingContext(
                databaseLayout,
                fileSystem,
                pageCache,
                dbConfig,
                pageCacheTracer,
                contextFactory,
                tokenHolders,
                stores.indexingBehaviour,
                stores.schemaCache,
                indexProvidersAccess);
    }

    /**
     * Loads a new TokenHolders from the stores on each call, using a short-lived cursor context.
     */
    public TokenHolders tokenHolders() {
        try (var context = contextFactory.create("load tokens")) {
            return stores.loadTokens(context);
        }
    }

    public Input getInput() {
        assert input != null : "logic was not initialized";
        return input;
    }

    /**
     * Resolves names through the token fields as they are at lookup time, so it follows a page
     * cache switch. The static variant is bound to fixed instances.
     */
    public TokenNameLookup tokenNameLookup() {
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
                return propertyTokens.newClient().getName(propertyKeyId);
            }
        };
    }

    /**
     * Caps native allocations at maxOffHeapMemory while still reporting them to the wrapped
     * tracker. For example, with a cap of 100 and 90 used, allocating 20 throws OutOfMemoryError
     * before the delegate is touched. Releases are never checked.
     */
    private MemoryTracker limitOffHeapMemory(MemoryTracker memoryTracker, long maxOffHeapMemory) {
        return new MemoryTracker() {
            private volatile long allocatedOffHeapMemory;

            public long usedNativeMemory() {
                return this.allocatedOffHeapMemory;
            }

            @Override
            public long estimatedHeapMemory() {
                return memoryTracker.estimatedHeapMemory();
            }

            @Override
            public synchronized void allocateNative(long bytes) {
                if (allocatedOffHeapMemory + bytes > maxOffHeapMemory) {
                    throw new OutOfMemoryError(
                            String.format("Memory limit %s reached", ByteUnit.bytesToString(maxOffHeapMemory)));
                }
                memoryTracker.allocateNative(bytes);
                allocatedOffHeapMemory += bytes;
            }

            @Override
            public synchronized void releaseNative(long bytes) {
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
                memoryTracker.reset();
            }

            @Override
            public MemoryTracker getScopedMemoryTracker() {
                // Scoped trackers are refused, so every allocation goes through the limit check
                // above.
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Bound to the three instances passed in. openStores therefore installs a new one each time it
     * replaces the tokens.
     */
    private static TokenNameLookup tokenNameLookup(
            BatchingTokens propertyTokens, BatchingTokens labelTokens, BatchingTokens relationshipTypeTokens) {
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
                return propertyTokens.newClient().getName(propertyKeyId);
            }
        };
    }

    /**
     * The two concurrent maps are the shared name/id view, preloaded from the token store. Each
     * Client adds an unsynchronized local cache, so the BatchingTokens is what should be shared
     * across threads, not a Client.
     */
    static class BatchingTokens {
        private final Map<String, Integer> map = new ConcurrentHashMap<>();
        private final Map<Integer, String> reverseMap = new ConcurrentHashMap<>();
        private final GBPTreeTokenStore store;
        private final CursorContext cursorContext;

        private final KernelVersion kernelVersion;

        BatchingTokens(GBPTreeTokenStore store, KernelVersion kernelVersion, CursorContextFactory contextFactory) {
            // The cursor context is named after the store's token type.
            this(store, kernelVersion, contextFactory.create(store.tokenType.getName()));
        }

        BatchingTokens(GBPTreeTokenStore store, KernelVersion kernelVersion, CursorContext cursorContext) {
            this.kernelVersion = kernelVersion;
            this.cursorContext = cursorContext;
            this.store = store;
            store.loadTokens(cursorContext).forEach(token -> put(token.name(), token.id()));
        }

        Client newClient() {
            return new Client();
        }

        private void put(String key, int id) {
            map.put(key, id);
            reverseMap.put(id, key);
        }

        class Client {
            private final MutableObjectIntMap<String> localCache = ObjectIntMaps.mutable.empty();
            private int lastId = -1;
            private String lastKey;

            /**
             * Checks the last key, then the local cache, then validates the name. computeIfAbsent
             * lets exactly one thread allocate and write a new token. The id is the start of a
             * consecutive range sized by numberOfPartitions(key); with a range starting at 10 and
             * size 3, the token gets 10 and ids 11 and 12 are also taken.
             */
            int getOrCreateId(String key) {
                if (key.equals(lastKey)) { // super common if property keys for example
                    return lastId;
                }

                // Look local level first
                int id = localCache.getIfAbsent(key, -1);
                if (id != -1) {
                    lastKey = key;
                    lastId = id;
                    return id;
                }

                // Not able to store local cache atomically together with global level
                // so worst case scenario we make two computations at the cost of simpler data structures.
                try {
                    BlockTokenLengthValidator.validateLength(key, store.tokenType, kernelVersion);
                    TokenWrite.checkValidTokenName(key, store.tokenType);
                } catch (IllegalTokenNameException e) {
                    // Invalid or overlong names surface as IllegalArgumentException with the
                    // original exception as cause.
                    throw new IllegalArgumentException(e);
                }
                id = map.computeIfAbsent(key, k -> {
                    int newId =
                            Math.toIntExact(store.idGenerator()
                                    .nextConsecutiveIdRange(TokenNamePartitioner.numberOfPartitions(key), 0, cursorContext)
                                    .id());
                    try {
                        store.writeToken(new NamedToken(k, newId), cursorContext);
                    } catch (IOException ioe) {
                        throw new UncheckedIOException(ioe);
                    }
                    return newId;
                });
                reverseMap.put(id, key);
                localCache.put(key, id);
                lastKey = key;
                lastId = id;
                return id;
            }

            /**
             * Takes over the other instance's names with their ids, writing only names not yet
             * known. The id generator is then told the highest id in use.
             */
            void copyFrom(BatchingTokens other) {
                other.map.forEach(this::create);
                updateHighId();
            }

            /**
             * Uses the largest id in the global map, or -1 when no token exists.
             */
            private void updateHighId() {
                store.idGenerator()
                        .setHighestPossibleIdInUse(map.values().stream()
                                .mapToInt(id -> id)
                                .max()
                                .orElse(-1));
            }

            /**
             * Keeps the given id, unlike getOrCreateId, and writes to the store only when the name
             * is new.
             */
            private void create(String key, int id) {
                map.computeIfAbsent(key, k -> {
                    try {
                        store.writeToken(new NamedToken(k, id), cursorContext);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    reverseMap.put(id, key);
                    return id;
                });
            }

            /**
             * Never creates a token. Unknown names return -1, and ids found only in the global map
             * are not added to the local cache.
             */
            int get(String key) {
                int id = localCache.getIfAbsent(key, -1);
                if (id != -1) {
                    return id;
                }
                Integer integer = map.get(key);
                return integer != null ? integer : -1;
            }

            /**
             * Returns null for an id that has no token.
             */
            String getName(int id) {
                return reverseMap.get(id);
            }

            /**
             * Each token's name and id must be either both known or both unknown, and a known name
             * must map to the same id. For example, with "A" stored as 1, the token ("A", 2) fails
             * the second check.
             */
            void addAllIdempotent(List<NamedToken> tokens) {
                for (NamedToken token : tokens) {
                    boolean nameExists = map.containsKey(token.name());
                    boolean idExists = reverseMap.containsKey(token.id());
                    Preconditions.checkState(nameExists == idExists, "Inconsistent token state " + token);
                    Preconditions.checkState(
                            !nameExists || map.get(token.name()) == token.id(), "Inconsistent token state " + token);

                    create(token.name(), token.id());
                }

                updateHighId();
            }

            /**
             * A snapshot of the global map in no particular order.
             */
            List<NamedToken> getAll() {
                List<NamedToken> tokens = new ArrayList<>();
                map.forEach((name, id) -> tokens.add(new NamedToken(name, id)));
                return tokens;
            }
        }
    }

    /**
     * Hands out consecutive ids starting at the id generator's high id, can be moved forward by
     * external allocations and writes the resulting high id back to the id generator on close.
     */
    static class SingleIdAllocator implements IdSequence, AutoCloseable {
        private final IdGenerator idGenerator;
        private final AtomicLong highId = new AtomicLong();

        SingleIdAllocator(IdGenerator idGenerator) {
            this.idGenerator = idGenerator;
            highId.set(idGenerator.getHighId());
        }

        /**
         * Moves the next id forward and never back. For example, with 100 ids handed out from a
         * high id of 0, an external allocation of 500 makes the next id 500, while 50 changes
         * nothing.
         */
        void updateHighIdFromExternalAllocation(long highId) {
            this.highId.updateAndGet(existing -> Math.max(highId, existing));
        }

        @Override
        public long nextId(CursorContext cursorContext) {
            return highId.getAndIncrement();
        }

        @Override
        public void close() {
            // The written high id also becomes the highest written id, so ids handed out but never
            // used still count as used.
            idGenerator.setHighId(highId.get());
            idGenerator.markHighestWrittenAtHighId();
        }
    }

    /**
     * Owns the index providers, the temporary index providers and the index statistics store.
     * Shutdown hooks registered in its Lifespan checkpoint the statistics and delete the temp
     * index directory when it closes.
     */
    static class IndexingContext implements Closeable {
        private final Lifespan lifespan = new Lifespan();
        final ImmutableSet<OpenOption> openOptions;
        private final IndexProvidersAccess indexProvidersAccess;
        private final PageCache pageCache;
        final TokenHolders tokenHolders;
        final BlockStorageIndexingBehaviour indexingBehaviour;
        final SchemaCache schemaCache;
        final BlockDatabaseLayout layout;
        private final FileSystemAbstraction fileSystem;
        IndexProviderMap indexProviders;
        IndexProviderMap tempIndexProviders;
        IndexStatisticsStore indexStatisticsStore;

        IndexingContext(
                BlockDatabaseLayout layout,
                FileSystemAbstraction fileSystem,
                PageCache pageCache,
                Config dbConfig,
                PageCacheTracer pageCacheTracer,
                CursorContextFactory contextFactory,
                TokenHolders tokenHolders,
                BlockStorageIndexingBehaviour indexingBehaviour,
                SchemaCache schemaCache,
                IndexProvidersAccess indexProvidersAccess)
                throws IOException {
            this.layout = layout;
            this.fileSystem = fileSystem;
            this.pageCache = pageCache;
            this.tokenHolders = tokenHolders;
            this.indexingBehaviour = indexingBehaviour;
            this.schemaCache = schemaCache;
            this.openOptions = Stores.openOptions(dbConfig, pageCache);
            this.indexProvidersAccess = indexProvidersAccess;
            instantiateIndexProviders(pageCacheTracer, contextFactory);
        }

        /**
         * This constructor needs no live stores. It loads read-only tokens and schema rules from
         * the store files and builds its own schema cache over the new index providers.
         */
        IndexingContext(
                BlockStorageEngineFactory storageEngineFactory,
                BlockDatabaseLayout layout,
                FileSystemAbstraction fileSystem,
                PageCache pageCache,
                Config dbConfig,
                PageCacheTracer pageCacheTracer,
                CursorContextFactory contextFactory,
                MemoryTracker memoryTracker,
                IndexProvidersAccess indexProvidersAccess,
                int x1RecordsPerPage)
                throws IOException {
            this.layout = layout;
            this.fileSystem = fileSystem;
            this.pageCache = pageCache;
            this.indexProvidersAccess = indexProvidersAccess;

            this.indexingBehaviour = new BlockStorageIndexingBehaviour(x1RecordsPerPage);
            this.openOptions = Stores.openOptions(dbConfig, pageCache);
            this.tokenHolders = storageEngineFactory.loadReadOnlyTokens(
                    fileSystem,
                    layout,
                    dbConfig,
                    pageCache,
                    pageCacheTracer,
                    false,
                    contextFactory,
                    memoryTracker);
            instantiateIndexProviders(pageCacheTracer, contextFactory);
            // The providers must exist first, because the schema cache is built over them.
            schemaCache = new SchemaCache(new StandardConstraintRuleAccessor(), indexProviders, indexingBehaviour);
            schemaCache.load(storageEngineFactory.loadSchemaRules(
                    fileSystem,
                    pageCache,
                    pageCacheTracer,
                    dbConfig,
                    layout,
                    false,
                    r -> r,
                    contextFactory,
                    memoryTracker));
        }

        private void instantiateIndexProviders(PageCacheTracer pageCacheTracer, CursorContextFactory contextFactory)
                throws IOException {
            indexProviders = indexProvidersAccess.access(
                    pageCache,
                    layout,
                    DatabaseReadOnlyChecker.writable(),
                    tokenHolders);
            // Temporary index providers work under a "temp-indexes" subdirectory of the database
            // directory.
            tempIndexProviders = instantiateTempIndexProviderMap("temp-indexes");
            indexStatisticsStore = lifespan.add(new IndexStatisticsStore(
                    pageCache,
                    fileSystem,
                    layout,
                    RecoveryCleanupWorkCollector.immediate(),
                    false,
                    contextFactory,
                    pageCacheTracer,
                    openOptions));
            // Registered after the statistics store, so on close this hook checkpoints the
            // statistics before shutting the store down.
            lifespan.add(LifecycleAdapter.onShutdown(() -> {
                try (var context = contextFactory.create("checkpointIndexStatistic")) {
                    indexStatisticsStore.checkpoint(
                            FileFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, context);
                }
                indexStatisticsStore.shutdown();
            }));
        }

        IndexProviderMap instantiateTempIndexProviderMap(String name) {
            var tempIndexesLayout =
                    BlockDatabaseLayout.ofFlat(layout.databaseDirectory().resolve(name));
            // The hook deletes the whole temporary layout directory when the context closes.
            lifespan.add(LifecycleAdapter.onShutdown(
                    () -> fileSystem.deleteRecursively(tempIndexesLayout.databaseDirectory())));
            return indexProvidersAccess.access(
                    pageCache,
                    // Temp indexes go into a subdirectory that gets deleted on shutdown
                    tempIndexesLayout,
                    DatabaseReadOnlyChecker.writable(),
                    tokenHolders);
        }

        @Override
        public void close() throws IOException {
            lifespan.close();
        }
    }

    /**
     * Answers label questions by reading the node from the store through its own cursors, one
     * checker per worker.
     */
    record StoreBackedNodeLabelChecker(BlockCachedStoreCursors storeCursors, BlockNodeCursor cursor, CursorContext ctx)
            implements OtherAffectedSchemaMonitors.NodeLabelChecker {

        public StoreBackedNodeLabelChecker {
            Objects.requireNonNull(storeCursors);
            Objects.requireNonNull(cursor);
            Objects.requireNonNull(ctx);
        }

        static OtherAffectedSchemaMonitors.NodeLabelChecker of(
                Stores stores, MemoryTracker memoryTracker, CursorContext ctx) {
            var storeCursors = new BlockCachedStoreCursors(stores, ctx, true);
            return new StoreBackedNodeLabelChecker(
                    storeCursors,
                    new BlockNodeCursor(
                            stores,
                            CursorAccessPatternTracer.NO_TRACING,
                            ctx,
                            storeCursors,
                            memoryTracker,
                            BlockNodeCursor.BlockCursorType.IMPORT),
                    ctx);
        }

        @Override
        public boolean nodeHasLabel(long nodeId, int labelId) {
            // A node id that is not in the store causes an IllegalStateException instead of a
            // false answer.
            cursor.single(nodeId);
            if (!cursor.next()) {
                throw new IllegalStateException("Expected to read from " + "Node(" + nodeId + ")"
                        + ", but it was absent in the store.");
            }
            return cursor.hasLabel(labelId);
        }

        public void close() {
            // Closes the node cursor before the shared store cursors and the context they both
            // use.
            IOUtils.closeAllUnchecked(cursor, storeCursors, ctx);
        }
    }
}
