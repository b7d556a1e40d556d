/*
 * Opens every store of a block-format database, creating the files that are missing, and holds
 * them for the code that reads and writes them. The metadata store is opened first: a new one is
 * given a store id naming the newest layout and the default record sizes, and an existing one
 * gives back the layout and record sizes that its stores were made with. start starts the id
 * generators and the degrees store, checkpoint makes every store durable and close closes them in
 * the reverse order of opening. Stores is also the source of the page cursors of the block stores
 * and of the vector stores, one supplier per cursor type, and loads the tokens of its token
 * stores for token holders.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.collection.Dependencies;
import org.neo4j.common.DependencyResolver;
import org.neo4j.common.TokenNameLookup;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.MultiRootGBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.blockformat.counts.BlockCountsBuilder;
import org.neo4j.internal.blockformat.counts.BlockDegreeUpdater;
import org.neo4j.internal.blockformat.counts.BlockDegreesRebuilder;
import org.neo4j.internal.blockformat.counts.BlockRelationshipDegreesStore;
import org.neo4j.internal.blockformat.counts.BlockVersionedDegreeStore;
import org.neo4j.internal.blockformat.dense.DenseRelationshipStore;
import org.neo4j.internal.blockformat.dense.SingleRootDenseRelationshipStore;
import org.neo4j.internal.blockformat.huge.HugeEntityStore;
import org.neo4j.internal.blockformat.huge.SingleRootHugeEntityStore;
import org.neo4j.internal.blockformat.metadata.GBPTreeMetaDataStore;
import org.neo4j.internal.blockformat.metadata.GBPTreeSchemaStore;
import org.neo4j.internal.blockformat.metadata.GBPTreeTokenStore;
import org.neo4j.internal.counts.GBPTreeCountsStore;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.DefaultIdGeneratorFactory;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.kernel.api.exceptions.schema.MalformedSchemaRuleException;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.io.IOUtils;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.impl.muninn.VersionStorage;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.DatabaseCreationOptions;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.recovery.RecoveryStartupChecker;
import org.neo4j.logging.InternalLogProvider;
import org.neo4j.logging.NullLogProvider;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.monitoring.DatabaseHealth;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.StoreIds;
import org.neo4j.storageengine.api.ExternalStoreId;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.StandardConstraintRuleAccessor;
import org.neo4j.storageengine.api.StorageEngineCharacteristics;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.token.RegisteringCreatingTokenHolder;
import org.neo4j.token.TokenHolders;
import org.neo4j.token.TokensLoader;
import org.neo4j.token.api.NamedToken;
import org.neo4j.token.api.TokenType;

/**
 * Built only through blockStores and Builder.build, since the constructor is private. The
 * constructor opens the stores in a fixed order in which later stores take earlier ones as inputs,
 * and registers each in the opened list; if any step throws, close runs on what was registered and
 * the exception propagates.
 */
public class Stores implements BlockCachedStoreCursors.SupplierForCursorType, AutoCloseable, TokensLoader {
    /**
     * Record unit sizes a new store gets: 64 + 64 bytes of X1 record per id, so 64 ids on a page of
     * 8192, and 128-byte XD units. The relationships part holds at most 63 bytes of relationships
     * inline, as much as its one-byte header can tell.
     */
    public static final RecordSizes DEFAULT_RECORD_SIZES = new RecordSizes(64, 64, 128, 128);

    /**
     * The most ids each token store and the schema store hand out.
     */
    private static final int HIGHEST_TOKEN_ID = Integer.MAX_VALUE;
    /**
     * 8L << 20 is 8 × 1,048,576 = 8,388,608 bytes, the cache limit handed to the degrees store.
     */
    private static final long DEGREES_CACHE_MAX_BYTES = 8L << 20;
    /**
     * The batch size handed to BigPropertyValueStoreFreeIds, which the big-value store uses when
     * its id file has to be rebuilt.
     */
    private static final int FREE_IDS_BATCH_SIZE = 10_000;

