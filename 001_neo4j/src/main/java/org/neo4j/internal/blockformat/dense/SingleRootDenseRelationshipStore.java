/*
 * Stores the relationships of every dense node in one GBPTree. Its keys begin with the owning node
 * id, so each node's relationships form one contiguous range. Full scans walk the whole tree and
 * find node boundaries where the node id changes. Per-node scans seek between node-id-only bounds.
 * Writes go through SingleRootUpdater, which opens one tree writer lazily. Reads go through
 * SingleRootCursor, which builds keys and runs seeks for AbstractDenseRelationshipCursor.
 * Checkpointing, compaction, stats and consistency checks are passed on to the tree.
 */
package org.neo4j.internal.blockformat.dense;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;
import java.util.OptionalLong;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.DependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.graphdb.Direction;
import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.index.internal.gbptree.MultiRootGBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.index.internal.gbptree.Seeker;
import org.neo4j.index.internal.gbptree.StructureWriteLog;
import org.neo4j.index.internal.gbptree.TreeNodeLayoutFactory;
import org.neo4j.index.internal.gbptree.Writer;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockLayoutVersion;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.RelationshipId;
import org.neo4j.internal.blockformat.counts.BlockDegreeUpdater;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.lifecycle.LifecycleAdapter;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.RelationshipDirection;

public final class SingleRootDenseRelationshipStore extends LifecycleAdapter implements DenseRelationshipStore {
    private final OneRootDenseLayout layout;
    private final GBPTree<NodeRelationshipKey, DenseValue> tree;
    private final CursorContextFactory contextFactory;
    private final CursorAccessPatternTracer accessPatternTracer;
    private final BlockLayoutVersion blockLayoutVersion;
    /**
     * These flags are passed to every tree writer the updaters open, and they are fixed at
     * construction from singleThreadedApply.
     */
    private final int writerFlags;
    private final StoreFile storeFile;

    public SingleRootDenseRelationshipStore(
            String databaseName,
            PageCache pageCache,
            FileSystemAbstraction fileSystem,
            StoreFile storeFile,
            RecoveryCleanupWorkCollector collector,
            boolean readOnly,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            Config config,
            CursorAccessPatternTracer accessPatternTracer,
            ImmutableSet<OpenOption> openOptions,
            BlockLayoutVersion blockLayoutVersion,
            DependencyResolver databaseDependencies,
            boolean singleThreadedApply) {
        this.contextFactory = contextFactory;
        this.accessPatternTracer = accessPatternTracer;
        // The layout is built before the tree because the tree constructor needs it.
        this.layout = new OneRootDenseLayout(blockLayoutVersion);
        // One tree holds the relationships of all dense nodes, and it is opened without a monitor
        // or a header reader.
        this.tree = new GBPTree<>(
                pageCache,
                fileSystem,
                storeFile,
                layout,
                MultiRootGBPTree.NO_MONITOR,
                MultiRootGBPTree.NO_HEADER_READER,
                collector,
                readOnly,
                openOptions,
                databaseName,
                "Dense relationship store",
                contextFactory,
                pageCacheTracer,
                databaseDependencies,
                TreeNodeLayoutFactory.getInstance(),
                StructureWriteLog.structureWriteLog(fileSystem, storeFile, config));
        this.blockLayoutVersion = blockLayoutVersion;
        this.storeFile = storeFile;
        // Writer flags differ between single threaded and concurrent apply
        writerFlags = singleThreadedApply
                ? 1
                : 8;
    }

