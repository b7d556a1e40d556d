/*
 * A batch import of CSV files into a new store reads back, through the storage reader, as the graph
 * the files describe; a relationship to a missing node is reported and skipped. The rules it rests
 * on: a node with many relationships is made dense and keeps all of them, duplicate input ids are
 * reported, and an index of the schema commands holds every imported value. An incremental import
 * changes just the rows it is given and can replace a constraint that it drops, a resumable import
 * stopped after a step and run again gives the store of an uninterrupted one, and the estimates of
 * an input grow with its size.
 */
package org.neo4j.internal.blockformat.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.neo4j.internal.schema.SchemaCommand.ConstraintCommand.Create.Kind.UNIQUE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.Monitor;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.batchimport.api.input.ResumableStateData;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.importer.SchemaCommandSource;
import org.neo4j.internal.batchimport.DefaultAdditionalIds;
import org.neo4j.internal.batchimport.FileResumableStateAccessor;
import org.neo4j.internal.batchimport.IndexImporterFactoryImpl;
import org.neo4j.internal.batchimport.input.BadCollector;
import org.neo4j.internal.batchimport.input.csv.CsvHeaderExtractor;
import org.neo4j.internal.batchimport.input.csv.CsvInput;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockStorageEngine;
import org.neo4j.internal.blockformat.BlockStorageEngineFactory;
import org.neo4j.internal.blockformat.BlockStoreVersions;
import org.neo4j.internal.blockformat.NodeRelsFormat;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCommand;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.DatabaseCreationOptions;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.logging.NullLogProvider;
import org.neo4j.logging.internal.SimpleLogService;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.util.EagerDegrees;
import org.neo4j.wal.files.LogFiles;

/**
 * Each test writes CSV files into a temp directory and runs an import into the database directory
 * db, or into a named one for the resumable case. The store is then opened again and rendered as a
 * sorted set of text lines, and the tests compare those lines. importGraph runs the importer's
 * steps one after another and returns the text of the bad collector. readGraph opens the store
 * with the storage engine factory, runs a check on the open engine, then prints each node once and
 * each relationship once, from its start node. Tests that import twice point both runs at the same
 * db directory, so the second run changes the first run's store. resumableImport gives each
 * database its own state and log directories, and its stop flag can make the run fail right after
 * its first checkpoint.
 */
class BlockBatchImporterTest {
    /**
     * The same version opens the log during the import and when the store is read back, in both
     * the import helpers and readGraph.
     */
    private static final KernelVersion KERNEL_VERSION = KernelVersion.V2026_11;

    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();

    @TempDir
    Path directory;

    @Test
    void importedGraphReadsBackThroughTheReader() throws Exception {
        // Carol's age and label fields are empty, and her expected line has no age and no label,
        // so empty fields add nothing. The id column also comes back as an id property.
        var nodes = csv("nodes.csv", "id:ID,name,age:int,:LABEL", "a,Alice,31,Person", "b,Bob,42,Person;Admin", "c,Carol,,");
        // x names no node, so c,x is the row to be reported; b,c has an empty since and is
        // expected to have no property.
        var relationships = csv(
                "relationships.csv",
                ":START_ID,:END_ID,:TYPE,since:int",
                "a,b,KNOWS,2001",
                "b,c,KNOWS,",
                "c,x,KNOWS,1999",
                "c,a,LIKES,2020");

        String bad = importGraph(List.of(nodes), List.of(relationships), List.of());

        assertTrue(bad.contains("missing node") && bad.contains("x"), bad);
        // Labels are sorted and joined with no space, as :Admin:Person, and each relationship
        // appears once, named by its endpoints' name properties.
        assertEquals(
                Set.of(
                        "(Alice :Person {age=31, id=a, name=Alice})",
                        "(Bob :Admin:Person {age=42, id=b, name=Bob})",
                        "(Carol {id=c, name=Carol})",
                        "(Alice)-[KNOWS {since=2001}]->(Bob)",
                        "(Bob)-[KNOWS]->(Carol)",
                        "(Carol)-[LIKES {since=2020}]->(Alice)"),
                readGraph(engine -> 0L));
    }

