/*
 * Stand-in for the host kernel's counts store: node counts per label and relationship counts per
 * (start label, type, end label), -1 standing for any, kept in a tree that checkpoints bring up to
 * date. Between checkpoints, transactions add their deltas to the pending changes, which reads
 * add to the stored counts. The tree also keeps the id of the last transaction its counts hold,
 * so a transaction that recovery applies again is not counted twice. Updaters that undo a
 * transaction (rollback, reverse recovery) subtract the deltas they are given. A newly created
 * store is filled by the counts builder.
 */
package org.neo4j.internal.counts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.EmptyDependencyResolver;
import org.neo4j.counts.CountsUpdater;
import org.neo4j.counts.CountsVisitor;
import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.index.internal.gbptree.Header;
import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.index.internal.gbptree.MultiRootGBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.index.internal.gbptree.Seeker;
import org.neo4j.index.internal.gbptree.Writer;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.impl.index.schema.ConsistencyCheckable;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.CheckpointableStore;

public class GBPTreeCountsStore implements CheckpointableStore, ConsistencyCheckable, AutoCloseable {
    private static final byte TYPE_TRANSACTION = 0;

    private final GBPTree<Key, Count> tree;
    private final StoreFile storeFile;
    private final CountsBuilder initialCountsBuilder;
    private final boolean created;
    private final boolean readOnly;
    private volatile CountsChanges changes;
    private volatile long storedTransactionId;
    private final AtomicLong highestAppliedTransactionId = new AtomicLong();

    public GBPTreeCountsStore(
            PageCache pageCache,
            FileSystemAbstraction fileSystem,
            StoreFile storeFile,
            CountsBuilder initialCountsBuilder,
            boolean readOnly,
            ImmutableSet<OpenOption> openOptions,
            String databaseName,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer)
            throws IOException {
        this.storeFile = storeFile;
        this.initialCountsBuilder = initialCountsBuilder;
        this.readOnly = readOnly;
        Header.TreeCreationChecker creationChecker = new Header.TreeCreationChecker();
        this.tree = new GBPTree<>(
                pageCache,
                fileSystem,
                storeFile,
                new CountsLayout(),
                MultiRootGBPTree.NO_MONITOR,
                creationChecker,
                RecoveryCleanupWorkCollector.ignore(),
                readOnly,
                openOptions,
                databaseName,
                "Counts store",
                contextFactory,
                pageCacheTracer,
                EmptyDependencyResolver.EMPTY_RESOLVER);
        this.created = creationChecker.wasCreated();
        this.changes = createChanges();
        try (CursorContext context = contextFactory.create("Open counts store")) {
            this.storedTransactionId = read(new Key(TYPE_TRANSACTION, 0, 0), context);
        }
        this.highestAppliedTransactionId.set(storedTransactionId);
    }

    /** The pending changes; a subclass may keep them in another kind of changes. */
    protected CountsChanges createChanges() {
        return new CountsChanges();
    }

    /**
     * A newly created store is filled by the counts builder, as of the builder's last committed
     * transaction, and checkpointed.
     */
    public void start(CursorContext cursorContext, MemoryTracker memoryTracker) throws IOException {
        if (created && !readOnly) {
            initialCountsBuilder.initialize(directParallelUpdater(cursorContext), cursorContext, memoryTracker);
            long transactionId = initialCountsBuilder.lastCommittedTxId();
            highestAppliedTransactionId.accumulateAndGet(transactionId, Math::max);
            checkpoint(() -> FileFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext);
        }
    }

    /** Counts the deltas of the transaction, unless the store already holds it. */
    public CountsUpdater updater(long transactionId, boolean isLast, CursorContext cursorContext) {
        // In this stub a transaction counts as already held only when its id is at or below the id
        // stored by the last checkpoint, so a transaction that was applied after that checkpoint
        // and is given again is counted twice. The kernel's counts store also keeps track of
        // applied ids above that point.
        if (transactionId <= storedTransactionId) {
            return CountsUpdater.NO_OP_UPDATER;
        }
        highestAppliedTransactionId.accumulateAndGet(transactionId, Math::max);
        return new ChangesUpdater(1);
    }

