/*
 * The example's import tool: reads node and relationship CSV files (and schema commands) as the
 * host's import input and drives the block format's batch importer through its steps into a new
 * store, then prints the import's summary.
 */
package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.neo4j.batchimport.api.BatchImporter;
import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.ImportHardwareValidator;
import org.neo4j.batchimport.api.Monitor;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.batchimport.api.input.ResumableStateData;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.BlockStorageSettings;
import org.neo4j.configuration.Config;
import org.neo4j.importer.SchemaCommandSource;
import org.neo4j.internal.batchimport.DefaultAdditionalIds;
import org.neo4j.internal.batchimport.FileResumableStateAccessor;
import org.neo4j.internal.batchimport.IndexImporterFactoryImpl;
import org.neo4j.internal.batchimport.input.BadCollector;
import org.neo4j.internal.batchimport.input.csv.CsvHeaderExtractor;
import org.neo4j.internal.batchimport.input.csv.CsvInput;
import org.neo4j.internal.blockformat.BlockCommandReaderFactory;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockStorageEngineFactory;
import org.neo4j.internal.blockformat.BlockStoreVersions;
import org.neo4j.internal.blockformat.importer.BlockBatchImporterLogic;
import org.neo4j.internal.blockformat.estimation.HardwareTier;
import org.neo4j.internal.blockformat.estimation.MachineSpec;
import org.neo4j.internal.blockformat.importer.BlockEstimations;
import org.neo4j.internal.blockformat.importer.BlockImportLogicHelpers;
import org.neo4j.internal.blockformat.importer.BlockPropertySizeCalculator;
import org.neo4j.internal.blockformat.importer.CustomizationHooks;
import org.neo4j.internal.blockformat.importer.PostProcessingTask;
import org.neo4j.internal.blockformat.importer.ResumableBlockImporter;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.DatabaseCreationOptions;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.api.index.IndexProvidersAccess;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.logging.NullLogProvider;
import org.neo4j.logging.internal.SimpleLogService;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.wal.files.LogFiles;

/**
 * Holds the example's import entry points, run and estimate, which are static; the private
 * constructor keeps the class from being created. run reads the command line through arguments,
 * then takes one of three paths, and each builds its input through InputFiles and CsvFiles.
 */
final class ImportCommand {
    /**
     * Only one of --incremental and --resumable may be given, and --stop-after-id-mapping is
     * accepted only together with --resumable; arguments enforces both rules.
     */
    static final String USAGE =
            "       import [--incremental | --resumable [--stop-after-id-mapping]] DIR --nodes FILE...\n"
                    + "              [--relationships FILE...] [--schema FILE]";
    /**
     * Unlike import, estimate takes no directory, so its input options are read from argument
     * index 1.
     */
    static final String ESTIMATE_USAGE = "       estimate --nodes FILE... [--relationships FILE...] [--schema FILE]";

    private ImportCommand() {}

    /**
     * What the command line gives: the kind of import, the database directory and the input.
     */
    private record Arguments(
            boolean incremental, boolean resumable, boolean stopAfterIdMapping, Path directory, InputFiles input) {}

