/*
 * The reading rules of the engine's reader and cursors, on a graph committed through the engine: a
 * sparse and a dense node read by type and direction, a loop among both directions; their degrees
 * per type; the all-node scan shared in batches; and the relationship scan cursor finding
 * relationships by local and mapped id with their ends, type and properties, but not once deleted.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.Config;
import org.neo4j.graphdb.Direction;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.state.TxState;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.EagerDegrees;
import org.neo4j.values.storable.Values;
import org.neo4j.wal.files.LogFiles;

class BlockStorageReaderTest {
    private static final KernelVersion VERSION = KernelVersion.V2026_11;
    private static final CursorContext CONTEXT = CursorContext.NULL_CONTEXT;
    /**
     * Type ids are used as plain numbers; no relationship-type tokens are created for them.
     */
    private static final int KNOWS = 0;
    private static final int LIKES = 1;
    /**
     * Too high for every local id scheme, so its relationships get mapped ids.
     */
    private static final int MAPPED = 1 << 20;

    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();
    private ThreadPoolJobScheduler scheduler;
    private PageCache pageCache;
    private LogFiles log;
    private BlockStorageEngine engine;
    private BlockStorageReader reader;
    private StoreCursors cursors;
    /**
     * Ids of node 0, the sparse one, and node 1, the dense one, which the tests index by n.
     */
    private final long[] nodes = new long[2];
    /**
     * Every relationship as {id, source, type, target}.
     */
    private final List<long[]> relationships = new ArrayList<>();

    @TempDir
    Path directory;

    /**
     * Node 0 sparse and node 1 dense, each with outgoing KNOWS (2 and 300), one incoming KNOWS, a
     * KNOWS loop and an outgoing LIKES; one relationship with a mapped id between them.
     */
    @BeforeEach
    void commitGraph() throws Exception {
        // Set up in this order and closed in the reverse order by closeStore.
        scheduler = new ThreadPoolJobScheduler();
        pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20));
        log = LogFiles.open(fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, VERSION);
        engine = new BlockStorageEngineFactory()
                .create(fs, BlockDatabaseLayout.ofFlat(directory.resolve("db")), pageCache, Config.defaults(), scheduler, log);
        // The whole graph goes in one transaction, so every end node is new in this batch when its
        // relationships are reserved.
        commit((state, transaction) -> {
            for (int n = 0; n < 2; n++) {
                nodes[n] = createNode(state, transaction);
            }
            for (int n = 0; n < 2; n++) {
                // 2 outgoing KNOWS for node 0 and 300 for node 1; only node 1's KNOWS ends up in
                // dense storage, as the traversal test asserts.
                for (int i = 0; i < (n == 0 ? 2 : 300); i++) {
                    createRelationship(state, transaction, nodes[n], KNOWS, createNode(state, transaction));
                }
                createRelationship(state, transaction, createNode(state, transaction), KNOWS, nodes[n]);
                createRelationship(state, transaction, nodes[n], KNOWS, nodes[n]);
                createRelationship(state, transaction, nodes[n], LIKES, createNode(state, transaction));
            }
            // Added last, so relationships.getLast() in the scan test is this mapped-id
            // relationship.
            createRelationship(state, transaction, nodes[0], MAPPED, nodes[1]);
            // Each relationship gets property key 0 set to its own id, so a scan can show it found
            // the right relationship. Relationships are listed in creation order: node 0's take
            // indexes 0 to 4 (two KNOWS out, one in, the loop, LIKES), so index 5 is node 1's
            // first outgoing KNOWS.
            for (long[] relationship : relationships) {
                state.relationshipDoSetProperty(relationship[0], (int) relationship[2], relationship[1], relationship[3],
                        0, Values.longValue(relationship[0]));
            }
        });
        // Reader and cursors are made after the commit and serve all the tests.
        reader = engine.newReader();
        cursors = engine.createStorageCursors(CONTEXT);
    }

    @AfterEach
    void closeStore() throws Exception {
        // Closed in the reverse order of opening, cursors and reader before the engine that owns
        // the stores.
        cursors.close();
        reader.close();
        engine.close();
        log.close();
        pageCache.close();
        scheduler.close();
    }

    @Test
    void relationshipsReadByTypeAndDirectionWithLoopsInBoth() {
        try (var nodeCursor = reader.allocateNodeCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE);
                var traversal = reader.allocateRelationshipTraversalCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE)) {
            for (int n = 0; n < 2; n++) {
                nodeCursor.single(nodes[n]);
                assertTrue(nodeCursor.next());
                int outgoing = n == 0 ? 2 : 300;
                // Outgoing includes the loop: node 0 gives 2 + 1 = 3, node 1 gives 300 + 1 = 301.
                assertEquals(outgoing + 1, count(nodeCursor, traversal, KNOWS, Direction.OUTGOING));
                // Asked after the KNOWS traversal above has set up the cursor; only node 1, with
                // 300 outgoing KNOWS, is dense for that type.
                assertEquals(n == 1, traversal.typeInDense(KNOWS));
                // One incoming KNOWS plus the loop makes 2 for both nodes.
                assertEquals(2, count(nodeCursor, traversal, KNOWS, Direction.INCOMING));
                // The loop counts once under BOTH: node 0 gives 2 out + 1 in + 1 loop = 4.
                assertEquals(outgoing + 2, count(nodeCursor, traversal, KNOWS, Direction.BOTH));
                assertEquals(1, count(nodeCursor, traversal, LIKES, Direction.OUTGOING));
                assertEquals(0, count(nodeCursor, traversal, LIKES, Direction.INCOMING));
                // MAPPED appears on both nodes because the mapped relationship joins node 0 to
                // node 1; the types come back in ascending order.
                assertArrayEquals(new int[] {KNOWS, LIKES, MAPPED}, nodeCursor.relationshipTypes());
            }
        }
    }

    @Test
    void degreesPerTypeOfSparseAndDenseNodes() {
        try (var nodeCursor = reader.allocateNodeCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE)) {
            for (int n = 0; n < 2; n++) {
                nodeCursor.single(nodes[n]);
                assertTrue(nodeCursor.next());
                long outgoing = n == 0 ? 2 : 300;
                // Each list is outgoing, incoming, loop, and the loop is counted only in the third
                // slot. The mapped relationship is outgoing at node 0 and incoming at node 1.
                assertEquals(
                        Map.of(KNOWS, List.of(outgoing, 1L, 1L), LIKES, List.of(1L, 0L, 0L),
                                MAPPED, n == 0 ? List.of(1L, 0L, 0L) : List.of(0L, 1L, 0L)),
                        degrees(nodeCursor, RelationshipSelection.ALL_RELATIONSHIPS));
                // With a LIKES-only selection, no other type may show up in the degrees.
                assertEquals(
                        Map.of(LIKES, List.of(1L, 0L, 0L)),
                        degrees(nodeCursor, RelationshipSelection.selection(LIKES, Direction.BOTH)));
            }
        }
    }

    @Test
    void allNodeScanGivesEachNodeToOneOfTheCursorsSharingIt() throws Exception {
        // A one-element array, so the lambda below can store the id.
        long[] lone = new long[1];
        // Created and deleted in separate commits, which leaves a freed id below the store's high
        // id that the scan must skip.
        commit((state, transaction) -> lone[0] = createNode(state, transaction));
        commit((state, transaction) -> state.nodeDoDelete(lone[0]));
        List<Long> seen = new ArrayList<>();
        var scan = reader.allNodeScan();
        try (var first = reader.allocateNodeCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE);
                var second = reader.allocateNodeCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE)) {
            // The two cursors take turns claiming batches of up to 10 from the same scan. The loop
            // stops once a full round gives neither cursor a batch.
            boolean more = true;
            while (more) {
                more = false;
                for (var cursor : List.of(first, second)) {
                    if (cursor.scanBatch(scan, 10)) {
                        more = true;
                        while (cursor.next()) {
                            seen.add(cursor.entityReference());
                        }
                    }
                }
            }
        }
        List<Long> expected = new ArrayList<>();
        // The expected list is every id below x1Store's high id except the deleted node.
        for (long node = 0; node < engine.stores().x1Store.getHighId(); node++) {
            if (node != lone[0]) {
                expected.add(node);
            }
        }
        // Sorting and comparing as a list also catches a node handed to both cursors, because it
        // would then appear twice.
        assertEquals(expected, seen.stream().sorted().toList());
    }

    @Test
    void relationshipScanFindsRelationshipsByLocalAndMappedIdUntilDeleted() throws Exception {
        // At least the MAPPED relationship must carry a mapped id, or the test would cover only
        // local ids.
        assertTrue(relationships.stream().anyMatch(relationship -> RelationshipId.isMapped(relationship[0])));
        try (var scan = reader.allocateRelationshipScanCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE);
                var properties = reader.allocatePropertyCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE)) {
            for (long[] relationship : relationships) {
                scan.single(relationship[0]);
                // The message names the id that failed, written by RelationshipId.toString.
                assertTrue(scan.next(), RelationshipId.toString(relationship[0]));
                // Both sides are in {id, source, type, target} order, the same layout as the
                // relationships list.
                assertArrayEquals(relationship, new long[] {
                    scan.entityReference(), scan.sourceNodeReference(), scan.type(), scan.targetNodeReference()});
                scan.properties(properties, PropertySelection.ALL_PROPERTIES);
                assertTrue(properties.next());
                assertEquals(Values.longValue(relationship[0]), properties.propertyValue());
                // single yields at most the one relationship, so a second next() must return
                // false.
                assertFalse(scan.next());
            }

            long[] mapped = relationships.getLast();
            // The first outgoing KNOWS of the dense node.
            long[] dense = relationships.get(5);
            // Both deletions go in one transaction, covering one mapped id and one relationship
            // stored in the dense part.
            commit((state, transaction) -> {
                for (long[] relationship : List.of(mapped, dense)) {
                    state.relationshipDoDelete(relationship[0], (int) relationship[2], relationship[1], relationship[3]);
                }
            });
            // Once deleted, neither relationship may be found by id, whichever way it is stored.
            for (long[] relationship : List.of(mapped, dense)) {
                scan.single(relationship[0]);
                assertFalse(scan.next());
            }
        }
    }

    /**
     * Counts the relationships of the selection, checking that each has the node at the end its
     * direction says.
     */
    private static int count(
            BlockNodeCursor nodeCursor, BlockRelationshipTraversalCursor traversal, int type, Direction direction) {
        // The selection narrows by type and direction; the loop then checks each returned
        // relationship against it.
        nodeCursor.relationships(traversal, RelationshipSelection.selection(type, direction));
        int count = 0;
        while (traversal.next()) {
            assertEquals(type, traversal.type());
            // The stored direction must fit the asked one: a loop stored as such must still match
            // OUTGOING, INCOMING or BOTH.
            var stored = traversal.currentDirection();
            assertTrue(stored.matches(direction));
            // For an incoming relationship the node is the target; for outgoing and loops it is
            // the source, and for a loop both ends are the node anyway.
            assertEquals(
                    nodeCursor.entityReference(),
                    stored == RelationshipDirection.INCOMING
                            ? traversal.targetNodeReference()
                            : traversal.sourceNodeReference());
            count++;
        }
        return count;
    }

    /**
     * Per type its outgoing, incoming and loop degree.
     */
    private static Map<Integer, List<Long>> degrees(BlockNodeCursor nodeCursor, RelationshipSelection selection) {
        // EagerDegrees collects every type in the selection at once, and findDegree then reads
        // each type's counts.
        var degrees = new EagerDegrees();
        nodeCursor.degrees(selection, degrees);
        // A TreeMap keeps the types in order, and equals compares by content, so Map.of in the
        // asserts matches it.
        Map<Integer, List<Long>> result = new TreeMap<>();
        for (int type : degrees.types()) {
            var degree = degrees.findDegree(type);
            result.put(type, List.of(degree.outgoing(), degree.incoming(), degree.loop()));
        }
        return result;
    }

    private static long createNode(TxState state, BlockStorageEngine.Transaction transaction) {
        long node = transaction.reserveNode();
        state.nodeDoCreate(node);
        return node;
    }

    private void createRelationship(
            TxState state, BlockStorageEngine.Transaction transaction, long source, int type, long target) {
        // The flags tell the engine whether each end was created in this same transaction; here
        // the state answers that.
        long relationship = transaction.reserveRelationship(
                source, target, type, state.nodeIsAddedInThisBatch(source), state.nodeIsAddedInThisBatch(target));
        state.relationshipDoCreate(relationship, type, source, target);
        // Kept in creation order, which the tests rely on when they pick relationships by index.
        relationships.add(new long[] {relationship, source, type, target});
    }

    /**
     * The changes of one commit, given both the state to write into and the transaction to reserve
     * ids from.
     */
    private interface Changes {
        void apply(TxState state, BlockStorageEngine.Transaction transaction);
    }

    /**
     * The transaction begins, the changes are written into a fresh state, it commits and closes; a
     * failed commit throws out of this method.
     */
    private void commit(Changes changes) throws Exception {
        try (var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
            var state = new TxState();
            changes.apply(state, transaction);
            transaction.commit(state);
        }
    }

}