    /**
     * Package-visible so that other block-format classes holding a Stores can reach the file
     * system, page cache, config and context factory it was built with.
     */
    final FileSystemAbstraction fileSystem;
    public final BlockDatabaseLayout databaseLayout;
    final PageCache pageCache;
    final Config config;
    final CursorContextFactory contextFactory;
    /**
     * Fixed to PageCacheTracer.NULL by the constructor, as are the memory tracker, readOnly
     * (false) and the log provider; none of them comes from the Builder.
     */
    final PageCacheTracer pageCacheTracer;
    /**
     * Either the factory set on the Builder or a DefaultIdGeneratorFactory made in the
     * constructor; the five block stores, the three token stores and the schema store all draw
     * their ids from it.
     */
    public final IdGeneratorFactory idGeneratorSupplier;
    final DependencyResolver dependencies;
    final MemoryTracker memoryTracker;
    final boolean readOnly;
    /**
     * Read once from the log metadata at construction and not refreshed afterwards.
     */
    final KernelVersion kernelVersion;
    private final InternalLogProvider logProvider;
    private final VectorStoreHolderFactory vectorStoreHolderFactory;
    /**
     * Passed to the X1, big-value, dense and huge entity stores, and the source of
     * cursorSelector().
     */
    private final BlockLayoutVersion layoutVersion;
    /**
     * Everything opened, to close in reverse order.
     */
    private final List<AutoCloseable> opened = new ArrayList<>();

    public final ImmutableSet<OpenOption> openOptions;
    public final GBPTreeMetaDataStore metaDataStore;
    public final InternalRecordSizes recordSizes;
    public final BlockStorageIndexingBehaviour indexingBehaviour;
    public final SharedStore x1Store;
    public final DynamicStore dynamicNodeStore;
    public final DynamicStore dynamicRelationshipStore;
    public final BigPropertyValueStore bigPropertyValueStore;
    public final RelationshipIdMapStore relationshipIdMapStore;
    /**
     * Volatile because resetVectorStores swaps the holder while other threads may read it; the
     * default vector store creator and the close hook both read this field when they run rather
     * than keeping one holder.
     */
    public volatile VectorStoreHolder vectorStores;
    public final DenseRelationshipStore denseStore;
    public final BlockRelationshipDegreesStore relationshipDegreesStore;
    public final HugeEntityStore hugeEntityStore;
    public final GBPTreeCountsStore countsStore;
    public final GBPTreeTokenStore labelTokenStore;
    public final GBPTreeTokenStore relationshipTypeTokenStore;
    public final GBPTreeTokenStore propertyKeyTokenStore;
    public final GBPTreeSchemaStore schemaStore;
    public final SchemaCache schemaCache;
    public final OntologyStore ontology;
    /**
     * Names of tokens as the token stores hold them, for descriptions of schema and errors.
     */
    public final TokenNameLookup tokenNameLookup = new TokenNameLookup() {
        // Each lookup opens its own cursor context, so callers need none, and an id the store
        // lacks yields a placeholder name from tokenName instead of a null.
        @Override
        public String labelGetName(int labelId) {
            return tokenName(labelTokenStore, labelId);
        }

        @Override
        public String relationshipTypeGetName(int relationshipTypeId) {
            return tokenName(relationshipTypeTokenStore, relationshipTypeId);
        }

        @Override
        public String propertyKeyGetName(int propertyKeyId) {
            return tokenName(propertyKeyTokenStore, propertyKeyId);
        }
    };
    /**
     * An anonymous subclass with no overrides, so every characteristic takes the interface's
     * default.
     */
    public final StorageEngineCharacteristics characteristics = new StorageEngineCharacteristics() {};