    @Test
    void nodeWithManyRelationshipsIsDenseAndComplete() throws Exception {
        // Even i gives hub to n i and odd i gives n i to hub, so the hub has 150 outgoing and 150
        // incoming relationships.
        int others = 300;
        List<String> nodeLines = new ArrayList<>(List.of("id:ID,name", "hub,hub"));
        List<String> relationshipLines = new ArrayList<>(List.of(":START_ID,:END_ID,:TYPE"));
        for (int i = 0; i < others; i++) {
            nodeLines.add("n" + i + ",n" + i);
            relationshipLines.add((i % 2 == 0 ? "hub,n" + i : "n" + i + ",hub") + ",LINK");
        }
        importGraph(
                List.of(csv("nodes.csv", nodeLines.toArray(String[]::new))),
                List.of(csv("relationships.csv", relationshipLines.toArray(String[]::new))),
                List.of());

        readGraph(engine -> {
            try (var reader = engine.newReader();
                    var storeCursors = engine.createStorageCursors(CursorContext.NULL_CONTEXT);
                    var node = reader.allocateNodeCursor(CursorContext.NULL_CONTEXT, storeCursors, EmptyMemoryTracker.INSTANCE)) {
                // One record is reused for every read in the scan.
                var record = engine.stores().x1Store.relationships.newRecord();
                int hubs = 0;
                node.scan();
                while (node.next()) {
                    var degrees = new EagerDegrees();
                    node.degrees(RelationshipSelection.ALL_RELATIONSHIPS, degrees);
                    // Every other node has exactly one relationship, so only the hub passes this
                    // test.
                    if (degrees.outgoingDegree() + degrees.incomingDegree() > 1) {
                        hubs++;
                        assertEquals(others / 2, degrees.outgoingDegree());
                        assertEquals(others / 2, degrees.incomingDegree());
                        // Reads the hub's record from the x1 relationships store by its node
                        // reference; its data header must allow the dense form.
                        assertTrue(engine.stores().x1Store.relationships.read(storeCursors, record, node.entityReference()));
                        assertTrue(NodeRelsFormat.relationshipX1DataHeaderMayHaveDense(
                                NodeRelsFormat.readRelationshipX1DataHeader(record.data())));
                    }
                }
                assertEquals(1, hubs);
            }
            return 0L;
        });
        // Each LINK line names a different far node, so the set does not merge them and the count
        // of 300 means no relationship was lost.
        long relationships = readGraph(engine -> 0L).stream().filter(line -> line.contains("LINK")).count();
        assertEquals(others, relationships);
    }

    @Test
    void duplicateInputIdsAreReported() throws Exception {
        // a appears twice; the expected graph keeps the first row and drops third.
        var nodes = csv("nodes.csv", "id:ID,name", "a,first", "b,second", "a,third");

        String bad = importGraph(List.of(nodes), List.of(), List.of());

        // The word is matched in lower case so the test does not depend on how the report
        // capitalises it.
        assertTrue(bad.contains("a") && bad.toLowerCase().contains("duplicate"), bad);
        assertEquals(Set.of("(first {id=a, name=first})", "(second {id=b, name=second})"), readGraph(engine -> 0L));
    }