    public CountsUpdater recoveryUpdater(long transactionId, long appendIndex, boolean isLast, CursorContext cursorContext) {
        return updater(transactionId, isLast, cursorContext);
    }

    public CountsUpdater rollbackUpdater(long transactionId, CursorContext cursorContext) {
        return new ChangesUpdater(-1);
    }

    public CountsUpdater reverseRecoveryUpdater(long transactionId, CursorContext cursorContext) {
        return new ChangesUpdater(-1);
    }

    public CountsUpdater incompleteReverseRecoveryUpdater(long transactionId, long appendIndex, CursorContext cursorContext) {
        return new ChangesUpdater(-1);
    }

    /** Counts deltas that belong to no transaction, from many threads at once. */
    public CountsUpdater directParallelUpdater(CursorContext cursorContext) {
        return new ChangesUpdater(1);
    }

    /** Takes the transaction as held by the store, as when the store was written without a log. */
    public void catchUpToTransactionId(long transactionId) {
        highestAppliedTransactionId.accumulateAndGet(transactionId, Math::max);
    }

    public long nodeCount(int labelId, CursorContext cursorContext) {
        return count(CountsKey.nodeKey(labelId), cursorContext);
    }

    public long relationshipCount(int startLabelId, int typeId, int endLabelId, CursorContext cursorContext) {
        return count(CountsKey.relationshipKey(startLabelId, typeId, endLabelId), cursorContext);
    }

    private long count(CountsKey key, CursorContext cursorContext) {
        return read(Key.of(key), cursorContext) + changes.get(key);
    }