    private Stores(Builder builder) throws IOException {
        this.fileSystem = builder.fileSystem;
        this.databaseLayout = builder.databaseLayout;
        this.pageCache = builder.pageCache;
        this.config = builder.config;
        this.contextFactory = builder.contextFactory;
        this.pageCacheTracer = PageCacheTracer.NULL;
        this.dependencies = builder.dependencies;
        this.memoryTracker = EmptyMemoryTracker.INSTANCE;
        this.readOnly = false;
        this.kernelVersion = builder.logMetadataProvider.kernelVersion();
        this.logProvider = NullLogProvider.getInstance();
        // databaseName() reads databaseLayout, so this must stay after the layout is assigned. The
        // default factory gets an immediate recovery cleanup collector and the NULL page cache
        // tracer.
        this.idGeneratorSupplier = builder.idGeneratorFactory != null
                ? builder.idGeneratorFactory
                : new DefaultIdGeneratorFactory(
                        fileSystem, RecoveryCleanupWorkCollector.immediate(), pageCacheTracer, databaseName());
        // The lambda reads vectorStores when it is called, not now; at this point the field is
        // still null and is first set after the relationship id map store is opened.
        this.vectorStoreHolderFactory = builder.vectorStoreHolderFactory != null
                ? builder.vectorStoreHolderFactory
                : VectorStoreHolderFactory.defaultWith(DirectVectorStoreCreator.of(() -> vectorStores));
        // Computed before any store is opened because every store constructor below, except the
        // ontology's, takes it.
        this.openOptions = openOptions(config, pageCache);
        String databaseName = databaseName();
        // This one collector is shared by the dense, degrees, huge entity and schema stores; each
        // token store gets its own from tokenStore.
        var collector = RecoveryCleanupWorkCollector.immediate();
        var monitor = BareBoneSingleFileStore.NO_MONITOR;
        // Stays false until every store is open; the finally block uses it to tell a failed
        // construction from a completed one without catching the exception, which propagates
        // unchanged.
        boolean success = false;
        try {
            // Must be opened first, as the layout version and record sizes below are read from it.
            // The StoreIds supplier pairs the store id that storeVersions gives for new stores
            // with a random external UUID, and writeDefaultRecordSizes records the default unit
            // sizes.
            this.metaDataStore = open(new GBPTreeMetaDataStore(
                    databaseName,
                    pageCache,
                    fileSystem,
                    file(BlockDatabaseFile.METADATA_STORE),
                    readOnly,
                    contextFactory,
                    pageCacheTracer,
                    openOptions,
                    false,
                    dependencies,
                    () -> new StoreIds(builder.storeVersions.newStoreId(), new ExternalStoreId(UUID.randomUUID())),
                    Stores::writeDefaultRecordSizes,
                    MultiRootGBPTree.NO_MONITOR));
            // The stored store id decides the layout, so this must follow the metadata store and
            // precede every store that takes layoutVersion.
            this.layoutVersion = builder.storeVersions.layoutVersion(metaDataStore.getStoreId());
            // Reads the four unit sizes back from the metadata even for a new store, so a new
            // database uses exactly what writeDefaultRecordSizes stored.
            this.recordSizes = new InternalRecordSizes(metaDataStore);
            // Takes both X1 unit sizes, as each id has a node part and a relationships part in
            // this store.
            this.x1Store = open(SharedStore.create(
                    databaseName,
                    file(BlockDatabaseFile.SHARED_X1_STORE),
                    pageCache,
                    idGeneratorSupplier,
                    readOnly,
                    recordSizes.x1NodeRecordUnitSize,
                    recordSizes.x1RelationshipsRecordUnitSize,
                    contextFactory,
                    config,
                    monitor,
                    openOptions,
                    layoutVersion));
            // Depends on how many record units fit on an X1 page, so it can only be built once the
            // X1 store is open; the schema cache below receives it.
            this.indexingBehaviour = new BlockStorageIndexingBehaviour(x1Store.recordUnitsPerPage);
            // The node and relationship XD stores differ only in file, id type, unit size and
            // cursor type; the cursor type given here is the one storePageCursorSupplier maps back
            // to this store.
            this.dynamicNodeStore = open(DynamicStore.create(
                    databaseName,
                    file(BlockDatabaseFile.DYNAMIC_NODE_STORE),
                    pageCache,
                    idGeneratorSupplier,
                    BlockStoreIdType.XD_NODE,
                    readOnly,
                    recordSizes.xdNodeRecordUnitSize,
                    BlockCursorTypes.XD_NODE_CURSOR,
                    contextFactory,
                    config,
                    monitor,
                    openOptions));
            this.dynamicRelationshipStore = open(DynamicStore.create(
                    databaseName,
                    file(BlockDatabaseFile.DYNAMIC_RELATIONSHIP_STORE),
                    pageCache,
                    idGeneratorSupplier,
                    BlockStoreIdType.XD_RELATIONSHIP,
                    readOnly,
                    recordSizes.xdRelationshipsRecordUnitSize,
                    BlockCursorTypes.XD_RELATIONSHIPS_CURSOR,
                    contextFactory,
                    config,
                    monitor,
                    openOptions));
            // A missing id file of the big values is rebuilt from the values that the nodes and
            // relationships point to.
            this.bigPropertyValueStore = open(BigPropertyValueStore.create(
                    databaseName,
                    file(BlockDatabaseFile.BIG_PROPERTY_STORE),
                    pageCache,
                    idGeneratorSupplier,
                    readOnly,
                    contextFactory,
                    config,
                    monitor,
                    openOptions,
                    ctx -> new BigPropertyValueStoreFreeIds(this, ctx, FREE_IDS_BATCH_SIZE, memoryTracker),
                    layoutVersion));
            this.relationshipIdMapStore = open(new RelationshipIdMapStore(
                    databaseName,
                    file(BlockDatabaseFile.RELATIONSHIP_ID_MAP_STORE),
                    pageCache,
                    idGeneratorSupplier,
                    BlockStoreIdType.RELATIONSHIP_ID_MAP,
                    readOnly,
                    contextFactory,
                    config,
                    monitor,
                    openOptions));
            // Made with the DEFAULT method and not passed to open; a closing lambda is registered
            // in its place, which reads the field when close runs, so a holder installed later by
            // resetVectorStores is the one closed.
            this.vectorStores = vectorStoreHolderFactory.create(VectorStoreHolderFactory.Method.DEFAULT, this);
            opened.add(() -> vectorStores.close());
            // The last argument is true unless withMultiWritesAllowed was called on the Builder,
            // so single-threaded dense writes are the default.
            var denseStore = open(new SingleRootDenseRelationshipStore(
                    databaseName,
                    pageCache,
                    fileSystem,
                    file(BlockDatabaseFile.DENSE_RELATIONSHIP_STORE),
                    collector,
                    readOnly,
                    contextFactory,
                    pageCacheTracer,
                    config,
                    CursorAccessPatternTracer.NO_TRACING,
                    openOptions,
                    layoutVersion,
                    dependencies,
                    !builder.multiWritesAllowed));
            this.denseStore = denseStore;
            // Opened after the dense store because its rebuilder, from degreesFrom, reads the
            // dense store. The database health comes from the dependencies when one is registered,
            // otherwise a new one is made; the job scheduler is whatever the Builder was given,
            // null when unset.
            this.relationshipDegreesStore = open(new BlockVersionedDegreeStore(
                    pageCache,
                    file(BlockDatabaseFile.RELATIONSHIP_DEGREE_STORE),
                    fileSystem,
                    collector,
                    degreesFrom(denseStore),
                    readOnly,
                    contextFactory,
                    pageCacheTracer,
                    databaseName,
                    logProvider,
                    openOptions,
                    dependencies,
                    dependencies.resolveOptionalDependency(DatabaseHealth.class).orElseGet(DatabaseHealth::new),
                    builder.jobScheduler,
                    DEGREES_CACHE_MAX_BYTES,
                    RecoveryStartupChecker.EMPTY_CHECKER));
            // Takes the big-value store and the current vector store holder, so it must be opened
            // after both.
            this.hugeEntityStore = open(new SingleRootHugeEntityStore(
                    pageCache,
                    fileSystem,
                    file(BlockDatabaseFile.HUGE_ENTITY_STORE),
                    collector,
                    readOnly,
                    contextFactory,
                    pageCacheTracer,
                    config,
                    databaseName,
                    bigPropertyValueStore,
                    vectorStores,
                    openOptions,
                    layoutVersion,
                    dependencies));
            // A new counts store is filled from the nodes and relationships at start.
            this.countsStore = open(new GBPTreeCountsStore(
                    pageCache,
                    fileSystem,
                    file(BlockDatabaseFile.COUNTS_STORE),
                    new BlockCountsBuilder(
                            this, builder.logMetadataProvider, ProgressMonitorFactory.NONE, logProvider),
                    readOnly,
                    openOptions,
                    databaseName,
                    contextFactory,
                    pageCacheTracer));
            // The three token stores are built by tokenStore and differ only in file, id type and
            // token type.
            this.labelTokenStore =
                    open(tokenStore(BlockDatabaseFile.LABEL_TOKEN_STORE, BlockStoreIdType.LABEL_TOKEN, TokenType.LABEL));
            this.relationshipTypeTokenStore = open(tokenStore(
                    BlockDatabaseFile.RELATIONSHIP_TYPE_TOKEN_STORE,
                    BlockStoreIdType.RELATIONSHIP_TYPE_TOKEN,
                    TokenType.RELATIONSHIP_TYPE));
            this.propertyKeyTokenStore = open(tokenStore(
                    BlockDatabaseFile.PROPERTY_KEY_TOKEN_STORE,
                    BlockStoreIdType.PROPERTY_KEY_TOKEN,
                    TokenType.PROPERTY_KEY));
            // Shares the HIGHEST_TOKEN_ID cap with the token stores and draws SCHEMA ids from the
            // same id generator factory.
            this.schemaStore = open(new GBPTreeSchemaStore(
                    databaseName,
                    pageCache,
                    fileSystem,
                    file(BlockDatabaseFile.SCHEMA_STORE),
                    config,
                    idGeneratorSupplier,
                    BlockStoreIdType.SCHEMA,
                    HIGHEST_TOKEN_ID,
                    collector,
                    readOnly,
                    contextFactory,
                    pageCacheTracer,
                    openOptions,
                    dependencies));
            // Starts empty; reloadSchemaCacheUnchecked fills it from the schema store. The lambda
            // returns each index descriptor unchanged.
            this.schemaCache = new SchemaCache(
                    new StandardConstraintRuleAccessor(), (index, behaviour) -> index, indexingBehaviour);
            // Opened last, from a path name in the layout rather than from a StoreFile like the
            // others.
            this.ontology = OntologyStore.open(fileSystem, databaseLayout.fileName(BlockDatabaseFile.ONTOLOGY_STORE));
            success = true;
        } finally {
            // Closes, newest first, only the stores registered so far; the exception that caused
            // the failure still propagates.
            if (!success) {
                close();
            }
        }
    }