    @Test
    void indexFromSchemaCommandsHoldsEveryImportedValue() throws Exception {
        var nodes = csv("nodes.csv", "id:ID,name,:LABEL", "a,Alice,Person", "b,Bob,Person", "c,Carol,Place");
        // A range index on Person's name; Carol is a Place, so only Alice and Bob may be in it.
        var index = new SchemaCommand.IndexCommand.Create(
                "person_name", false, IndexType.RANGE, EntityType.NODE, "Person", List.of("name"));

        importGraph(List.of(nodes), List.of(), List.of(index));

        Set<String> indexed = new TreeSet<>();
        readGraph(engine -> {
            var descriptor = engine.schemaCache().indexForName("person_name");
            try (var providers = new IndexProviderMap(directory.resolve("db"));
                    var entries = providers.getOnlineAccessor(descriptor).newAllEntriesValueReader(1, CursorContext.NULL_CONTEXT)[0]) {
                while (entries.hasNext()) {
                    entries.next();
                    // The index has one property, so each entry's first value is the name.
                    indexed.add(entries.values()[0].asObjectCopy().toString());
                }
            }
            return 0L;
        });
        assertEquals(Set.of("Alice", "Bob"), indexed);
    }

    @Test
    void incrementalImportChangesExactlyTheRowsGiven() throws Exception {
        importGraph(
                List.of(csv("nodes.csv", "id:ID(Person),name,:LABEL", "a,Ann,Person", "b,Bob,Person", "c,Cid,Person")),
                List.of(csv("relationships.csv", ":START_ID(Person),:END_ID(Person),:TYPE", "a,b,KNOWS", "b,c,KNOWS")),
                List.of(new SchemaCommand.ConstraintCommand.Create(
                        "person_id", false, UNIQUE, EntityType.NODE, "Person", List.of("id"), null, null, null)));
        // The array carries the high id out of the lambda, which can only capture effectively
        // final locals.
        long[] highIds = new long[2];
        // The assignment expression is also the check's return value.
        readGraph(engine -> highIds[0] = engine.stores().x1Store.getHighId());
        // b is renamed, c is deleted and d is created; b's empty label field is expected to leave
        // its Person label in place.
        var updates = csv("updates.csv", "id:ID(Person),name,:LABEL,:ACTION", "b,Bea,,UPDATE", "c,,,DELETE", "d,Dan,Person,CREATE");
        var relationshipUpdates =
                csv("relationship-updates.csv", ":START_ID(Person),:END_ID(Person),:TYPE,:ACTION", "a,b,KNOWS,DELETE", "d,a,KNOWS,CREATE");

        // New nodes of the second run start at the first run's high id, so they take ids after the
        // existing ones.
        importGraph(List.of(updates), List.of(relationshipUpdates), List.of(), new CustomizationHooks.Incremental() {
            @Override
            public long firstIncrementalNodeId() {
                return highIds[0];
            }
        });

        // Bob's relationship to Cid is gone with Cid, and a,b is deleted, so only Dan's new
        // relationship to Ann is left.
        assertEquals(
                Set.of(
                        "(Ann :Person {id=a, name=Ann})",
                        "(Bea :Person {id=b, name=Bea})",
                        "(Dan :Person {id=d, name=Dan})",
                        "(Dan)-[KNOWS]->(Ann)"),
                readGraph(engine -> 0L));
    }

    @Test
    void incrementalImportReplacesADroppedConstraint() throws Exception {
        // Two unique constraints: person_id on id, and c1 on name, which the second run replaces.
        importGraph(
                List.of(csv("nodes.csv", "id:ID(Person),name,:LABEL", "a,Ann,Person")),
                List.of(),
                List.of(
                        new SchemaCommand.ConstraintCommand.Create(
                                "person_id", false, UNIQUE, EntityType.NODE, "Person", List.of("id"), null, null, null),
                        new SchemaCommand.ConstraintCommand.Create(
                                "c1", false, UNIQUE, EntityType.NODE, "Person", List.of("name"), null, null, null)));
        long[] highIds = new long[1];
        readGraph(engine -> highIds[0] = engine.stores().x1Store.getHighId());
        var updates = csv("updates.csv", "id:ID(Person),name,:LABEL,:ACTION", "a,Ann,,UPDATE");

        // c1 is dropped and c2 created on the same label and property, so afterwards the
        // constraint names are person_id and c2.
        importGraph(
                List.of(updates),
                List.of(),
                List.of(
                        new SchemaCommand.ConstraintCommand.Drop("c1", false),
                        new SchemaCommand.ConstraintCommand.Create(
                                "c2", false, UNIQUE, EntityType.NODE, "Person", List.of("name"), null, null, null)),
                new CustomizationHooks.Incremental() {
                    @Override
                    public long firstIncrementalNodeId() {
                        return highIds[0];
                    }
                });

        Set<String> names = new TreeSet<>();
        readGraph(engine -> {
            engine.schemaCache().constraints().forEach(constraint -> names.add(constraint.getName()));
            return 0L;
        });
        assertEquals(Set.of("person_id", "c2"), names);
    }