    /**
     * The node and relationship files and the schema commands of the command line, from
     * --nodes FILE... --relationships FILE... --schema FILE.
     */
    private record InputFiles(List<Path> nodes, List<Path> relationships, List<SchemaCommand> schema) {
        /**
         * Parses the arguments from index from onward. --nodes or --relationships chooses the list
         * that the bare arguments after it go to, and giving one of them again appends to the same
         * list. Example: "--nodes a.csv b.csv --relationships r.csv" gives nodes [a.csv, b.csv]
         * and relationships [r.csv]. --schema takes the next argument, and a later --schema
         * replaces an earlier one.
         */
        static InputFiles of(String[] args, int from, String usage) throws IOException {
            List<Path> nodes = new ArrayList<>();
            List<Path> relationships = new ArrayList<>();
            // Stays null until an option is read, so a bare path before any option fails with the
            // usage text.
            List<Path> files = null;
            Path schema = null;
            for (int i = from; i < args.length; i++) {
                switch (args[i]) {
                    case "--nodes" -> files = nodes;
                    case "--relationships" -> files = relationships;
                    case "--schema" -> {
                        // The pre-increment moves i onto the schema file name so that the loop's
                        // own i++ steps past it. A trailing --schema with nothing after it fails
                        // here.
                        if (++i == args.length) {
                            BlockTool.fail(usage);
                        }
                        schema = Path.of(args[i]);
                        // Clears the target list, so in "--schema s.txt c.csv" the bare c.csv
                        // fails instead of being taken as a node or relationship file.
                        files = null;
                    }
                    default -> {
                        if (files == null) {
                            BlockTool.fail(usage);
                        }
                        files.add(Path.of(args[i]));
                    }
                }
            }
            // At least one node file is required, while relationship files and the schema are
            // optional.
            if (nodes.isEmpty()) {
                BlockTool.fail(usage);
            }
            // The schema file is read only after every argument has parsed. With no --schema the
            // command list is empty.
            return new InputFiles(nodes, relationships, schema == null ? List.of() : schemaCommands(schema));
        }
    }

    /**
     * The input as the host's import tool reads it. Node files each make a group of their own,
     * as do relationship files; each starts with its header line.
     */
    private record CsvFiles(
            Map<Set<String>, List<FileGroup>> nodes,
            Map<String, List<FileGroup>> relationships,
            CsvHeaderExtractor headers,
            CsvInput input) {
        /**
         * Puts each path in a one-file FileGroup with a running number, assigning nodes before
         * relationships. For example, nodes a, b and relationship r get 0, 1 and 2. The two maps,
         * the header extractor built over them, and the CsvInput are returned together, because
         * the resumable path needs all of them.
         */
        static CsvFiles of(DefaultFileSystemAbstraction fs, InputFiles files) {
            // A one-element array lets the lambda advance a counter it captures. The counter runs
            // on across both apply calls, so file numbers never repeat between node and
            // relationship files.
            int[] fileId = {0};
            Function<List<Path>, List<FileGroup>> groups = paths -> paths.stream()
                    .map(path -> new FileGroup(List.of(new FileGroup.NumberedFile(path, fileId[0]++))))
                    .toList();
            // Every node group sits under the single key of the empty label set, and every
            // relationship group under the empty type string.
            var nodeGroups = Map.of(Set.<String>of(), groups.apply(files.nodes()));
            var relationshipGroups = Map.of("", groups.apply(files.relationships()));
            // Ids are read as strings, fields are split by commas, and files are decoded as UTF-8.
            var headers = new CsvHeaderExtractor(
                    fs,
                    nodeGroups,
                    relationshipGroups,
                    IdType.STRING,
                    false,
                    org.neo4j.csv.reader.Configuration.COMMAS,
                    StandardCharsets.UTF_8);
            // The schema commands are handed over already parsed, wrapped as resolved commands.
            var input = new CsvInput(headers, new SchemaCommandSource.ResolvedSchemaCommands(files.schema()));
            return new CsvFiles(nodeGroups, relationshipGroups, headers, input);
        }
    }

    /**
     * Only one branch can run, since arguments rejects --incremental together with --resumable. A
     * DirectoryNotEmptyException from any path is reported through BlockTool.fail with its own
     * message instead of as a stack trace.
     */
    static void run(String[] args, KernelVersion kernelVersion) throws Exception {
        Arguments arguments = arguments(args);
        try {
            if (arguments.incremental()) {
                incremental(arguments, kernelVersion);
            } else if (arguments.resumable()) {
                resumable(arguments, kernelVersion);
            } else {
                initial(arguments, kernelVersion);
            }
        } catch (DirectoryNotEmptyException e) {
            BlockTool.fail(e.getMessage());
        }
    }

