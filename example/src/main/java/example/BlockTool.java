/*
 * The example program: plays the host kernel and its tools on the command line, calling the
 * project's entry points and printing what they return.
 */
package example;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import org.apache.commons.lang3.ArrayUtils;
import org.neo4j.configuration.BlockStorageSettings;
import org.neo4j.configuration.Config;
import org.neo4j.consistency.checking.ConsistencyFlags;
import org.neo4j.consistency.report.ConsistencySummaryStatistics;
import org.neo4j.internal.blockformat.BlockCommandReaderFactory;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockStatistics;
import org.neo4j.internal.blockformat.BlockStorageEngine;
import org.neo4j.internal.blockformat.BlockStorageEngineFactory;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.IndexPrototype;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.internal.schema.constraints.ConstraintDescriptorFactory;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.kernel.impl.api.state.TxState;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.logging.Log;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StoragePropertyCursor;
import org.neo4j.storageengine.api.StoreId;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.storageengine.util.EagerDegrees;
import org.neo4j.token.TokenHolders;
import org.neo4j.token.api.NamedToken;
import org.neo4j.token.api.TokenHolder;
import org.neo4j.wal.files.LogFiles;

/**
 * Command-line entry point. The first argument picks a command: estimate and import go to
 * ImportCommand, schema opens the migration access, and every other command goes through store,
 * which opens the page cache, log and engine. Errors go through fail, which exits with status 1;
 * check exits with 2 on an inconsistent store.
 */
public final class BlockTool {
    /**
     * The estimate usage has its leading and trailing whitespace stripped before it follows
     * "usage: "; the import usage closes the text.
     */
    private static final String USAGE = "usage: " + ImportCommand.ESTIMATE_USAGE.strip() + "\n"
            + "       create DIR [--set NAME=VALUE]...\n"
            + "       info DIR [--set NAME=VALUE]...\n"
            + "       apply [--log-only] DIR FILE [--set NAME=VALUE]...\n"
            + "       recover DIR [--set NAME=VALUE]...\n"
            + "       dump DIR [--set NAME=VALUE]...\n"
            + "       check DIR [--set NAME=VALUE]...\n"
            + "       stats DIR [--set NAME=VALUE]...\n"
            + "       schema DIR [drop ID]\n"
            + ImportCommand.USAGE;
    /**
     * 64 << 20 bytes is 67,108,864 bytes, or 64 MiB, and sizes the page cache of both the store
     * and schema commands.
     */
    private static final long PAGE_CACHE_MEMORY = 64L << 20;
    /**
     * The kernel version the host gives a new database.
     */
    private static final KernelVersion KERNEL_VERSION = KernelVersion.V2026_11;