    @Override
    public void visitAllDenseNodes(CursorContext cursorContext, DenseNodeVisitor visitor) {
        NodeRelationshipKey low = new NodeRelationshipKey();
        NodeRelationshipKey high = new NodeRelationshipKey();
        // The lowest and highest node-id-only keys together cover every key in the tree.
        layout.initializeAsLowest(low);
        layout.initializeAsHighest(high);
        // Long.MIN_VALUE never equals a stored node id, because the layout asserts that node ids
        // are non-negative, so the first key always starts a new node.
        long previousNodeId = Long.MIN_VALUE;
        try (var seek = tree.seek(low, high, cursorContext)) {
            while (seek.next()) {
                var key = seek.key();
                // Keys are sorted by node id first, so all of a node's entries are next to each
                // other and each node is reported once.
                if (previousNodeId != key.nodeId) {
                    previousNodeId = key.nodeId;
                    // If the visitor returns true, the scan stops.
                    if (visitor.visit(previousNodeId)) {
                        return;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void visitAllRelationships(CursorContext cursorContext, DenseRelationshipVisitor visitor) {
        var low = new NodeRelationshipKey();
        var high = new NodeRelationshipKey();
        layout.initializeAsLowest(low);
        layout.initializeAsHighest(high);
        // The same value that starts the scan also tells visitBeforeAndAfter that there is no
        // previous node to close.
        long previousNodeId = Long.MIN_VALUE;
        try (var seek = tree.seek(low, high, cursorContext)) {
            while (seek.next()) {
                var key = seek.key();
                if (key.nodeId != previousNodeId) {
                    // When the node id changes, the previous node is closed and the new one is
                    // opened; the scan stops if either callback returns true.
                    if (visitBeforeAndAfter(visitor, previousNodeId, key.nodeId)) {
                        return;
                    }
                    previousNodeId = key.nodeId;
                }
                // The full relationship id is rebuilt from the compact id plus the key's node,
                // neighbour and type fields; any direction other than incoming is passed as
                // outgoing.
                var relationshipId = RelationshipId.fromCompact(
                        key.compactRelationshipId, key.nodeId, key.neighbourNodeId, key.typeId, key.direction() != RelationshipDirection.INCOMING);
                // As with the node callbacks, visit returns true to stop. The key and value sizes
                // are passed as they are stored.
                if (visitor.visit(
                        relationshipId,
                        key.nodeId,
                        key.typeId,
                        key.neighbourNodeId,
                        key.direction(),
                        seek.value().data,
                        seek.value().propertiesOffloaded,
                        layout.keySize(seek.key()),
                        layout.valueSize(seek.value()))) {
                    return;
                }
            }
            if (previousNodeId != Long.MIN_VALUE) {
                visitor.visitNodeAfter(previousNodeId);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean visitBeforeAndAfter(DenseRelationshipVisitor visitor, long previousNodeId, long newNodeId) {
        // The sentinel skips visitNodeAfter for the first node, since no node came before it.
        if (previousNodeId != Long.MIN_VALUE && visitor.visitNodeAfter(previousNodeId)) {
            return true;
        }
        return visitor.visitNodeBefore(newNodeId);
    }

    @Override
    public boolean visitAllRelationships(
            long nodeId, CursorContext cursorContext, DenseRelationshipVisitor visitor) {
        // If visitNodeBefore returns true, the node is skipped and its relationships are not read.
        if (visitor.visitNodeBefore(nodeId)) {
            return true;
        }
        // Node-id-only keys sort before every full key of the same node, so these bounds cover
        // only this node's relationships. For example, node 42 is read from key (42) up to key
        // (43).
        var low = new NodeRelationshipKey().initializeNodeIdOnly(nodeId);
        var high = new NodeRelationshipKey().initializeNodeIdOnly(nodeId + 1);
        try (var seek = tree.seek(low, high, cursorContext)) {
            while (seek.next()) {
                var key = seek.key();
                var relationshipId = RelationshipId.fromCompact(
                        key.compactRelationshipId, nodeId, key.neighbourNodeId, key.typeId, key.direction() != RelationshipDirection.INCOMING);
                if (visitor.visit(
                        relationshipId,
                        nodeId,
                        key.typeId,
                        key.neighbourNodeId,
                        key.direction(),
                        seek.value().data,
                        seek.value().propertiesOffloaded,
                        layout.keySize(seek.key()),
                        layout.valueSize(seek.value()))) {
                    // An early stop returns true and does not call visitNodeAfter.
                    return true;
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The result of this call becomes the method's result when the scan runs to the end.
        return visitor.visitNodeAfter(nodeId);
    }

    @Override
    public OptionalLong rootPageId(long nodeId, CursorContext context) {
        // No per-node root page is reported, because all nodes share the one tree.
        return OptionalLong.empty();
    }

    @Override
    public boolean prefetchableRoots() {
        return false;
    }

    @Override
    public void performUpdates(CursorContext cursorContext, BlockDegreeUpdater updater) {
        // The store itself is passed, so DenseStoreUtil can apply degree updates through this
        // store's own methods.
        DenseStoreUtil.performUpdates(this, cursorContext, contextFactory, updater);
    }

    @Override
    public void performUpdates(
            long nodeId,
            int type,
            RelationshipDirection relationshipDirection,
            CursorContext cursorContext,
            BlockDegreeUpdater updater,
            MemoryTracker memoryTracker)
            throws IOException {
        DenseStoreUtil.performUpdates(
                this, nodeId, type, relationshipDirection, cursorContext, updater, memoryTracker);
    }

    @Override
    public DenseRelationshipCursor allocateCursor(CursorContext cursorContext, MemoryTracker memoryTracker) {
        // The default cursor includes changes made by the current transaction.
        return allocateCursor(cursorContext, memoryTracker, true);
    }

    @Override
    public DenseRelationshipCursor allocateCursor(
            CursorContext cursorContext,
            MemoryTracker memoryTracker,
            boolean includesChangesFromThisTransaction) {
        // Each cursor gets its own thread access handle from the access-pattern tracer.
        return new SingleRootCursor(
                accessPatternTracer.access(), cursorContext, memoryTracker, includesChangesFromThisTransaction);
    }

    @Override
    public void getRelationships(
            DenseRelationshipCursor cursor,
            long nodeId,
            int type,
            Direction direction,
            long neighbourNodeId,
            boolean excludeLoops,
            boolean readProperties) {
        // This call only records the search on the cursor; the cursor runs the seek itself.
        cursor.initializeGroup(nodeId, type, direction, neighbourNodeId, excludeLoops, readProperties);
    }

    @Override
    public void getRelationship(
            DenseRelationshipCursor cursor,
            long nodeId,
            int type,
            Direction direction,
            long neighbourNodeId,
            long relationshipId,
            boolean readProperties) {
        cursor.initializeSingle(nodeId, type, direction, neighbourNodeId, relationshipId, readProperties);
    }

    @Override
    public DenseRelationshipUpdater newUpdater(CursorContext cursorContext) {
        return new SingleRootUpdater(cursorContext);
    }

    @Override
    public void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext) {
        // The flush event is closed whether the checkpoint returns or throws.
        try (var fileFlushEvent = flushEvent.beginFileFlush()) {
            tree.checkpoint(fileFlushEvent, asyncBlockAccessor, cursorContext);
        }
    }

    @Override
    public long compact(
            FileFlushEvent.FileFlushEventProvider flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext)
            throws IOException {
        try (var fileFlushEvent = flushEvent.beginFileFlush()) {
            // The value returned by the tree's compaction is passed back to the caller.
            return tree.compact(fileFlushEvent, asyncBlockAccessor, cursorContext);
        }
    }

    @Override
    public StoreFile storeFile() {
        return storeFile;
    }

    @Override
    public void clearCache() {
        tree.clearCache();
    }

    public void shutdown() throws IOException {
        // Shutting down does the same work as close.
        close();
    }

    @Override
    public void close() throws IOException {
        tree.close();
    }

    @Override
    public DenseStoreStats gatherStats(
            ProgressMonitorFactory progressMonitor, int numberOfThreads, long numDenseNodes) {
        // The tree's size on disk and this class's simple name are passed along for the stats
        // report.
        return DenseStoreUtil.gatherStats(
                this, progressMonitor, numberOfThreads, numDenseNodes, tree.sizeInBytes(), getClass().getSimpleName());
    }

    @Override
    public boolean consistencyCheck(
            ReporterFactory reporterFactory,
            CursorContextFactory contextFactory,
            int numThreads,
            ProgressMonitorFactory progressMonitorFactory) {
        return tree.consistencyCheck(reporterFactory, contextFactory, numThreads, progressMonitorFactory);
    }

    /**
     * Writes relationship changes into the tree through one writer that is opened on first use.
     * The same key and value objects are reused for every call, so one updater serves one caller
     * at a time and must be closed to release its writer.
     */
    non-sealed class SingleRootUpdater implements DenseRelationshipUpdater {
        private final NodeRelationshipKey key = new NodeRelationshipKey();
        private final DenseValue value = new DenseValue();
        private final CursorContext cursorContext;
        private Writer<NodeRelationshipKey, DenseValue> writer;

        SingleRootUpdater(CursorContext cursorContext) {
            this.cursorContext = cursorContext;
        }

        // A dense node has no entry of its own in the shared tree, only its relationships, so
        // creating or deleting a node writes nothing.
        @Override
        public void createDenseNode(long nodeId) {}

        @Override
        public void deleteDenseNode(long nodeId) {}

        @Override
        public void insertRelationship(
                long compactRelationshipId,
                long nodeId,
                int type,
                long otherNodeId,
                boolean outgoing,
                BlockFormatVersion version,
                BlockByteBuffer data,
                boolean propertiesOffloaded) {
            // The version is checked before the writer is opened or anything is written.
            blockLayoutVersion.assertValidVersion(version);
            initializeWriter();
            var direction = outgoing ? Direction.OUTGOING : Direction.INCOMING;
            // The shared key and value are overwritten on each call before the put, so nothing
            // carries over from the previous call.
            key.initialize(nodeId, type, direction, otherNodeId, compactRelationshipId);
            value.initialize(version, data, propertiesOffloaded);
            writer.put(key, value);
        }

        @Override
        public void deleteRelationship(
                long compactRelationshipId, long nodeId, int type, long otherNodeId, boolean outgoing) {
            initializeWriter();
            var direction = outgoing ? Direction.OUTGOING : Direction.INCOMING;
            // The key is built from the same five fields as in insertRelationship, so the caller
            // must pass the values that were used when the relationship was inserted.
            key.initialize(nodeId, type, direction, otherNodeId, compactRelationshipId);
            writer.remove(key);
        }

        private void initializeWriter() {
            try {
                // The writer is opened only once and then held until close. IOException is wrapped
                // because the update methods do not declare it.
                if (writer == null) {
                    writer = tree.writer(writerFlags, cursorContext);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void yield() {
            // If no insert or delete has opened a writer, there is nothing to yield.
            if (writer != null) {
                writer.yield();
            }
        }

        @Override
        public void close() throws IOException {
            if (writer != null) {
                writer.close();
                // Clearing the field means a later insert or delete opens a new writer, and a
                // second close does nothing.
                writer = null;
            }
        }
    }

    /**
     * Supplies the tree-specific parts of AbstractDenseRelationshipCursor: building keys for
     * lookups and range bounds, mapping stored keys back to relationship fields, and running seeks
     * on this store's tree.
     */
    final class SingleRootCursor extends AbstractDenseRelationshipCursor<NodeRelationshipKey> {
        public SingleRootCursor(
                CursorAccessPatternTracer.ThreadAccess access,
                CursorContext cursorContext,
                MemoryTracker memoryTracker,
                boolean includesChangesFromThisTransaction) {
            super(access, cursorContext, memoryTracker, includesChangesFromThisTransaction);
        }

        @Override
        protected RelationshipInfo convertKey(NodeRelationshipKey denseKey) {
            // The node id is left out because the cursor already knows which node it is reading.
            return new RelationshipInfo(
                    denseKey.typeId,
                    denseKey.direction(),
                    denseKey.neighbourNodeId,
                    denseKey.compactRelationshipId);
        }

        @Override
        protected NodeRelationshipKey createKey(
                long nodeId, int type, Direction direction, long neighbourNodeId, long compactRelationshipId) {
            // This builds an exact key for single lookups, and the type is passed through
            // fromType.
            return new NodeRelationshipKey()
                    .initialize(
                            nodeId, fromType(type), direction, neighbourNodeId, compactRelationshipId);
        }

        @Override
        protected NodeRelationshipKey createGroupBound(
                long nodeId, int type, int directionBits, long neighbourNodeId, long compactRelationshipId) {
            // Group bounds take raw direction bits instead of a Direction, so the base class can
            // set whatever bit pattern its range needs.
            return new NodeRelationshipKey()
                    .initializeWithDirectionBits(
                            nodeId, fromType(type), directionBits, neighbourNodeId, compactRelationshipId);
        }

        @Override
        protected Seeker<NodeRelationshipKey, DenseValue> allocateSeeker(CursorContext cursorContext) throws IOException {
            // The seeker comes from the shared tree, and the base class reuses it across seeks.
            return tree.allocateSeeker(cursorContext);
        }

        @Override
        protected void seek(
                Seeker<NodeRelationshipKey, DenseValue> seeker,
                long nodeId,
                NodeRelationshipKey from,
                NodeRelationshipKey to,
                boolean readProperties)
                throws IOException {
            // readProperties is passed on to the tree's seek together with the bounds.
            tree.seek(seeker, from, to, readProperties);
        }
    }
}