    private long read(Key key, CursorContext cursorContext) {
        try (Seeker<Key, Count> seeker = tree.seek(key, key, cursorContext)) {
            return seeker.next() ? seeker.value().value : 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Visits every non-zero count, stored and pending together, in key order. */
    public void accept(CountsVisitor visitor, CursorContext cursorContext) {
        Map<CountsKey, Long> counts = new TreeMap<>(Key::compare);
        Key low = new Key(TYPE_TRANSACTION, Long.MIN_VALUE, Integer.MIN_VALUE);
        Key high = new Key(Byte.MAX_VALUE, Long.MAX_VALUE, Integer.MAX_VALUE);
        try (Seeker<Key, Count> seeker = tree.seek(low, high, cursorContext)) {
            while (seeker.next()) {
                if (seeker.key().type != TYPE_TRANSACTION) {
                    counts.put(seeker.key().toCountsKey(), seeker.value().value);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CountsChanges current = changes;
        for (CountsKey key : current.changedKeys()) {
            counts.put(key, counts.getOrDefault(key, 0L) + current.get(key));
        }
        counts.forEach((key, count) -> {
            if (count != 0) {
                if (key.type() == CountsKey.TYPE_NODE) {
                    visitor.visitNodeCount(key.labelId(), count);
                } else {
                    visitor.visitRelationshipCount(key.startLabelId(), key.typeId(), key.endLabelId(), count);
                }
            }
        });
    }

    /**
     * Writes the pending changes into the tree along with the highest transaction applied so far,
     * and checkpoints the tree. Changes made meanwhile go to a fresh set of changes.
     */
    @Override
    public synchronized void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext) {
        if (readOnly) {
            return;
        }
        long transactionId = highestAppliedTransactionId.get();
        CountsChanges frozen = changes;
        changes = frozen.freezeAndFork();
        try (Writer<Key, Count> writer = tree.writer(cursorContext)) {
            for (Map.Entry<CountsKey, AtomicLong> change : frozen.changes().entrySet()) {
                Key key = Key.of(change.getKey());
                long stored = read(key, cursorContext);
                writer.put(key, new Count(stored + change.getValue().get()));
            }
            writer.put(new Key(TYPE_TRANSACTION, 0, 0), new Count(transactionId));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        try (FileFlushEvent event = flushEvent.beginFileFlush()) {
            tree.checkpoint(event, asyncBlockAccessor, cursorContext);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        storedTransactionId = transactionId;
        changes.clearPreviousChanges();
    }

    @Override
    public StoreFile storeFile() {
        return storeFile;
    }

    @Override
    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory) {
        return tree.consistencyCheck(reporterFactory, contextFactory, numThreads, progressMonitorFactory);
    }

    /** Closes the store; pending changes that no checkpoint wrote are left to recovery. */
    @Override
    public void close() throws IOException {
        tree.close();
    }

    private final class ChangesUpdater implements CountsUpdater {
        private final int sign;

        ChangesUpdater(int sign) {
            this.sign = sign;
        }

        @Override
        public void incrementNodeCount(int labelId, long delta) {
            changes.add(CountsKey.nodeKey(labelId), sign * delta);
        }

        @Override
        public void incrementRelationshipCount(int startLabelId, int typeId, int endLabelId, long delta) {
            changes.add(CountsKey.relationshipKey(startLabelId, typeId, endLabelId), sign * delta);
        }

        /**
         * Closing does nothing in this stub, so a checkpoint can freeze the changes while an
         * updater is still adding to them. The kernel's updaters hold a lock that a checkpoint
         * waits on until they close.
         */
        @Override
        public void close() {}
    }

    /** A tree key: the counts key's type and its two fields. */
    private static final class Key {
        private byte type;
        private long first;
        private int second;

        Key(byte type, long first, int second) {
            this.type = type;
            this.first = first;
            this.second = second;
        }

        static Key of(CountsKey key) {
            return new Key(key.type(), key.first(), key.second());
        }

        CountsKey toCountsKey() {
            return new CountsKey(type, first, second);
        }

        static int compare(CountsKey a, CountsKey b) {
            int compare = Byte.compare(a.type(), b.type());
            if (compare == 0) {
                compare = Long.compare(a.first(), b.first());
            }
            return compare != 0 ? compare : Integer.compare(a.second(), b.second());
        }
    }

    private static final class Count {
        private long value;

        Count(long value) {
            this.value = value;
        }
    }

    private static final class CountsLayout extends Layout.Adapter<Key, Count> {
        private static final int KEY_SIZE = Byte.BYTES + Long.BYTES + Integer.BYTES;

        CountsLayout() {
            super(true, Layout.namedIdentifier("cnts", KEY_SIZE), 1, 0);
        }

        @Override
        public Key newKey() {
            return new Key((byte) 0, 0, 0);
        }

        @Override
        public Key copyKey(Key key, Key into) {
            into.type = key.type;
            into.first = key.first;
            into.second = key.second;
            return into;
        }

        @Override
        public Count newValue() {
            return new Count(0);
        }

        @Override
        public int keySize(Key key) {
            return KEY_SIZE;
        }

        @Override
        public int valueSize(Count value) {
            return Long.BYTES;
        }

        @Override
        public void writeKey(PageCursor cursor, Key key) {
            cursor.putByte(key.type);
            cursor.putLong(key.first);
            cursor.putInt(key.second);
        }

        @Override
        public void writeValue(PageCursor cursor, Count value) {
            cursor.putLong(value.value);
        }

        @Override
        public void readKey(PageCursor cursor, Key into, int keySize) {
            if (keySize != KEY_SIZE) {
                cursor.setCursorException("Counts key of unexpected size " + keySize);
                return;
            }
            into.type = cursor.getByte();
            into.first = cursor.getLong();
            into.second = cursor.getInt();
        }

        @Override
        public void readValue(PageCursor cursor, Count into, int valueSize) {
            into.value = cursor.getLong();
        }

        @Override
        public void initializeAsLowest(Key key) {
            key.type = Byte.MIN_VALUE;
            key.first = Long.MIN_VALUE;
            key.second = Integer.MIN_VALUE;
        }

        @Override
        public void initializeAsHighest(Key key) {
            key.type = Byte.MAX_VALUE;
            key.first = Long.MAX_VALUE;
            key.second = Integer.MAX_VALUE;
        }

        @Override
        public int compare(Key a, Key b) {
            int compare = Byte.compare(a.type, b.type);
            if (compare == 0) {
                compare = Long.compare(a.first, b.first);
            }
            return compare != 0 ? compare : Integer.compare(a.second, b.second);
        }
    }
}