    @Test
    void resumedImportGivesTheStoreOfAnUninterruptedOne() throws Exception {
        // Two rows should be reported here: the second b, and the relationship to the missing x.
        var nodes = csv("nodes.csv", "id:ID,name,:LABEL", "a,Ann,Person", "b,Bob,Person", "b,Twin,Person", "c,Cid,");
        var relationships = csv("relationships.csv", ":START_ID,:END_ID,:TYPE,since:int", "a,b,KNOWS,1", "c,a,KNOWS,2", "c,x,KNOWS,3");
        // The uninterrupted reference run goes into db; the stopped run and its resume share
        // resumed and its state directory.
        assertEquals(2, resumableImport("db", nodes, relationships, false));
        assertThrows(IOException.class, () -> resumableImport("resumed", nodes, relationships, true));

        assertEquals(2, resumableImport("resumed", nodes, relationships, false));
        // Both stores are rendered the same way, so equal sets mean equal graphs.
        assertEquals(readGraph("db", engine -> 0L), readGraph("resumed", engine -> 0L));
    }

    @Test
    void estimatesGrowWithTheInput() throws Exception {
        var small = estimates(10);
        var large = estimates(1_000);

        // Both counts match the input exactly: one node and one relationship per index.
        assertEquals(List.of(10L, 1_000L), List.of(small.numberOfNodes(), large.numberOfNodes()));
        assertEquals(List.of(10L, 1_000L), List.of(small.numberOfRelationships(), large.numberOfRelationships()));
        assertTrue(small.sizeOfNodeProperties() < large.sizeOfNodeProperties());
        assertTrue(small.sizeOfRelationshipProperties() < large.sizeOfRelationshipProperties());
        // Less than or equal: the larger input must not get a smaller disk size, but the two sizes
        // may be equal.
        assertTrue(BlockEstimations.predictMachineRecommendations(List.of(), small).diskSizeInBytes()
                <= BlockEstimations.predictMachineRecommendations(List.of(), large).diskSizeInBytes());
    }

    /** The estimates of an input of this many nodes, each with a relationship. */
    private Estimates estimates(int size) throws Exception {
        // Node i gets a Label and name i, and relationship i joins i to size minus i minus 1 with
        // weight i; for size 10 that is 0 to 9, 1 to 8, and so on.
        List<String> nodes = new ArrayList<>(List.of("id:ID,name,:LABEL"));
        List<String> relationships = new ArrayList<>(List.of(":START_ID,:END_ID,:TYPE,weight:double"));
        for (int i = 0; i < size; i++) {
            nodes.add(i + ",name" + i + ",Label");
            relationships.add(i + "," + (size - i - 1) + ",LINK," + i);
        }
        // Each call rewrites nodes.csv and relationships.csv, and the estimate is taken before the
        // next call writes them again.
        return new CsvInput(
                        headers(List.of(csv("nodes.csv", nodes.toArray(String[]::new))),
                                List.of(csv("relationships.csv", relationships.toArray(String[]::new)))),
                        SchemaCommandSource.NONE)
                .validateAndEstimate(new BlockPropertySizeCalculator(), 2);
    }

