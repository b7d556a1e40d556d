/*
 * Keeps relationship degrees, per node, relationship type and direction, as lists of versioned
 * deltas in a GBPTree, with a node degree cache in front of the tree for online reads, increments
 * and rollbacks. Before start, recovery writes deltas straight into the tree, and reverse recovery
 * undoes them there. When the tree was just created, or too many undos fail, those deltas are
 * skipped and start rebuilds everything. Otherwise start rebuilds only the degrees marked as
 * broken. After start, only the cached online and rollback updaters may be used. Visiting,
 * checkpointing and compacting all flush dirty cache entries into the tree first.
 */
package org.neo4j.internal.blockformat.counts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.DependencyResolver;
import org.neo4j.common.EmptyDependencyResolver;
import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.index.internal.gbptree.Header;
import org.neo4j.index.internal.gbptree.MultiRootGBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.index.internal.gbptree.StructureWriteLog;
import org.neo4j.index.internal.gbptree.TreeNodeLayoutFactory;
import org.neo4j.index.internal.gbptree.ValueMerger;
import org.neo4j.index.internal.gbptree.Writer;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.IOUtils;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.impl.muninn.VersionStorage;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.recovery.RecoveryStartupChecker;
import org.neo4j.logging.InternalLog;
import org.neo4j.logging.InternalLogProvider;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.monitoring.DatabaseHealth;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.api.Degrees;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.util.Preconditions;
import org.neo4j.util.VisibleForTesting;

/**
 * Degree store which keeps versioned degree deltas in a gbptree.
 */
public class BlockVersionedDegreeStore implements BlockRelationshipDegreesStore {
    private static final String NAME = "Block degrees deltas store";
    /**
     * Limit on degrees tracked one by one for rebuild. Passing it switches reverse recovery to a
     * full rebuild.
     */
    private static final int MAX_BROKEN_DEGREES = 10_000;

    private final StoreFile storeFile;
    private final BlockDegreesRebuilder rebuilder;
    private final BlockDegreeLayout layout;
    private final GBPTree<BlockDegreeKey, TreeDegreeValue> deltaTree;
    private final VersionStorageAccessor versionStorageAccessor;
    private final NodeDegreeCache cache;

    private final boolean readOnly;
    private final InternalLog log;
    private final RecoveryStartupChecker recoveryStartupChecker;
    /**
     * Separates the recovery phase from the online phase. The asserts in the updater factories
     * enforce this order, but only when assertions are enabled.
     */
    private volatile boolean started;
    /**
     * Set when the tree is created on open, or when the broken-degree limit is passed. Recovery
     * updaters then become no-ops and start rebuilds the whole store.
     */
    private volatile boolean needsFullRebuild;
    /**
     * A thread-safe set of degrees whose undo could not be applied in place. It is nulled at
     * start, or when switching to a full rebuild.
     */
    private volatile Set<DegreeDefinition> degreesToRebuild;

    public BlockVersionedDegreeStore(
            PageCache pageCache,
            StoreFile storeFile,
            FileSystemAbstraction fileSystem,
            RecoveryCleanupWorkCollector recoveryCollector,
            BlockDegreesRebuilder rebuilder,
            boolean readOnly,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            String databaseName,
            InternalLogProvider logProvider,
            ImmutableSet<OpenOption> openOptions,
            DependencyResolver databaseDependencies,
            DatabaseHealth databaseHealth,
            JobScheduler jobScheduler,
            long cacheMaxBytes,
            RecoveryStartupChecker recoveryStartupChecker) {
        // Created before the tree is opened, so reverse recovery can mark degrees from the first
        // call on.
        this.degreesToRebuild = ConcurrentHashMap.newKeySet();
        this.storeFile = storeFile;
        this.rebuilder = rebuilder;
        this.log = logProvider.getLog(getClass());
        this.recoveryStartupChecker = recoveryStartupChecker;
        Header.TreeCreationChecker creationChecker = new Header.TreeCreationChecker();
        this.layout = new BlockDegreeLayout();
        // The tree is opened without the MULTI_VERSIONED page cache option. Version information
        // lives in the delta entries of each value instead.
        this.deltaTree = new GBPTree<>(
                pageCache,
                fileSystem,
                storeFile,
                layout,
                MultiRootGBPTree.NO_MONITOR,
                creationChecker,
                recoveryCollector,
                readOnly,
                openOptions.newWithout(PageCacheOpenOptions.MULTI_VERSIONED),
                databaseName,
                NAME,
                contextFactory,
                pageCacheTracer,
                EmptyDependencyResolver.EMPTY_RESOLVER,
                TreeNodeLayoutFactory.getInstance(),
                StructureWriteLog.EMPTY);
        // Fails fast on open if the tree's key-value size cap is too small for the largest inlined
        // degree.
        assertDegreeFits(this.deltaTree);
        // A newly created tree holds no degrees, so replaying recovery deltas onto it would be
        // pointless. Start rebuilds it from scratch.
        this.needsFullRebuild = creationChecker.wasCreated();
        this.readOnly = readOnly;
        // Throws IllegalStateException when no VersionStorage dependency is registered.
        this.versionStorageAccessor = findVersionStoreAccessor(databaseDependencies);
        this.cache = new NodeDegreeCache(
                deltaTree, versionStorageAccessor, contextFactory, databaseHealth, jobScheduler, cacheMaxBytes);
    }

