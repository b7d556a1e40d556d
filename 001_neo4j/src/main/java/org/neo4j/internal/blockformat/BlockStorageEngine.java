/*
 * The engine over one block-format database, as the factory hands it to the host: the stores,
 * started, with their tokens and schema rules loaded. Reads go through the readers and store
 * cursors it hands out. A transaction of the host reserves the ids of the nodes and relationships
 * it creates through the engine; at commit the engine takes the locks the relationship changes
 * need, turns the host's transaction state into commands through GraphUpdates, appends them to
 * the host's log in the current format and applies them to the stores, the id generators and the
 * host's indexes. A token missing from the token holders is created in a transaction of its own.
 * An index a transaction creates is filled from the stored entities, one it drops loses its file.
 * The commands carry the before images of what they change, so that a reverse mode can undo them.
 * An engine opened for recovery applies, through the prefetching applier first, the transactions
 * of the log that the stores do not hold, or undoes transactions, before its stores start.
 * Checkpointing flushes the stores and records in the log the last transaction they hold. Closing
 * checkpoints, unless the stores are read-only, and closes the stores.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.common.Subject;
import org.neo4j.internal.blockformat.metadata.GBPTreeTokenStore;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.internal.schema.SchemaState;
import org.neo4j.internal.schema.StorageEngineIndexingBehaviour;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.prefetch.PagePrefetcher;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.database.MetadataCache;
import org.neo4j.kernel.impl.api.index.IndexPopulation;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.lock.LockTracer;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.storageengine.api.IndexUpdateListener;
import org.neo4j.storageengine.api.IndexUpdatesListener;
import org.neo4j.storageengine.api.ReadableStorageEngine;
import org.neo4j.storageengine.api.StorageCommand;
import org.neo4j.storageengine.api.StorageEngineCharacteristics;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.api.txstate.ReadableTransactionState;
import org.neo4j.storageengine.util.IdUpdateListener;
import org.neo4j.token.RegisteringCreatingTokenHolder;
import org.neo4j.token.TokenHolders;
import org.neo4j.token.api.NamedToken;
import org.neo4j.token.api.TokenHolder;
import org.neo4j.wal.files.LogFiles;

public class BlockStorageEngine implements ReadableStorageEngine, AutoCloseable {
    private final Stores stores;
    private final LogFiles log;
    private final IndexProviderMap indexes;
    private final TokenHolders tokenHolders;
    private final MetadataCache metadataCache;
    private final ZeroRelationshipDegreesLatches zeroDegreesLatches = new ZeroRelationshipDegreesLatches();
    private boolean started;
    /**
     * The last transaction the stores hold: at first the log's last checkpoint.
     */
    private long closedTransactionId;
    /**
     * The host's schema state: the example host computes nothing from the schema.
     */
    private final SchemaState schemaState = () -> {};
    private final IndexUpdateListener indexChanges = new IndexUpdateListener() {
        @Override
        public void createIndexes(Subject subject, CursorContext cursorContext, IndexDescriptor... created) {
            new IndexPopulation(indexes, BlockStorageEngine.this, stores.memoryTracker)
                    .populate(List.of(created), cursorContext, new IndexPopulation.Listener() {
                        @Override
                        public void progress(IndexDescriptor index, float delta) {}

                        @Override
                        public void failed(IndexDescriptor index, String reason) {}
                    });
        }

        @Override
        public void activateIndex(IndexDescriptor index) {}

        @Override
        public void dropIndex(IndexDescriptor index) {
            indexes.drop(index);
        }
    };

    BlockStorageEngine(Stores stores, LogFiles log, boolean started) {
        this.stores = stores;
        this.log = log;
        this.started = started;
        this.closedTransactionId = log.lastCheckpointedTransactionId();
        this.indexes = new IndexProviderMap(stores.databaseLayout.databaseDirectory());
        this.metadataCache = new MetadataCache(log.kernelVersion());
        try (var cursorContext = stores.contextFactory.create("Load tokens")) {
            this.tokenHolders = new TokenHolders(
                    tokenHolder(stores.propertyKeyTokenStore, "PropertyKey", cursorContext),
                    tokenHolder(stores.labelTokenStore, "Label", cursorContext),
                    tokenHolder(stores.relationshipTypeTokenStore, "RelationshipType", cursorContext));
        }
    }

    private TokenHolder tokenHolder(GBPTreeTokenStore store, String tokenType, CursorContext cursorContext) {
        var holder = new RegisteringCreatingTokenHolder((name, internal) -> createToken(store, name, internal), tokenType);
        holder.setInitialTokens(store.loadTokens(cursorContext));
        return holder;
    }

    /**
     * Commits the new token with the next id of its store; applying it registers it in its holder.
     */
    private int createToken(GBPTreeTokenStore store, String name, boolean internal) {
        try (var cursorContext = stores.contextFactory.create("Create token")) {
            var token = new NamedToken(name, (int) store.idGenerator().nextId(cursorContext), internal);
            var serialization = BlockCommandReaderFactory.INSTANCE.get(log.kernelVersion());
            commit(List.of(
                    switch (store.tokenType) {
                        case LABEL -> BlockCommand.LabelToken.create(serialization, token, stores.memoryTracker);
                        case RELATIONSHIP_TYPE ->
                            BlockCommand.RelationshipTypeToken.create(serialization, token, stores.memoryTracker);
                        case PROPERTY_KEY -> BlockCommand.PropertyKeyToken.create(serialization, token, stores.memoryTracker);
                    }));
            return token.id();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to create the token " + name, e);
        }
    }

    public Stores stores() {
        return stores;
    }

    public TokenHolders tokenHolders() {
        return tokenHolders;
    }

    public SchemaCache schemaCache() {
        return stores.schemaCache;
    }

    @Override
    public BlockStorageReader newReader() {
        return new BlockStorageReader(
                stores,
                InternalErrorTracer.NO_TRACER,
                CursorAccessPatternTracer.NO_TRACING,
                tokenHolders,
                stores.contextFactory);
    }

    /**
     * The page cursors of one reader or writer, which its cursors share.
     */
    @Override
    public StoreCursors createStorageCursors(CursorContext cursorContext) {
        return new BlockCachedStoreCursors(stores, cursorContext);
    }

    @Override
    public StorageEngineIndexingBehaviour indexingBehaviour() {
        return stores.indexingBehaviour;
    }

    @Override
    public ImmutableSet<OpenOption> getOpenOptions() {
        return stores.openOptions;
    }

    @Override
    public StorageEngineCharacteristics characteristics() {
        return stores.characteristics;
    }

    /**
     * A transaction of the host, which holds the locks it takes.
     */
    public Transaction beginTransaction(ResourceLocker locks, LockTracer lockTracer) {
        return new Transaction(locks, lockTracer);
    }

    /**
     * Appends the commands to the log as the next transaction and applies them.
     */
    private long commit(List<? extends StorageCommand> commands) throws Exception {
        KernelVersion kernelVersion = log.kernelVersion();
        long transactionId = log.append(kernelVersion, commands);
        apply(transactionId, kernelVersion, commands, TransactionApplicationMode.INTERNAL);
        return transactionId;
    }

    /**
     * Applies transactions read back from the log in the mode: RECOVERY replays them in order, a
     * reverse mode undoes them newest first, each from the before images of its commands. The
     * pages the commands touch are handed to the prefetcher first. Recovery modes are for an engine
     * opened for recovery, before it starts.
     */
    public void apply(
            List<LogFiles.CommittedTransaction> transactions, TransactionApplicationMode mode, PagePrefetcher prefetcher)
            throws Exception {
        try (var prefetching = new BlockPrefetchingTransactionApplier(prefetcher, stores)) {
            for (var transaction : transactions) {
                for (var command : transaction.commands()) {
                    prefetching.visit(command);
                }
            }
        }
        for (var transaction : mode.isReverseStep() ? transactions.reversed() : transactions) {
            apply(transaction.transactionId(), transaction.kernelVersion(), transaction.commands(), mode);
        }
    }

    /**
     * Starts the stores of an engine opened for recovery, once it is done: the degrees that
     * reverse recovery could not undo are rebuilt.
     */
    public void start() throws IOException {
        stores.start();
        started = true;
    }

    /**
     * Applies the commands of one transaction, writing as that transaction, then releases the ids
     * it deleted for reuse. Reverse steps, and every step before the stores start, take the
     * multi-version paths of the applier: its undo from before images, and the counts and degrees
     * updaters of their mode.
     */
    void apply(
            long transactionId,
            KernelVersion kernelVersion,
            List<? extends StorageCommand> commands,
            TransactionApplicationMode mode)
            throws Exception {
        try (var cursorContext = stores.contextFactory.create("Apply transaction");
                var storeCursors = createStorageCursors(cursorContext)) {
            cursorContext.getVersionContext().initWrite(transactionId);
            try (var applier = new BlockTransactionApplier(
                    stores,
                    kernelVersion,
                    schemaState,
                    indexChanges,
                    tokenHolders,
                    mode,
                    context -> IdUpdateListener.DIRECT,
                    this::indexUpdates,
                    cursorContext,
                    storeCursors,
                    stores.memoryTracker,
                    zeroDegreesLatches,
                    metadataCache,
                    Subject.AUTH_DISABLED,
                    !started || mode.isReverseStep())) {
                applier.beginTx(transactionId, transactionId, true);
                for (var command : commands) {
                    applier.visit(command);
                }
            }
            closedTransactionId = mode.isReverseStep() ? transactionId - 1 : transactionId;
            stores.idGeneratorSupplier.visit(idGenerator -> idGenerator.maintenance(cursorContext));
        }
    }

    /**
     * The index updates of one applied transaction, written to the host's indexes when the
     * applier closes the batch.
     */
    private IndexUpdatesListener indexUpdates(CursorContext cursorContext) {
        List<IndexEntryUpdate> updates = new ArrayList<>();
        return new IndexUpdatesListener() {
            @Override
            public void indexUpdate(IndexEntryUpdate update) {
                updates.add(update);
            }

            @Override
            public void applyAsync() {}

            @Override
            public void close() {
                for (var update : updates) {
                    try (var updater = indexes.getOnlineAccessor(update.indexKey()).newUpdater()) {
                        updater.process(update);
                    }
                }
            }
        };
    }

    public void checkpoint() throws IOException {
        long transactionId = closedTransactionId;
        try (var cursorContext = stores.contextFactory.create("Checkpoint")) {
            stores.checkpoint(DatabaseFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext);
        }
        log.checkpoint(transactionId);
    }

    @Override
    public void close() {
        try (stores;
                indexes) {
            if (!stores.readOnly) {
                checkpoint();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One transaction of the host. While it runs it reserves the ids of the nodes and
     * relationships it creates, local relationship ids under the transaction's locks. Its commit
     * takes the locks its relationship changes need, makes the commands of its state, appends them
     * to the log and applies them. Ending without its commands made, refused or not committed,
     * it gives back the ids its id sequences handed out, as deleted ones.
     */
    public final class Transaction implements AutoCloseable {
        private final ResourceLocker locks;
        private final LockTracer lockTracer;
        private final CursorContext cursorContext;
        private final StoreCursors storeCursors;
        private final GraphUpdates.SerializationContext context;
        private final GraphUpdates updates;
        /**
         * Gives back to their generators the ids that the transaction's id sequences handed out.
         */
        private final List<Runnable> givingBackTakenIds = new ArrayList<>();
        private boolean commandsMade;

        private Transaction(ResourceLocker locks, LockTracer lockTracer) {
            this.locks = locks;
            this.lockTracer = lockTracer;
            KernelVersion kernelVersion = log.kernelVersion();
            this.cursorContext = stores.contextFactory.create("Transaction");
            this.storeCursors = createStorageCursors(cursorContext);
            this.context = GraphUpdates.serializationContext(
                    BlockCommandReaderFactory.INSTANCE.get(kernelVersion),
                    stores.layoutVersion().latestSupportedVersion(kernelVersion),
                    stores,
                    Tombstones.NONE,
                    new CommitSerializationBuffers(stores),
                    storeCursors,
                    cursorContext,
                    stores.memoryTracker,
                    idType -> givenBackUnlessCommitted(stores.idGeneratorSupplier.get(idType)),
                    true);
            this.updates = new GraphUpdates(context, locks, lockTracer);
        }

        public long reserveNode() {
            return updates.reserveNode();
        }

        /**
         * The id of a schema rule the transaction creates.
         */
        public long reserveSchemaRule() {
            return stores.schemaStore.idGenerator().nextId(cursorContext);
        }

        public long reserveRelationship(
                long startNode, long endNode, int type, boolean startNodeAddedInTx, boolean endNodeAddedInTx) {
            return updates.reserveRelationship(startNode, endNode, type, startNodeAddedInTx, endNodeAddedInTx);
        }

        /**
         * Commits the changes of the state and returns the id of the transaction.
         */
        public long commit(ReadableTransactionState state) throws Exception {
            return BlockStorageEngine.this.commit(createCommands(state));
        }

        /**
         * The commands of the changes of the state, once the locks its relationship changes need
         * are taken, for a host that appends them to its log itself; commit also applies them.
         */
        public List<BlockCommand> createCommands(ReadableTransactionState state) throws Exception {
            try (var lockHelper = new LockHelper(stores, locks, storeCursors, lockTracer, stores.memoryTracker)) {
                state.accept(lockHelper);
            }
            state.accept(updates);
            List<BlockCommand> commands = new ArrayList<>();
            updates.extractCommands(commands);
            commandsMade = true;
            return commands;
        }

        /**
         * An id sequence of the generator whose ids are taken back when the transaction ends
         * without making its commands.
         */
        private IdSequence givenBackUnlessCommitted(IdGenerator generator) {
            return new IdSequence() {
                @Override
                public long nextId(CursorContext cursorContext) {
                    return taken(generator, generator.nextId(cursorContext), 1);
                }

                @Override
                public ConsecutiveId nextConsecutiveIdRange(int numberOfIds, int flags, CursorContext cursorContext) {
                    var ids = generator.nextConsecutiveIdRange(numberOfIds, flags, cursorContext);
                    taken(generator, ids.id(), ids.numberOfIds());
                    return ids;
                }
            };
        }

        private long taken(IdGenerator generator, long id, int numberOfIds) {
            givingBackTakenIds.add(() -> {
                try (var marker = generator.transactionalMarker(cursorContext)) {
                    marker.markDeleted(id, numberOfIds);
                }
            });
            return id;
        }

        @Override
        public void close() {
            try (cursorContext;
                    storeCursors;
                    context) {
                if (!commandsMade) {
                    givingBackTakenIds.forEach(Runnable::run);
                }
                updates.close();
            }
        }
    }
}