    /**
     * Runs the resumable import into the database and returns the number of bad entries, those of
     * an interrupted run it resumes included; a stopped import fails once the id mapping step is
     * checkpointed.
     */
    private long resumableImport(String database, Path nodes, Path relationships, boolean stop) throws Exception {
        // State goes to database-state and the log to database-log, so db and resumed share none
        // of them.
        var layout = BlockDatabaseLayout.ofFlat(directory.resolve(database));
        // Node file number 0 and relationship file number 1, the numbering headers(List, List)
        // would give one file of each.
        Map<Set<String>, List<FileGroup>> nodeGroups =
                Map.of(Set.of(), List.of(new FileGroup(List.of(new FileGroup.NumberedFile(nodes, 0)))));
        Map<String, List<FileGroup>> relationshipGroups =
                Map.of("", List.of(new FileGroup(List.of(new FileGroup.NumberedFile(relationships, 1)))));
        // The same extractor goes both into the CSV input and into the last argument.
        var headers = headers(nodeGroups, relationshipGroups);
        try (var logMetadata = newStoreLog(database + "-log");
                var scheduler = new ThreadPoolJobScheduler();
                var badCollector = new BadCollector(OutputStream.nullOutputStream(), BadCollector.UNLIMITED_TOLERANCE)) {
            ResumableBlockImporter.doImport(
                    layout,
                    fs,
                    scheduler,
                    Config.defaults(),
                    PageCacheTracer.NULL,
                    new CursorContextFactory(PageCacheTracer.NULL, () -> 1L),
                    Configuration.DEFAULT,
                    new IndexImporterFactoryImpl(),
                    new SimpleLogService(NullLogProvider.getInstance(), NullLogProvider.getInstance()),
                    new PrintStream(OutputStream.nullOutputStream()),
                    false,
                    badCollector,
                    EmptyMemoryTracker.INSTANCE,
                    BlockStoreVersions.SUPPORTED,
                    Monitor.NO_MONITOR,
                    new FileResumableStateAccessor(fs, directory.resolve(database + "-state")) {
                        // The checkpoint is written before the exception, so the rerun finds it in
                        // the state directory and resumes from it.
                        @Override
                        public void writeCheckpoint(ResumableStateData data) throws IOException {
                            super.writeCheckpoint(data);
                            if (stop) {
                                throw new IOException("stopped");
                            }
                        }
                    },
                    LogFiles.INITIALIZER,
                    logMetadata,
                    new DatabaseCreationOptions(),
                    StandardCharsets.UTF_8,
                    nodeGroups,
                    relationshipGroups,
                    (pageCache, databaseLayout, readOnly, tokens) -> new IndexProviderMap(databaseLayout.databaseDirectory()),
                    new CsvInput(headers, SchemaCommandSource.NONE),
                    List.of(),
                    headers);
            // Read while the collector is still open, inside the try.
            return badCollector.badEntries();
        }
    }

    /**
     * The host's log of a store that has none yet, as the import's log metadata: the store's
     * creation is its only transaction.
     */
    private LogFiles newStoreLog(String name) throws IOException {
        // Opens the log in the named directory under the test's kernel version.
        return LogFiles.open(fs, directory.resolve(name), null, KERNEL_VERSION);
    }

    /**
     * Writes the lines in UTF-8, each with a line separator, and replaces any file of that name.
     */
    private Path csv(String name, String... lines) throws IOException {
        return Files.write(directory.resolve(name), List.of(lines), StandardCharsets.UTF_8);
    }

    /**
     * Drives the importer as the host's import tool does and returns what the bad collector
     * reported.
     */
    private String importGraph(List<Path> nodes, List<Path> relationships, List<SchemaCommand> schema)
            throws Exception {
        // Hooks with only their defaults, for a first import into an empty database.
        return importGraph(nodes, relationships, schema, new CustomizationHooks() {});
    }

    /**
     * The counter lives in an array so the lambda can increment it; nodes are grouped first, so
     * with two node files and one relationship file the numbers are 0, 1 and 2.
     */
    private static CsvHeaderExtractor headers(List<Path> nodes, List<Path> relationships) {
        int[] fileId = {0};
        Function<List<Path>, List<FileGroup>> groups = paths -> paths.stream()
                .map(path -> new FileGroup(List.of(new FileGroup.NumberedFile(path, fileId[0]++))))
                .toList();
        return headers(Map.of(Set.of(), groups.apply(nodes)), Map.of("", groups.apply(relationships)));
    }

