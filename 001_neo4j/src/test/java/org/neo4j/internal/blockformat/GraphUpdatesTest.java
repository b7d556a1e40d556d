/*
 * Transactions go through GraphUpdates and the builders into commands, through the current log
 * format and back, and into the stores through the transaction applier; the graph is then read
 * through the cursors: relationships that outgrow a node's sparse record move to the dense store
 * and still read by type and direction, long values go to the big-value store and come back, a
 * node with relationships cannot be deleted, a changed or removed property leaves the others, and
 * the counts follow the labels of nodes with their relationships. Encoded relationship properties
 * that move to the huge store keep their values.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.id.BlockTransactionIdSequenceProvider;
import org.neo4j.internal.kernel.api.exceptions.DeletedNodeStillHasRelationshipsException;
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
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;
import org.neo4j.wal.files.LogFiles;

/**
 * Tests here do not commit through engine.beginTransaction. The commit helper builds the commands
 * itself with GraphUpdates, appends them to the log, and applies what the log reads back through
 * engine.apply.
 */
class GraphUpdatesTest {
    private static final KernelVersion VERSION = KernelVersion.V2026_11;
    private static final CursorContext CONTEXT = CursorContext.NULL_CONTEXT;
    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();
    private ThreadPoolJobScheduler scheduler;
    private PageCache pageCache;
    private LogFiles log;
    private BlockStorageEngine engine;

    @TempDir
    Path directory;

