/*
 * The example's import tool: reads node and relationship CSV files (and schema commands) as the
 * host's import input and drives the block format's batch importer through its steps into a new
 * store, then prints the import's summary.
 */
package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.Monitor;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.BlockStorageSettings;
import org.neo4j.configuration.Config;
import org.neo4j.importer.SchemaCommandSource;
import org.neo4j.internal.batchimport.DefaultAdditionalIds;
import org.neo4j.internal.batchimport.IndexImporterFactoryImpl;
import org.neo4j.internal.batchimport.input.BadCollector;
import org.neo4j.internal.batchimport.input.csv.CsvHeaderExtractor;
import org.neo4j.internal.batchimport.input.csv.CsvInput;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockStoreVersions;
import org.neo4j.internal.blockformat.importer.BlockBatchImporterLogic;
import org.neo4j.internal.blockformat.importer.CustomizationHooks;
import org.neo4j.internal.blockformat.importer.PostProcessingTask;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.DatabaseCreationOptions;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.logging.NullLogProvider;
import org.neo4j.logging.internal.SimpleLogService;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.wal.files.LogFiles;

final class ImportCommand {
    static final String USAGE =
            "       import DIR --nodes FILE... --relationships FILE... [--schema FILE]";

    private ImportCommand() {}

    /**
     * Node files each make a group of their own, as do relationship files; each starts with its
     * header line.
     */
    static void run(String[] args, KernelVersion kernelVersion) throws Exception {
        if (args.length < 2) {
            BlockTool.fail(USAGE);
        }
        List<Path> nodes = new ArrayList<>();
        List<Path> relationships = new ArrayList<>();
        Path schema = null;
        List<Path> files = null;
        for (int i = 2; i < args.length; i++) {
            switch (args[i]) {
                case "--nodes" -> files = nodes;
                case "--relationships" -> files = relationships;
                case "--schema" -> {
                    if (++i == args.length) {
                        BlockTool.fail(USAGE);
                    }
                    schema = Path.of(args[i]);
                    files = null;
                }
                default -> {
                    if (files == null) {
                        BlockTool.fail(USAGE);
                    }
                    files.add(Path.of(args[i]));
                }
            }
        }
        if (nodes.isEmpty()) {
            BlockTool.fail(USAGE);
        }
        var schemaCommands = schema == null
                ? SchemaCommandSource.NONE
                : new SchemaCommandSource.ResolvedSchemaCommands(schemaCommands(schema));
        var layout = BlockDatabaseLayout.ofFlat(Path.of(args[1]));
        var fs = new DefaultFileSystemAbstraction();
        int[] fileId = {0};
        Function<List<Path>, List<FileGroup>> groups = paths -> paths.stream()
                .map(path -> new FileGroup(List.of(new FileGroup.NumberedFile(path, fileId[0]++))))
                .toList();
        var headers = new CsvHeaderExtractor(
                fs,
                Map.of(Set.of(), groups.apply(nodes)),
                Map.of("", groups.apply(relationships)),
                IdType.STRING,
                false,
                org.neo4j.csv.reader.Configuration.COMMAS,
                StandardCharsets.UTF_8);
        var input = new CsvInput(headers, schemaCommands);
        var logService = new SimpleLogService(NullLogProvider.getInstance(), NullLogProvider.getInstance());
        var config = Config.newBuilder().addSettingsDeclaration(BlockStorageSettings.class).build();
        var logMetadata = new NewStoreLogMetadata(kernelVersion);
        var contextFactory = new CursorContextFactory(PageCacheTracer.NULL, logMetadata::getHighestGapFreeClosedTransactionId);
        try (var scheduler = new ThreadPoolJobScheduler();
                var badCollector = new BadCollector(System.out, BadCollector.UNLIMITED_TOLERANCE);
                var importer = new BlockBatchImporterLogic(
                        layout,
                        fs,
                        scheduler,
                        config,
                        PageCacheTracer.NULL,
                        contextFactory,
                        Configuration.DEFAULT,
                        logService,
                        LogFiles.INITIALIZER,
                        new IndexImporterFactoryImpl(),
                        System.out,
                        false,
                        badCollector,
                        EmptyMemoryTracker.INSTANCE,
                        DefaultAdditionalIds.EMPTY,
                        BlockStoreVersions.SUPPORTED,
                        new SilentMonitor(),
                        logMetadata,
                        (pageCache, databaseLayout, readOnly, tokens) ->
                                new IndexProviderMap(databaseLayout.databaseDirectory()),
                        Function.identity(),
                        new DatabaseCreationOptions())) {
            importer.initialize(input, new CustomizationHooks() {});
            importer.importSchema();
            importer.importNodes();
            importer.prepareRelationshipImport();
            importer.importRelationships();
            importer.postProcessing(EnumSet.allOf(PostProcessingTask.class));
            System.out.println("bad entries: " + badCollector.badEntries());
        }
    }

    /**
     * One command a line, blank lines and lines from # left out:
     * INDEX|UNIQUE|KEY|EXISTS NAME NODE|RELATIONSHIP LABEL_OR_TYPE PROPERTY[,PROPERTY...]
     */
    private static List<SchemaCommand> schemaCommands(Path file) throws IOException {
        List<SchemaCommand> commands = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if (parts.length != 5) {
                BlockTool.fail(file + ": cannot read schema command '" + line + "'");
            }
            EntityType entityType = EntityType.valueOf(parts[2].toUpperCase(Locale.ROOT));
            List<String> properties = List.of(parts[4].split(","));
            String kind = parts[0].toUpperCase(Locale.ROOT);
            commands.add(
                    kind.equals("INDEX")
                            ? new SchemaCommand.IndexCommand.Create(
                                    parts[1], false, IndexType.RANGE, entityType, parts[3], properties)
                            : new SchemaCommand.ConstraintCommand.Create(
                                    parts[1],
                                    false,
                                    SchemaCommand.ConstraintCommand.Create.Kind.valueOf(kind),
                                    entityType,
                                    parts[3],
                                    properties,
                                    null,
                                    null,
                                    null));
        }
        return commands;
    }

    /**
     * The log metadata of a store that has no log yet: its creation is its only transaction.
     */
    private static final class NewStoreLogMetadata implements LogMetadataProvider {
        private volatile long lastClosedTransactionId = 1;
        private volatile KernelVersion kernelVersion;

        NewStoreLogMetadata(KernelVersion kernelVersion) {
            this.kernelVersion = kernelVersion;
        }

        @Override
        public KernelVersion kernelVersion() {
            return kernelVersion;
        }

        @Override
        public long getHighestGapFreeClosedTransactionId() {
            return lastClosedTransactionId;
        }

        @Override
        public void setLastCommittedAndClosedTransactionId(
                long transactionId,
                long appendIndex,
                KernelVersion kernelVersion,
                long transactionChecksum,
                long logByteOffset,
                long logVersion,
                long lastAppendIndex,
                long commitTimestamp,
                int lastBatchChecksum) {
            this.lastClosedTransactionId = transactionId;
            this.kernelVersion = kernelVersion;
        }

        @Override
        public void setCheckpointLogVersion(long logVersion) {}
    }

    private static final class SilentMonitor implements Monitor {
        @Override
        public void started() {}

        @Override
        public void percentageCompleted(int percentage) {}

        @Override
        public void completed(boolean success) {}

        @Override
        public long detailedProgressReportIntervalMillis() {
            return 0;
        }

        @Override
        public void detailedProgressReport(DetailedProgressReportBase.Snapshot report) {}
    }
}