    /**
     * The usual entry point: these five arguments are required, and the rest are set through the
     * Builder's with methods before build.
     */
    public static Builder blockStores(
            FileSystemAbstraction fileSystem,
            BlockDatabaseLayout databaseLayout,
            PageCache pageCache,
            BlockStoreVersions storeVersions,
            LogMetadataProvider logMetadataProvider) {
        return new Builder(fileSystem, databaseLayout, pageCache, storeVersions, logMetadataProvider);
    }

    /**
     * The page cache options of the block store files. The block format keeps one version of each
     * page, so none is asked of the page cache beyond the defaults.
     */
    public static ImmutableSet<OpenOption> openOptions(Config config, PageCache pageCache) {
        return BlockOpenOptions.DEFAULT_OPEN_OPTIONS;
    }

    /**
     * Passed to the metadata store as a method reference; it records the four DEFAULT_RECORD_SIZES
     * values, 64, 64, 128 and 128, which InternalRecordSizes then reads back.
     */
    private static void writeDefaultRecordSizes(GBPTreeMetaDataStore metaDataStore) {
        metaDataStore.setX1NodeRecordUnitSize(DEFAULT_RECORD_SIZES.nodeRecordUnitSize());
        metaDataStore.setX1RelationshipRecordUnitSize(DEFAULT_RECORD_SIZES.relationshipsRecordUnitSize());
        metaDataStore.setXdNodeRecordUnitSize(DEFAULT_RECORD_SIZES.dynamicNodeRecordUnitSize());
        metaDataStore.setXdRelationshipRecordUnitSize(DEFAULT_RECORD_SIZES.dynamicRelationshipsRecordUnitSize());
    }

