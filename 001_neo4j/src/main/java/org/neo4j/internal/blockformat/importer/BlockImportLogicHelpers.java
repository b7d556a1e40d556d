/*
 * Static helpers for a block-format batch import that are called in sequence by the import logic.
 * They check that the target database holds no data, open and start the stores with an id
 * generator factory hooked into a shared id-update work sync, convert input relationships to an
 * intermediate format on several worker threads, and size index population buffers. They also
 * resolve and flatten schema commands, using scratch token holders whose ids count down from
 * Integer.MAX_VALUE. Finally they encode relationship properties inline, moving them to the huge
 * entity store when they do not fit.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.IndexConfig;
import org.neo4j.batchimport.api.InputIterator;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.Input;
import org.neo4j.batchimport.api.input.InputChunk;
import org.neo4j.collection.Dependencies;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.configuration.GraphDatabaseInternalSettings;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.function.ThrowingFunction;
import org.neo4j.importer.SchemaCommandSource;
import org.neo4j.internal.batchimport.OtherAffectedSchemaMonitors;
import org.neo4j.internal.batchimport.PopulationWorkJobScheduler;
import org.neo4j.internal.batchimport.cache.MemoryStatsVisitor;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.blockformat.BigPropertyValueRecord;
import org.neo4j.internal.blockformat.BigPropertyValueStore;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockStoreVersions;
import org.neo4j.internal.blockformat.BufferFullException;
import org.neo4j.internal.blockformat.DirectVectorStoreCreator;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.MutableProperties;
import org.neo4j.internal.blockformat.NonInlineStorageContext;
import org.neo4j.internal.blockformat.ParallelUtils;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.TrackedReusableBlockByteBuffer;
import org.neo4j.internal.blockformat.VectorPropertyValueRecord;
import org.neo4j.internal.blockformat.VectorStoreHolderFactory;
import org.neo4j.internal.blockformat.VectorValueWriters;
import org.neo4j.internal.blockformat.WorkSyncRegisteringIdGeneratorFactory;
import org.neo4j.internal.blockformat.X1XdCommand;
import org.neo4j.internal.blockformat.huge.HugeStoreUpdater;
import org.neo4j.internal.helpers.collection.Iterators;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.id.IdSequenceProvider;
import org.neo4j.internal.schema.AllIndexProviderDescriptors;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexPrototype;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.internal.schema.SchemaNameUtil;
import org.neo4j.internal.schema.SchemaTokens;
import org.neo4j.internal.schema.constraints.IndexBackedConstraintDescriptor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.FileSystemUtils;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.impl.muninn.VersionStorage;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.DatabaseCreationOptions;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.api.index.IndexPopulator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.IdGeneratorUpdatesWorkSync;
import org.neo4j.token.RegisteringCreatingTokenHolder;
import org.neo4j.token.TokenCreator;
import org.neo4j.token.TokenHolders;
import org.neo4j.wal.files.LogFilesMatcher;

public class BlockImportLogicHelpers {

    /**
     * True when the transaction logs directory of the layout holds any log file, whatever the
     * state of the store files.
     */
    static boolean hasTxData(FileSystemAbstraction fileSystem, BlockDatabaseLayout databaseLayout) {
        return new LogFilesMatcher(fileSystem, databaseLayout.getTransactionLogsDirectory()).hasAnyLogFiles();
    }

    /**
     * Decides whether store data exists by looking only at the shared X1 store file, after a quick
     * check that the database directory is not empty or missing.
     */
    static boolean hasDatabaseData(FileSystemAbstraction fileSystem, BlockDatabaseLayout databaseLayout) {
        try {
            // An empty or missing directory short-circuits to false, so the X1 store file is never
            // touched in that case.
            if (FileSystemUtils.isEmptyOrNonExistingDirectory(fileSystem, databaseLayout.databaseDirectory())) {
                return false;
            }
            StoreFile x1Store = databaseLayout.sharedX1Store();
            // A store file that exists but has size 0 counts as no data.
            return x1Store.exists(fileSystem) && x1Store.size(fileSystem) > 0;
        } catch (IOException e) {
            // Any I/O failure while probing is reported as "no data", so an unreadable directory
            // does not on its own block an import.
            return false;
        }
    }

    /**
     * The temporary directory location is chosen by the import configuration relative to the
     * database directory; it is created here, including missing parents, and an IOException is
     * rethrown unchecked.
     */
    public static Path createTemporaryArea(FileSystemAbstraction fileSystem, Configuration importConfiguration, Path databaseDirectory) {
        var temporaryArea = importConfiguration.tempDirectory(databaseDirectory);
        try {
            fileSystem.mkdirs(temporaryArea);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return temporaryArea;
    }

    static void assertDatabaseIsNonExistent(FileSystemAbstraction fileSystem, BlockDatabaseLayout databaseLayout)
            throws DirectoryNotEmptyException {
        // Either transaction logs or a non-empty X1 store is enough to refuse the import; the
        // exception message names the database directory.
        if (hasTxData(fileSystem, databaseLayout) || hasDatabaseData(fileSystem, databaseLayout)) {
            throw new DirectoryNotEmptyException(databaseLayout.databaseDirectory() + " already contains data, cannot do import here");
        }
    }

    static long relationshipProgressTotal(Estimates estimates) {
        // Reserves four progress units per estimated relationship, so 1,000 estimated
        // relationships give a total of 4,000.
        return estimates.numberOfRelationships() * 4;
    }

    public static ImportStoresContext openStores(
            FileSystemAbstraction fileSystem,
            BlockDatabaseLayout databaseLayout,
            PageCache pageCache,
            BlockStoreVersions storeVersions,
            LogMetadataProvider logMetadataProvider,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            Config dbConfig,
            DatabaseCreationOptions databaseCreationOptions,
            JobScheduler jobScheduler)
            throws IOException {

        // One work sync is shared by every id generator made through the wrapping factory; it is
        // returned in the context so callers can reach the same instance later.
        var idUpdatesWorkSync = new IdGeneratorUpdatesWorkSync(true);
        var idGeneratorFactory = new WorkSyncRegisteringIdGeneratorFactory(
                new BlockImportIdGeneratorFactory(fileSystem, pageCacheTracer, databaseLayout.getDatabaseName()), idUpdatesWorkSync);

        // holds the stores so the vector store creator can reach them once they are built
        MutableObject<Stores> storesWrapper = new MutableObject<>();
        var stores = Stores.blockStores(fileSystem, databaseLayout, pageCache, storeVersions, logMetadataProvider)
                .with(VectorStoreHolderFactory.defaultWith(DirectVectorStoreCreator.of(() -> {
                    return storesWrapper.get().vectorStores;
                })))
                .with(contextFactory)
                .with(idGeneratorFactory)
                .withMultiWritesAllowed()
                .with(Dependencies.dependenciesOf(VersionStorage.EMPTY_STORAGE))
                .with(Config.newBuilder()
                        .fromConfig(dbConfig)
                        .set(GraphDatabaseInternalSettings.strictly_prioritize_id_freelist, false)
                        .build())
                .with(databaseCreationOptions)
                .with(jobScheduler)
                .build();
        // Set before start, so anything start triggers that needs the vector stores can reach them
        // through the supplier above.
        storesWrapper.setValue(stores);
        // The stores are started here, so callers receive them ready for use and must close them
        // through the returned context.
        stores.start();
        return new ImportStoresContext(stores, idUpdatesWorkSync, pageCache);
    }

    /**
     * Closing the context closes only the stores; the page cache and the work sync it carries are
     * left to their owners.
     */
    public record ImportStoresContext(Stores stores, IdGeneratorUpdatesWorkSync idUpdatesWorkSync, PageCache pageCache) implements Closeable {
        @Override
        public void close() {
            stores.close();
        }
    }

    static void writeRelationships(
            InputIterator relationships,
            RelationshipsIRWriter.RelationshipsIRWriterFactory irWriterFactory,
            ProgressListener progress,
            int progressIncrementPerRelationship,
            IdMapper idMapper,
            BlockBatchImporterLogic.BatchingTokens relationshipTypeTokens,
            BlockBatchImporterLogic.BatchingTokens propertyTokens,
            Collector badCollector,
            Configuration importConfiguration)
            throws IOException {
        // Builds one task per configured worker thread; all tasks read from the same relationship
        // iterator, which hands each call to next a fresh chunk.
        List<Callable<Void>> tasks = new ArrayList<>();
        for (int i = 0; i < importConfiguration.maxNumberOfWorkerThreads(); i++) {
            final var workerId = i;
            tasks.add(() -> {
                // Each worker owns its converter (tagged with its worker id), its chunk and a
                // thread-local progress reporter, and all three are closed when the input runs dry
                // or the task fails.
                try (IntermediaryRelationshipFormatConverter writer = new IntermediaryRelationshipFormatConverter(
                                workerId,
                                irWriterFactory,
                                idMapper,
                                relationshipTypeTokens,
                                propertyTokens,
                                badCollector,
                                importConfiguration);
                        InputChunk chunk = relationships.newChunk();
                        ProgressListener localProgress = progress.threadLocalReporter()) {
                    // Outer loop refills this worker's chunk until the shared iterator is
                    // exhausted; the inner loop feeds each relationship of the chunk to the
                    // converter and adds the given increment to progress.
                    while (relationships.next(chunk)) {
                        while (chunk.next(writer)) {
                            localProgress.add(progressIncrementPerRelationship);
                        }
                    }
                }
                return null;
            });
        }
        // Blocks until every conversion task has run.
        ParallelUtils.runAllTasks("Convert to interim.format", tasks);
    }

    /**
     * Asks the id mapper for its memory estimate at the given node count and keeps the off-heap
     * figure the visitor reports.
     */
    static long calculateIdMapperOffHeapMemory(IdMapper idMapper, long numberOfNodes) {
        var idMapperMemory = new MutableLong();
        idMapper.memoryEstimation(numberOfNodes).acceptMemoryStatsVisitor(new MemoryStatsVisitor() {
            @Override
            public void offHeapUsage(long offHeapUsage) {
                // If the visitor is called more than once the last value wins; if it is never
                // called the result stays 0.
                idMapperMemory.setValue(offHeapUsage);
            }
        });
        return idMapperMemory.longValue();
    }

    /**
     * Creates a token lookup index over all tokens of the entity type: its id comes from the
     * schema store id generator, the rule is written to the schema store and also added to the
     * schema cache, so later cache queries see it at once.
     */
    static IndexDescriptor lookupIndexDescriptor(EntityType entityType, Stores stores, KernelVersion kernelVersion, CursorContext cursorContext)
            throws IOException {
        var indexPrototype = IndexPrototype.forSchema(SchemaDescriptors.forAnyEntityTokens(entityType))
                .withIndexType(IndexType.LOOKUP)
                .withIndexProvider(AllIndexProviderDescriptors.TOKEN_DESCRIPTOR);

        // The name is generated from the prototype itself, so the same entity type always yields
        // the same index name.
        String indexName = SchemaNameUtil.generateName(indexPrototype);
        long indexId = stores.schemaStore.idGenerator().nextId(cursorContext);
        IndexDescriptor indexDescriptor = indexPrototype.withName(indexName).materialise(indexId);
        stores.schemaStore.writeRule(indexDescriptor, kernelVersion, cursorContext);
        stores.schemaCache.addSchemaRule(indexDescriptor);
        return indexDescriptor;
    }

    /**
     * True when population has work beyond token lookup indexes: any non-lookup index of this
     * entity type that is not excluded, or any constraint that needs checking.
     */
    static boolean needsSchemaMonitoring(SchemaCache schemaCache, EntityType entityType, Predicate<IndexDescriptor> excludedIndexes) {
        if (StreamSupport.stream(schemaCache.indexes().spliterator(), false)
                .anyMatch(index -> index.schema().entityType() == entityType
                        && index.getIndexType() != IndexType.LOOKUP
                        && !excludedIndexes.test(index))) {
            return true;
        }
        // Constraints are not filtered by entity type here; any constraint that is not
        // index-backed makes the answer true.
        return StreamSupport.stream(schemaCache.constraints().spliterator(), false).anyMatch(constraint -> {
            if (!constraint.isIndexBackedConstraint()) {
                return true;
            }
            IndexBackedConstraintDescriptor indexBackedConstraint = constraint.asIndexBackedConstraint();
            // An index-backed constraint without an owned index id contributes nothing; one with
            // an owned index counts only if that index is in the cache and is not excluded.
            if (!indexBackedConstraint.hasOwnedIndexId()) {
                return false;
            }
            var owningIndex = schemaCache.getIndex(indexBackedConstraint.ownedIndexId());
            return owningIndex != null && !excludedIndexes.test(owningIndex);
        });
    }

    static OtherAffectedSchemaMonitors instantiateOtherAffectedSchemaMonitors(
            FileSystemAbstraction fileSystem,
            BlockBatchImporterLogic.IndexingContext indexing,
            EntityType entityType,
            JobScheduler jobScheduler,
            Configuration importConfiguration,
            Config dbConfig,
            Predicate<IndexDescriptor> excludedIndexes,
            IndexPopulator.Configuration indexPopulatorConfiguration,
            IntFunction<OtherAffectedSchemaMonitors.NodeLabelChecker> nodeLabelCheckerFactory) {
        // Both id mappings are identity functions.
        return new OtherAffectedSchemaMonitors(
                fileSystem,
                indexing.indexProviders,
                indexing.tempIndexProviders,
                indexing.schemaCache,
                indexing.tokenHolders,
                entityType,
                indexing.openOptions,
                new PopulationWorkJobScheduler(jobScheduler, indexing.layout),
                neoId -> neoId, // identity mapping
                neoId -> neoId, // identity mapping
                importConfiguration,
                indexing.indexStatisticsStore,
                indexing.indexingBehaviour,
                false,
                excludedIndexes,
                dbConfig,
                indexPopulatorConfiguration,
                nodeLabelCheckerFactory);
    }

    static IndexPopulator.Configuration calculateIndexPopulationConfiguration(
            SchemaCache schemaCache,
            EntityType entityType,
            Configuration importConfiguration,
            int numberOfWorkers,
            Config dbConfig,
            PrintStream progressOutput,
            boolean verboseProgressOutput) {
        // Counts every index of this entity type, lookup indexes included, to bound how many
        // population buffers may exist.
        long numEntityIndexes =
                Iterators.count(Iterators.filter(index -> index.schema().entityType() == entityType, schemaCache.indexes().iterator()));
        long numShards = importConfiguration.indexPopulationBufferCountAmplification();
        // The worst case buffer count is indexes times workers times the configured buffer
        // amplification, for example 2 indexes, 8 workers and 4 shards give 64 buffers.
        long maxNumBuffers = numEntityIndexes * numberOfWorkers * numShards;
        long blockSize = dbConfig.get(GraphDatabaseInternalSettings.index_populator_block_size);
        long maxHeapMemory = Runtime.getRuntime().maxMemory();

        long maxMemoryUsage = maxNumBuffers * blockSize * 6; // approx 6x buffer size
        int threadSharingFactor = 1;
        // If memory usage is worse than 1/3 of heap size then bump thread sharing factor,
        // i.e. number of threads to share the same buffer and merging work-queue.
        // Increase until the factor reaches number of workers or memory usage is acceptable,
        // each increase adds one, or jumps to number of workers once past half of it
        long memoryUsage = maxMemoryUsage;
        // Example with 8 workers and a very small heap: the factor goes 1, 2, 3, 4, 5, then jumps
        // to 8 because 5 exceeds half of 8; with 64 blocks of 1 MiB (384 MiB estimated) and a 600
        // MiB heap the limit is 200 MiB, so factor 2 (192 MiB) already ends the loop.
        while (memoryUsage > maxHeapMemory / 3D && threadSharingFactor < numberOfWorkers) {
            threadSharingFactor = threadSharingFactor > numberOfWorkers * 0.5 ? numberOfWorkers : threadSharingFactor + 1;
            memoryUsage = maxMemoryUsage / threadSharingFactor;
        }
        // Only reported when sharing is in effect and verbose output is on.
        if (threadSharingFactor > 1 && verboseProgressOutput) {
            progressOutput.println("Index population sharing buffers by factor: " + threadSharingFactor);
        }

        // With no indexes for the entity type, or a single worker, the factor stays 1.
        return new IndexPopulator.Configuration(threadSharingFactor);
    }

    static ImporterSchemaManager.SchemaUpdates createSchemaUpdates(
            List<SchemaCommand> schemaCommands, SchemaCache schemaCache, Estimates estimates, PrintStream progressOutput) {
        // Hands the schema cache to the schema manager as three callbacks: whether a lookup index
        // already exists for an entity type, whether an index name is taken, and whether a
        // constraint name is taken, alongside the node and relationship estimates.
        return ImporterSchemaManager.createSchemaUpdates(
                schemaCommands,
                entityType -> schemaCache
                        .indexesForSchema(SchemaDescriptors.forAnyEntityTokens(entityType))
                        .hasNext(),
                name -> schemaCache.indexForName(name) != null,
                name -> schemaCache.constraintForName(name) != null,
                estimates.numberOfNodes(),
                estimates.numberOfRelationships(),
                progressOutput);
    }

    static ImporterSchemaManager.SchemaUpdates createSchemaUpdatesAndTokens(
            List<SchemaCommand> schemaCommands,
            SchemaCache schemaCache,
            BlockBatchImporterLogic.BatchingTokens labelTokens,
            BlockBatchImporterLogic.BatchingTokens relationshipTypeTokens,
            BlockBatchImporterLogic.BatchingTokens propertyTokens,
            Estimates estimates,
            PrintStream progressOutput) {
        // Tokens are only created when the commands produce changes and those changes name tokens;
        // otherwise the updates are returned untouched.
        var schemaUpdates = createSchemaUpdates(schemaCommands, schemaCache, estimates, progressOutput);
        if (!schemaUpdates.hasChanges()) {
            return schemaUpdates;
        }

        SchemaTokens schemaTokens = schemaUpdates.schemaTokens();
        if (!schemaTokens.isEmpty()) {
            // Each batching token set hands out a new client for this one creation pass.
            ImporterSchemaManager.createSchemaTokens(
                    labelTokens.newClient(), relationshipTypeTokens.newClient(), propertyTokens.newClient(), schemaTokens);
        }
        return schemaUpdates;
    }

    static ImporterSchemaManager.SchemaResults executeSchemaCommands(
            Stores stores,
            ImporterSchemaManager.SchemaUpdates schemaUpdates,
            IndexConfig indexConfig,
            ThrowingFunction<TokenHolders, ImporterSchemaManager, IOException> schemaManagerSupplier,
            ImporterSchemaManager.SchemaRuleIdAllocation schemaRuleIdAllocation,
            PrintStream progressOutput,
            boolean failOnErrors,
            CursorContextFactory contextFactory)
            throws IOException {
        // The schema manager is built from token holders freshly loaded from the stores within the
        // same cursor context, and both are closed whether the update succeeds or throws.
        try (var schemaContext = contextFactory.create("Building schema");
                var schemaManager = schemaManagerSupplier.apply(stores.loadTokens(schemaContext))) {
            var schemaResults = schemaManager.update(
                    schemaUpdates,
                    index -> !indexConfig.isExcludedFromPopulating(index),
                    schemaRuleIdAllocation,
                    progressOutput,
                    schemaContext);
            // With failOnErrors off, errors are left inside the returned results for the caller to
            // inspect.
            if (failOnErrors && schemaResults.hasErrors()) {
                throw new IOException("Unable to complete all the CREATE/DROP commands successfully: " + schemaResults);
            }
            return schemaResults;
        }
    }

    /**
     * returns schema commands for programatic callers who MUST have provided an already resolved source.
     *
     * @throws IllegalStateException if source has deferred commands.
     */
    public static List<SchemaCommand> assertResolvedSchemaCommands(SchemaCommandSource src) {
        // Deferred commands are rejected here rather than resolved; resolution against a schema
        // happens in resolvedSchemaCommands.
        return switch (src) {
            case SchemaCommandSource.DeferredSchemaCommands ignored -> throw new IllegalStateException(
                    "requires resolved schema commands");
            case SchemaCommandSource.ResolvedSchemaCommands resolved -> resolved.commands();
        };
    }

    /**
     * Returns schema commands for callers that intend to import into an empty store.
     *
     * <p>WARNING: this ASSUMES an empty store - deferred commands are resolved
     * against empty schema state.
     */
    public static List<SchemaCommand> resolvedSchemaCommandsForEmptyStore(SchemaCommandSource src) {
        // An already resolved source is used as is; only a deferred one is resolved, against an
        // adaptor that reports no constraints and no indexes.
        SchemaCommandSource.ResolvedSchemaCommands resolved = switch (src) {
            case SchemaCommandSource.ResolvedSchemaCommands r -> r;
            case SchemaCommandSource.DeferredSchemaCommands deferred -> {
                var adaptor = new SchemaCommandSource.DeferredSchemaCommands.Adaptor() {
                    @Override
                    public Iterator<ConstraintDescriptor> getAllConstraints() {
                        return Collections.emptyIterator();
                    }

                    @Override
                    public IndexDescriptor getIndexForName(String name) {
                        return null;
                    }
                };

                // Scratch token holders let resolution allocate ids for any names it needs without
                // touching the store's token stores.
                yield deferred.resolve(adaptor, scratchTokenHolders());
            }
        };

        // Both branches end in the same flattening step, so graph type commands never reach the
        // caller.
        return flattenAnyPotentialGraphTypeConstraints(resolved.commands());
    }

    /**
     * Replaces any {@link SchemaCommand.GraphType} by the constraint commands it adds and drops.
     */
    public static List<SchemaCommand> flattenAnyPotentialGraphTypeConstraints(List<SchemaCommand> commands) {
        // Keeps command order and expands each graph type in place, its added constraints before
        // its dropped ones: [A, GraphType(adds X, Y; drops Z), B] becomes [A, X, Y, Z, B].
        return commands.stream()
                .flatMap(command -> {
                    if (command instanceof SchemaCommand.GraphType gt) {
                        return Stream.concat(
                                gt.addedConstraints().stream(),
                                gt.droppedConstraints().stream());
                    }
                    return Stream.of(command);
                })
                .toList();
    }

    /**
     * wraps input such that it's schema command source is resolved.
     */
    public static Input inputWithResolveSchemaCommands(
            Input input, Stores stores, CursorContextFactory contextFactory, MemoryTracker memoryTracker) {
        // Resolution happens once, when wrapping, against the current schema cache and scratch
        // tokens loaded from the stores; later calls to schemaCommandSource return that same
        // resolved source.
        var resolved = resolvedSchemaCommands(
                input.schemaCommandSource(),
                stores.schemaCache,
                scratchTokenHolders(contextFactory, memoryTracker, stores));
        // Every other Input method goes to the wrapped input unchanged.
        return new Input.Delegate(input) {
            @Override
            public SchemaCommandSource schemaCommandSource() {
                return resolved;
            }
        };
    }

    /**
     * fully resolve all deferred schema commands into fully bound commands; flatten all potential graph type commands
     * into their added and dropped constraints.
     */
    public static List<SchemaCommand> resolveAndFlattenSchemaCommands(
            Input input, Stores stores, CursorContextFactory contextFactory, MemoryTracker memoryTracker) {
        // Resolves against the live schema cache, unlike the empty-store variant above.
        var resolved = resolvedSchemaCommands(
                input.schemaCommandSource(),
                stores.schemaCache,
                scratchTokenHolders(contextFactory, memoryTracker, stores));
        // The source is already of the resolved kind here, so this call cannot reach its deferred
        // branch.
        var commands = assertResolvedSchemaCommands(resolved);
        return flattenAnyPotentialGraphTypeConstraints(commands);
    }

    public static SchemaCommandSource.ResolvedSchemaCommands resolvedSchemaCommands(
            SchemaCommandSource src, SchemaCache schemaCache, TokenHolders tokenHolders) {
        return switch (src) {
            case SchemaCommandSource.ResolvedSchemaCommands resolved -> resolved;
            case SchemaCommandSource.DeferredSchemaCommands deferred -> {
                // The adaptor reads the schema cache when resolution runs, so it sees whatever
                // constraints and indexes the cache holds at that moment.
                var adaptor = new SchemaCommandSource.DeferredSchemaCommands.Adaptor() {
                    @Override
                    public Iterator<ConstraintDescriptor> getAllConstraints() {
                        return schemaCache.constraints().iterator();
                    }

                    @Override
                    public IndexDescriptor getIndexForName(String name) {
                        return schemaCache.indexForName(name);
                    }
                };

                yield deferred.resolve(adaptor, tokenHolders);
            }
        };
    }

    /**
     * Constructs TokenHolders whose allocators hand out ids counting down from {@link Integer#MAX_VALUE}.
     * Does NOT initialize tokens from store.
     */
    public static TokenHolders scratchTokenHolders() {
        // Each of the three holders gets its own allocator, so their counters are independent: the
        // first new property key and the first new label both receive Integer.MAX_VALUE - 1.
        return new TokenHolders(
                new RegisteringCreatingTokenHolder(newScratchIdAllocator(), "PropertyKey"),
                new RegisteringCreatingTokenHolder(newScratchIdAllocator(), "Label"),
                new RegisteringCreatingTokenHolder(newScratchIdAllocator(), "RelationshipType"));
    }

    public static TokenHolders scratchTokenHolders(
            CursorContextFactory contextFactory, MemoryTracker memoryTracker, Stores stores) {
        // Starts from the scratch holders and loads the tokens already held by the stores into
        // them; names the allocator issues later still count down from Integer.MAX_VALUE.
        final var scratch = scratchTokenHolders();
        // The cursor context and store cursors are needed only for the loading step and are closed
        // before the holders are returned.
        try (var ctx = contextFactory.create("loading scratch tokens");
                var storeCursors = new BlockCachedStoreCursors(stores, ctx)) {
            scratch.setInitialTokens(stores, storeCursors, memoryTracker);
        }
        return scratch;
    }

    private static TokenCreator newScratchIdAllocator() {
        var counter = new AtomicInteger(0);
        return (name, internal) -> {
            // Increments before subtracting, so ids come out as Integer.MAX_VALUE - 1, then - 2,
            // and so on; the token name and the internal flag are ignored.
            return Integer.MAX_VALUE - counter.incrementAndGet();
        };
    }

    public static long estimateRelationshipTempDataSize(Estimates estimates, boolean singleRange) {
        long estimatedRelationshipPropertiesSize = estimates.sizeOfRelationshipProperties();
        long estimatedNumberOfRelationships = estimates.numberOfRelationships();
        int estimatedTempDataSizePerRelationship = BatchCollector.estimateTempDataSizePerRelationship(singleRange);
        // Properties are counted twice when the data spans more than one range, once when it is a
        // single range.
        int propertySizeMultiplier = singleRange ? 1 : 2;
        // Example: 20 bytes per relationship, 1,000,000 relationships, 100 MB of properties and
        // multiple ranges give 20 MB + 200 MB; the product is computed in long arithmetic since
        // the count is a long.
        return estimatedTempDataSizePerRelationship * estimatedNumberOfRelationships
                + estimatedRelationshipPropertiesSize * propertySizeMultiplier;
    }

    static PropertiesEncoder.EncodedProperties encodeProperties(
            Stores stores,
            BlockFormatVersion version,
            GraphUpdates.VersionCustomizations versionCustomizations,
            IdUpdates idUpdates,
            IdSequenceProvider<?> idSequenceProvider,
            BlockByteBuffer propertiesBuffer,
            long relationshipId,
            MutableProperties mutableProperties,
            MemoryTracker memoryTracker,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            TrackedReusableBlockByteBuffer reusedBuffer)
            throws IOException {

        // Big property values and vector values created during encoding are collected here through
        // the context callbacks and written to their stores only after encoding settles.
        var bigPropertyValueRecords = FastList.<BigPropertyValueRecord>newList();
        var vectorValueRecords = FastList.<VectorPropertyValueRecord>newList();
        var context = NonInlineStorageContext.creations(
                stores.bigPropertyValueStore, bigPropertyValueRecords::add, stores.vectorStores, vectorValueRecords::add);
        // The buffer is reused across calls, so earlier content is cleared before encoding starts.
        propertiesBuffer.clear();

        var offloadedProperties = false;
        try {
            mutableProperties.create(propertiesBuffer, context, memoryTracker, cursorContext, idSequenceProvider, versionCustomizations);

            // Even a successful inline encoding is thrown away and redone as huge properties when
            // it ends past this position.
            if (propertiesBuffer.position() > 511) {
                // too little space left for another property
                offloadedProperties = true;
            }
        } catch (BufferFullException e) {
            // offload properties out of inline as they do not fit
            offloadedProperties = true;
        }
        if (offloadedProperties) {
            // Everything gathered by the abandoned inline attempt, both buffer bytes and collected
            // records, is dropped so none of it is written at the end.
            propertiesBuffer.clear();
            bigPropertyValueRecords.clear();
            vectorValueRecords.clear();
            var hugeRelationshipProperties = FastList.<X1XdCommand.HugeEntityProperty>newList();
            // The huge-store conversion reports each property as key with before and after raw
            // values; those are captured against this relationship id.
            mutableProperties.moveToHuge(
                    null,
                    context,
                    (key, beforeRawValue, afterRawValue) ->
                            hugeRelationshipProperties.add(
                                    new X1XdCommand.HugeEntityProperty(relationshipId, key, beforeRawValue, afterRawValue)),
                    toBeDeletedBigPropertyRecord -> {
                        // do nothing
                    },
                    toBeDeletedVectorPropertyRecord -> {
                        // do nothing
                    },
                    memoryTracker,
                    false,
                    cursorContext,
                    idSequenceProvider,
                    versionCustomizations,
                    storeCursors,
                    reusedBuffer);

            // The relationship's huge properties entry is created first, then only the after
            // values of the captured properties are written through an updater that is closed once
            // all are set.
            stores.hugeEntityStore.createHugeProperties(relationshipId, EntityType.RELATIONSHIP, cursorContext);
            try (HugeStoreUpdater updater = stores.hugeEntityStore.updater(version, cursorContext)) {
                for (X1XdCommand.HugeEntityProperty hugeRelationshipProperty : hugeRelationshipProperties) {
                    updater.setProperty(
                            relationshipId,
                            EntityType.RELATIONSHIP,
                            hugeRelationshipProperty.key(),
                            BlockByteBuffer.wrap(hugeRelationshipProperty.afterValue()));
                }
            }
        }
        // Flips for reading; in the offloaded case nothing was written to the buffer after the
        // clear, so the flipped buffer is empty.
        propertiesBuffer.flip();

        // All big value records share one write cursor; vector records each get a cursor from the
        // writer matching their id type.
        if (!bigPropertyValueRecords.isEmpty()) {
            final BigPropertyValueStore store = stores.bigPropertyValueStore;
            try (PageCursor cursor = store.openWriteCursor(cursorContext)) {
                store.write(cursor, bigPropertyValueRecords, stores.layoutVersion(), version, idUpdates, cursorContext);
            }
        }
        for (var vectorRecord : vectorValueRecords) {
            final VectorValueWriters.VectorValueWriter writer = stores.vectorStores.writerFor(vectorRecord.idType());
            try (PageCursor cursor = writer.openWriteCursor(cursorContext)) {
                writer.write(cursor, vectorRecord, stores.layoutVersion(), version, idUpdates, cursorContext, memoryTracker);
            }
        }
        // The returned flag tells the caller whether the properties went to the huge store instead
        // of the inline buffer.
        return new PropertiesEncoder.EncodedProperties(propertiesBuffer, offloadedProperties);
    }

    static Path instrumentationDir(Configuration importConfiguration, Config dbConfig) {
        Path contextDir = importConfiguration.contextDirectory();
        // A configured context directory wins; without one, instrumentation goes to the database
        // logs directory.
        return contextDir == null ? dbConfig.get(GraphDatabaseSettings.logs_directory) : contextDir;
    }
}
