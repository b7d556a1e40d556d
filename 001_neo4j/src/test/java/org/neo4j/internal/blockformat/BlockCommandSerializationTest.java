/*
 * Every log format version writes the commands of a transaction and reads them back unchanged,
 * through the reader that the factory picks for the version the log names: node and relationship
 * commands of created, changed and deleted nodes and relationships, sparse and dense, with their
 * before images where the version keeps them, and token, schema and counts commands.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;
import org.neo4j.configuration.Config;
import org.neo4j.internal.blockformat.id.BlockTransactionIdSequenceProvider;
import org.neo4j.internal.schema.IndexPrototype;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.impl.api.state.TxState;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.StorageCommand;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.values.storable.Values;
import org.neo4j.wal.files.LogFiles;

class BlockCommandSerializationTest {
    private static final CursorContext CONTEXT = CursorContext.NULL_CONTEXT;
    @TempDir
    Path directory;

    /**
     * Runs once for each KernelVersion constant, each run with its own engine, log and directory.
     */
    @ParameterizedTest
    @EnumSource(KernelVersion.class)
    void everyVersionReadsBackTheCommandsItWrites(KernelVersion version) throws Exception {
        var fs = new DefaultFileSystemAbstraction();
        // The log is opened at the version under test, with the reader factory whose readers are
        // checked.
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(32L << 20));
                var log = LogFiles.open(fs, directory.resolve("logs"), BlockCommandReaderFactory.INSTANCE, version);
                var engine = new BlockStorageEngineFactory()
                        .create(fs, BlockDatabaseLayout.ofFlat(directory.resolve("db")), pageCache, Config.defaults(), scheduler, log)) {
            // Ids from the first transaction that the second refers to: 0 a, 1 b, 2 the dense
            // node, 3 the a to b relationship, 4 x, 5 the dense node's first relationship.
            long[] ids = new long[6];
            List<BlockCommand> created = commands(engine, version, (tx, updates) -> {
                long a = ids[0] = createNode(tx, updates);
                long b = ids[1] = createNode(tx, updates);
                long dense = ids[2] = createNode(tx, updates);
                tx.nodeDoAddLabel(0, a);
                tx.nodeDoSetProperty(a, 0, Values.stringValue("Ann"));
                tx.nodeDoSetProperty(b, 1, Values.longValue(1990));
                ids[3] = createRelationship(tx, updates, 0, a, b);
                tx.relationshipDoSetProperty(ids[3], 0, a, b, 2, Values.intValue(2020));
                long x = ids[4] = createNode(tx, updates);
                long y = createNode(tx, updates);
                // 1000 relationships from the dense node, alternating x and y, typed i % 3: i = 0
                // gives type 0 to x, i = 1 gives type 1 to y.
                for (int i = 0; i < 1000; i++) {
                    long other = i % 2 == 0 ? x : y;
                    long relationship = createRelationship(tx, updates, i % 3, dense, other);
                    tx.relationshipDoSetProperty(relationship, i % 3, dense, other, 1, Values.intValue(i));
                    // Only i = 0 stores its id, a type 0 relationship to x, which matches the
                    // type, start and end that the second transaction gives when deleting it.
                    ids[5] = i == 0 ? relationship : ids[5];
                }
            });
            // Read back before applying; the apply then puts the first transaction in the store,
            // so the second set of commands is built against stored records with before images.
            assertReadBack(log, version, created);
            apply(engine, log, version);

            List<BlockCommand> changed = commands(engine, version, (tx, updates) -> {
                // Token creations and an index rule, so the second transaction also carries token
                // and schema commands.
                tx.labelDoCreateForName("Person", false, 0);
                tx.propertyKeyDoCreateForName("name", false, 0);
                tx.relationshipTypeDoCreateForName("KNOWS", false, 0);
                tx.indexDoAdd(IndexPrototype.forSchema(SchemaDescriptors.forLabel(0, 0)).withName("names").materialise(1));
                tx.nodeDoRemoveLabel(0, ids[0]);
                tx.nodeDoAddLabel(1, ids[0]);
                tx.nodeDoSetProperty(ids[0], 0, Values.stringValue("Anne"));
                tx.relationshipDoDelete(ids[3], 0, ids[0], ids[1]);
                tx.nodeDoDelete(ids[1]);
                // Both ends exist in the store already, so the reservation is told that neither
                // end was added in this batch.
                tx.relationshipDoCreate(updates.reserveRelationship(ids[2], ids[0], 1, false, false), 1, ids[2], ids[0]);
                tx.relationshipDoCreate(updates.reserveRelationship(ids[2], ids[4], 2, false, false), 2, ids[2], ids[4]);
                tx.relationshipDoDelete(ids[5], 0, ids[2], ids[4]);
            });
            assertReadBack(log, version, changed);
        }
    }

    /**
     * Appends the commands to the log in the version's format and compares what the log reads
     * back: as they were, or without the parts that only later versions keep.
     */
    private static void assertReadBack(LogFiles log, KernelVersion version, List<BlockCommand> commands) throws Exception {
        // append returns the transaction's id, so the transactions after id - 1 begin with this
        // one.
        long transactionId = log.append(version, commands);
        var read = log.transactionsAfter(transactionId - 1).getFirst();
        assertEquals(version, read.kernelVersion());
        assertEquals(commands.size(), read.commands().size());
        for (int i = 0; i < commands.size(); i++) {
            BlockCommand expected = commands.get(i);
            StorageCommand actual = read.commands().get(i);
            // From V2025_11 on, a command must read back fully equal; older versions are only
            // compared on the parts they keep.
            assertTrue(
                    version.isAtLeast(KernelVersion.V2025_11)
                            ? expected.equals(actual)
                            : expected.equalsDisregardingFutureParts(actual),
                    () -> expected + "\nread back as\n" + actual);
        }
    }

    private static long createNode(TxState tx, GraphUpdates updates) {
        long node = updates.reserveNode();
        tx.nodeDoCreate(node);
        return node;
    }

    /**
     * The reservation is told whether each end was created in the same batch, taken from the
     * transaction state.
     */
    private static long createRelationship(TxState tx, GraphUpdates updates, int type, long start, long end) {
        long relationship = updates.reserveRelationship(
                start, end, type, tx.nodeIsAddedInThisBatch(start), tx.nodeIsAddedInThisBatch(end));
        tx.relationshipDoCreate(relationship, type, start, end);
        return relationship;
    }

    /**
     * Lets each scenario fill the transaction state and reserve ids through the same GraphUpdates
     * that later yields the commands.
     */
    private interface Changes {
        void apply(TxState tx, GraphUpdates updates);
    }

    /**
     * The commands of the changes, built in the version's format with before images.
     */
    private static List<BlockCommand> commands(BlockStorageEngine engine, KernelVersion version, Changes changes)
            throws Exception {
        Stores stores = engine.stores();
        List<BlockCommand> commands = new ArrayList<>();
        // The context takes the command reader for the version and the latest layout version that
        // version supports, so commands come out in that version's format.
        try (var cursors = new BlockCachedStoreCursors(stores, CONTEXT);
                var context = GraphUpdates.serializationContext(
                        BlockCommandReaderFactory.INSTANCE.get(version),
                        stores.layoutVersion().latestSupportedVersion(version),
                        stores,
                        Tombstones.NONE,
                        new CommitSerializationBuffers(stores),
                        cursors,
                        CONTEXT,
                        EmptyMemoryTracker.INSTANCE,
                        new BlockTransactionIdSequenceProvider(stores.idGeneratorSupplier),
                        true);
                var updates = new GraphUpdates(context, ResourceLocker.NO_LOCKS, null)) {
            // Order matters: the changes fill the state, accept replays the state into the
            // updates, and only then are the commands extracted.
            var tx = new TxState();
            changes.apply(tx, updates);
            tx.accept(updates);
            updates.extractCommands(commands);
        }
        return commands;
    }

    private static void apply(BlockStorageEngine engine, LogFiles log, KernelVersion version) throws Exception {
        // The last committed transaction is the one just appended; it is applied to the store in
        // INTERNAL mode.
        var transaction = log.transactionsAfter(log.lastCommittedTransactionId() - 1).getFirst();
        engine.apply(transaction.transactionId(), version, transaction.commands(), TransactionApplicationMode.INTERNAL);
    }
}