    /**
     * A fresh store and log for each test, closed again in reverse order after it.
     */
    @BeforeEach
    void createStore() throws Exception {
        scheduler = new ThreadPoolJobScheduler();
        pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20));
        log = LogFiles.open(fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, VERSION);
        engine = new BlockStorageEngineFactory()
                .create(fs, BlockDatabaseLayout.ofFlat(directory.resolve("db")), pageCache, Config.defaults(), scheduler, log);
    }

    @AfterEach
    void closeStore() throws Exception {
        engine.close();
        log.close();
        pageCache.close();
        scheduler.close();
    }

    @Test
    void relationshipsOutgrowingTheSparseRecordMoveToDenseAndReadByTypeAndDirection() throws Exception {
        // Node a gets 100 outgoing type-0 relationships and, from the first 50 of those
        // neighbours, 50 incoming type-1 relationships.
        long node = commit(tx -> {
            long a = tx.createNode();
            for (int i = 0; i < 100; i++) {
                long b = tx.createNode();
                tx.createRelationship(0, a, b);
                if (i < 50) {
                    tx.createRelationship(1, b, a);
                }
            }
            return a;
        });
        // After 150 relationships, type 0 at the node is still in the sparse record.
        assertFalse(relationships(node, 0, Direction.OUTGOING).dense);

        // 200 more outgoing type-0 relationships bring the total to 300, enough to move the type
        // to the dense store.
        commit(tx -> {
            for (int i = 0; i < 200; i++) {
                tx.createRelationship(0, node, tx.createNode());
            }
            return null;
        });

        Traversal outgoing = relationships(node, 0, Direction.OUTGOING);
        assertTrue(outgoing.dense);
        assertEquals(300, outgoing.properties.size());
        assertEquals(0, relationships(node, 0, Direction.INCOMING).properties.size());
        assertEquals(50, relationships(node, 1, Direction.INCOMING).properties.size());
        assertEquals(0, relationships(node, 1, Direction.OUTGOING).properties.size());
        // Type -1 selects every type: 300 outgoing type 0 plus 50 incoming type 1 gives 350.
        assertEquals(350, relationships(node, -1, Direction.BOTH).properties.size());
    }

    @Test
    void longValuesGoToTheBigValueStoreAndComeBack() throws Exception {
        // 38 characters repeated 40 times gives 1520 characters, far more than fits inline.
        Value string = Values.stringValue("a string longer than any inline value ".repeat(40));
        // 14 longs, so the array is also too big to stay inline.
        Value array = Values.longArray(new long[] {1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610});
        long[] ids = commit(tx -> {
            long a = tx.createNode();
            long b = tx.createNode();
            long relationship = tx.createRelationship(0, a, b);
            tx.state.nodeDoSetProperty(a, 1, string);
            tx.state.nodeDoSetProperty(a, 2, array);
            // Arguments are relationship id, type, start, end, key and value; the same long string
            // is also stored on the relationship.
            tx.state.relationshipDoSetProperty(relationship, 0, a, b, 1, string);
            return new long[] {a, relationship};
        });

        // A high id above 0 shows that at least one value was written to the big-value store.
        assertTrue(engine.stores().bigPropertyValueStore.getHighId() > 0);
        assertEquals(Map.of(1, string, 2, array), nodeProperties(ids[0]));
        // The relationship's properties are looked up by its id in the map that the traversal
        // builds.
        assertEquals(Map.of(1, string), relationships(ids[0], 0, Direction.OUTGOING).properties.get(ids[1]));
    }

    @Test
    void nodeWithRelationshipsCannotBeDeleted() throws Exception {
        long[] ids = commit(tx -> {
            long a = tx.createNode();
            long b = tx.createNode();
            return new long[] {a, b, tx.createRelationship(0, a, b)};
        });

        // The exception propagates out of commit before log.append, so nothing of the refused
        // transaction reaches the log or the stores.
        assertThrows(DeletedNodeStillHasRelationshipsException.class, () -> commit(tx -> {
            tx.state.nodeDoDelete(ids[0]);
            return null;
        }));

        // Deleting the relationship in the same transaction as the node is allowed.
        commit(tx -> {
            tx.state.relationshipDoDelete(ids[2], 0, ids[0], ids[1]);
            tx.state.nodeDoDelete(ids[0]);
            return null;
        });
        try (var cursors = new BlockCachedStoreCursors(engine.stores(), CONTEXT);
                var nodeCursor = cursorFactory().allocateNodeCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE)) {
            nodeCursor.single(ids[0]);
            assertFalse(nodeCursor.next());
        }
        // Node b must have nothing left in either direction.
        assertEquals(0, relationships(ids[1], -1, Direction.BOTH).properties.size());
    }

    @Test
    void changedThenRemovedPropertyLeavesTheOthers() throws Exception {
        Map<Integer, Value> properties = Map.of(1, Values.intValue(1), 2, Values.stringValue("two"), 3, Values.booleanValue(true));
        long[] ids = commit(tx -> {
            long a = tx.createNode();
            long b = tx.createNode();
            long relationship = tx.createRelationship(0, a, b);
            properties.forEach((key, value) -> {
                tx.state.nodeDoSetProperty(a, key, value);
                tx.state.relationshipDoSetProperty(relationship, 0, a, b, key, value);
            });
            return new long[] {a, b, relationship};
        });
        // Only key 2 changes, on both the node and the relationship.
        commit(tx -> {
            tx.state.nodeDoSetProperty(ids[0], 2, Values.stringValue("changed"));
            tx.state.relationshipDoSetProperty(ids[2], 0, ids[0], ids[1], 2, Values.stringValue("changed"));
            return null;
        });
        // Key 1 is removed; key 3 is never touched after the first commit.
        commit(tx -> {
            tx.state.nodeDoRemoveProperty(ids[0], 1);
            tx.state.relationshipDoRemoveProperty(ids[2], 0, ids[0], ids[1], 1);
            return null;
        });

        var expected = Map.of(2, Values.stringValue("changed"), 3, Values.booleanValue(true));
        assertEquals(expected, nodeProperties(ids[0]));
        // The relationship is read through its end node b, as an incoming relationship.
        assertEquals(expected, relationships(ids[1], 0, Direction.INCOMING).properties.get(ids[2]));
    }

    @Test
    void countsFollowLabelsOfNodesWithTheirRelationships() throws Exception {
        long[] ids = commit(tx -> {
            long a = tx.createNode();
            long b = tx.createNode();
            tx.state.nodeDoAddLabel(0, a);
            return new long[] {a, b, tx.createRelationship(5, a, b)};
        });
        // Two nodes, one with label 0; one type-5 relationship whose start has label 0 and whose
        // end has no label 1.
        assertCounts(2, 1, 0, 1, 1, 0);

        commit(tx -> {
            tx.state.nodeDoRemoveLabel(0, ids[0]);
            tx.state.nodeDoAddLabel(1, ids[1]);
            return null;
        });
        // Moving the labels moves the relationship counts with them: from-label-0 drops to 0 and
        // to-label-1 rises to 1.
        assertCounts(2, 0, 1, 1, 0, 1);

        commit(tx -> {
            tx.state.relationshipDoDelete(ids[2], 5, ids[0], ids[1]);
            tx.state.nodeDoDelete(ids[1]);
            return null;
        });
        // Only a remains, now without labels, so every count except the node total is 0.
        assertCounts(1, 0, 0, 0, 0, 0);
    }

    @Test
    void encodedRelationshipPropertiesTooManyToStayInlineKeepTheirValuesInTheHugeStore() throws Exception {
        long[] ids = commit(tx -> {
            long a = tx.createNode();
            long b = tx.createNode();
            return new long[] {a, b, tx.createRelationship(0, a, b)};
        });
        Map<Integer, Value> properties = new HashMap<>();
        // 70 keys, each with a string such as "value 7".
        for (int key = 0; key < 70; key++) {
            properties.put(key, Values.stringValue("value " + key));
        }
        commit(tx -> {
            // As an incremental import updates a relationship: with its values already encoded.
            var block = MutableProperties.empty(ids[2], EntityType.RELATIONSHIP);
            properties.forEach(block::addOrUpdate);
            // The 4096-byte buffer receives the whole encoded block of 70 properties.
            var encoded = BlockByteBuffer.allocate(4096);
            var stores = engine.stores();
            // noMutations is given the two stores a value might need outside the block.
            block.create(
                    encoded,
                    NonInlineStorageContext.noMutations(stores.bigPropertyValueStore, stores.vectorStores),
                    EmptyMemoryTracker.INSTANCE,
                    CONTEXT,
                    null,
                    tx.context.serialization().versionCustomizations());
            List<MutableProperties.Property> changes = new ArrayList<>();
            // flip turns the buffer from writing to reading, so the iterator starts at the first
            // encoded property.
            var iterator = MutableProperties.iterateProperties(encoded.flip());
            while (iterator.next()) {
                changes.add(iterator.property());
            }
            // The arguments name the relationship, its start a, its end b and type 0.
            var relationship = MutableRelationships.Relationship.update(ids[2], ids[0], ids[1], 0, true);
            relationship.updateProperties(changes);
            // One update command for each end node, a then b, each built by a fresh tracker
            // holding the same relationship.
            for (int i = 0; i < 2; i++) {
                var relationships = MutableRelationships.update();
                relationships.track(relationship);
                // Added straight to the command list; the commit helper then appends these
                // commands before the ones it pulls from the state.
                tx.commands.add(relationships.update(ids[i], tx.context));
            }
            return null;
        });

        // All 70 values must come back unchanged after the move to the huge store.
        assertEquals(properties, relationships(ids[0], 0, Direction.OUTGOING).properties.get(ids[2]));
    }

    /**
     * Nodes (all, label 0, label 1) and relationships of type 5 (all, from label 0, to label 1).
     */
    private void assertCounts(long nodes, long label0, long label1, long relationships, long from0, long to1) {
        var counts = engine.stores().countsStore;
        // -1 means any label or any type, so this is the total number of nodes.
        assertEquals(nodes, counts.nodeCount(-1, CONTEXT));
        assertEquals(label0, counts.nodeCount(0, CONTEXT));
        assertEquals(label1, counts.nodeCount(1, CONTEXT));
        assertEquals(relationships, counts.relationshipCount(-1, 5, -1, CONTEXT));
        assertEquals(from0, counts.relationshipCount(0, 5, -1, CONTEXT));
        assertEquals(to1, counts.relationshipCount(-1, 5, 1, CONTEXT));
    }

    /**
     * A transaction: its state, the engine side that reserves its ids, and the context and
     * commands for commands built by hand.
     */
    private record Transaction(
            TxState state, GraphUpdates updates, GraphUpdates.SerializationContext context, List<BlockCommand> commands) {
        /**
         * The id is reserved through GraphUpdates before the state records the node.
         */
        long createNode() {
            long node = updates.reserveNode();
            state.nodeDoCreate(node);
            return node;
        }

        long createRelationship(int type, long start, long end) {
            // Whether each end is new is asked of the state, so ends created in this transaction
            // are flagged.
            long relationship = updates.reserveRelationship(
                    start, end, type, state.nodeIsAddedInThisBatch(start), state.nodeIsAddedInThisBatch(end));
            state.relationshipDoCreate(relationship, type, start, end);
            return relationship;
        }
    }

    /**
     * Builds the commands of one transaction, appends them to the log in the format of the
     * version and applies what the log reads back.
     */
    private <T> T commit(Function<Transaction, T> changes) throws Exception {
        Stores stores = engine.stores();
        // Commands are built in the serialization that the log uses for VERSION.
        BlockCommandSerialization serialization = BlockCommandReaderFactory.INSTANCE.get(VERSION);
        List<BlockCommand> commands = new ArrayList<>();
        T result;
        // Cursors, context and updates are closed when this block ends, before the log append.
        try (var cursors = new BlockCachedStoreCursors(engine.stores(), CONTEXT);
                var context = GraphUpdates.serializationContext(
                        serialization,
                        stores.layoutVersion().latestSupportedVersion(VERSION),
                        stores,
                        Tombstones.NONE,
                        new CommitSerializationBuffers(stores),
                        cursors,
                        CONTEXT,
                        EmptyMemoryTracker.INSTANCE,
                        new BlockTransactionIdSequenceProvider(stores.idGeneratorSupplier),
                        false);
                var updates = new GraphUpdates(context, ResourceLocker.NO_LOCKS, null)) {
            var state = new TxState();
            // Commands built by hand go into the same list first, ahead of the ones extracted from
            // the state below.
            result = changes.apply(new Transaction(state, updates, context, commands));
            // The state is walked into GraphUpdates, and only then can extractCommands return the
            // finished commands.
            state.accept(updates);
            updates.extractCommands(commands);
        }
        // append returns the id of the new transaction in the log.
        long transactionId = log.append(VERSION, commands);
        // What gets applied is the commands read back from the log, not the in-memory list, so
        // every test also covers their write and read through the log format.
        engine.apply(
                transactionId,
                VERSION,
                log.transactionsAfter(transactionId - 1).getFirst().commands(),
                TransactionApplicationMode.INTERNAL);
        return result;
    }

    private BlockCursorFactory cursorFactory() {
        // A new factory for each call, with no error tracing and no access-pattern tracing.
        return new BlockCursorFactory(engine.stores(), InternalErrorTracer.NO_TRACER, CursorAccessPatternTracer.NO_TRACING);
    }

    private Map<Integer, Value> nodeProperties(long node) {
        try (var cursors = new BlockCachedStoreCursors(engine.stores(), CONTEXT);
                var nodeCursor = cursorFactory().allocateNodeCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE);
                var propertyCursor = cursorFactory().allocatePropertyCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE)) {
            nodeCursor.single(node);
            assertTrue(nodeCursor.next());
            nodeCursor.properties(propertyCursor, PropertySelection.ALL_PROPERTIES);
            return properties(propertyCursor);
        }
    }

    /**
     * Keys map to their values; the cursor must already be positioned on an entity's properties.
     */
    private static Map<Integer, Value> properties(BlockPropertyCursor propertyCursor) {
        Map<Integer, Value> properties = new HashMap<>();
        while (propertyCursor.next()) {
            properties.put(propertyCursor.propertyKey(), propertyCursor.propertyValue());
        }
        return properties;
    }

    private record Traversal(Map<Long, Map<Integer, Value>> properties, boolean dense) {}

    /**
     * The relationships of the node of the type (-1 for any) in the direction, by id with their
     * properties, and whether the type is dense at the node.
     */
    private Traversal relationships(long node, int type, Direction direction) {
        var selection = type == -1
                ? RelationshipSelection.selection(direction)
                : RelationshipSelection.selection(type, direction);
        try (var cursors = new BlockCachedStoreCursors(engine.stores(), CONTEXT);
                var nodeCursor = cursorFactory().allocateNodeCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE);
                var relationshipCursor =
                        cursorFactory().allocateRelationshipTraversalCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE);
                var propertyCursor = cursorFactory().allocatePropertyCursor(CONTEXT, cursors, EmptyMemoryTracker.INSTANCE)) {
            nodeCursor.single(node);
            assertTrue(nodeCursor.next());
            nodeCursor.relationships(relationshipCursor, selection, false);
            // Dense is reported only when a single type was asked for; with -1 it is always false.
            var traversal = new Traversal(new HashMap<>(), type != -1 && relationshipCursor.typeInDense(type));
            while (relationshipCursor.next()) {
                relationshipCursor.properties(propertyCursor, PropertySelection.ALL_PROPERTIES);
                // Relationships are keyed by id, so a test can pick out one relationship's
                // properties.
                traversal.properties.put(relationshipCursor.entityReference(), properties(propertyCursor));
            }
            return traversal;
        }
    }
}
