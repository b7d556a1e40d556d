/*
 * The degrees store adds up the degree changes of committed transactions per (node, type,
 * direction), keeps them across a reopen, and when its file is new, or reverse recovery left degrees
 * it could not undo, rebuilds the degrees from the dense store at start.
 */
package org.neo4j.internal.blockformat.counts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.neo4j.storageengine.api.RelationshipDirection.LOOP;
import static org.neo4j.storageengine.api.RelationshipDirection.OUTGOING;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.collection.Dependencies;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.blockformat.BlockOpenOptions;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.blockformat.counts.BlockDegree.OffloadedDegree;
import org.neo4j.internal.blockformat.dense.DenseRelationshipStore;
import org.neo4j.internal.blockformat.dense.SingleRootDenseRelationshipStoreTest;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.impl.muninn.VersionStorage;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.recovery.RecoveryStartupChecker;
import org.neo4j.logging.NullLogProvider;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.monitoring.DatabaseHealth;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.util.EagerDegrees;

/**
 * The degree stores here share one dense store per test. Each is built by create and, when opened
 * through open, started; every test runs in its own temp directory.
 */
class BlockVersionedDegreeStoreTest {
    private static final long NODE = 10;

    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();
    /**
     * Starts at 1 and is advanced by commit after each transaction closes. The context factory in
     * the first test reads it for the last closed transaction id.
     */
    private final AtomicLong lastClosedTransaction = new AtomicLong(1);

    @TempDir
    Path directory;

