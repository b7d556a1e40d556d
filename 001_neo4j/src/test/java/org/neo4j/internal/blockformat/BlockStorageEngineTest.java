/*
 * A transaction committed through the engine, with its tokens created through the engine's token
 * holders, is in the log and reads back through the engine's reader after the store is opened
 * again; one that the engine refuses gives back the ids it took; a node whose labels went to the
 * huge store and that has no properties reads back as having none.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.Config;
import org.neo4j.graphdb.Direction;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.state.TxState;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.values.storable.Float16Format;
import org.neo4j.values.storable.Values;
import org.neo4j.wal.files.LogFiles;

/**
 * Each test builds its own file system, scheduler, page cache and log under the temporary
 * directory and closes them with try-with-resources. Stores are written and read back only through
 * the engine and its factory.
 */
class BlockStorageEngineTest {
    /**
     * JUnit gives each test a fresh directory, so the "db" and "logs" folders under it never carry
     * data from one test into the next.
     */
    @TempDir
    Path directory;

    @Test
    void committedTransactionReadsBackThroughTheReader() throws Exception {
        var fs = new DefaultFileSystemAbstraction();
        // The store goes in "db" and the log in its sibling "logs"; the second half of the test
        // opens the same two paths again.
        var layout = BlockDatabaseLayout.ofFlat(directory.resolve("db"));
        var factory = new BlockStorageEngineFactory();
        // The ids are declared outside both try blocks so that the reopened engine can look up the
        // same node and relationship.
        long a;
        long b;
        long relationship;
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20))) {
            // Resources close in reverse order at the end of this block: the transaction, then the
            // engine, then the log. Both are shut before the second block opens the same files.
            try (var log = LogFiles.open(fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, KernelVersion.V2026_11);
                    var engine = factory.create(fs, layout, pageCache, Config.defaults(), scheduler, log);
                    var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
                var tokens = engine.tokenHolders();
                var state = new TxState();
                // Ids come from the engine's transaction before the TxState records anything about
                // them, so every change below names an id the engine has already handed out.
                a = transaction.reserveNode();
                b = transaction.reserveNode();
                state.nodeDoCreate(a);
                state.nodeDoCreate(b);
                // The token is created through the engine's token holders, not written into the
                // state. The reopened engine must still resolve "Person" to the same id, which the
                // read below checks.
                state.nodeDoAddLabel(tokens.labelTokens().getOrCreateId("Person"), a);
                state.nodeDoSetProperty(a, tokens.propertyKeyTokens().getOrCreateId("name"), Values.stringValue("Ann"));
                int knows = tokens.relationshipTypeTokens().getOrCreateId("KNOWS");
                // Both trailing flags are true because a and b are created in this same
                // transaction; the other tests pass state.nodeIsAddedInThisBatch for these flags.
                relationship = transaction.reserveRelationship(a, b, knows, true, true);
                state.relationshipDoCreate(relationship, knows, a, b);
                // transactionsAfter(transactionId - 1) starts just before this commit, so its
                // first entry is this transaction, and its command list must not be empty.
                long transactionId = transaction.commit(state);
                assertFalse(log.transactionsAfter(transactionId - 1).getFirst().commands().isEmpty());
            }
            // open instead of create, on the same layout and log path. Everything below therefore
            // reads what the first engine wrote and closed.
            try (var log = LogFiles.open(fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, KernelVersion.V2026_11);
                    var engine = factory.open(fs, layout, pageCache, Config.defaults(), scheduler, log);
                    var reader = engine.newReader();
                    var cursors = engine.createStorageCursors(CursorContext.NULL_CONTEXT);
                    var nodes = reader.allocateNodeCursor(CursorContext.NULL_CONTEXT, cursors, EmptyMemoryTracker.INSTANCE);
                    var properties =
                            reader.allocatePropertyCursor(CursorContext.NULL_CONTEXT, cursors, EmptyMemoryTracker.INSTANCE);
                    var relationships = reader.allocateRelationshipTraversalCursor(
                            CursorContext.NULL_CONTEXT, cursors, EmptyMemoryTracker.INSTANCE)) {
                var tokens = engine.tokenHolders();
                // single positions the cursor on one node; next must return true before labels or
                // properties can be read.
                nodes.single(a);
                assertTrue(nodes.next());
                assertArrayEquals(new int[] {tokens.labelTokens().getIdByName("Person")}, nodes.labels());
                nodes.properties(properties, PropertySelection.ALL_PROPERTIES);
                assertTrue(properties.next());
                assertEquals("name", tokens.propertyKeyGetName(properties.propertyKey()));
                assertEquals(Values.stringValue("Ann"), properties.propertyValue());
                // a has exactly one outgoing relationship, so one next() reaches it and its other
                // end must be b.
                nodes.relationships(relationships, RelationshipSelection.selection(Direction.OUTGOING));
                assertTrue(relationships.next());
                assertEquals(relationship, relationships.entityReference());
                assertEquals("KNOWS", tokens.relationshipTypeGetName(relationships.type()));
                assertEquals(b, relationships.neighbourNodeReference());
                // -1 for start label, type and end label counts every relationship; the store
                // holds only the one created above.
                assertEquals(1, reader.countsForRelationship(-1, -1, -1, CursorContext.NULL_CONTEXT));
            }
        }
    }

    @Test
    void refusedTransactionGivesBackTheIdsItTook() throws Exception {
        var fs = new DefaultFileSystemAbstraction();
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20));
                var log = LogFiles.open(fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, KernelVersion.V2026_11);
                var engine = new BlockStorageEngineFactory()
                        .create(fs, BlockDatabaseLayout.ofFlat(directory.resolve("db")), pageCache, Config.defaults(), scheduler, log)) {
            // The key is created before the transaction begins, so the token itself is not part of
            // what gets refused.
            int key = engine.tokenHolders().propertyKeyTokens().getOrCreateId("key");
            try (var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
                var state = new TxState();
                long node = transaction.reserveNode();
                state.nodeDoCreate(node);
                // The 37-character phrase repeated 9 times gives 333 characters. That is enough to
                // take an id in the big-value store before the commit fails, and the loop below
                // checks that store.
                state.nodeDoSetProperty(node, key, Values.stringValue("a long value for the big value store ".repeat(9)));
                state.nodeDoSetProperty(
                        node, key + 1, Values.uncheckedFloat16Vector(Float16Format.FLOAT16, new short[] {1}));
                // The kernel version has no float16 vectors.
                assertThrows(Exception.class, () -> transaction.commit(state));
            }
            // For each of the two stores, some id below its high id must be reported as not in
            // use, which means the ids the refused commit took were freed.
            for (var store : new BareBoneSingleFileStore[] {engine.stores().x1Store, engine.stores().bigPropertyValueStore}) {
                // The iterator covers the range [0, high id) and is closed by the try; hasNext
                // returning true means at least one id in that range was given back.
                try (var notUsed = store.idGenerator().notUsedIdsIterator(0, store.getHighId())) {
                    assertTrue(notUsed.hasNext(), store + " has its ids not given back");
                }
            }
        }
    }

    @Test
    void nodeWithHugeLabelsAndNoPropertiesHasNoProperties() throws Exception {
        var fs = new DefaultFileSystemAbstraction();
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20));
                var log = LogFiles.open(fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, KernelVersion.V2026_11);
                var engine = new BlockStorageEngineFactory()
                        .create(fs, BlockDatabaseLayout.ofFlat(directory.resolve("db")), pageCache, Config.defaults(), scheduler, log)) {
            long node;
            try (var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
                var state = new TxState();
                node = transaction.reserveNode();
                state.nodeDoCreate(node);
                // Spread-out label ids do not fit in the node's record, so they go to the huge store.
                for (int i = 0; i < 3000; i++) {
                    // The multiplier spreads the 3000 ids from 0 up to 2999 × 7919 = 23,749,081,
                    // all distinct.
                    state.nodeDoAddLabel(i * 7919, node);
                }
                transaction.commit(state);
            }
            try (var reader = engine.newReader();
                    var cursors = engine.createStorageCursors(CursorContext.NULL_CONTEXT);
                    var nodes = reader.allocateNodeCursor(CursorContext.NULL_CONTEXT, cursors, EmptyMemoryTracker.INSTANCE)) {
                nodes.single(node);
                assertTrue(nodes.next());
                // All 3000 labels must come back from the huge store, none lost or doubled.
                assertEquals(3000, nodes.labels().length);
                // The node must still report no properties, even though its record points
                // elsewhere for its labels.
                assertFalse(nodes.hasProperties());
            }
        }
    }
}
