/*
 * The consistency check, run as the host's check tool runs it through the engine factory, finds a
 * store built by transactions consistent, a last big value of one unit included, and finds the
 * faults written into such a store through the stores themselves: a relationship whose other side
 * is missing, a count that disagrees with the data and an index entry that points nowhere.
 */
package org.neo4j.internal.blockformat.consistency;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.Config;
import org.neo4j.consistency.checking.ConsistencyFlags;
import org.neo4j.consistency.report.ConsistencySummaryStatistics;
import org.neo4j.internal.blockformat.BlockCommandReaderFactory;
import org.neo4j.internal.blockformat.BlockDatabaseLayout;
import org.neo4j.internal.blockformat.BlockStorageEngine;
import org.neo4j.internal.blockformat.BlockStorageEngineFactory;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.IndexPrototype;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.kernel.impl.api.state.TxState;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.logging.Log;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate.ValueSupplier;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;
import org.neo4j.wal.files.LogFiles;

/**
 * Every test runs against the same store, built in setup: token ids, Ann and Bob, and a node with
 * 300 relationships. Each fault test then breaks one part of it directly.
 */
class BlockConsistencyCheckerTest {
    private static final KernelVersion VERSION = KernelVersion.V2026_11;
    private static final CursorContext CONTEXT = CursorContext.NULL_CONTEXT;
    /**
     * Labels, relationship types and property keys have separate id spaces, so PERSON, KNOWS and
     * NAME can all be 0. They are created with exactly these ids in the first commit of setup.
     */
    private static final int PERSON = 0;
    private static final int KNOWS = 0;
    private static final int NAME = 0;
    private static final int NICKNAME = 1;

    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();
    /**
     * Filled only by errorLog's error method. assertFound searches it, and the consistency
     * assertions add it to their failure messages.
     */
    private final List<String> errors = new ArrayList<>();
    private ThreadPoolJobScheduler scheduler;
    private PageCache pageCache;
    private LogFiles log;
    private BlockDatabaseLayout layout;
    private BlockStorageEngine engine;
    /**
     * Bob is known by Ann; the dense node knows three hundred others.
     */
    private long bob;
    /**
     * Ids are reserved by the engine inside commit, so the tests must read them from these fields
     * rather than assume fixed values.
     */
    private long dense;

    @TempDir
    Path directory;

