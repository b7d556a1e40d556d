/*
 * Recovery and the reverse modes through the engine, as the host runs them: a transaction only
 * appended to the log, as when the host fails before applying it, is applied by recovery and reads
 * back as if it had been committed; a transaction applied and then undone in a reverse mode from
 * the before images of its logged commands leaves the graph as it was before. A command recovered
 * in parallel locks every XD id that it writes or frees.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.neo4j.configuration.Config;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.prefetch.PagePrefetcher;
import org.neo4j.io.pagecache.prefetch.PagesSupplier;
import org.neo4j.io.pagecache.prefetch.PrefetchSource;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.state.TxState;
import org.neo4j.lock.LockService;
import org.neo4j.lock.LockType;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.storageengine.util.EagerDegrees;
import org.neo4j.token.TokenHolders;
import org.neo4j.values.storable.Values;
import org.neo4j.wal.files.LogFiles;

class BlockStorageEngineRecoveryTest {
    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();
    private final BlockStorageEngineFactory factory = new BlockStorageEngineFactory();
    /**
     * Files that recovery asked to prefetch; only whether any were asked for is checked.
     */
    private final List<StoreFile> prefetched = new ArrayList<>();
    /**
     * Records the file of each submit, for both overloads, and fetches no pages.
     */
    private final PagePrefetcher prefetcher = new PagePrefetcher() {
        @Override
        public void submit(PrefetchSource source, StoreFile file, long[] pageIds) {
            prefetched.add(file);
        }

        @Override
        public void submit(PrefetchSource source, StoreFile file, PagesSupplier pages) {
            prefetched.add(file);
        }
    };
    private ThreadPoolJobScheduler scheduler;
    private PageCache pageCache;

    @TempDir
    Path directory;

    /**
     * Each test gets a new scheduler and page cache, and the page cache is closed before the
     * scheduler.
     */
    @BeforeEach
    void start() {
        scheduler = new ThreadPoolJobScheduler();
        pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20));
    }

    @AfterEach
    void stop() {
        pageCache.close();
        scheduler.close();
    }

    @Test
    void transactionLoggedButNotAppliedIsRecoveredAndReadsBack() throws Exception {
        try (var log = log("logged");
                var engine = factory.create(fs, layout("logged"), pageCache, Config.defaults(), scheduler, log);
                var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
            // The commands are only appended to the log, never committed, so the store is closed
            // without the transaction applied.
            log.append(log.kernelVersion(), transaction.createCommands(base(transaction, engine.tokenHolders(), new long[3])));
        }
        try (var log = log("logged");
                var engine = factory.openForRecovery(fs, layout("logged"), pageCache, Config.defaults(), scheduler, log)) {
            assertEquals(1, log.transactionsToRecover().size());
            engine.apply(log.transactionsToRecover(), TransactionApplicationMode.RECOVERY, prefetcher);
            engine.start();
        }
        assertFalse(prefetched.isEmpty());

        String committed;
        // The same base changes, committed normally on a fresh store, give the graph string the
        // recovered store must equal.
        try (var log = log("committed");
                var engine = factory.create(fs, layout("committed"), pageCache, Config.defaults(), scheduler, log);
                var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
            transaction.commit(base(transaction, engine.tokenHolders(), new long[3]));
            committed = graph(engine);
        }
        // Reopened normally, the recovered store has nothing left to recover and reads as the
        // committed one.
        try (var log = log("logged");
                var engine = factory.open(fs, layout("logged"), pageCache, Config.defaults(), scheduler, log)) {
            assertTrue(log.transactionsToRecover().isEmpty());
            assertEquals(committed, graph(engine));
        }
    }

    @ParameterizedTest
    @EnumSource(names = {"REVERSE_RECOVERY", "MVCC_ROLLBACK"})
    void transactionUndoneInReverseModeLeavesTheGraphAsBefore(TransactionApplicationMode mode) throws Exception {
        String before;
        String after;
        long transactionId;
        try (var log = log("db");
                var engine = factory.create(fs, layout("db"), pageCache, Config.defaults(), scheduler, log)) {
            // Filled by base with the ids of a, b and hub, so the changes refer to them.
            long[] ids = new long[3];
            try (var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
                transaction.commit(base(transaction, engine.tokenHolders(), ids));
            }
            before = graph(engine);
            try (var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
                // commit returns the id by which the changes are found in the log again.
                transactionId = transaction.commit(changes(engine, transaction, ids));
            }
            after = graph(engine);
        }
        // The changes must alter the graph, or the later equality with before would prove nothing.
        assertNotEquals(before, after);

        boolean recovery = mode == TransactionApplicationMode.REVERSE_RECOVERY;
        // REVERSE_RECOVERY opens for recovery and starts the engine after the apply; MVCC_ROLLBACK
        // uses a plain open and no start.
        try (var log = log("db");
                var engine = recovery
                        ? factory.openForRecovery(fs, layout("db"), pageCache, Config.defaults(), scheduler, log)
                        : factory.open(fs, layout("db"), pageCache, Config.defaults(), scheduler, log)) {
            // From the changes transaction onwards, which is the last one logged, applied in the
            // reverse mode.
            engine.apply(log.transactionsAfter(transactionId - 1), mode, prefetcher);
            if (recovery) {
                engine.start();
            }
            assertEquals(before, graph(engine));
        }
    }

    @Test
    void xdMovedToANewIdIsLockedAtItsOldIdsTooInParallelRecovery() {
        // Node 7 is updated with an XD before image of id 100 and an after image of id 200.
        var command = new NodeCommand(null, 7, BlockCommand.Mode.UPDATE, EmptyMemoryTracker.INSTANCE);
        command.setXD(new DynamicRecord(100, 3, true, null), new DynamicRecord(200, 2, true, null));
        var locked = new ArrayList<String>();
        command.lockForParallelRecovery(
                new LockService.Client() {
                    @Override
                    public void acquireNodeLock(long nodeId, LockType type) {
                        locked.add("node " + nodeId);
                    }

                    @Override
                    public void acquireCustomLock(int resourceType, long id, LockType type) {
                        locked.add(resourceType + ":" + id);
                    }

                    @Override
                    public void close() {}
                },
                TransactionApplicationMode.RECOVERY);
        // Expected order: resource 5 with id 0, then the node, then each id of the new XD (200 and
        // 201), then each of the old one (100 to 102).
        assertEquals(List.of("5:0", "node 7", "0:200", "0:201", "0:100", "0:101", "0:102"), locked);
    }

    /**
     * Two nodes with labels, properties and a relationship, and a node with so many relationships
     * that they are kept in the dense store.
     */
    private static TxState base(BlockStorageEngine.Transaction transaction, TokenHolders tokens, long[] ids) {
        // Fills ids with a, b and hub, so that the changes can find them again.
        var state = new TxState();
        long a = ids[0] = node(state, transaction);
        long b = ids[1] = node(state, transaction);
        long hub = ids[2] = node(state, transaction);
        int name = tokens.propertyKeyTokens().getOrCreateId("name");
        state.nodeDoAddLabel(tokens.labelTokens().getOrCreateId("Person"), a);
        state.nodeDoSetProperty(a, name, Values.stringValue("Ann"));
        // 41 characters repeated four times give a 164-character name, well past what stays
        // inline.
        state.nodeDoSetProperty(b, name, Values.stringValue("Bob, with a name too long to stay inline ".repeat(4)));
        int knows = tokens.relationshipTypeTokens().getOrCreateId("KNOWS");
        long relationship = relationship(state, transaction, knows, a, b);
        state.relationshipDoSetProperty(
                relationship, knows, a, b, tokens.propertyKeyTokens().getOrCreateId("since"), Values.intValue(2020));
        int link = tokens.relationshipTypeTokens().getOrCreateId("LINK");
        // 800 LINK relationships from hub, alternating: even i to a, odd i to b, 400 each.
        for (int i = 0; i < 800; i++) {
            relationship(state, transaction, link, hub, i % 2 == 0 ? a : b);
        }
        return state;
    }

    /**
     * Changes of every kind to the nodes a, b and hub of the base graph: labels, properties, big
     * values, sparse and dense relationships created and deleted, a node created and one deleted.
     */
    private static TxState changes(BlockStorageEngine engine, BlockStorageEngine.Transaction transaction, long[] ids) {
        TokenHolders tokens = engine.tokenHolders();
        long a = ids[0];
        long b = ids[1];
        long hub = ids[2];
        var state = new TxState();
        // Tokens made by base are looked up by name; Owner does not exist yet and is created here.
        int name = tokens.propertyKeyTokens().getIdByName("name");
        int link = tokens.relationshipTypeTokens().getIdByName("LINK");
        state.nodeDoRemoveLabel(tokens.labelTokens().getIdByName("Person"), a);
        state.nodeDoAddLabel(tokens.labelTokens().getOrCreateId("Owner"), a);
        // The new name is long too, so the big value changes as well.
        state.nodeDoSetProperty(a, name, Values.stringValue("Anne, now with a name too long to stay inline ".repeat(4)));
        long c = node(state, transaction);
        // c is new in this batch while hub and a are stored, so these reservations mix a new end
        // with a stored one.
        relationship(state, transaction, link, hub, c);
        relationship(state, transaction, link, c, a);
        var context = CursorContext.NULL_CONTEXT;
        // b's relationships are read from the store and each is deleted, so b is deleted with none
        // left: the KNOWS one from a and 400 LINK ones from hub.
        try (var reader = engine.newReader();
                var cursors = engine.createStorageCursors(context);
                var nodes = reader.allocateNodeCursor(context, cursors, EmptyMemoryTracker.INSTANCE);
                var relationships = reader.allocateRelationshipTraversalCursor(context, cursors, EmptyMemoryTracker.INSTANCE)) {
            nodes.single(b);
            // single positions the cursor, and next must find b.
            assertTrue(nodes.next());
            nodes.relationships(relationships, RelationshipSelection.ALL_RELATIONSHIPS);
            while (relationships.next()) {
                state.relationshipDoDelete(
                        relationships.entityReference(),
                        relationships.type(),
                        relationships.sourceNodeReference(),
                        relationships.targetNodeReference());
            }
        }
        state.nodeDoDelete(b);
        return state;
    }

    private static long node(TxState state, BlockStorageEngine.Transaction transaction) {
        long node = transaction.reserveNode();
        state.nodeDoCreate(node);
        return node;
    }

    /**
     * The reservation is told whether each end is new in this batch, from the transaction state.
     */
    private static long relationship(TxState state, BlockStorageEngine.Transaction transaction, int type, long start, long end) {
        long relationship = transaction.reserveRelationship(
                start, end, type, state.nodeIsAddedInThisBatch(start), state.nodeIsAddedInThisBatch(end));
        state.relationshipDoCreate(relationship, type, start, end);
        return relationship;
    }

    /**
     * The graph as the engine's reader reads it: each node with its labels, properties,
     * relationships and degrees, then the counts.
     */
    private static String graph(BlockStorageEngine engine) {
        var context = CursorContext.NULL_CONTEXT;
        var memoryTracker = EmptyMemoryTracker.INSTANCE;
        var graph = new StringBuilder();
        try (var reader = engine.newReader();
                var cursors = engine.createStorageCursors(context);
                var nodes = reader.allocateNodeCursor(context, cursors, memoryTracker);
                var relationships = reader.allocateRelationshipTraversalCursor(context, cursors, memoryTracker);
                var properties = reader.allocatePropertyCursor(context, cursors, memoryTracker)) {
            // Scans every node in batches of 100 and adds labels, properties, relationships with
            // their properties, and degrees per type.
            var scan = reader.allNodeScan();
            while (nodes.scanBatch(scan, 100)) {
                while (nodes.next()) {
                    graph.append("node ").append(nodes.entityReference()).append(Arrays.toString(nodes.labels()));
                    nodes.properties(properties, PropertySelection.ALL_PROPERTIES);
                    while (properties.next()) {
                        graph.append(' ').append(properties.propertyKey()).append('=').append(properties.propertyValue());
                    }
                    nodes.relationships(relationships, RelationshipSelection.ALL_RELATIONSHIPS);
                    while (relationships.next()) {
                        graph.append("\n  ").append(relationships.type()).append(' ').append(relationships.entityReference());
                        graph.append(' ').append(relationships.sourceNodeReference()).append("->").append(relationships.targetNodeReference());
                        relationships.properties(properties, PropertySelection.ALL_PROPERTIES);
                        while (properties.next()) {
                            graph.append(' ').append(properties.propertyKey()).append('=').append(properties.propertyValue());
                        }
                    }
                    var degrees = new EagerDegrees();
                    // Degrees are written per type as outgoing/incoming.
                    nodes.degrees(RelationshipSelection.ALL_RELATIONSHIPS, degrees);
                    for (int type : degrees.types()) {
                        graph.append("\n  degree ").append(type).append(' ').append(degrees.outgoingDegree(type));
                        graph.append('/').append(degrees.incomingDegree(type));
                    }
                    graph.append('\n');
                }
            }
            // Node and relationship counts for token values -1 through 2 go into the string too,
            // so wrong counts also fail the comparison.
            for (int token = -1; token < 3; token++) {
                graph.append("count ").append(reader.countsForNode(token, context)).append(' ');
                graph.append(reader.countsForRelationship(-1, token, -1, context)).append('\n');
            }
        }
        return graph.toString();
    }

    private LogFiles log(String name) throws Exception {
        // Each name gets its own log and database directories under the temporary directory, so
        // logged and committed are separate stores.
        return LogFiles.open(fs, directory.resolve(name).resolve("logs"), BlockCommandReaderFactory.INSTANCE, KernelVersion.V2026_11);
    }

    private BlockDatabaseLayout layout(String name) {
        return BlockDatabaseLayout.ofFlat(directory.resolve(name).resolve("db"));
    }
}