    private static CsvHeaderExtractor headers(
            Map<Set<String>, List<FileGroup>> nodes, Map<String, List<FileGroup>> relationships) {
        // STRING ids, so input ids such as a or hub are mapped as text.
        return new CsvHeaderExtractor(
                new DefaultFileSystemAbstraction(),
                nodes,
                relationships,
                IdType.STRING,
                false,
                org.neo4j.csv.reader.Configuration.COMMAS,
                StandardCharsets.UTF_8);
    }

    private String importGraph(
            List<Path> nodes, List<Path> relationships, List<SchemaCommand> schema, CustomizationHooks hooks)
            throws Exception {
        var input = new CsvInput(headers(nodes, relationships), new SchemaCommandSource.ResolvedSchemaCommands(schema));
        var badOutput = new ByteArrayOutputStream();
        var logService = new SimpleLogService(NullLogProvider.getInstance(), NullLogProvider.getInstance());
        try (var logMetadata = newStoreLog("import-log");
                var scheduler = new ThreadPoolJobScheduler();
                var badCollector = new BadCollector(badOutput, BadCollector.UNLIMITED_TOLERANCE);
                var importer = new BlockBatchImporterLogic(
                        BlockDatabaseLayout.ofFlat(directory.resolve("db")),
                        fs,
                        scheduler,
                        Config.defaults(),
                        PageCacheTracer.NULL,
                        new CursorContextFactory(PageCacheTracer.NULL, () -> 1L),
                        new Configuration.Overridden(Configuration.DEFAULT) {
                            @Override
                            public long maxOffHeapMemory() {
                                return 64L << 20;
                            }
                        },
                        logService,
                        LogFiles.INITIALIZER,
                        new IndexImporterFactoryImpl(),
                        new PrintStream(OutputStream.nullOutputStream()),
                        false,
                        badCollector,
                        EmptyMemoryTracker.INSTANCE,
                        DefaultAdditionalIds.EMPTY,
                        BlockStoreVersions.SUPPORTED,
                        Monitor.NO_MONITOR,
                        logMetadata,
                        (pageCache, layout, readOnly, tokens) -> new IndexProviderMap(layout.databaseDirectory()),
                        Function.identity(),
                        new DatabaseCreationOptions())) {
            // The steps run in this order, so relationships are imported after the nodes whose
            // input ids their rows name.
            importer.initialize(input, hooks);
            importer.importSchema();
            importer.importNodes();
            importer.prepareRelationshipImport();
            importer.importRelationships();
            importer.postProcessing(EnumSet.allOf(PostProcessingTask.class));
            // Checked inside the try, before the importer is closed.
            assertTrue(importer.successful());
        }
        // Read after the try block has closed the collector.
        return badOutput.toString(StandardCharsets.UTF_8);
    }

    /**
     * Returns a long so a lambda can be an assignment expression, and may throw checked
     * exceptions.
     */
    private interface EngineCheck {
        long check(BlockStorageEngine engine) throws Exception;
    }

    /**
     * Opens the store as the host does and gives every node, with its labels and properties, and
     * every relationship with its type and properties, one line each, nodes named by their name
     * property. The check runs on the open engine first.
     */
    private Set<String> readGraph(EngineCheck check) throws Exception {
        return readGraph("db", check);
    }