    /**
     * Options start at index 1 and run until the first argument that does not begin with "--",
     * which is taken as the directory. Example: "import --resumable --stop-after-id-mapping db
     * --nodes n.csv" stops at i = 3, so the directory is db and the input is parsed from index 4.
     * Any option other than the three known ones fails.
     */
    private static Arguments arguments(String[] args) throws IOException {
        int i = 1;
        boolean incremental = false;
        boolean resumable = false;
        boolean stopAfterIdMapping = false;
        for (; i < args.length && args[i].startsWith("--"); i++) {
            switch (args[i]) {
                case "--incremental" -> incremental = true;
                case "--resumable" -> resumable = true;
                case "--stop-after-id-mapping" -> stopAfterIdMapping = true;
                default -> BlockTool.fail(USAGE);
            }
        }
        // The import fails when no directory follows the options, when both import kinds are
        // chosen, or when the stop option is given without --resumable.
        if (i == args.length || (incremental && resumable) || (stopAfterIdMapping && !resumable)) {
            BlockTool.fail(USAGE);
        }
        return new Arguments(
                incremental, resumable, stopAfterIdMapping, Path.of(args[i]), InputFiles.of(args, i + 1, USAGE));
    }

    /**
     * Drives the batch importer through its steps into a new store.
     */
    private static void initial(Arguments arguments, KernelVersion kernelVersion) throws Exception {
        // A new store starts at transaction 1 with the given kernel version. The hooks change only
        // the hardware validator.
        importSteps(arguments, new ImportLogMetadata(kernelVersion, 1), new CustomizationHooks() {
            @Override
            public ImportHardwareValidator hardwareValidator() {
                return machineCheck();
            }
        });
    }

