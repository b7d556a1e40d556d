/*
 * The dense store gives a dense node's relationships by type, direction and neighbour, and one
 * relationship by id, after inserts and deletes and after the store is reopened; a loop is seen in
 * both directions, and walks over a node visit all of its relationships.
 */
package org.neo4j.internal.blockformat.dense;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.common.EmptyDependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.graphdb.Direction;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockLayoutVersion_V1;
import org.neo4j.internal.blockformat.BlockOpenOptions;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.RelationshipId;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;

/**
 * Public, because open and insert are reused to build the dense store under the degree store
 * tests.
 */
public class SingleRootDenseRelationshipStoreTest {
    private static final CursorContext CONTEXT = CursorContext.NULL_CONTEXT;
    private static final long NODE = 10;

    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();

    @TempDir
    Path directory;

    @Test
    void relationshipsByTypeAndDirectionAfterInsertsAndDeletes() throws Exception {
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(8L << 20))) {
            try (var store = open(pageCache, directory)) {
                try (var updater = store.newUpdater(CONTEXT)) {
                    // Only relationship 100 carries property bytes, {1, 2, 3}. Its second insert,
                    // from node 20's side, makes node 20 a dense node as well.
                    insert(updater, 100, NODE, 1, 20, true, new byte[] {1, 2, 3});
                    insert(updater, 101, NODE, 1, 21, true, null);
                    insert(updater, 102, NODE, 1, 22, false, null);
                    insert(updater, 103, NODE, 2, 23, true, null);
                    insert(updater, 104, NODE, 1, NODE, true, null);
                    insert(updater, 100, 20, 1, NODE, false, null);
                    // The delete names the same node, type, neighbour and direction as the insert
                    // of 101, so 101 must be missing from every read that follows.
                    updater.deleteRelationship(RelationshipId.toCompact(101), NODE, 1, 21, true);
                }
                assertRelationships(store);
                store.checkpoint(PageCacheTracer.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, CONTEXT);
            }
            try (var store = open(pageCache, directory)) {
                assertRelationships(store);
            }
        }
    }

    /**
     * Every call opens the same "dense" file under the given directory, so a second call after
     * close reopens the data the first one wrote.
     */
    public static SingleRootDenseRelationshipStore open(PageCache pageCache, Path directory) {
        return new SingleRootDenseRelationshipStore(
                "db",
                pageCache,
                new DefaultFileSystemAbstraction(),
                new StoreFile(directory.resolve("dense")),
                RecoveryCleanupWorkCollector.immediate(),
                false,
                CursorContextFactory.NULL_CONTEXT_FACTORY,
                PageCacheTracer.NULL,
                Config.newBuilder().build(),
                CursorAccessPatternTracer.NO_TRACING,
                BlockOpenOptions.DEFAULT_OPEN_OPTIONS,
                BlockLayoutVersion_V1.INSTANCE,
                EmptyDependencyResolver.EMPTY_RESOLVER,
                true);
    }

    /**
     * Ids go through RelationshipId.toCompact, and null data becomes BlockByteBuffer.EMPTY. Every
     * insert uses format version V1.
     */
    public static void insert(
            DenseRelationshipUpdater updater, long id, long node, int type, long other, boolean outgoing, byte[] data) {
        updater.insertRelationship(
                RelationshipId.toCompact(id),
                node,
                type,
                other,
                outgoing,
                BlockFormatVersion.V1,
                data != null ? BlockByteBuffer.wrap(data) : BlockByteBuffer.EMPTY,
                false);
    }

    private static void assertRelationships(DenseRelationshipStore store) throws IOException {
        // Loop 104 appears in both outgoing and incoming reads; deleted 101 appears in neither.
        // Within a type the order is outgoing, then loop, then incoming.
        assertEquals(List.of("1 OUTGOING 20 #100", "1 LOOP 10 #104"), group(store, 1, Direction.OUTGOING, -1, false));
        assertEquals(List.of("1 LOOP 10 #104", "1 INCOMING 22 #102"), group(store, 1, Direction.INCOMING, -1, false));
        // With neighbour 22 and loops excluded, BOTH directions narrow down to relationship 102
        // alone.
        assertEquals(List.of("1 INCOMING 22 #102"), group(store, 1, Direction.BOTH, 22, true));
        // A type of -1 reads every type, ordered by type and then by direction.
        assertEquals(
                List.of("1 OUTGOING 20 #100", "1 LOOP 10 #104", "1 INCOMING 22 #102", "2 OUTGOING 23 #103"),
                group(store, -1, Direction.BOTH, -1, false));
        assertEquals(List.of("1 OUTGOING 20 #100", "2 OUTGOING 23 #103"), group(store, -1, Direction.OUTGOING, -1, true));
        assertEquals(List.of(), group(store, 2, Direction.INCOMING, -1, false));

        try (var cursor = store.allocateCursor(CONTEXT, EmptyMemoryTracker.INSTANCE)) {
            // The lookup names node, type, direction, neighbour and relationship id. Exactly one
            // relationship matches, so the second next returns false.
            store.getRelationship(cursor, NODE, 1, Direction.OUTGOING, 20, 100, true);
            assertTrue(cursor.next());
            assertTrue(cursor.hasProperties());
            var properties = cursor.getPropertiesBuffer();
            byte[] bytes = new byte[properties.remaining()];
            properties.get(bytes);
            assertArrayEquals(new byte[] {1, 2, 3}, bytes);
            assertFalse(cursor.next());
            // The same cursor is reused for deleted relationship 101, and it finds nothing.
            store.getRelationship(cursor, NODE, 1, Direction.OUTGOING, 21, 101, true);
            assertFalse(cursor.next());
        }

        List<Long> denseNodes = new ArrayList<>();
        // The visitor returns the negation of add, which is always false, so the visit is not
        // stopped and both dense nodes, 10 then 20, are collected.
        store.visitAllDenseNodes(CONTEXT, nodeId -> !denseNodes.add(nodeId));
        assertEquals(List.of(NODE, 20L), denseNodes);
        List<Long> visited = new ArrayList<>();
        assertFalse(store.visitAllRelationships(
                NODE, CONTEXT, (id, origin, type, other, direction, data, offloaded, keySize, valueSize) -> !visited.add(id)));
        assertEquals(List.of(100L, 104L, 102L, 103L), visited);
    }

    private static List<String> group(
            DenseRelationshipStore store, int type, Direction direction, long neighbour, boolean excludeLoops)
            throws IOException {
        List<String> relationships = new ArrayList<>();
        try (var cursor = store.allocateCursor(CONTEXT, EmptyMemoryTracker.INSTANCE)) {
            // Every row must have NODE as its origin, since the read is made from NODE's side; a
            // type or neighbour of -1 leaves that filter off.
            store.getRelationships(cursor, NODE, type, direction, neighbour, excludeLoops, false);
            while (cursor.next()) {
                assertEquals(NODE, cursor.originNodeId());
                relationships.add(cursor.type() + " " + cursor.direction() + " " + cursor.neighbourNodeId() + " #"
                        + cursor.relationshipId());
            }
        }
        return relationships;
    }
}