    private Set<String> readGraph(String database, EngineCheck check) throws Exception {
        var layout = BlockDatabaseLayout.ofFlat(directory.resolve(database));
        // A sorted set gives a stable order, but two identical lines count only once.
        Set<String> graph = new TreeSet<>();
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(16L << 20));
                var log = LogFiles.open(fs, layout.getTransactionLogsDirectory(), null, KERNEL_VERSION);
                var engine = new BlockStorageEngineFactory().open(fs, layout, pageCache, Config.defaults(), scheduler, log)) {
            // Runs before the store is rendered, on the same open engine.
            check.check(engine);
            var tokens = engine.tokenHolders();
            try (var reader = engine.newReader();
                    var storeCursors = engine.createStorageCursors(CursorContext.NULL_CONTEXT);
                    var node = reader.allocateNodeCursor(CursorContext.NULL_CONTEXT, storeCursors, EmptyMemoryTracker.INSTANCE);
                    var other = reader.allocateNodeCursor(CursorContext.NULL_CONTEXT, storeCursors, EmptyMemoryTracker.INSTANCE);
                    var relationship = reader.allocateRelationshipTraversalCursor(
                            CursorContext.NULL_CONTEXT, storeCursors, EmptyMemoryTracker.INSTANCE);
                    var properties = reader.allocatePropertyCursor(
                            CursorContext.NULL_CONTEXT, storeCursors, EmptyMemoryTracker.INSTANCE)) {
                node.scan();
                while (node.next()) {
                    var props = new TreeSet<String>();
                    node.properties(properties, PropertySelection.ALL_PROPERTIES);
                    // Stays null when the node has no name property and is then printed as null.
                    String name = null;
                    while (properties.next()) {
                        String key = tokens.propertyKeyGetName(properties.propertyKey());
                        Object value = properties.propertyValue().asObjectCopy();
                        props.add(key + "=" + value);
                        name = key.equals("name") ? value.toString() : name;
                    }
                    var labels = new TreeSet<String>();
                    // Each label gets a colon and the labels are sorted, so Bob's come out as
                    // :Admin:Person.
                    for (int label : node.labels()) {
                        labels.add(":" + tokens.labelGetName(label));
                    }
                    // Bob's line: (Bob :Admin:Person {age=42, id=b, name=Bob}); Carol, with no
                    // labels, gets no label part.
                    graph.add("(" + name + (labels.isEmpty() ? "" : " " + String.join("", labels))
                            + (props.isEmpty() ? "" : " {" + String.join(", ", props) + "}") + ")");
                    node.relationships(relationship, RelationshipSelection.ALL_RELATIONSHIPS);
                    while (relationship.next()) {
                        // Skipped on the end node's side, so each relationship is printed only
                        // once, from its start node.
                        if (relationship.sourceNodeReference() != node.entityReference()) {
                            continue;
                        }
                        var relationshipProps = new TreeSet<String>();
                        relationship.properties(properties, PropertySelection.ALL_PROPERTIES);
                        while (properties.next()) {
                            relationshipProps.add(tokens.propertyKeyGetName(properties.propertyKey()) + "="
                                    + properties.propertyValue().asObjectCopy());
                        }
                        // Its properties are read before nameOf reuses the same property cursor;
                        // Alice's relationship comes out as (Alice)-[KNOWS {since=2001}]->(Bob).
                        graph.add("(" + name + ")-[" + tokens.relationshipTypeGetName(relationship.type())
                                + (relationshipProps.isEmpty() ? "" : " {" + String.join(", ", relationshipProps) + "}")
                                + "]->(" + nameOf(other, properties, tokens, relationship.targetNodeReference()) + ")");
                    }
                }
            }
        }
        return graph;
    }

    private static String nameOf(
            org.neo4j.internal.blockformat.BlockNodeCursor node,
            org.neo4j.internal.blockformat.BlockPropertyCursor properties,
            org.neo4j.token.TokenHolders tokens,
            long nodeId) {
        // The result of next is ignored; the node's first name property is returned, or null when
        // it has none.
        node.single(nodeId);
        node.next();
        node.properties(properties, PropertySelection.ALL_PROPERTIES);
        while (properties.next()) {
            if (tokens.propertyKeyGetName(properties.propertyKey()).equals("name")) {
                return properties.propertyValue().asObjectCopy().toString();
            }
        }
        return null;
    }
}
