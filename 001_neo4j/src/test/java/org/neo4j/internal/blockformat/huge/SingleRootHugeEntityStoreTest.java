/*
 * The huge entity store keeps an entity's offloaded properties and a node's labels, reads back the
 * selected ones in key order after changes and after a reopen, and tells which entities it holds.
 */
package org.neo4j.internal.blockformat.huge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.common.EmptyDependencyResolver;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockLayoutVersion_V1;
import org.neo4j.internal.blockformat.BlockOpenOptions;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.PropertyValueFormat;
import org.neo4j.internal.blockformat.TrackedReusableBlockByteBuffer;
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
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

/**
 * Writes a node's properties and labels through one updater, checkpoints, closes the store, then
 * opens a second store on the same file through the same page cache and reads the data back from
 * it. Keys are set out of order and some are removed again, so the reads check that the results
 * come back sorted by key and that removals hold after the reopen. The same id, 5, is also given a
 * relationship property, so that the node read stays apart from the relationship entry while the
 * entity visitor reports both. The helpers fix the entity and encoding: read always asks for node
 * 5 as a node, and encoded builds the value bytes that the store should hand back unchanged.
 */
class SingleRootHugeEntityStoreTest {
    private static final CursorContext CONTEXT = CursorContext.NULL_CONTEXT;
    /**
     * Used as both the node id and the relationship id, and also passed to the value format in
     * encoded; the visitor's expected text ends each entry with this 5.
     */
    private static final long NODE = 5;

    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();

    @TempDir
    Path directory;

    @Test
    void propertiesAndLabelsReadBackAfterChangesAndReopen() throws Exception {
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(8L << 20))) {
            // The updater's try block closes it before checkpoint is called, so the checkpoint
            // runs only after every change below has been handed over.
            try (var store = open(pageCache)) {
                try (var updater = store.updater(BlockFormatVersion.V1, CONTEXT)) {
                    // Keys go in as 9, 3, 7 so that reading back 3, 9 shows the order comes from
                    // the keys and not from insertion.
                    updater.setProperty(NODE, EntityType.NODE, 9, encoded(Values.stringValue("nine")));
                    updater.setProperty(NODE, EntityType.NODE, 3, encoded(Values.longValue(3)));
                    updater.setProperty(NODE, EntityType.NODE, 7, encoded(Values.booleanValue(true)));
                    // Same id, other entity type: this key 1 must not appear in the node read, yet
                    // it must give the relationship entry in the visit.
                    updater.setProperty(NODE, EntityType.RELATIONSHIP, 1, encoded(Values.longValue(1)));
                    // Key 7 is set and removed in the same updater, so neither the full read nor
                    // the selection of 7 and 9 may return it.
                    updater.removeProperty(NODE, EntityType.NODE, 7);
                    updater.addNodeLabel(NODE, 4);
                    updater.addNodeLabel(NODE, 2);
                    updater.addNodeLabel(NODE, 6);
                    // Label 6 is added and then removed, leaving labels 2 and 4, read back in
                    // ascending order.
                    updater.removeNodeLabel(NODE, 6);
                }
                store.checkpoint(PageCacheTracer.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, CONTEXT);
            }
            // A new store on the same file, so everything asserted below has to come from what the
            // checkpoint wrote.
            try (var store = open(pageCache)) {
                var properties = read(store, PropertySelection.ALL_PROPERTIES);
                assertArrayEquals(new int[] {3, 9}, properties.keys());
                assertArrayEquals(new Value[] {Values.longValue(3), Values.stringValue("nine")}, properties.values());
                // Index 1 is key 9; its raw bytes must equal a fresh encoding of the same value.
                assertEquals(encoded(Values.stringValue("nine")), properties.rawValues()[1]);
                assertArrayEquals(new int[] {9}, read(store, PropertySelection.onlyKeysSelection(7, 9)).keys());
                assertArrayEquals(new int[] {2, 4}, store.readNodeLabels(NODE, CONTEXT));
                assertTrue(store.hasNodeLabel(NODE, 4, CONTEXT));
                assertFalse(store.hasNodeLabel(NODE, 6, CONTEXT));
                // Id 6 was never written, so it has no node properties.
                assertFalse(store.hasProperties(NODE + 1, EntityType.NODE, CONTEXT));
                var entities = new StringBuilder();
                store.visitEntities(CONTEXT, new HugeEntityStore.HugeEntityVisitor() {
                    @Override
                    public void nodeProperties(long nodeId) {
                        entities.append(" node properties ").append(nodeId);
                    }

                    @Override
                    public void relationshipProperties(long relationshipId) {
                        entities.append(" relationship properties ").append(relationshipId);
                    }

                    @Override
                    public void nodeLabels(long nodeId) {
                        entities.append(" node labels ").append(nodeId);
                    }
                });
                // The visitor's calls are recorded in order: node properties, then relationship
                // properties, then node labels, each for id 5.
                assertEquals(" node properties 5 relationship properties 5 node labels 5", entities.toString());
            }
        }
    }

    /**
     * Each call builds a store over the same file, huge, in the temp directory; that shared path
     * is how the second open sees the first one's data.
     */
    private SingleRootHugeEntityStore open(PageCache pageCache) {
        return new SingleRootHugeEntityStore(
                pageCache,
                fs,
                new StoreFile(directory.resolve("huge")),
                RecoveryCleanupWorkCollector.immediate(),
                false,
                CursorContextFactory.NULL_CONTEXT_FACTORY,
                PageCacheTracer.NULL,
                Config.newBuilder().build(),
                "db",
                null,
                null,
                BlockOpenOptions.DEFAULT_OPEN_OPTIONS,
                BlockLayoutVersion_V1.INSTANCE,
                EmptyDependencyResolver.EMPTY_RESOLVER);
    }

    /**
     * Always reads node 5 as a node, with a new reusable buffer for each call.
     */
    private static HugeEntityStore.HugeProperties read(HugeEntityStore store, PropertySelection selection) {
        return store.readProperties(
                NODE, EntityType.NODE, selection, null, CONTEXT, true, new TrackedReusableBlockByteBuffer(EmptyMemoryTracker.INSTANCE));
    }

    /**
     * The format is prepared on the buffer before the value writes itself into it; the flipped
     * buffer is both what the updater stores and what the raw value read back is compared with.
     */
    private static BlockByteBuffer encoded(Value value) {
        var format = new PropertyValueFormat(NODE, EntityType.NODE, GraphUpdates.VersionCustomizations.SUPPORT_EVERYTHING);
        var buffer = BlockByteBuffer.allocate(64);
        format.prepare(buffer);
        value.writeTo(format);
        return buffer.flip();
    }
}