    /**
     * Degrees of dense nodes, counted from the relationships of the dense store.
     */
    public static BlockDegreesRebuilder degreesFrom(DenseRelationshipStore denseStore) {
        // The whole-store variant calls performUpdates with only the context and updater; the
        // other passes node id, type, direction and the memory tracker, narrowing the rebuild to
        // that one degree.
        return new BlockDegreesRebuilder() {
            @Override
            public void rebuild(BlockDegreeUpdater updater, CursorContext cursorContext, MemoryTracker memoryTracker) {
                denseStore.performUpdates(cursorContext, updater);
            }

            @Override
            public void rebuild(
                    long nodeId,
                    int relationshipTypeId,
                    RelationshipDirection direction,
                    BlockDegreeUpdater updater,
                    CursorContext cursorContext,
                    MemoryTracker memoryTracker)
                    throws IOException {
                denseStore.performUpdates(nodeId, relationshipTypeId, direction, cursorContext, updater, memoryTracker);
            }
        };
    }

    /**
     * Each call builds a new token store with its own immediate recovery cleanup collector and the
     * same HIGHEST_TOKEN_ID cap.
     */
    private GBPTreeTokenStore tokenStore(BlockDatabaseFile file, BlockStoreIdType idType, TokenType tokenType)
            throws IOException {
        return new GBPTreeTokenStore(
                databaseName(),
                pageCache,
                fileSystem,
                file(file),
                config,
                idGeneratorSupplier,
                idType,
                HIGHEST_TOKEN_ID,
                RecoveryCleanupWorkCollector.immediate(),
                readOnly,
                contextFactory,
                pageCacheTracer,
                openOptions,
                memoryTracker,
                tokenType,
                dependencies);
    }

    /**
     * Registers the store before returning it, so a store counts as opened only once its
     * constructor has returned; one whose constructor throws is never in the list and is not
     * closed by close.
     */
    private <T extends AutoCloseable> T open(T store) {
        opened.add(store);
        return store;
    }

    private StoreFile file(BlockDatabaseFile file) {
        return databaseLayout.file(file);
    }

    private String databaseName() {
        return databaseLayout.getDatabaseName();
    }

    /**
     * Starts the id generators, rebuilding those whose id files are missing, the degrees store,
     * which rebuilds the degrees it lacks, and the counts store, which a new one counts.
     */
    public void start() throws IOException {
        // One cursor context serves all starts and is closed once they finish, also when one
        // throws.
        try (var cursorContext = contextFactory.create("Start stores")) {
            // The five block stores start first, then the degrees store and last the counts store,
            // whose builder for a new counts store was given this Stores.
            for (var store : List.of(
                    x1Store, dynamicNodeStore, dynamicRelationshipStore, bigPropertyValueStore, relationshipIdMapStore)) {
                store.start(cursorContext);
            }
            relationshipDegreesStore.start(cursorContext, memoryTracker);
            countsStore.start(cursorContext, memoryTracker);
        }
    }

