/*
 * The entry point of a resumable CSV import into a new block-format store, for the host's import
 * tool: it runs the resumable importer over the node and relationship file groups. The import's
 * state goes through the resumable state accessor, so a run given the state of an interrupted one
 * resumes it from its last checkpoint. A store that already has data is refused.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.IndexImporterFactory;
import org.neo4j.batchimport.api.Monitor;
import org.neo4j.batchimport.api.ResumableStateAccessor;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.Input;
import org.neo4j.configuration.Config;
import org.neo4j.internal.batchimport.input.csv.CsvHeaderExtractor;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockStoreVersions;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.DatabaseCreationOptions;
import org.neo4j.kernel.api.index.IndexProvidersAccess;
import org.neo4j.logging.internal.LogService;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.api.LogFilesInitializer;
import org.neo4j.storageengine.api.LogMetadataProvider;

/**
 * Has no state and only a static entry point, so separate calls share nothing through this class.
 */
public final class ResumableBlockImporter {
    /**
     * The private constructor keeps the class from being instantiated; doImport is its only use.
     */
    private ResumableBlockImporter() {}

    /**
     * The input gives the relationships; the nodes are read from their file groups.
     */
    public static void doImport(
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
        // Each call builds one logic object from the arguments, in the order they arrive, and runs
        // it once; an IOException from run reaches the caller unchanged. The only value added here
        // is a textual progress monitor factory over progressOutput, built with fixed settings.
        // Because the raw stream is passed as well, the logic's own messages and its progress bars
        // both go to that one stream.
        new ResumableBlockImporterLogic(
                        databaseLayout,
                        fileSystem,
                        jobScheduler,
                        dbConfig,
                        pageCacheTracer,
                        contextFactory,
                        importConfiguration,
                        indexImporterFactory,
                        logService,
                        progressOutput,
                        ProgressMonitorFactory.textual(progressOutput, true, 10, 5, 20),
                        verboseProgressOutput,
                        badCollector,
                        memoryTracker,
                        supportedVersions,
                        monitor,
                        resumableStateAccessor,
                        logFilesInitializer,
                        logMetadataProvider,
                        databaseCreationOptions,
                        encoding,
                        nodeFileGroupsByAdditionalLabels,
                        relationshipFileGroupsByDefaultType,
                        indexProvidersAccess,
                        input,
                        schemaCommands,
                        headerExtractor)
                .run();
    }
}