    /**
     * An empty command line or an unknown command prints the usage and exits with status 1.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            fail(USAGE);
        }
        switch (args[0]) {
            case "estimate" -> ImportCommand.estimate(args);
            // These seven commands share the argument parsing, the existence check and the opening
            // done in store.
            case "create", "info", "apply", "dump", "check", "stats", "recover" -> store(args);
            case "schema" -> schema(args);
            case "import" -> ImportCommand.run(args, KERNEL_VERSION);
            default -> fail(USAGE);
        }
    }

    /**
     * Plays the host: makes the file system, job scheduler, page cache, configuration and
     * transaction log, then creates or opens the store through the engine factory.
     */
    private static void store(String[] args) throws Exception {
        // The flag is recognised only right after apply. Removing it shifts the rest back, so
        // "apply --log-only DIR FILE" is parsed like "apply DIR FILE" from here on.
        boolean logOnly = args[0].equals("apply") && args.length > 1 && args[1].equals("--log-only");
        if (logOnly) {
            args = ArrayUtils.remove(args, 1);
        }
        // This counts the leading arguments, the command included: apply takes DIR and FILE, so 3,
        // and the others take only DIR, so 2. What follows must be "--set NAME=VALUE" pairs: "info
        // DIR --set a=b" has 4 arguments and passes, while "info DIR --set" has 3 and fails.
        int options = args[0].equals("apply") ? 3 : 2;
        if (args.length < options || (args.length - options) % 2 != 0) {
            fail(USAGE);
        }
        List<TransactionFile.Change> changes = null;
        if (args[0].equals("apply")) {
            // The transaction file is read before anything is opened, so a bad line stops the
            // command with the reader's message before the store or log is touched.
            try {
                changes = TransactionFile.read(Path.of(args[2]));
            } catch (TransactionFile.LineException e) {
                fail(e.getMessage());
            }
        }
        var config = Config.newBuilder().addSettingsDeclaration(BlockStorageSettings.class);
        for (int i = options; i < args.length; i += 2) {
            // The limit of 2 keeps any later equals sign in the value: "a=b=c" gives name "a" and
            // value "b=c". Text with no equals sign gives one part and fails the check below.
            String[] setting = args[i + 1].split("=", 2);
            if (!args[i].equals("--set") || setting.length != 2) {
                fail(USAGE);
            }
            try {
                // A value the setting rejects ends the command with the exception's message,
                // printed through fail.
                config.setRaw(setting[0], setting[1]);
            } catch (IllegalArgumentException e) {
                fail(e.getMessage());
            }
        }
        var layout = BlockDatabaseLayout.ofFlat(Path.of(args[1]));
        var factory = new BlockStorageEngineFactory();
        var fs = new DefaultFileSystemAbstraction();
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(PAGE_CACHE_MEMORY))) {
            boolean create = args[0].equals("create");
            boolean consistent = true;
            String failure = null;
            // create needs a directory with no store, and the other commands need an existing one.
            // For create the check fails when a store exists; for the others it fails when none
            // does.
            if (create == factory.storageExists(fs, layout)) {
                fail(layout.databaseDirectory() + (create ? " already holds a block store" : " holds no block store"));
            }
            // Recover returns before the log and engine below are opened, because it opens the log
            // itself and opens the engine only for recovery.
            if (args[0].equals("recover")) {
                recover(factory, fs, layout, pageCache, config.build(), scheduler);
                return;
            }
            // The log is opened first and handed to the engine. Try-with-resources closes them in
            // reverse order, so the engine closes before the log.
            try (var log = LogFiles.open(
                            fs, layout.getTransactionLogsDirectory(), BlockCommandReaderFactory.INSTANCE, KERNEL_VERSION);
                    var engine = create
                            ? factory.create(fs, layout, pageCache, config.build(), scheduler, log)
                            : factory.open(fs, layout, pageCache, config.build(), scheduler, log)) {
                if (create) {
                    System.out.println("created a block store in " + layout.databaseDirectory());
                }
                if (args[0].equals("check")) {
                    consistent = check(factory, engine, layout);
                } else if (args[0].equals("dump")) {
                    dump(engine);
                } else if (args[0].equals("apply")) {
                    // Applying on top of logged but unrecovered transactions is refused. Otherwise
                    // apply returns null on success or the failure text.
                    failure = !log.transactionsToRecover().isEmpty()
                            ? layout.databaseDirectory() + " has logged transactions to recover: run recover first"
                            : apply(engine, args[2], changes, logOnly ? log : null);
                } else if (args[0].equals("stats")) {
                    new BlockStatistics(engine.stores(), EmptyMemoryTracker.INSTANCE).print(System.out);
                } else {
                    info(engine);
                }
            }
            // The failure is reported only after the engine and log are closed, because fail exits
            // the JVM and would skip their close.
            if (failure != null) {
                fail(failure);
            }
            // Status 2 tells an inconsistent store apart from the status 1 used by fail.
            if (!consistent) {
                System.exit(2);
            }
        }
    }

    /**
     * Plays the host's transaction: the changes of the file go into the host's transaction state,
     * with ids of new nodes and relationships reserved through the engine and missing tokens
     * created through its token holders, and the engine commits it. Prints each entity created and
     * the transaction id once committed; gives the failure, with its line number if a change does
     * not fit the graph, committing nothing. Given a log, the host only appends the transaction's
     * commands to it, as when it fails before they are applied.
     */
    private static String apply(
            BlockStorageEngine engine, String file, List<TransactionFile.Change> changes, LogFiles logOnly) {
        TokenHolders tokens = engine.tokenHolders();
        var state = new TxState();
        // Names given with @ in the file map to node ids. For relationships they map to {id, type,
        // start, end}, since every relationship call on the transaction state needs all four.
        Map<String, Long> nodes = new HashMap<>();
        Map<String, long[]> relationships = new HashMap<>();
        List<String> created = new ArrayList<>();
        var context = CursorContext.NULL_CONTEXT;
        var memoryTracker = EmptyMemoryTracker.INSTANCE;
        // The cursors read the committed store, and the transaction is begun with NO_LOCKS.
        try (var reader = engine.newReader();
                var storeCursors = engine.createStorageCursors(context);
                var nodeCursor = reader.allocateNodeCursor(context, storeCursors, memoryTracker);
                var relationshipCursor = reader.allocateRelationshipScanCursor(context, storeCursors, memoryTracker);
                var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
            // A node by @name or id, which must exist; a relationship as {id, type, start, end}.
            Function<TransactionFile.Ref, Long> node = ref -> {
                long id = ref.name() != null ? nodes.get(ref.name()) : ref.id();
                // A node created earlier in this file exists only in the transaction state, not
                // yet in the store. So the state is asked first, and the cursor only decides for
                // other ids.
                nodeCursor.single(id);
                if (!state.nodeIsAddedInThisBatch(id) && !nodeCursor.next()) {
                    throw new IllegalArgumentException("no node " + id);
                }
                return id;
            };
            Function<TransactionFile.Ref, long[]> relationship = ref -> {
                // A named relationship comes from the map filled when this file created it. One
                // given by id is read from the store for its type and end nodes.
                if (ref.name() != null) {
                    return relationships.get(ref.name());
                }
                relationshipCursor.single(ref.id());
                if (!relationshipCursor.next()) {
                    throw new IllegalArgumentException("no relationship " + ref.id());
                }
                return new long[] {
                    ref.id(),
                    relationshipCursor.type(),
                    relationshipCursor.sourceNodeReference(),
                    relationshipCursor.targetNodeReference()
                };
            };
            // Changes run in file order, so a name can be used only after the change that gives
            // it. The first failing change ends the loop.
            for (var change : changes) {
                try {
                    switch (change) {
                        case TransactionFile.CreateNode c -> {
                            // The id is reserved through the engine before the state records the
                            // node, so later changes and the printed line can use it.
                            long id = transaction.reserveNode();
                            state.nodeDoCreate(id);
                            if (c.name() != null) {
                                nodes.put(c.name(), id);
                            }
                            // getOrCreateId creates any label or property key token missing from
                            // the store, so a new node may use new names.
                            c.labels().forEach(label -> state.nodeDoAddLabel(tokens.labelTokens().getOrCreateId(label), id));
                            c.properties().forEach((key, value) ->
                                    state.nodeDoSetProperty(id, tokens.propertyKeyTokens().getOrCreateId(key), value));
                            // Creation lines are only collected here; they are printed once the
                            // transaction is committed or logged.
                            created.add("node " + id + (c.name() != null ? " @" + c.name() : "") + " created");
                        }
                        case TransactionFile.DeleteNode c -> state.nodeDoDelete(node.apply(c.node()));
                        case TransactionFile.ChangeLabels c -> {
                            long id = node.apply(c.node());
                            for (String label : c.labels()) {
                                if (c.add()) {
                                    state.nodeDoAddLabel(tokens.labelTokens().getOrCreateId(label), id);
                                } else {
                                    // Removal looks the label up through token, which throws for
                                    // an unknown name rather than creating a token.
                                    state.nodeDoRemoveLabel(token(tokens.labelTokens(), label), id);
                                }
                            }
                        }
                        // A guarded case must come before the unguarded case of the same type. A
                        // SetProperties on a node takes this branch; any other falls through to
                        // the relationship branch below.
                        case TransactionFile.SetProperties c when !c.relationship() -> {
                            long id = node.apply(c.entity());
                            c.properties().forEach((key, value) ->
                                    state.nodeDoSetProperty(id, tokens.propertyKeyTokens().getOrCreateId(key), value));
                        }
                        case TransactionFile.SetProperties c -> {
                            long[] r = relationship.apply(c.entity());
                            // The relationship's type is held as a long in the array and is
                            // narrowed back to the int token id that the state takes.
                            c.properties().forEach((key, value) -> state.relationshipDoSetProperty(
                                    r[0], (int) r[1], r[2], r[3], tokens.propertyKeyTokens().getOrCreateId(key), value));
                        }
                        case TransactionFile.RemoveProperties c when !c.relationship() -> {
                            long id = node.apply(c.entity());
                            c.keys().forEach(key -> state.nodeDoRemoveProperty(id, token(tokens.propertyKeyTokens(), key)));
                        }
                        case TransactionFile.RemoveProperties c -> {
                            long[] r = relationship.apply(c.entity());
                            c.keys().forEach(key -> state.relationshipDoRemoveProperty(
                                    r[0], (int) r[1], r[2], r[3], token(tokens.propertyKeyTokens(), key)));
                        }
                        case TransactionFile.CreateRelationship c -> {
                            long start = node.apply(c.start());
                            long end = node.apply(c.end());
                            int type = tokens.relationshipTypeTokens().getOrCreateId(c.type());
                            // When reserving the relationship id, the engine is told whether each
                            // end node is new in this transaction.
                            long id = transaction.reserveRelationship(
                                    start, end, type, state.nodeIsAddedInThisBatch(start), state.nodeIsAddedInThisBatch(end));
                            state.relationshipDoCreate(id, type, start, end);
                            if (c.name() != null) {
                                relationships.put(c.name(), new long[] {id, type, start, end});
                            }
                            c.properties().forEach((key, value) -> state.relationshipDoSetProperty(
                                    id, type, start, end, tokens.propertyKeyTokens().getOrCreateId(key), value));
                            created.add("relationship " + id + (c.name() != null ? " @" + c.name() : "") + " created");
                        }
                        case TransactionFile.DeleteRelationship c -> {
                            long[] r = relationship.apply(c.relationship());
                            state.relationshipDoDelete(r[0], (int) r[1], r[2], r[3]);
                        }
                        case TransactionFile.CreateIndex c -> {
                            // The reserved schema rule id becomes the id of the materialised
                            // index, which covers the label and the listed keys, with tokens
                            // created as needed.
                            long id = transaction.reserveSchemaRule();
                            state.indexDoAdd(IndexPrototype.forSchema(SchemaDescriptors.forLabel(
                                            tokens.labelTokens().getOrCreateId(c.label()),
                                            c.keys().stream().mapToInt(tokens.propertyKeyTokens()::getOrCreateId).toArray()))
                                    .withName(c.name())
                                    .materialise(id));
                            created.add("index " + id + " " + c.name() + " created");
                        }
                        case TransactionFile.CreateConstraint c -> {
                            long id = transaction.reserveSchemaRule();
                            // An existence constraint on the label and one property key, carrying
                            // the reserved id and the name from the file.
                            state.constraintDoAdd(ConstraintDescriptorFactory.existsForSchema(SchemaDescriptors.forLabel(
                                            tokens.labelTokens().getOrCreateId(c.label()),
                                            tokens.propertyKeyTokens().getOrCreateId(c.key())))
                                    .withId(id)
                                    .withName(c.name()));
                            created.add("constraint " + id + " " + c.name() + " created");
                        }
                        // Dropping looks the rule up by name in the engine's schema cache;
                        // schemaRule turns a missing rule into an error for this line.
                        case TransactionFile.DropSchemaRule c when c.index() ->
                            state.indexDoDrop(schemaRule(engine.schemaCache().indexForName(c.name()), "index", c.name()));
                        case TransactionFile.DropSchemaRule c -> state.constraintDoDrop(
                                schemaRule(engine.schemaCache().constraintForName(c.name()), "constraint", c.name()));
                    }
                } catch (RuntimeException e) {
                    return file + ":" + change.line() + ": " + e.getMessage();
                }
            }
            // With a log, the transaction's commands are only appended to it, under the log's own
            // kernel version; otherwise the engine commits. Either way the result is the
            // transaction id printed below.
            long transactionId = logOnly != null
                    ? logOnly.append(logOnly.kernelVersion(), transaction.createCommands(state))
                    : transaction.commit(state);
            created.forEach(System.out::println);
            System.out.println("transaction " + transactionId + (logOnly != null ? " logged, not applied" : " committed"));
            return null;
        } catch (Exception e) {
            return "transaction not committed: " + e.getMessage();
        }
    }

    /**
     * Plays the host's recovery: the transactions of the log after its last checkpoint are those
     * the store does not hold. The engine, opened for recovery, applies them in recovery mode with
     * the host's page prefetcher, then starts; closing it records the checkpoint. With nothing to
     * recover the store is not opened.
     */
    private static void recover(
            BlockStorageEngineFactory factory,
            DefaultFileSystemAbstraction fs,
            BlockDatabaseLayout layout,
            PageCache pageCache,
            Config config,
            JobScheduler scheduler)
            throws Exception {
        try (var log = LogFiles.open(
                fs, layout.getTransactionLogsDirectory(), BlockCommandReaderFactory.INSTANCE, KERNEL_VERSION)) {
            var transactions = log.transactionsToRecover();
            // With nothing to recover, the engine is never opened.
            if (transactions.isEmpty()) {
                System.out.println("nothing to recover in " + layout.databaseDirectory());
                return;
            }
            try (var engine = factory.openForRecovery(fs, layout, pageCache, config, scheduler, log)) {
                // The transactions are applied before start, with a prefetcher given the page
                // cache and the database name.
                engine.apply(
                        transactions,
                        TransactionApplicationMode.RECOVERY,
                        new PageCachePrefetcher(pageCache, layout.getDatabaseName()));
                engine.start();
            }
            // This is printed after the engine is closed. The list is known not to be empty, so
            // getLast is its last transaction; one transaction to 7 prints "recovered 1
            // transaction, up to transaction 7".
            System.out.printf(
                    "recovered %d transaction%s, up to transaction %d%n",
                    transactions.size(),
                    transactions.size() == 1 ? "" : "s",
                    transactions.getLast().transactionId());
        }
    }

    /**
     * Turns a missing rule, a null from the schema cache, into an IllegalArgumentException, which
     * apply reports with the line number of the drop.
     */
    private static <T extends SchemaRule> T schemaRule(T rule, String kind, String name) {
        if (rule == null) {
            throw new IllegalArgumentException("no " + kind + " " + name);
        }
        return rule;
    }

    /**
     * getIdByName gives -1 for a name with no token. Removals use this method, so an unknown label
     * or key fails the change instead of creating a token.
     */
    private static int token(TokenHolder holder, String name) {
        int id = holder.getIdByName(name);
        if (id == -1) {
            throw new IllegalArgumentException("no " + holder.getTokenType() + " " + name);
        }
        return id;
    }

    /**
     * The host's locks of the example's one transaction at a time: every lock is free.
     */
    /**
     * Plays the host's check tool: runs the engine's consistency checker over the store with the
     * indexes of its database directory, logs each finding and prints the summary.
     */
    private static boolean check(BlockStorageEngineFactory factory, BlockStorageEngine engine, BlockDatabaseLayout layout)
            throws Exception {
        // The checker fills summary as it runs. The summary is printed after the checker and index
        // providers are closed, and its verdict decides whether store exits with 2.
        var summary = new ConsistencySummaryStatistics();
        // Index providers are opened over the database directory and handed to the checker along
        // with the engine.
        try (var indexes = new IndexProviderMap(layout.databaseDirectory());
                var checker = factory.consistencyChecker(
                        engine, indexes, ConsistencyFlags.DEFAULT, new PrintLog(), summary, ProgressMonitorFactory.NONE, null)) {
            checker.check();
        }
        System.out.print(summary);
        return summary.isConsistent();
    }

    /**
     * The host's log, printed: one line per message, with its level.
     */
    private static final class PrintLog implements Log {
        @Override
        public void debug(String message) {}

        @Override
        public void debug(String format, Object... arguments) {}

        @Override
        public void info(String message) {
            System.out.println("INFO  " + message);
        }

        @Override
        public void warn(String message) {
            System.out.println("WARN  " + message);
        }

        @Override
        public void error(String message) {
            System.out.println("ERROR " + message);
        }
    }

    /**
     * Prints the graph as the engine's reader and cursors read it back: every node of the all-node
     * scan with its labels and properties, its relationships by type and direction, loops with the
     * outgoing ones, and its degrees; then the node counts per label and relationship counts per
     * type of the counts store.
     */
    private static void dump(BlockStorageEngine engine) {
        TokenHolders tokens = engine.tokenHolders();
        var context = CursorContext.NULL_CONTEXT;
        var memoryTracker = EmptyMemoryTracker.INSTANCE;
        try (var reader = engine.newReader();
                var storeCursors = engine.createStorageCursors(context);
                var nodes = reader.allocateNodeCursor(context, storeCursors, memoryTracker);
                var relationships = reader.allocateRelationshipTraversalCursor(context, storeCursors, memoryTracker);
                var properties = reader.allocatePropertyCursor(context, storeCursors, memoryTracker)) {
            // The all-node scan is read in batches of up to 1000 nodes until scanBatch reports no
            // more.
            var scan = reader.allNodeScan();
            while (nodes.scanBatch(scan, 1000)) {
                while (nodes.next()) {
                    var line = new StringBuilder("node ").append(nodes.entityReference());
                    for (int label : nodes.labels()) {
                        line.append(" :").append(tokens.labelGetName(label));
                    }
                    // One property cursor serves the node and then each of its relationships. The
                    // node's line is printed at once, before the relationships reuse the cursor.
                    nodes.properties(properties, PropertySelection.ALL_PROPERTIES);
                    System.out.println(line.append(properties(properties, tokens)));
                    // For each type the node has, outgoing and then incoming relationships are
                    // read, so a node's relationships print grouped by type.
                    for (int type : nodes.relationshipTypes()) {
                        for (var direction : List.of(Direction.OUTGOING, Direction.INCOMING)) {
                            nodes.relationships(relationships, RelationshipSelection.selection(type, direction));
                            while (relationships.next()) {
                                var stored = relationships.currentDirection();
                                // A loop answers both selections; it is printed once, after the
                                // outgoing ones as it is stored.
                                if (direction == Direction.INCOMING && stored == RelationshipDirection.LOOP) {
                                    continue;
                                }
                                relationships.properties(properties, PropertySelection.ALL_PROPERTIES);
                                System.out.printf(
                                        "  %s %s node %d id %d%s%n",
                                        tokens.relationshipTypeGetName(type),
                                        stored.name().toLowerCase(),
                                        relationships.neighbourNodeReference(),
                                        relationships.entityReference(),
                                        properties(properties, tokens));
                            }
                        }
                    }
                    // Degrees are counted per type over all relationships, with loops kept apart
                    // from outgoing and incoming.
                    var degrees = new EagerDegrees();
                    nodes.degrees(RelationshipSelection.ALL_RELATIONSHIPS, degrees);
                    for (int type : degrees.types()) {
                        var degree = degrees.findDegree(type);
                        System.out.printf(
                                "  degree %s: out %d, in %d, loop %d%n",
                                tokens.relationshipTypeGetName(type),
                                degree.outgoing(),
                                degree.incoming(),
                                degree.loop());
                    }
                }
            }
            // -1 stands for any label, so this is the count of all nodes; the per-label lines
            // follow in token id order.
            System.out.println("nodes: " + reader.countsForNode(-1, context));
            for (var label : sorted(tokens.labelTokens().getAllTokens())) {
                System.out.printf("nodes :%s: %d%n", label.name(), reader.countsForNode(label.id(), context));
            }
            // With -1 for start label, type and end label, every relationship is counted; in the
            // lines below only the type is fixed.
            System.out.println("relationships: " + reader.countsForRelationship(-1, -1, -1, context));
            for (var type : sorted(tokens.relationshipTypeTokens().getAllTokens())) {
                System.out.printf(
                        "relationships :%s: %d%n", type.name(), reader.countsForRelationship(-1, type.id(), -1, context));
            }
        }
    }

    /**
     * Plays the host's store migration: lists the schema rules of the store through the migration
     * access the engine factory gives, or deletes the one of the id.
     */
    private static void schema(String[] args) throws Exception {
        // Accepts exactly "schema DIR" to list or "schema DIR drop ID" to delete; anything else
        // prints the usage.
        boolean drop = args.length == 4 && args[2].equals("drop");
        if (args.length != 2 && !drop) {
            fail(USAGE);
        }
        var layout = BlockDatabaseLayout.ofFlat(Path.of(args[1]));
        var factory = new BlockStorageEngineFactory();
        var fs = new DefaultFileSystemAbstraction();
        // This is checked before anything is opened, so a missing store fails without starting the
        // scheduler or page cache.
        if (!factory.storageExists(fs, layout)) {
            fail(layout.databaseDirectory() + " holds no block store");
        }
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(PAGE_CACHE_MEMORY));
                var log = LogFiles.open(
                        fs, layout.getTransactionLogsDirectory(), BlockCommandReaderFactory.INSTANCE, KERNEL_VERSION);
                var access = factory.schemaRuleMigrationAccess(fs, layout, pageCache, Config.defaults(), scheduler, log)) {
            if (drop) {
                long id = Long.parseLong(args[3]);
                // The id must belong to a listed rule before it is deleted: "schema DIR drop 9"
                // with no rule 9 ends with "no schema rule 9".
                boolean found = false;
                for (var rule : access.getAll()) {
                    found |= rule.getId() == id;
                }
                if (!found) {
                    fail("no schema rule " + id);
                }
                access.deleteSchemaRule(id);
                System.out.println("deleted schema rule " + id);
            } else {
                for (var rule : access.getAll()) {
                    // Each rule is described using the token names of the migration access.
                    System.out.println(rule.userDescription(access.tokenHolders()));
                }
            }
        }
    }

    /**
     * Drains the cursor into " {key: value, ...}", naming keys through the token holders. A cursor
     * with no properties gives the empty string, so nothing is appended to the line.
     */
    private static String properties(StoragePropertyCursor properties, TokenHolders tokens) {
        var text = new StringJoiner(", ", " {", "}").setEmptyValue("");
        while (properties.next()) {
            text.add(tokens.propertyKeyGetName(properties.propertyKey()) + ": " + properties.propertyValue().prettyPrint());
        }
        return text.toString();
    }

    /**
     * Orders tokens by id, so the per-label and per-type counts print in a fixed order.
     */
    private static List<NamedToken> sorted(Collection<NamedToken> tokens) {
        return tokens.stream().sorted(Comparator.comparingInt(NamedToken::id)).toList();
    }

    private static void info(BlockStorageEngine engine) {
        Stores stores = engine.stores();
        // The creation time is held in epoch milliseconds and printed as an instant.
        StoreId storeId = stores.metaDataStore.getStoreId();
        System.out.printf(
                "store id: %s/%s created %s random %d%n",
                storeId.storageEngineName(),
                storeId.formatName(),
                Instant.ofEpochMilli(storeId.getCreationTime()),
                storeId.random());
        System.out.println("external store id: " + stores.metaDataStore.getExternalStoreId().id());
        System.out.printf(
                "format version: %d.%d (%s)%n", storeId.majorVersion(), storeId.minorVersion(), stores.layoutVersion());
        // The unit sizes of the x1 and xd record stores, for nodes and for relationships.
        var sizes = stores.recordSizes;
        System.out.printf(
                "record unit sizes: x1 node %d, x1 relationships %d, xd node %d, xd relationships %d%n",
                sizes.x1NodeRecordUnitSize,
                sizes.x1RelationshipsRecordUnitSize,
                sizes.xdNodeRecordUnitSize,
                sizes.xdRelationshipsRecordUnitSize);
        System.out.printf(
                "high ids: x1 %d, xd node %d, xd relationships %d, big values %d, relationship id map %d%n",
                stores.x1Store.getHighId(),
                stores.dynamicNodeStore.getHighId(),
                stores.dynamicRelationshipStore.getHighId(),
                stores.bigPropertyValueStore.getHighId(),
                stores.relationshipIdMapStore.getHighId());
        var tokens = engine.tokenHolders();
        System.out.printf(
                "tokens: labels %d, relationship types %d, property keys %d%n",
                tokens.labelTokens().getAllTokens().size(),
                tokens.relationshipTypeTokens().getAllTokens().size(),
                tokens.propertyKeyTokens().getAllTokens().size());
        // The schema cache gives iterables, so the index and constraint rules are counted by
        // walking them.
        int rules = 0;
        for (var ignored : engine.schemaCache().indexes()) {
            rules++;
        }
        for (var ignored : engine.schemaCache().constraints()) {
            rules++;
        }
        System.out.println("schema rules: " + rules);
        System.out.printf(
                "vector stores: %d (%s)%n",
                stores.vectorStores.numVectorStores(),
                stores.vectorStores.enabled() ? "enabled" : "disabled");
        // A store with no ontology prints "none".
        String ontology = stores.ontology.get();
        System.out.println("ontology: " + (ontology != null ? ontology : "none"));
    }

    /**
     * Prints to standard error and exits with status 1, so it never returns. Callers such as store
     * rely on that to stop at a bad argument or a failed read.
     */
    static void fail(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