    @BeforeEach
    void storeBuiltByTransactions() throws Exception {
        scheduler = new ThreadPoolJobScheduler();
        // A 32 MiB page cache (32 << 20 bytes), shared by the engine and the stores the tests
        // write to directly.
        pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20));
        log = LogFiles.open(fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, VERSION);
        layout = BlockDatabaseLayout.ofFlat(directory.resolve("db"));
        engine = new BlockStorageEngineFactory().create(fs, layout, pageCache, Config.defaults(), scheduler, log);
        // Tokens are committed in a transaction of their own, before any node or relationship uses
        // them.
        commit(tx -> {
            tx.state.labelDoCreateForName("Person", false, PERSON);
            tx.state.relationshipTypeDoCreateForName("KNOWS", false, KNOWS);
            tx.state.propertyKeyDoCreateForName("name", false, NAME);
            tx.state.propertyKeyDoCreateForName("nickname", false, NICKNAME);
        });
        commit(tx -> {
            long ann = tx.createPerson(Values.stringValue("Ann"));
            // Twenty copies of the phrase give a name too long to be stored inline with the node.
            bob = tx.createPerson(Values.stringValue("Bob, whose name is too long to stay inline ".repeat(20)));
            long relationship = tx.createRelationship(ann, bob);
            // The relationship property uses key NAME with the int value 2020.
            tx.state.relationshipDoSetProperty(relationship, KNOWS, ann, bob, NAME, Values.intValue(2020));
            dense = tx.createPerson(Values.stringValue("Dense"));
        });
        // Relationships that outgrow the sparse record move to the dense store.
        for (int i = 0; i < 3; i++) {
            commit(tx -> {
                for (int j = 0; j < 100; j++) {
                    tx.createRelationship(dense, tx.createPerson(Values.intValue(j)));
                }
            });
        }
    }

    @AfterEach
    void closeStore() throws Exception {
        // Resources are closed in the reverse order of setup, so the engine shuts down while the
        // log, page cache and scheduler it was built with are still open.
        engine.close();
        log.close();
        pageCache.close();
        scheduler.close();
    }

    @Test
    void storeBuiltByTransactionsIsConsistent() throws Exception {
        var summary = check();

        assertTrue(summary.isConsistent(), summary + String.join("\n", errors));
    }

    @Test
    void bigValueOfOneUnitWrittenLastIsChecked() throws Exception {
        // The value is 60 characters long and is committed after everything in setup, so it is the
        // last value the store writes.
        commit(tx -> tx.createPerson(Values.stringValue("qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNMqwertyui")));

        var summary = check();

        assertTrue(summary.isConsistent(), summary + String.join("\n", errors));
    }

    @Test
    void relationshipWhoseOtherSideIsMissing() throws Exception {
        // Bob's relationships part becomes a copy of one of a node without relationships.
        long[] lonely = new long[1];
        commit(tx -> lonely[0] = tx.createPerson(Values.stringValue("Lonely")));
        var x1Store = engine.stores().x1Store;
        try (PageCursor cursor = x1Store.openWriteCursor(CONTEXT)) {
            // Exactly one relationships record unit is copied from Lonely onto Bob, through the
            // same write cursor. Ann keeps her outgoing KNOWS, but Bob no longer has the incoming
            // side.
            byte[] relationships = new byte[x1Store.relationships.recordUnitSize()];
            x1Store.relationships.positionCursor(cursor, lonely[0]);
            cursor.getBytes(relationships);
            x1Store.relationships.positionCursor(cursor, bob);
            cursor.putBytes(relationships);
        }

        assertFalse(check().isConsistent());
        assertFound("The matching incoming RELATIONSHIP");
    }

    @Test
    void countThatDisagreesWithTheData() throws Exception {
        // The counts store alone now reports one Person more than the data holds. That makes 304
        // against the 303 nodes counted in setup.
        try (var updater = engine.stores().countsStore.updater(2, true, CONTEXT)) {
            updater.incrementNodeCount(PERSON, 1);
        }

        assertFalse(check().isConsistent());
        assertFound("The token `LABEL{'Person' id=0}` is used 303 times; however, the COUNTS store believes the count to be 304");
    }

    @Test
    void indexEntryThatPointsNowhere() throws Exception {
        // No node has a nickname, so any entry in this index is one that nothing in the data
        // supports. The index id comes from the schema store's own id generator.
        var index = IndexPrototype.forSchema(SchemaDescriptors.forLabel(PERSON, NICKNAME))
                .withName("nicknames")
                .materialise(engine.stores().schemaStore.idGenerator().nextId(CONTEXT));
        // The rule is written to the schema store so that the checker knows the index exists.
        engine.stores().schemaStore.writeRule(index, VERSION, CONTEXT);
        try (var indexes = new IndexProviderMap(layout.databaseDirectory())) {
            // The populator is closed before the online accessor is asked for, and nothing is ever
            // populated into it. The only entry is therefore the one added below.
            indexes.getPopulator(index).close(true);
            try (var updater = indexes.getOnlineAccessor(index).newUpdater()) {
                // The entry names node 1000 with the value "Nobody", a node id beyond any the
                // store has handed out.
                updater.process(LazyValueIndexEntryUpdate.add(
                        1000, index, new ValueSupplier[] {new ValueSupplier(() -> Values.stringValue("Nobody"))}));
            }
        }

        assertFalse(check().isConsistent());
        assertFound("referring to x1 NODE{id=1000}, which is larger than high ID");
    }

    private ConsistencySummaryStatistics check() throws Exception {
        // The checkpoint comes first, so the checker reads a store that holds every commit and
        // every direct write made before it.
        engine.checkpoint();
        var summary = new ConsistencySummaryStatistics();
        var factory = new BlockStorageEngineFactory();
        // The checker and the index map are closed once check returns. The returned summary and
        // the errors list hold everything the check found.
        try (var indexes = new IndexProviderMap(layout.databaseDirectory());
                var checker = factory.consistencyChecker(
                        engine, indexes, ConsistencyFlags.DEFAULT, errorLog(), summary, ProgressMonitorFactory.NONE, null)) {
            checker.check();
        }
        return summary;
    }

    private void assertFound(String error) {
        // The match is a substring match, so the expected text may be part of a longer error line.
        assertTrue(errors.stream().anyMatch(found -> found.contains(error)), error + " not in " + errors);
    }

    /**
     * Keeps the errors; the rest is dropped.
     */
    private Log errorLog() {
        // Only error messages are kept; debug, info and warn messages are ignored.
        return new Log() {
            @Override
            public void debug(String message) {}

            @Override
            public void debug(String format, Object... arguments) {}

            @Override
            public void info(String message) {}

            @Override
            public void warn(String message) {}

            @Override
            public void error(String message) {
                errors.add(message);
            }
        };
    }

    /**
     * The engine transaction reserves the ids, and the TxState records the changes made with them.
     * commit then applies that state.
     */
    private record Transaction(TxState state, BlockStorageEngine.Transaction transaction) {
        long createPerson(Value name) {
            long node = transaction.reserveNode();
            state.nodeDoCreate(node);
            state.nodeDoAddLabel(PERSON, node);
            state.nodeDoSetProperty(node, NAME, name);
            return node;
        }

        long createRelationship(long start, long end) {
            // The engine needs to know whether each endpoint was created in this same batch, so
            // the state is asked before the relationship is recorded.
            long relationship = transaction.reserveRelationship(
                    start, end, KNOWS, state.nodeIsAddedInThisBatch(start), state.nodeIsAddedInThisBatch(end));
            state.relationshipDoCreate(relationship, KNOWS, start, end);
            return relationship;
        }
    }

    private void commit(Consumer<Transaction> changes) throws Exception {
        // Each call uses a fresh TxState and commits it inside try-with-resources, so the
        // transaction is closed even when the changes throw.
        try (var transaction = engine.beginTransaction(ResourceLocker.NO_LOCKS, null)) {
            var state = new TxState();
            changes.accept(new Transaction(state, transaction));
            transaction.commit(state);
        }
    }
}