    /**
     * The required size is the largest inlined full degree plus the sizes of a long, an int and a
     * byte. The constructor throws if the tree cap is below that.
     */
    private void assertDegreeFits(GBPTree<BlockDegreeKey, TreeDegreeValue> tree) {
        int requiredSize = DegreeSerialization.MAX_INLINED_FULL_DEGREE_SIZE + Long.BYTES + Integer.BYTES + Byte.BYTES;
        if (tree.keyValueSizeCap() < requiredSize) {
            throw new IllegalStateException(String.format(
                    "Insufficient key value size cap. Degree tree must fit key-values of %d, but cap is %d.",
                    requiredSize, tree.keyValueSizeCap()));
        }
    }

    private static VersionStorageAccessor findVersionStoreAccessor(DependencyResolver databaseDependencies) {
        var versionStorageOption = databaseDependencies.resolveOptionalDependency(VersionStorage.class);
        return versionStorageOption
                .orElseThrow(() -> new IllegalStateException("BlockVersionedDegreeStore require dependency of type "
                        + VersionStorage.class + " to be available."))
                .accessor();
    }

    @Override
    public BlockDegreeUpdater updater(long txId, boolean isLast, CursorContext cursorContext) {
        assert started : "getting online updater before start";
        // Online updates go through the cache. They reach the tree only when the cache flushes.
        return new CachedOnlineDegreeUpdater(cache, cursorContext);
    }

    @Override
    public BlockDegreeUpdater rollbackUpdater(long transactionId, CursorContext cursorContext) {
        assert started : "getting rollback updater before start";
        return new CachedRollbackDegreeUpdater(cache, cursorContext);
    }

    @Override
    public BlockDegreeUpdater recoveryUpdater(long txId, boolean isLast, CursorContext cursorContext) {
        // Recovery runs before start, while no cache traffic exists, so it writes to the tree
        // directly.
        assert !started : "getting recovery updater after start";
        if (needsFullRebuild) {
            // skip all deltas because we will rebuild
            return BlockDegreeUpdater.NO_OP_UPDATER;
        }
        return new DirectDegreeUpdater(this.deltaTree, cursorContext);
    }

    @Override
    public BlockDegreeUpdater reverseRecoveryUpdater(long txId, CursorContext cursorContext) {
        assert !started : "getting reverse recovery updater after start";
        if (needsFullRebuild) {
            // skip all deltas because we will rebuild
            return BlockDegreeUpdater.NO_OP_UPDATER;
        }
        // Undoes the deltas of txId in existing tree entries, and marks degrees it cannot undo for
        // rebuild at start.
        return new ReverseRecoveryUpdater(cursorContext, txId);
    }

    /**
     * Unlike the other factories, this one has no started assert. It is usable in either phase and
     * writes directly to the tree.
     */
    @Override
    public BlockDegreeUpdater directParallelUpdater(CursorContext cursorContext) {
        return new DirectDegreeUpdater(this.deltaTree, cursorContext);
    }

