/*
 * The schema step of a resumable import: runs the schema commands against the stores before any
 * entity is written. The tokens the commands name are created first, then the indexes and
 * constraints, with new schema rule ids. Any command that fails fails the step.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.IndexImporterFactory;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.configuration.Config;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.logging.internal.LogService;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.api.LogMetadataProvider;

/**
 * Holds only final references handed in at construction. writeSchemaRecords does all the work and
 * changes nothing here, only the stores and their schema cache.
 */
public class SchemaRecordWritingStep {
    private final FileSystemAbstraction fileSystem;
    private final BlockDatabaseLayout databaseLayout;
    private final Estimates estimates;
    private final Stores stores;
    private final PageCache pageCache;
    private final JobScheduler jobScheduler;
    private final Config dbConfig;
    private final Configuration importConfiguration;
    private final IndexImporterFactory indexImporterFactory;
    private final LogMetadataProvider logMetadataProvider;
    private final Collector badCollector;
    private final LogService logService;
    private final ProgressMonitorFactory progressFactory;
    private final PrintStream progressOutput;
    private final DetailedProgressReportBase detailedProgressReport;
    private final MemoryTracker memoryTracker;
    private final PageCacheTracer pageCacheTracer;
    private final CursorContextFactory contextFactory;

    /**
     * Only keeps the references; nothing is read or written until writeSchemaRecords is called.
     */
    public SchemaRecordWritingStep(
            FileSystemAbstraction fileSystem,
            BlockDatabaseLayout databaseLayout,
            Estimates estimates,
            Stores stores,
            PageCache pageCache,
            JobScheduler jobScheduler,
            Config dbConfig,
            Configuration importConfiguration,
            IndexImporterFactory indexImporterFactory,
            LogMetadataProvider logMetadataProvider,
            Collector badCollector,
            LogService logService,
            ProgressMonitorFactory progressFactory,
            PrintStream progressOutput,
            DetailedProgressReportBase detailedProgressReport,
            MemoryTracker memoryTracker,
            PageCacheTracer pageCacheTracer,
            CursorContextFactory contextFactory) {
        this.fileSystem = fileSystem;
        this.databaseLayout = databaseLayout;
        this.estimates = estimates;
        this.stores = stores;
        this.pageCache = pageCache;
        this.jobScheduler = jobScheduler;
        this.dbConfig = dbConfig;
        this.importConfiguration = importConfiguration;
        this.indexImporterFactory = indexImporterFactory;
        this.logMetadataProvider = logMetadataProvider;
        this.badCollector = badCollector;
        this.logService = logService;
        this.progressFactory = progressFactory;
        this.progressOutput = progressOutput;
        this.detailedProgressReport = detailedProgressReport;
        this.memoryTracker = memoryTracker;
        this.pageCacheTracer = pageCacheTracer;
        this.contextFactory = contextFactory;
    }

    public void writeSchemaRecords(List<SchemaCommand> schemaCommands) throws IOException {
        // An empty command list returns before any token holder is built or the schema cache is
        // touched.
        if (schemaCommands.isEmpty()) {
            return;
        }
        // Read once and given to all three token holders, so every token the commands create is
        // written for the same kernel version.
        var kernelVersion = logMetadataProvider.kernelVersion();
        // Builds one batching token holder per token store: labels, relationship types and
        // property keys. The helper also gets the schema cache, the estimates and the progress
        // output, and its result says whether anything is left to execute.
        var schemaUpdates = BlockImportLogicHelpers.createSchemaUpdatesAndTokens(
                schemaCommands,
                stores.schemaCache,
                new BlockBatchImporterLogic.BatchingTokens(stores.labelTokenStore, kernelVersion, contextFactory),
                new BlockBatchImporterLogic.BatchingTokens(stores.relationshipTypeTokenStore, kernelVersion, contextFactory),
                new BlockBatchImporterLogic.BatchingTokens(stores.propertyKeyTokenStore, kernelVersion, contextFactory),
                estimates,
                progressOutput);
        // With no changes to apply, the step returns before the cache reload, so no index is built
        // and the stores' schema stays as it is.
        if (!schemaUpdates.hasChanges()) {
            return;
        }
        // The worker count from the import configuration is handed to every constraint validator
        // that the factory below creates.
        int numberOfWorkers = importConfiguration.maxNumberOfWorkerThreads();
        // Refreshes the schema cache from the stores before any command runs; the finally block
        // refreshes it again afterwards.
        stores.reloadSchemaCacheUnchecked();
        try {
            // The helper supplies the token holders to the schema manager factory. The manager
            // gets a factory that makes a PartitionedConstraintValidator for each validation
            // context, taking the tokens, cursor contexts, memory tracker and bad collector from
            // that context. It also gets a progress factory that opens one part named Building
            // schema with the total it is given.
            BlockImportLogicHelpers.executeSchemaCommands(
                    stores,
                    schemaUpdates,
                    importConfiguration.indexConfig(),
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
                            total -> progressFactory.singlePart("Building schema", total),
                            memoryTracker,
                            detailedProgressReport),
                    ImporterSchemaManager.ALLOCATE_NEW,
                    progressOutput,
                    true,
                    contextFactory);
        } finally {
            // Runs whether the commands succeed or throw, so even after a partial failure the
            // cache reflects what the stores hold.
            stores.reloadSchemaCacheUnchecked();
        }
    }
}