    /**
     * Takes the counts and degrees as holding every transaction closed in the log, as after the
     * stores were written without one.
     */
    public void catchUpCountsStores(LogMetadataProvider logMetadataProvider) {
        // Both stores catch up to the same id, the highest closed transaction with no gap before
        // it, so afterwards both count as holding the same transactions.
        long transactionId = logMetadataProvider.getHighestGapFreeClosedTransactionId();
        countsStore.catchUpToTransactionId(transactionId);
        relationshipDegreesStore.catchUpToTransactionId(transactionId);
    }

    public void checkpoint(
            DatabaseFlushEvent flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext)
            throws IOException {
        // The metadata store goes last, after every other store checkpointed here.
        for (var store : List.of(
                x1Store, dynamicNodeStore, dynamicRelationshipStore, bigPropertyValueStore, relationshipIdMapStore)) {
            store.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
        }
        // Checkpoints the holder current at this moment, read through the volatile field.
        vectorStores.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
        denseStore.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
        relationshipDegreesStore.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
        hugeEntityStore.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
        countsStore.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
        for (var store : List.of(labelTokenStore, relationshipTypeTokenStore, propertyKeyTokenStore, schemaStore)) {
            store.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
        }
        metaDataStore.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
    }

    /**
     * Token holders that hold the tokens of the token stores; a token not among them cannot be
     * made through them.
     */
    public TokenHolders loadTokens(CursorContext cursorContext) {
        // Passes lenient as false; package-level callers can ask for lenient loading through the
        // static overload.
        return loadTokens(propertyKeyTokenStore, labelTokenStore, relationshipTypeTokenStore, false, cursorContext);
    }

    @Override
    public List<NamedToken> getPropertyKeyTokens(StoreCursors storeCursors, MemoryTracker memoryTracker) {
        // Each TokensLoader method reads straight from its token store inside a cursor context of
        // its own.
        return loadTokens(propertyKeyTokenStore);
    }

    @Override
    public List<NamedToken> getLabelTokens(StoreCursors storeCursors, MemoryTracker memoryTracker) {
        return loadTokens(labelTokenStore);
    }

    @Override
    public List<NamedToken> getRelationshipTypeTokens(StoreCursors storeCursors, MemoryTracker memoryTracker) {
        return loadTokens(relationshipTypeTokenStore);
    }

    private List<NamedToken> loadTokens(GBPTreeTokenStore store) {
        try (var cursorContext = contextFactory.create("Load tokens")) {
            return store.loadTokens(cursorContext);
        }
    }

    private String tokenName(GBPTreeTokenStore store, int id) {
        try (var cursorContext = contextFactory.create("Token name")) {
            NamedToken token = store.loadToken(id, cursorContext);
            // A token the store lacks gives the token type's name with the id in brackets: for id
            // 5, that name followed by [5].
            return token != null ? token.name() : store.tokenType.getName() + "[" + id + "]";
        }
    }

    /**
     * Package-visible so other block-format code can load tokens leniently; the holders go into
     * TokenHolders in the order property keys, labels, relationship types.
     */
    static TokenHolders loadTokens(
            GBPTreeTokenStore propertyKeys,
            GBPTreeTokenStore labels,
            GBPTreeTokenStore relationshipTypes,
            boolean lenient,
            CursorContext cursorContext) {
        return new TokenHolders(
                loadedTokenHolder(propertyKeys, "PropertyKey", lenient, cursorContext),
                loadedTokenHolder(labels, "Label", lenient, cursorContext),
                loadedTokenHolder(relationshipTypes, "RelationshipType", lenient, cursorContext));
    }

    private static RegisteringCreatingTokenHolder loadedTokenHolder(
            GBPTreeTokenStore store, String tokenType, boolean lenient, CursorContext cursorContext) {
        // The creator throws on every call, so these holders know only the tokens loaded here; the
        // message names the type string, such as Label, and the requested name.
        var holder = new RegisteringCreatingTokenHolder(
                (name, internal) -> {
                    throw new UnsupportedOperationException("Tokens are not created through loaded " + tokenType
                            + " tokens: " + name);
                },
                tokenType);
        // Passes the lenient flag on to the store's loadTokens.
        holder.setInitialTokens(store.loadTokens(lenient, cursorContext));
        return holder;
    }