    @Test
    void degreesOfADenseNodeAddUpAcrossUpdates() throws Exception {
        // Reads from this factory use whatever lastClosedTransaction holds at that moment, so
        // commit must advance it before degreesOf is called.
        var contextFactory = new CursorContextFactory(PageCacheTracer.NULL, lastClosedTransaction::get);
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(8L << 20));
                var dense = SingleRootDenseRelationshipStoreTest.open(pageCache, directory)) {
            try (var degrees = open(pageCache, scheduler, dense, contextFactory)) {
                // Transaction 2 gives type 1 three outgoing, and gives type 2 outgoing 1, incoming
                // 2 and loop 0. Transaction 3 then takes one outgoing from type 1 and adds a loop,
                // which leaves type 1 at 2/0/1.
                commit(degrees, contextFactory, 2, updater -> {
                    updater.increment(NODE, 1, OUTGOING, 3);
                    updater.incrementAll(NODE, 2, 1, 2, 0);
                });
                commit(degrees, contextFactory, 3, updater -> {
                    updater.increment(NODE, 1, OUTGOING, -1);
                    updater.increment(NODE, 1, LOOP, 1);
                });
                assertEquals("1:2/0/1 2:1/2/0", degreesOf(degrees, NODE, contextFactory));
                degrees.checkpoint(PageCacheTracer.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, CursorContext.NULL_CONTEXT);
            }
            try (var degrees = open(pageCache, scheduler, dense, contextFactory)) {
                assertEquals("1:2/0/1 2:1/2/0", degreesOf(degrees, NODE, contextFactory));
            }
        }
    }

    @Test
    void newDegreesStoreRebuildsDegreesFromDenseStore() throws Exception {
        var contextFactory = CursorContextFactory.NULL_CONTEXT_FACTORY;
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(8L << 20));
                var dense = SingleRootDenseRelationshipStoreTest.open(pageCache, directory)) {
            // Node 10 gets type 1 relationships outgoing to 20 and 21, incoming from 22 and a
            // loop, plus one outgoing type 2 relationship. Id 100 is also inserted from node 20's
            // side as incoming.
            try (var updater = dense.newUpdater(CursorContext.NULL_CONTEXT)) {
                SingleRootDenseRelationshipStoreTest.insert(updater, 100, NODE, 1, 20, true, null);
                SingleRootDenseRelationshipStoreTest.insert(updater, 101, NODE, 1, 21, true, null);
                SingleRootDenseRelationshipStoreTest.insert(updater, 102, NODE, 1, 22, false, null);
                SingleRootDenseRelationshipStoreTest.insert(updater, 103, NODE, 1, NODE, true, null);
                SingleRootDenseRelationshipStoreTest.insert(updater, 104, NODE, 2, 23, true, null);
                SingleRootDenseRelationshipStoreTest.insert(updater, 100, 20, 1, NODE, false, null);
            }
            // Nothing has written a degrees file in this directory, so start rebuilds from the
            // dense store. Type 1 becomes 2 outgoing, 1 incoming and 1 loop, and node 20 gets 1
            // incoming.
            try (var degrees = open(pageCache, scheduler, dense, contextFactory)) {
                assertEquals("1:2/1/1 2:1/0/0", degreesOf(degrees, NODE, contextFactory));
                assertEquals("1:0/1/0", degreesOf(degrees, 20, contextFactory));
            }
        }
    }

    /**
     * Degrees that reverse recovery cannot undo, with no relationships left in the dense store: one
     * is rebuilt on its own, 10_002 turn into a full rebuild. Either way none stays in the tree.
     */
    @Test
    void degreesLeftBrokenByReverseRecoveryAreRebuiltToZero() throws Exception {
        var contextFactory = CursorContextFactory.NULL_CONTEXT_FACTORY;
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(8L << 20));
                var dense = SingleRootDenseRelationshipStoreTest.open(pageCache, directory)) {
            // Each round deletes the degrees file and starts over, so the 10_002 round does not
            // see entries left by the round before it.
            for (int broken : new int[] {1, 10_002}) {
                Files.deleteIfExists(directory.resolve("degrees"));
                try (var degrees = open(pageCache, scheduler, dense, contextFactory);
                        var writer = degrees.tree().writer(CursorContext.NULL_CONTEXT)) {
                    // The entries are written straight into the tree for nodes 0 up to broken
                    // minus 1, type 1 outgoing. The dense store holds no relationships, so a
                    // rebuild can only produce zero.
                    for (int node = 0; node < broken; node++) {
                        writer.put(
                                new BlockDegreeKey(node, 1, OUTGOING),
                                DegreeSerialization.serialize(new OffloadedDegree(4, 2, 0), new TreeDegreeValue()));
                    }
                }
                try (var degrees = create(pageCache, scheduler, dense, contextFactory)) {
                    for (int node = 0; node < broken; node++) {
                        // A separate updater is opened and closed for each node, all with
                        // transaction id 3.
                        try (var updater = degrees.reverseRecoveryUpdater(3, CursorContext.NULL_CONTEXT)) {
                            updater.increment(node, 1, OUTGOING, 1);
                        }
                    }
                    degrees.start(CursorContext.NULL_CONTEXT, EmptyMemoryTracker.INSTANCE);
                    // The lowest and highest keys together cover the whole tree, so any entry left
                    // over would make next return true.
                    var layout = new BlockDegreeLayout();
                    var min = layout.newKey();
                    var max = layout.newKey();
                    layout.initializeAsLowest(min);
                    layout.initializeAsHighest(max);
                    try (var seeker = degrees.tree().seek(min, max, CursorContext.NULL_CONTEXT)) {
                        assertFalse(seeker.next(), broken + " broken degrees");
                    }
                }
            }
        }
    }

    private BlockVersionedDegreeStore open(
            PageCache pageCache, JobScheduler scheduler, DenseRelationshipStore dense, CursorContextFactory contextFactory)
            throws IOException {
        // create followed by start, with a context opened just for start. The caller owns the
        // returned store and must close it.
        var store = create(pageCache, scheduler, dense, contextFactory);
        try (var cursorContext = contextFactory.create("start")) {
            store.start(cursorContext, EmptyMemoryTracker.INSTANCE);
        }
        return store;
    }

    private BlockVersionedDegreeStore create(
            PageCache pageCache, JobScheduler scheduler, DenseRelationshipStore dense, CursorContextFactory contextFactory) {
        // Degree rebuilds read from the given dense store through Stores.degreesFrom. Every store
        // in a test uses the same "degrees" file in the temp directory.
        return new BlockVersionedDegreeStore(
                pageCache,
                new StoreFile(directory.resolve("degrees")),
                fs,
                RecoveryCleanupWorkCollector.immediate(),
                Stores.degreesFrom(dense),
                false,
                contextFactory,
                PageCacheTracer.NULL,
                "db",
                NullLogProvider.getInstance(),
                BlockOpenOptions.DEFAULT_OPEN_OPTIONS,
                Dependencies.dependenciesOf(VersionStorage.EMPTY_STORAGE),
                new DatabaseHealth(),
                scheduler,
                1L << 20,
                RecoveryStartupChecker.EMPTY_CHECKER);
    }

    private void commit(
            BlockRelationshipDegreesStore degrees,
            CursorContextFactory contextFactory,
            long transactionId,
            Consumer<BlockDegreeUpdater> changes) {
        // The version context is set to write as transactionId before the updater, which opens
        // with the same id, makes its changes.
        try (var cursorContext = contextFactory.create("commit")) {
            cursorContext.getVersionContext().initWrite(transactionId);
            try (var updater = degrees.updater(transactionId, true, cursorContext)) {
                changes.accept(updater);
            }
        }
        // The id is published only after the updater has closed. Reads made later will then
        // include this transaction.
        lastClosedTransaction.set(transactionId);
    }

    /**
     * The node's degrees as "type:outgoing/incoming/loop", by type.
     */
    private static String degreesOf(BlockRelationshipDegreesStore degrees, long nodeId, CursorContextFactory contextFactory) {
        var eager = new EagerDegrees();
        try (var cursorContext = contextFactory.create("read")) {
            degrees.degrees(nodeId, eager, cursorContext);
        }
        // The types are sorted, so the text is ordered by ascending type whatever order
        // EagerDegrees keeps them in.
        int[] types = eager.types();
        Arrays.sort(types);
        var result = new StringBuilder();
        for (int type : types) {
            var degree = eager.findDegree(type);
            // The separator goes only between entries, so a node with no degrees gives an empty
            // string.
            result.append(result.isEmpty() ? "" : " ")
                    .append(type).append(':').append(degree.outgoing()).append('/').append(degree.incoming())
                    .append('/').append(degree.loop());
        }
        return result.toString();
    }
}