    /**
     * Plays the host's incremental import: opens the store in the directory through the engine
     * factory to learn where its node and relationship ids end and its last transaction, then
     * drives the batch importer through its steps over the store with the incremental hooks. The
     * rows of the files create, update or delete entities as their ACTION column says; input ids
     * are found through the store's unique indexes, each id group naming the label of one.
     */
    private static void incremental(Arguments arguments, KernelVersion kernelVersion) throws Exception {
        // Before anything is opened, the method fails unless the flat layout in the directory
        // already holds a block store.
        var layout = BlockDatabaseLayout.ofFlat(arguments.directory());
        var fs = new DefaultFileSystemAbstraction();
        var factory = new BlockStorageEngineFactory();
        if (!factory.storageExists(fs, layout)) {
            BlockTool.fail(layout.databaseDirectory() + " holds no block store");
        }
        long firstNodeId;
        long firstMappedRelationshipId;
        ImportLogMetadata logMetadata;
        // A 16 MiB page cache (16L << 20 = 16,777,216 bytes) is enough for only reading the
        // stores' high ids. The scheduler, cache and log are all closed before importSteps opens
        // the store again for itself.
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(16L << 20));
                var log = LogFiles.open(
                        fs, layout.getTransactionLogsDirectory(), BlockCommandReaderFactory.INSTANCE, kernelVersion)) {
            // The engine is closed as soon as the two high ids are read, while the log stays open
            // for the next statement.
            try (var engine = factory.open(fs, layout, pageCache, config(), scheduler, log)) {
                // The high id of x1Store becomes the first node id handed to the hooks. The
                // relationship id map store's high id becomes the first mapped relationship id.
                firstNodeId = engine.stores().x1Store.getHighId();
                firstMappedRelationshipId = engine.stores().relationshipIdMapStore.getHighId();
            }
            // The metadata takes its kernel version from the existing log, not from the argument,
            // and takes that log's highest gap-free closed transaction as the starting point.
            logMetadata = new ImportLogMetadata(log.kernelVersion(), log.getHighestGapFreeClosedTransactionId());
        }
        // The anonymous hooks capture the two ids read above. Each is assigned exactly once, so it
        // is effectively final and can be captured.
        importSteps(arguments, logMetadata, new CustomizationHooks.Incremental() {
            @Override
            public long firstIncrementalNodeId() {
                return firstNodeId;
            }

            @Override
            public long firstIncrementalMappedRelationshipId() {
                return firstMappedRelationshipId;
            }

            @Override
            public ImportHardwareValidator hardwareValidator() {
                return machineCheck();
            }
        });
    }

    /**
     * The host's check of the machine before an import: the predicted sizing for the input and a
     * warning when the disk may not hold the import at its peak.
     */
    private static ImportHardwareValidator machineCheck() {
        // Prints at the INFORMATION level to standard output. orElseThrow turns an empty result
        // into a NoSuchElementException instead of running the import without a check.
        return BlockEstimations.importHardwareValidator(BlockEstimations.machineSpecValidator(
                        BatchImporter.HardwareValidation.INFORMATION, System.out)
                .orElseThrow());
    }

    /**
     * Shared by the initial and incremental imports, which differ only in the log metadata and
     * hooks they pass. The steps must run in this order: initialize with the input and hooks,
     * schema, nodes, relationship preparation, relationships, then every post-processing task.
     */
    private static void importSteps(Arguments arguments, ImportLogMetadata logMetadata, CustomizationHooks hooks)
            throws Exception {
        var fs = new DefaultFileSystemAbstraction();
        var files = CsvFiles.of(fs, arguments.input());
        // The method reference is bound to logMetadata and reads its volatile field on each call,
        // so a transaction id set later through setLastCommittedAndClosedTransactionId is seen.
        var contextFactory =
                new CursorContextFactory(PageCacheTracer.NULL, logMetadata::getHighestGapFreeClosedTransactionId);
        // Resources close in reverse order: the importer, then the bad-entry collector, then the
        // scheduler. Bad entries are only counted and printed, because the tolerance is unlimited.
        try (var scheduler = new ThreadPoolJobScheduler();
                var badCollector = new BadCollector(System.out, BadCollector.UNLIMITED_TOLERANCE);
                var importer = new BlockBatchImporterLogic(
                        BlockDatabaseLayout.ofFlat(arguments.directory()),
                        fs,
                        scheduler,
                        config(),
                        PageCacheTracer.NULL,
                        contextFactory,
                        Configuration.DEFAULT,
                        LOG_SERVICE,
                        LogFiles.INITIALIZER,
                        new IndexImporterFactoryImpl(),
                        System.out,
                        false,
                        badCollector,
                        EmptyMemoryTracker.INSTANCE,
                        DefaultAdditionalIds.EMPTY,
                        BlockStoreVersions.SUPPORTED,
                        Monitor.NO_MONITOR,
                        logMetadata,
                        INDEXES,
                        Function.identity(),
                        new DatabaseCreationOptions())) {
            importer.initialize(files.input(), hooks);
            importer.importSchema();
            importer.importNodes();
            importer.prepareRelationshipImport();
            importer.importRelationships();
            importer.postProcessing(EnumSet.allOf(PostProcessingTask.class));
            // This runs inside the try, so the count is read before the collector is closed.
            System.out.println("bad entries: " + badCollector.badEntries());
        }
    }

    /**
     * Plays the host's resumable import into a new store: its state is kept in the import's
     * temporary area in the database directory, so running it again after it was stopped resumes
     * it from its last checkpoint. With --stop-after-id-mapping the process halts as if killed
     * once the checkpoint of the id mapping step is written.
     */
    private static void resumable(Arguments arguments, KernelVersion kernelVersion) throws Exception {
        var layout = BlockDatabaseLayout.ofFlat(arguments.directory());
        var fs = new DefaultFileSystemAbstraction();
        var files = CsvFiles.of(fs, arguments.input());
        // As in initial, a new store starts at transaction 1.
        var logMetadata = new ImportLogMetadata(kernelVersion, 1);
        var contextFactory =
                new CursorContextFactory(PageCacheTracer.NULL, logMetadata::getHighestGapFreeClosedTransactionId);
        // The id mapping step is the first that the import checkpoints.
        var state = new FileResumableStateAccessor(
                fs, Configuration.DEFAULT.tempDirectory(layout.databaseDirectory()).resolve("resumable-state")) {
            @Override
            public void writeCheckpoint(ResumableStateData data) throws IOException {
                // The checkpoint is written before the halt, so a rerun resumes from it. halt(3)
                // exits with status 3 without running shutdown hooks or the closing of the
                // try-with-resources below.
                super.writeCheckpoint(data);
                // Only the checkpoint with ordinal 0 halts the process; every later checkpoint
                // passes through unchanged.
                if (arguments.stopAfterIdMapping() && data.stepOrdinal() == 0) {
                    System.out.println("stopped after the id mapping step");
                    // Flushed by hand so the message reaches the output before halt ends the
                    // process.
                    System.out.flush();
                    Runtime.getRuntime().halt(3);
                }
            }
        };
        try (var scheduler = new ThreadPoolJobScheduler();
                var badCollector = new BadCollector(System.out, BadCollector.UNLIMITED_TOLERANCE)) {
            // Unlike importSteps, doImport is given the raw group maps, the header extractor, the
            // encoding and the schema commands alongside the CsvInput, and it runs every step
            // itself.
            ResumableBlockImporter.doImport(
                    layout,
                    fs,
                    scheduler,
                    config(),
                    PageCacheTracer.NULL,
                    contextFactory,
                    Configuration.DEFAULT,
                    new IndexImporterFactoryImpl(),
                    LOG_SERVICE,
                    System.out,
                    false,
                    badCollector,
                    EmptyMemoryTracker.INSTANCE,
                    BlockStoreVersions.SUPPORTED,
                    Monitor.NO_MONITOR,
                    state,
                    LogFiles.INITIALIZER,
                    logMetadata,
                    new DatabaseCreationOptions(),
                    StandardCharsets.UTF_8,
                    files.nodes(),
                    files.relationships(),
                    INDEXES,
                    files.input(),
                    arguments.input().schema(),
                    files.headers());
            System.out.println("bad entries: " + badCollector.badEntries());
        }
    }

    /**
     * Plays the host's import tool asked for estimates only: the input's estimates, as an
     * import's first pass makes them, and the machine recommended for importing it.
     */
    static void estimate(String[] args) throws Exception {
        // The input is parsed from index 1, because estimate takes no directory, and no store is
        // opened or written.
        var files = CsvFiles.of(new DefaultFileSystemAbstraction(), InputFiles.of(args, 1, ESTIMATE_USAGE));
        // Validates the input while estimating, spreading the work over the default
        // configuration's maximum number of worker threads.
        var estimates = files.input()
                .validateAndEstimate(new BlockPropertySizeCalculator(), Configuration.DEFAULT.maxNumberOfWorkerThreads());
        // The schema command source is asserted to hold resolved commands, which CsvFiles.of
        // always supplies.
        var schema = BlockImportLogicHelpers.assertResolvedSchemaCommands(files.input().schemaCommandSource());
        BlockEstimations.outputBatchEstimates(schema, estimates, System.out);
        HardwareTier tier = BlockEstimations.predictHardwareRecommendations(schema, estimates);
        // The predicted tier is converted into a concrete machine whose RAM, core count and disk
        // size are printed beside the tier.
        MachineSpec machine = tier.toMachineSpec();
        System.out.printf(
                "Recommended machine: %s (RAM %s, %d cores, disk %s)%n",
                tier, machine.ram(), machine.cores(), machine.diskSize());
    }

    /**
     * Both the user log and the internal log go to the null provider, so the importer's log output
     * is discarded; progress still reaches standard output directly.
     */
    private static final SimpleLogService LOG_SERVICE =
            new SimpleLogService(NullLogProvider.getInstance(), NullLogProvider.getInstance());

    /**
     * The lambda ignores the page cache, read-only flag and tokens, and builds providers from the
     * layout's database directory alone.
     */
    private static final IndexProvidersAccess INDEXES =
            (pageCache, databaseLayout, readOnly, tokens) -> new IndexProviderMap(databaseLayout.databaseDirectory());

    /**
     * Each call builds a new Config with the block storage settings declared and every value left
     * at its default.
     */
    private static Config config() {
        return Config.newBuilder().addSettingsDeclaration(BlockStorageSettings.class).build();
    }

    /**
     * One command a line, blank lines and lines from # left out:
     * INDEX|UNIQUE|KEY|EXISTS NAME NODE|RELATIONSHIP LABEL_OR_TYPE PROPERTY[,PROPERTY...] or
     * DROP INDEX|CONSTRAINT NAME
     */
    private static List<SchemaCommand> schemaCommands(Path file) throws IOException {
        // Keywords are matched case-insensitively, and names, labels and properties are kept as
        // written. Example: "UNIQUE person_name NODE Person name" creates a UNIQUE constraint on
        // the label Person over [name]. "INDEX idx RELATIONSHIP KNOWS since,weight" creates a
        // RANGE index over [since, weight].
        List<SchemaCommand> commands = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            // Only a three-part line starting with DROP is read as a drop. Any other part count
            // falls through to the five-part rule.
            if (parts.length == 3 && parts[0].equalsIgnoreCase("DROP")) {
                switch (parts[1].toUpperCase(Locale.ROOT)) {
                    case "INDEX" -> commands.add(new SchemaCommand.IndexCommand.Drop(parts[2], false));
                    case "CONSTRAINT" -> commands.add(new SchemaCommand.ConstraintCommand.Drop(parts[2], false));
                    // Any word after DROP other than INDEX or CONSTRAINT is rejected along with
                    // the line.
                    default -> BlockTool.fail(file + ": cannot read schema command '" + line + "'");
                }
                continue;
            }
            if (parts.length != 5) {
                BlockTool.fail(file + ": cannot read schema command '" + line + "'");
            }
            // Enum.valueOf throws IllegalArgumentException when the entity word is not a constant
            // of EntityType.
            EntityType entityType = EntityType.valueOf(parts[2].toUpperCase(Locale.ROOT));
            // Properties are split on commas with no spaces allowed, since whitespace already
            // separated the parts.
            List<String> properties = List.of(parts[4].split(","));
            String kind = parts[0].toUpperCase(Locale.ROOT);
            // INDEX always makes a RANGE index. Any other first word is looked up as a constraint
            // kind, and valueOf throws for a word that is not one.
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
     * The log metadata the import starts from: a new store's creation is its only transaction, an
     * existing store's last transaction is that of its log.
     */
    private static final class ImportLogMetadata implements LogMetadataProvider {
        /**
         * Both fields are volatile, so a value set by setLastCommittedAndClosedTransactionId is
         * visible to a reader on another thread.
         */
        private volatile long lastClosedTransactionId;
        private volatile KernelVersion kernelVersion;

        ImportLogMetadata(KernelVersion kernelVersion, long lastClosedTransactionId) {
            this.kernelVersion = kernelVersion;
            this.lastClosedTransactionId = lastClosedTransactionId;
        }

        @Override
        public KernelVersion kernelVersion() {
            return kernelVersion;
        }

        @Override
        public long getHighestGapFreeClosedTransactionId() {
            return lastClosedTransactionId;
        }

        /**
         * Only the transaction id and kernel version are kept; the append index, checksums,
         * offsets, log versions and timestamp are dropped.
         */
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

        /**
         * Left empty, so checkpoint log versions are not recorded.
         */
        @Override
        public void setCheckpointLogVersion(long logVersion) {}
    }
}