    @Override
    public void degrees(long nodeId, Degrees.Mutator degrees, CursorContext cursorContext) {
        cache.degrees(nodeId, degrees, RelationshipSelection.ALL_RELATIONSHIPS, cursorContext);
    }

    @Override
    public void degrees(long nodeId, Degrees.Mutator degrees, RelationshipSelection selection, CursorContext cursorContext) {
        cache.degrees(nodeId, degrees, selection, cursorContext);
    }

    @Override
    public void accept(NodeDegreeVisitor visitor, CursorContext cursorContext) {
        // Flushes first so the seek sees increments held only in the cache.
        cache.flushDirty(cursorContext);
        var min = new BlockDegreeKey();
        var max = new BlockDegreeKey();
        layout.initializeAsLowest(min);
        layout.initializeAsHighest(max);
        try (var seeker = this.deltaTree.seek(min, max, cursorContext)) {
            while (seeker.next()) {
                BlockDegreeKey key = seeker.key();
                // Each value is turned into a single degree with the version storage accessor.
                var degree = DegreeValueOperations.calculateDegree(seeker.value(), cursorContext, versionStorageAccessor);
                // Entries whose deltas cancel out are still stored, so zero results are skipped
                // here.
                if (degree != 0) { // filter-out 0 degrees
                    visitor.degree(key.nodeId, key.relationshipTypeId, key.direction, degree);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void noCountUpdate(long txId, CursorContext cursorContext) {
        // nothing to do
    }

    @Override
    public void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException {
        // The cache is flushed before the tree checkpoint, so the checkpoint includes every cached
        // increment.
        cache.flushDirty(cursorContext);
        try (var fileFlushEvent = flushEvent.beginFileFlush()) {
            this.deltaTree.checkpoint(fileFlushEvent, asyncBlockAccessor, cursorContext);
        }
    }

    @Override
    public long compact(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException {
        // Flushes the cache before compacting, for the same reason as checkpoint.
        cache.flushDirty(cursorContext);
        try (var fileFlushEvent = flushEvent.beginFileFlush()) {
            return this.deltaTree.compact(fileFlushEvent, asyncBlockAccessor, cursorContext);
        }
    }

    @Override
    public void catchUpToTransactionId(long lastCommittedTransactionId) {
        // nothing to do
    }

    @Override
    public StoreFile storeFile() {
        return this.storeFile;
    }

    @Override
    public void start(CursorContext context, MemoryTracker memoryTracker) throws IOException {
        // Needs a write when either a full rebuild is pending or reverse recovery marked single
        // degrees. A read-only store fails here instead.
        if (needsFullRebuild || !degreesToRebuild.isEmpty()) {
            Preconditions.checkState(!readOnly,
                    "VersionedCountsStore needs rebuilding (most likely this database needs to be recovered), but is read-only.");
            // One RebuildUpdater and one tree writer serve the whole rebuild. Closing it closes
            // the writer.
            try (var updater = new RebuildUpdater(deltaTree, context, recoveryStartupChecker)) {
                if (needsFullRebuild) {
                    // A full rebuild produces every degree through the rebuilder, which emits no
                    // zero degree. Reverse recovery may have written to the tree before it turned
                    // to a full rebuild, so every entry is removed first.
                    removeAllDegrees(updater.writer, context);
                    rebuilder.rebuild(updater, context, memoryTracker);
                } else {
                    log.info("Rebuild " + degreesToRebuild.size() + " degrees from versioned degree store.");
                    // Each marked degree is rebuilt on its own. The broken value left by reverse
                    // recovery is removed first, as a degree that is now zero is not emitted.
                    for (var brokenDegree : degreesToRebuild) {
                        updater.writer.remove(new BlockDegreeKey(brokenDegree.nodeId, brokenDegree.relationshipTypeId, brokenDegree.direction));
                        rebuilder.rebuild(brokenDegree.nodeId, brokenDegree.relationshipTypeId, brokenDegree.direction, updater, context, memoryTracker);
                    }
                }
            }
        }
        // The set is not needed after start. Setting started afterwards enables the online
        // updaters.
        this.degreesToRebuild = null;
        this.started = true;
    }

    private void removeAllDegrees(Writer<BlockDegreeKey, TreeDegreeValue> writer, CursorContext cursorContext)
            throws IOException {
        var min = new BlockDegreeKey();
        var max = new BlockDegreeKey();
        layout.initializeAsLowest(min);
        layout.initializeAsHighest(max);
        try (var seeker = this.deltaTree.seek(min, max, cursorContext)) {
            while (seeker.next()) {
                writer.remove(seeker.key());
            }
        }
    }

    @Override
    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory) {
        return false;
    }

    @Override
    public void close() {
        IOUtils.closeAllUnchecked(cache, deltaTree);
    }

    @VisibleForTesting
    GBPTree<BlockDegreeKey, TreeDegreeValue> tree() {
        return deltaTree;
    }

    /**
     * Takes the committing transaction id, chunk id and oldest visibility horizon from the cursor
     * context's version context for each call, and passes them with the delta to the cache.
     */
    private record CachedOnlineDegreeUpdater(
            NodeDegreeCache cache, CursorContext cursorContext) implements BlockDegreeUpdater {

        @Override
        public boolean increment(long nodeId, int relationshipTypeId, RelationshipDirection direction, long delta) {
            final var versionContext = cursorContext.getVersionContext();
            cache.increment(
                    nodeId,
                    relationshipTypeId,
                    direction,
                    versionContext.committingTransactionId(),
                    versionContext.committingChunkId(),
                    versionContext.oldestVisibilityHorizon(),
                    delta,
                    cursorContext);
            return false;
        }

        /**
         * Applies the outgoing, incoming and loop deltas of one node and type in a single cache
         * call.
         */
        @Override
        public void incrementAll(long nodeId, int relationshipTypeId, long outgoing, long incoming, long loop) {
            final var versionContext = cursorContext.getVersionContext();
            cache.increment(
                    nodeId,
                    relationshipTypeId,
                    versionContext.committingTransactionId(),
                    versionContext.committingChunkId(),
                    versionContext.oldestVisibilityHorizon(),
                    outgoing,
                    incoming,
                    loop,
                    cursorContext);
        }

        @Override
        public void close() {
            // nothing to close
        }
    }

    /**
     * Same version information as the online updater, but routed to the cache's rollback path.
     */
    private record CachedRollbackDegreeUpdater(
            NodeDegreeCache cache, CursorContext cursorContext) implements BlockDegreeUpdater {

        @Override
        public boolean increment(long nodeId, int relationshipTypeId, RelationshipDirection direction, long delta) {
            final var versionContext = cursorContext.getVersionContext();
            cache.rollback(
                    nodeId,
                    relationshipTypeId,
                    direction,
                    versionContext.committingTransactionId(),
                    versionContext.committingChunkId(),
                    versionContext.oldestVisibilityHorizon(),
                    delta,
                    cursorContext);
            return false;
        }

        @Override
        public void close() {
            // nothing to close
        }
    }

    /**
     * Writes straight into the tree, opening a short-lived writer for each increment.
     */
    private record DirectDegreeUpdater(GBPTree<BlockDegreeKey, TreeDegreeValue> tree, CursorContext cursorContext)
            implements BlockDegreeUpdater {

        @Override
        public void close() {
            // nothing to close
        }

        @Override
        public boolean increment(long nodeId, int relationshipTypeId, RelationshipDirection direction, long delta) {
            try {
                var key = new BlockDegreeKey(nodeId, relationshipTypeId, direction);
                var versionContext = cursorContext.getVersionContext();
                // Used as the stored value only when the key is absent. For an existing key the
                // merger below changes the stored deltas instead.
                var newValue = DegreeSerialization.wrapSingleDelta(
                        versionContext.committingTransactionId(), versionContext.committingChunkId(), delta);
                try (var writer = tree.writer(cursorContext)) {
                    // The merger ignores the new value. It adds the delta as one versioned entry
                    // to the existing deltas in place, and always reports MERGED.
                    writer.merge(key, newValue, (ignore1, ignore2, existingDeltas, ignore3) -> {
                        DegreeValueOperations.incrementAsSingleDelta(
                                existingDeltas,
                                versionContext.committingTransactionId(),
                                versionContext.committingChunkId(),
                                delta);
                        return ValueMerger.MergeResult.MERGED;
                    });
                }
                return false;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Bulk writer for start. It holds one tree writer from construction to close.
     */
    private static final class RebuildUpdater implements BlockDegreeUpdater {

        private final Writer<BlockDegreeKey, TreeDegreeValue> writer;
        private final long transactionId;
        private final long chunkId;
        private final RecoveryStartupChecker recoveryStartupChecker;

        private RebuildUpdater(
                GBPTree<BlockDegreeKey, TreeDegreeValue> tree,
                CursorContext cursorContext,
                RecoveryStartupChecker recoveryStartupChecker)
                throws IOException {
            this.recoveryStartupChecker = recoveryStartupChecker;
            this.writer = tree.writer(1, cursorContext);
            var versionContext = cursorContext.getVersionContext();
            // The transaction and chunk ids are read once, so every rebuilt degree is stored under
            // the same version.
            this.transactionId = versionContext.committingTransactionId();
            this.chunkId = versionContext.committingChunkId();
        }

        @Override
        public void close() {
            IOUtils.closeUnchecked(writer);
        }

        @Override
        public boolean increment(long nodeId, int relationshipTypeId, RelationshipDirection direction, long delta) {
            // Checked on every increment, so cancelling startup stops a long rebuild between
            // writes.
            recoveryStartupChecker.checkIfCanceled();
            var key = new BlockDegreeKey(nodeId, relationshipTypeId, direction);
            var newValue = DegreeSerialization.wrapSingleDelta(transactionId, chunkId, delta);
            // bulk load
            writer.put(key, newValue);
            return false;
        }
    }

    /**
     * An inner class, because marking degrees for rebuild changes the store's needsFullRebuild and
     * degreesToRebuild fields.
     */
    private class ReverseRecoveryUpdater implements BlockDegreeUpdater {

        private final CursorContext cursorContext;
        private final long txId;

        public ReverseRecoveryUpdater(CursorContext cursorContext, long txId) {
            this.cursorContext = cursorContext;
            this.txId = txId;
        }

        @Override
        public void close() {
            // nothing
        }

        @Override
        public boolean increment(long nodeId, int relationshipTypeId, RelationshipDirection direction, long delta) {
            // Only an existing entry is merged. The empty TreeDegreeValue is just the argument
            // mergeIfExists requires.
            try (var writer = deltaTree.writer(cursorContext)) {
                writer.mergeIfExists(
                        new BlockDegreeKey(nodeId, relationshipTypeId, direction),
                        new TreeDegreeValue(),
                        (ignore1, ignore2, deltas, ignore3) -> {
                            // Maps the undo outcome to a merge result. MODIFIED writes back,
                            // UNCHANGED leaves the value, EMPTY removes the key, and REBUILD keeps
                            // the value but queues the degree for start.
                            return switch (DegreeValueOperations.undoVersionedDelta(
                                    deltas, txId, cursorContext.getVersionContext().committingChunkId(), delta)) {
                                case MODIFIED -> ValueMerger.MergeResult.MERGED;
                                case UNCHANGED -> ValueMerger.MergeResult.UNCHANGED;
                                case EMPTY -> ValueMerger.MergeResult.REMOVED;
                                case REBUILD -> {
                                    // leave the value as is and rebuild this degree on start
                                    markForRebuild(nodeId, relationshipTypeId, direction);
                                    yield ValueMerger.MergeResult.UNCHANGED;
                                }
                            };
                        });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return false;
        }

        private void markForRebuild(long nodeId, int relationshipTypeId, RelationshipDirection direction) {
            // Nothing to track once a full rebuild will replace every degree anyway.
            var toRebuild = degreesToRebuild;
            if (needsFullRebuild || toRebuild == null) {
                return;
            }

            // The check runs before the add, so the set can reach 10_001 entries. The next mark
            // after that finds size 10_001 above the limit and switches to a full rebuild.
            if (toRebuild.size() <= MAX_BROKEN_DEGREES) {
                toRebuild.add(new DegreeDefinition(nodeId, relationshipTypeId, direction));
            } else {
                needsFullRebuild = true;
                // Dropping the set frees its memory. Start then takes the full-rebuild path,
                // because needsFullRebuild is checked first.
                degreesToRebuild = null;
            }
        }
    }

    private record DegreeDefinition(long nodeId, int relationshipTypeId, RelationshipDirection direction) {}
}