    /**
     * Loads the schema cache from the schema store.
     */
    public void reloadSchemaCacheUnchecked() {
        // Loads with false as the first argument of loadRules; a malformed rule surfaces as an
        // IllegalStateException with the original as cause, so callers need not handle the checked
        // exception.
        try (var cursorContext = contextFactory.create("Load schema rules")) {
            schemaCache.load(schemaStore.loadRules(false, cursorContext));
        } catch (MalformedSchemaRuleException e) {
            throw new IllegalStateException("Unable to load the schema rules", e);
        }
    }

    /**
     * Replaces the vector store holder, as an upgrade or its reversal turns vectors on or off, and
     * closes the one it replaces.
     */
    public void resetVectorStores(VectorStoreHolderFactory.Method method) {
        // The new holder is made and published before the old one is closed, so readers of the
        // field move to the new holder while the old still exists; if create throws, the old
        // holder stays in place and open.
        var previous = vectorStores;
        vectorStores = vectorStoreHolderFactory.create(method, this);
        previous.close();
    }

    public BlockLayoutVersion layoutVersion() {
        return layoutVersion;
    }

    /**
     * Delegates to the layout version read at construction, so the selector follows the database's
     * stored layout.
     */
    public LayoutBasedCursorSelector cursorSelector() {
        return layoutVersion.cursorSelector();
    }

    public InternalLogProvider getLogProvider() {
        return logProvider;
    }

    /**
     * The store of a block cursor type, or the vector store of a vector cursor type, which is null
     * when there is no such vector store.
     */
    @Override
    public BlockCachedStoreCursors.StorePageCursorSupplier storePageCursorSupplier(BlockAndVectorCursorType type) {
        // Block cursor types map to one of the five block stores, vector cursor types ask the
        // current holder for the store of their coordinate and dimension count, and any other type
        // throws IllegalArgumentException.
        return switch (type) {
            case BlockCursorTypes blockType -> switch (blockType) {
                case X1_CURSOR -> x1Store;
                case XD_NODE_CURSOR -> dynamicNodeStore;
                case XD_RELATIONSHIPS_CURSOR -> dynamicRelationshipStore;
                case BIG_PROPERTY_CURSOR -> bigPropertyValueStore;
                case RELATIONSHIP_ID_CURSOR -> relationshipIdMapStore;
            };
            // Reads vectorStores at each call, so after resetVectorStores new cursors come from
            // the new holder.
            case VectorCursorType vectorType -> vectorStores.maybeGet(
                    vectorType.idType().coordinate(), vectorType.idType().dimensions());
            default -> throw new IllegalArgumentException("Unknown cursor type " + type);
        };
    }

    @Override
    public void close() {
        // Copies and clears the list before closing, so a second close, for instance after a
        // failed construction, finds nothing to close; the copy is closed newest first, the
        // reverse of opening, through IOUtils.closeAllUnchecked.
        var toClose = new ArrayList<>(opened);
        opened.clear();
        IOUtils.closeAllUnchecked(toClose.reversed());
    }

    /**
     * Record unit sizes of the X1 parts and XD records.
     */
    public record RecordSizes(
            int nodeRecordUnitSize,
            int relationshipsRecordUnitSize,
            int dynamicNodeRecordUnitSize,
            int dynamicRelationshipsRecordUnitSize) {}

    /**
     * The record unit sizes a store was made with, read back from its metadata, and the data room
     * they leave in the records.
     */
    public static final class InternalRecordSizes {
        public final int x1NodeRecordUnitSize;
        public final int x1RelationshipsRecordUnitSize;
        public final int xdNodeRecordUnitSize;
        public final int xdRelationshipsRecordUnitSize;
        public final int x1NodeDataSizeWithoutXd;
        public final int x1NodeDataSizeWithXd;
        public final int x1RelationshipDataSizeWithoutXd;
        public final int x1RelationshipDataSizeWithXd;
        /**
         * The type filter of a node with dense relationships fills the X1 room beside the XD id.
         */
        public final int relationshipTypeBloomFilterNumLongs;
        public final int relationshipTypeBloomFilterSize;

