/*
 * The start of the block storage engine, which the host calls: it tells whether a directory holds a
 * block store, creates a new store or opens an existing one and hands out the engine over it, and
 * reads the tokens and schema rules of a store without opening the rest of it. It also makes the
 * consistency checker over an opened store, and gives a store migration access to the schema rules.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.neo4j.collection.Dependencies;
import org.neo4j.configuration.Config;
import org.neo4j.consistency.checking.ConsistencyFlags;
import org.neo4j.consistency.report.ConsistencySummaryStatistics;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker;
import org.neo4j.internal.blockformat.metadata.GBPTreeSchemaStore;
import org.neo4j.internal.blockformat.metadata.GBPTreeTokenStore;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.DefaultIdGeneratorFactory;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.kernel.api.exceptions.schema.MalformedSchemaRuleException;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.VersionStorage;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.logging.Log;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.migration.SchemaRuleMigrationAccessExtended;
import org.neo4j.token.TokenHolders;
import org.neo4j.token.api.TokenType;
import org.neo4j.values.ElementIdMapper;
import org.neo4j.wal.files.LogFiles;

public class BlockStorageEngineFactory {
    public boolean storageExists(FileSystemAbstraction fileSystem, BlockDatabaseLayout databaseLayout) {
        return databaseLayout.file(BlockDatabaseFile.EXISTS_MARKER).exists(fileSystem);
    }

    /**
     * Makes a new store in the database directory, which must hold none, and the engine over it,
     * which appends the transactions it commits to the host's log.
     */
    public BlockStorageEngine create(
            FileSystemAbstraction fileSystem,
            BlockDatabaseLayout databaseLayout,
            PageCache pageCache,
            Config config,
            JobScheduler jobScheduler,
            LogFiles log)
            throws IOException {
        if (storageExists(fileSystem, databaseLayout)) {
            throw new FileAlreadyExistsException(databaseLayout.databaseDirectory() + " already holds a block store");
        }
        fileSystem.mkdirs(databaseLayout.databaseDirectory());
        return start(fileSystem, databaseLayout, pageCache, config, jobScheduler, log);
    }

    /**
     * The engine over the store in the database directory.
     */
    public BlockStorageEngine open(
            FileSystemAbstraction fileSystem,
            BlockDatabaseLayout databaseLayout,
            PageCache pageCache,
            Config config,
            JobScheduler jobScheduler,
            LogFiles log)
            throws IOException {
        if (!storageExists(fileSystem, databaseLayout)) {
            throw new NoSuchFileException(databaseLayout.databaseDirectory() + " holds no block store");
        }
        return start(fileSystem, databaseLayout, pageCache, config, jobScheduler, log);
    }

    /**
     * The consistency checker over the store of an opened engine, as the host's check tool runs
     * it: check() counts what it finds in the summary and logs each finding.
     */
    public BlockConsistencyChecker consistencyChecker(
            BlockStorageEngine engine,
            IndexProviderMap indexProviders,
            ConsistencyFlags flags,
            Log log,
            ConsistencySummaryStatistics summary,
            ProgressMonitorFactory progressMonitorFactory,
            OutputStream progressOutput) {
        Stores stores = engine.stores();
        return new BlockConsistencyChecker(
                flags,
                stores.config,
                stores,
                stores.idGeneratorSupplier,
                engine.tokenHolders(),
                ElementIdMapper.PLACEHOLDER,
                indexProviders,
                BlockConsistencyChecker.configuration(),
                log,
                summary,
                progressMonitorFactory,
                progressOutput,
                stores.contextFactory,
                stores.memoryTracker,
                statistics -> {});
    }

    private BlockStorageEngine start(
            FileSystemAbstraction fileSystem,
            BlockDatabaseLayout databaseLayout,
            PageCache pageCache,
            Config config,
            JobScheduler jobScheduler,
            LogFiles log)
            throws IOException {
        var stores = Stores.blockStores(
                        fileSystem, databaseLayout, pageCache, BlockStoreVersions.SUPPORTED, log)
                .with(config)
                .with(jobScheduler)
                .build();
        try {
            stores.start();
            stores.reloadSchemaCacheUnchecked();
            return new BlockStorageEngine(stores, log);
        } catch (IOException | RuntimeException e) {
            stores.close();
            throw e;
        }
    }

    /**
     * Access to the schema rules of the store in the database directory for a store migration,
     * over the stores it opens; closing it checkpoints and closes them.
     */
    public SchemaRuleMigrationAccessExtended schemaRuleMigrationAccess(
            FileSystemAbstraction fileSystem,
            BlockDatabaseLayout databaseLayout,
            PageCache pageCache,
            Config config,
            JobScheduler jobScheduler,
            LogFiles log)
            throws IOException {
        var engine = open(fileSystem, databaseLayout, pageCache, config, jobScheduler, log);
        var stores = engine.stores();
        return new SchemaRuleMigrationAccessImplExtended(
                stores,
                log.kernelVersion(),
                pageCache,
                PageCacheTracer.NULL,
                stores.contextFactory.create("Schema rule migration"),
                engine.tokenHolders());
    }

    /**
     * The tokens of a store, from its token stores opened read-only.
     */
    public TokenHolders loadReadOnlyTokens(
            FileSystemAbstraction fileSystem,
            BlockDatabaseLayout databaseLayout,
            Config config,
            PageCache pageCache,
            PageCacheTracer pageCacheTracer,
            boolean lenient,
            CursorContextFactory contextFactory,
            MemoryTracker memoryTracker)
            throws IOException {
        var idGeneratorFactory = readOnlyIdGeneratorFactory(fileSystem, databaseLayout, pageCacheTracer);
        var openOptions = Stores.openOptions(config, pageCache);
        List<GBPTreeTokenStore> tokenStores = new ArrayList<>();
        try (var cursorContext = contextFactory.create("Load read-only tokens")) {
            for (var store : List.of(
                    BlockDatabaseFile.PROPERTY_KEY_TOKEN_STORE,
                    BlockDatabaseFile.LABEL_TOKEN_STORE,
                    BlockDatabaseFile.RELATIONSHIP_TYPE_TOKEN_STORE)) {
                tokenStores.add(new GBPTreeTokenStore(
                        databaseLayout.getDatabaseName(),
                        pageCache,
                        fileSystem,
                        databaseLayout.file(store),
                        config,
                        idGeneratorFactory,
                        switch (store) {
                            case PROPERTY_KEY_TOKEN_STORE -> BlockStoreIdType.PROPERTY_KEY_TOKEN;
                            case LABEL_TOKEN_STORE -> BlockStoreIdType.LABEL_TOKEN;
                            default -> BlockStoreIdType.RELATIONSHIP_TYPE_TOKEN;
                        },
                        Integer.MAX_VALUE,
                        RecoveryCleanupWorkCollector.ignore(),
                        true,
                        contextFactory,
                        pageCacheTracer,
                        openOptions,
                        memoryTracker,
                        switch (store) {
                            case PROPERTY_KEY_TOKEN_STORE -> TokenType.PROPERTY_KEY;
                            case LABEL_TOKEN_STORE -> TokenType.LABEL;
                            default -> TokenType.RELATIONSHIP_TYPE;
                        },
                        Dependencies.dependenciesOf(VersionStorage.EMPTY_STORAGE)));
            }
            return Stores.loadTokens(tokenStores.get(0), tokenStores.get(1), tokenStores.get(2), lenient, cursorContext);
        } finally {
            IOUtils.closeAllUnchecked(tokenStores);
        }
    }

    /**
     * The schema rules of a store, from its schema store opened read-only, each passed through the
     * migration.
     */
    public List<SchemaRule> loadSchemaRules(
            FileSystemAbstraction fileSystem,
            PageCache pageCache,
            PageCacheTracer pageCacheTracer,
            Config config,
            BlockDatabaseLayout databaseLayout,
            boolean lenient,
            Function<SchemaRule, SchemaRule> schemaRuleMigration,
            CursorContextFactory contextFactory,
            MemoryTracker memoryTracker)
            throws IOException {
        try (var schemaStore = new GBPTreeSchemaStore(
                        databaseLayout.getDatabaseName(),
                        pageCache,
                        fileSystem,
                        databaseLayout.file(BlockDatabaseFile.SCHEMA_STORE),
                        config,
                        readOnlyIdGeneratorFactory(fileSystem, databaseLayout, pageCacheTracer),
                        BlockStoreIdType.SCHEMA,
                        Integer.MAX_VALUE,
                        RecoveryCleanupWorkCollector.ignore(),
                        true,
                        contextFactory,
                        pageCacheTracer,
                        Stores.openOptions(config, pageCache),
                        Dependencies.dependenciesOf(VersionStorage.EMPTY_STORAGE));
                var cursorContext = contextFactory.create("Load schema rules")) {
            List<SchemaRule> rules = new ArrayList<>();
            for (SchemaRule rule : schemaStore.loadRules(lenient, cursorContext)) {
                rules.add(schemaRuleMigration.apply(rule));
            }
            return rules;
        } catch (MalformedSchemaRuleException e) {
            throw new IOException(e);
        }
    }

    private static IdGeneratorFactory readOnlyIdGeneratorFactory(
            FileSystemAbstraction fileSystem, BlockDatabaseLayout databaseLayout, PageCacheTracer pageCacheTracer) {
        return new DefaultIdGeneratorFactory(
                fileSystem, RecoveryCleanupWorkCollector.ignore(), pageCacheTracer, databaseLayout.getDatabaseName());
    }
}