        /**
         * Each getter returns an optional, and orElseThrow fails with NoSuchElementException when
         * a size is missing, so a metadata store without record sizes cannot yield a Stores. The
         * data sizes are then derived by NodeFormat and NodeRelsFormat from the unit sizes, with
         * and without an XD id.
         */
        InternalRecordSizes(GBPTreeMetaDataStore metaDataStore) {
            this.x1NodeRecordUnitSize = metaDataStore.getX1NodeRecordUnitSize().orElseThrow();
            this.x1RelationshipsRecordUnitSize =
                    metaDataStore.getX1RelationshipRecordUnitSize().orElseThrow();
            this.xdNodeRecordUnitSize = metaDataStore.getXdNodeRecordUnitSize().orElseThrow();
            this.xdRelationshipsRecordUnitSize =
                    metaDataStore.getXdRelationshipRecordUnitSize().orElseThrow();
            this.x1NodeDataSizeWithoutXd = NodeFormat.x1NodeDataSizeWithoutXd(x1NodeRecordUnitSize);
            this.x1NodeDataSizeWithXd = NodeFormat.x1NodeDataSizeWithXd(x1NodeRecordUnitSize);
            this.x1RelationshipDataSizeWithoutXd =
                    NodeRelsFormat.x1RelationshipDataSizeWithoutXd(x1RelationshipsRecordUnitSize);
            this.x1RelationshipDataSizeWithXd =
                    NodeRelsFormat.x1RelationshipDataSizeWithXd(x1RelationshipsRecordUnitSize);
            // The filter takes whole longs from the relationship data room left beside the XD id;
            // its byte size is that count times 8, so 3 longs give 24 bytes.
            this.relationshipTypeBloomFilterNumLongs =
                    RelationshipTypeBloomFilter.numFilterLongs(x1RelationshipDataSizeWithXd);
            this.relationshipTypeBloomFilterSize = relationshipTypeBloomFilterNumLongs * Long.BYTES;
        }
    }

    /**
     * What the stores are opened with. Left unset: an id generator factory of the default kind, a
     * holder of vector stores made directly, no dependencies but an empty version storage, and
     * single-threaded writes to the dense store.
     */
    public static final class Builder {
        private final FileSystemAbstraction fileSystem;
        private final BlockDatabaseLayout databaseLayout;
        private final PageCache pageCache;
        private final BlockStoreVersions storeVersions;
        private final LogMetadataProvider logMetadataProvider;
        /**
         * Null unless set; the constructor then falls back to the default holder factory, which
         * makes vector stores directly.
         */
        private VectorStoreHolderFactory vectorStoreHolderFactory;
        private CursorContextFactory contextFactory = CursorContextFactory.NULL_CONTEXT_FACTORY;
        /**
         * Null unless set; the constructor then makes a DefaultIdGeneratorFactory.
         */
        private IdGeneratorFactory idGeneratorFactory;
        private boolean multiWritesAllowed;
        /**
         * By default a resolver holding only VersionStorage.EMPTY_STORAGE, so an optional lookup
         * such as the database health finds nothing and a new one is made.
         */
        private DependencyResolver dependencies = Dependencies.dependenciesOf(VersionStorage.EMPTY_STORAGE);
        private Config config = Config.defaults();
        /**
         * Null unless set, and passed as is to the degrees store.
         */
        private JobScheduler jobScheduler;

        private Builder(
                FileSystemAbstraction fileSystem,
                BlockDatabaseLayout databaseLayout,
                PageCache pageCache,
                BlockStoreVersions storeVersions,
                LogMetadataProvider logMetadataProvider) {
            this.fileSystem = fileSystem;
            this.databaseLayout = databaseLayout;
            this.pageCache = pageCache;
            this.storeVersions = storeVersions;
            this.logMetadataProvider = logMetadataProvider;
        }

        public Builder with(VectorStoreHolderFactory vectorStoreHolderFactory) {
            this.vectorStoreHolderFactory = vectorStoreHolderFactory;
            return this;
        }

        public Builder with(CursorContextFactory contextFactory) {
            this.contextFactory = contextFactory;
            return this;
        }

        public Builder with(IdGeneratorFactory idGeneratorFactory) {
            this.idGeneratorFactory = idGeneratorFactory;
            return this;
        }

        public Builder with(DependencyResolver dependencies) {
            this.dependencies = dependencies;
            return this;
        }

        public Builder with(Config config) {
            this.config = config;
            return this;
        }

        /**
         * Taken as the host gives it; no store depends on the options a database is created with.
         */
        public Builder with(DatabaseCreationOptions databaseCreationOptions) {
            return this;
        }

        public Builder with(JobScheduler jobScheduler) {
            this.jobScheduler = jobScheduler;
            return this;
        }

        /**
         * Lets several threads write the dense store at once, as an import does.
         */
        public Builder withMultiWritesAllowed() {
            this.multiWritesAllowed = true;
            return this;
        }

        /**
         * Opens every store at once; if opening fails, the constructor closes what it had
         * registered before the exception leaves.
         */
        public Stores build() throws IOException {
            return new Stores(this);
        }
    }
}
