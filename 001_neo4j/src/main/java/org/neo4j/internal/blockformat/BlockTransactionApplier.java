/*
 * Applies the commands of committed, recovered or rolled-back transactions to the block-format
 * stores, either forward or, in reverse-step modes, undoing them from their before images. visit
 * casts each StorageCommand to a BlockCommand, which calls back into one of the handle methods.
 * Node and relationship handlers write value records, huge-entity data, x1/xd records, dense-store
 * entries and relationship id maps, and they derive index updates into one shared
 * IndexUpdatesListener batch. Before count or dense-degree commands arrive, beginTx or
 * forDirectApplication must install the counts and degrees updaters; schema commands close those
 * updaters and flush pending index updates. close() then creates queued indexes and releases the
 * index batch, id updates, dense updater and cached cursors in a fixed order.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.iterator.LongIterator;
import org.eclipse.collections.api.map.primitive.IntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.neo4j.collection.trackable.HeapTrackingCollections;
import org.neo4j.collection.trackable.HeapTrackingIntArrayList;
import org.neo4j.collection.trackable.HeapTrackingIntHashSet;
import org.neo4j.common.EntityType;
import org.neo4j.common.Subject;
import org.neo4j.counts.CountsUpdater;
import org.neo4j.exceptions.KernelException;
import org.neo4j.function.ThrowingAction;
import org.neo4j.function.ThrowingIntSupplier;
import org.neo4j.graphdb.Direction;
import org.neo4j.index.internal.gbptree.DataTreeAlreadyExistsException;
import org.neo4j.index.internal.gbptree.DataTreeNotEmptyException;
import org.neo4j.index.internal.gbptree.DataTreeNotFoundException;
import org.neo4j.internal.blockformat.counts.BlockDegreeUpdater;
import org.neo4j.internal.blockformat.dense.DenseRelationshipUpdater;
import org.neo4j.internal.blockformat.metadata.GBPTreeTokenStore;
import org.neo4j.internal.kernel.api.exceptions.InternalKernelRuntimeException;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.internal.schema.SchemaPatternMatchingType;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.internal.schema.SchemaState;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.kernel.database.MetadataCache;
import org.neo4j.logging.InternalLog;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.IndexUpdateListener;
import org.neo4j.storageengine.api.IndexUpdatesListener;
import org.neo4j.storageengine.api.LazyEntityUpdates;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate.ValueSupplier;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageCommand;
import org.neo4j.storageengine.api.TokenIndexEntryUpdate;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.IdUpdateListener;
import org.neo4j.storageengine.util.SingleDegree;
import org.neo4j.token.TokenHolders;
import org.neo4j.token.api.TokenHolder;
import org.neo4j.util.Preconditions;

/**
 * One instance carries mutable state across the commands it applies: the index update batch, the
 * lazily created dense updater, the per-transaction counts and degrees updaters, cached lookup
 * index descriptors and the highest node id written. All of these are reassigned without
 * synchronization, so commands must be fed to one instance in order.
 */
public class BlockTransactionApplier extends BlockCommand.Dispatcher.Adapter implements BlockApplier {

    private final Stores stores;
    private final SchemaState schemaState;
    private final IndexUpdateListener indexUpdateListener;
    private final TokenHolders tokenHolders;
    private final TransactionApplicationMode mode;
    private final Function<CursorContext, IndexUpdatesListener> indexUpdateListenerFactory;
    private final CursorContext cursorContext;
    private final StoreCursors readCursors;
    /**
     * Latches keyed by (nodeId, type), used only by applyDenseDegree while it re-reads an outgoing
     * degree and updates the relationship type lookup index.
     */
    private final ZeroRelationshipDegreesLatches zeroDegreesNodeLatches;
    private final MetadataCache metadataCache;
    /**
     * When true, counts and degrees use mode-specific updaters, reverse x1/xd application and
     * id-map reversal take effect, and close() reports MVCC rollbacks to the id generators.
     */
    private final boolean multiVersion;
    private final BlockLayoutVersion layoutVersion;
    /**
     * Indexes created by schema commands in this batch, allocated on first use.
     * flushIndexCreations hands them to createIndexes on close. A later drop of one of them
     * removes it from this list.
     */
    private List<IndexDescriptor> createdIndexes;
    private final IdUpdateListener idUpdates;
    /**
     * Null when the mode needs no auxiliary stores or no listener factory was supplied; every
     * index-extraction path checks for null first. flushPendingIndexUpdates replaces it with a
     * fresh batch.
     */
    private IndexUpdatesListener indexUpdates;
    /**
     * Looked up at construction and again after every schema change. While it is null, sparse
     * relationship type lookup updates are skipped and dense degrees take the incrementAll path.
     */
    private IndexDescriptor relationshipTypeLookupIndex;
    /**
     * Fetched lazily by getNodeTypeLookupIndex and reset to null by resetCachedIndexDescriptors,
     * so the next node command looks it up again against the current schema.
     */
    private IndexDescriptor nodeTypeLookupIndex;
    /**
     * Reused for every id-map write, so only one mapping is built and written at a time; init
     * overwrites all of its fields before each write.
     */
    private final RelationshipIdMapRecord idMapRecord = new RelationshipIdMapRecord();
    /**
     * Installed by beginTx or forDirectApplication and nulled by closeCountsStoreApplier.
     * NodeCount and RelationshipCount commands dereference it, so one of those two methods must
     * run first.
     */
    private CountsUpdater countsApplier;
    /**
     * Set and cleared together with countsApplier; applyDenseDegrees and applyDenseDegree
     * dereference it for every dense relationship type.
     */
    private BlockDegreeUpdater relationshipDegreesApplier;
    private final Subject subject;
    /**
     * Created lazily by getDenseStoreUpdater. It is closed and nulled when an existing index is
     * activated, so the next dense command gets a new updater, and it is closed once more in
     * close().
     */
    private DenseRelationshipUpdater denseStoreUpdater;
    /**
     * Highest node id handled in a mode that needs high-id tracking; -1 means no node has been
     * seen. flushIndexCreations writes this value plus one as the x1 high id.
     */
    private long trackedHighestWrittenNodeId = -1;

    private final NodeRelsFormat.Reader relsReader;
    private final LabelsFormat.Reader labelsReader = new LabelsFormat.Reader();
    /**
     * Scratch buffer passed to every property-value read, both in the lazy index value suppliers
     * and when huge-entity properties are read.
     */
    private final TrackedReusableBlockByteBuffer reusedBigValueBuffer;
    /**
     * Highest block format version the given kernel version supports. The constructor checks it
     * against the layout, and it is passed to every x1, big-value, vector and huge-entity write.
     */
    private final BlockFormatVersion version;
    private final MemoryTracker memoryTracker;
    private final InternalLog log;
    /**
     * Cursors for every store, fetched by cursor type. The helpers near the end of the class unpin
     * them after each use, and close() closes the whole set.
     */
    private final BlockCachedStoreCursors cachedWriteCursors;

    public BlockTransactionApplier(
            Stores stores,
            KernelVersion kernelVersion,
            SchemaState schemaState,
            IndexUpdateListener indexUpdateListener,
            TokenHolders tokenHolders,
            TransactionApplicationMode mode,
            Function<CursorContext, IdUpdateListener> idUpdateListenerFactory,
            Function<CursorContext, IndexUpdatesListener> indexUpdateListenerFactory,
            CursorContext cursorContext,
            StoreCursors readCursors,
            MemoryTracker memoryTracker,
            ZeroRelationshipDegreesLatches zeroDegreesNodeLatches,
            MetadataCache metadataCache,
            Subject subject,
            boolean multiVersion) {
        this.stores = stores;
        this.schemaState = schemaState;
        this.indexUpdateListener = indexUpdateListener;
        this.tokenHolders = tokenHolders;
        this.mode = mode;
        this.indexUpdateListenerFactory = indexUpdateListenerFactory;
        this.cursorContext = cursorContext;
        this.readCursors = readCursors;
        this.zeroDegreesNodeLatches = zeroDegreesNodeLatches;
        this.metadataCache = metadataCache;
        this.multiVersion = multiVersion;

        // Id changes are reported only in modes that need auxiliary stores; in other modes IGNORE
        // turns every id notification from the writes below into a no-op.
        this.idUpdates = mode.needsAuxiliaryStores()
                ? idUpdateListenerFactory.apply(cursorContext)
                : IdUpdateListener.IGNORE;
        // This call reads indexUpdateListenerFactory and cursorContext, so it has to stay after
        // both fields are assigned above.
        this.indexUpdates = newIndexUpdatesBatch(mode);
        this.relsReader = NodeRelsFormat.reader(stores.recordSizes);
        this.memoryTracker = memoryTracker;
        this.reusedBigValueBuffer = new TrackedReusableBlockByteBuffer(memoryTracker);
        this.subject = subject;
        this.layoutVersion = stores.layoutVersion();
        // version depends on layoutVersion, and the assertion below depends on version, which
        // fixes the order of these statements.
        this.version = layoutVersion.latestSupportedVersion(kernelVersion);
        this.log = stores.getLogProvider().getLog(getClass());
        this.cachedWriteCursors = new BlockCachedStoreCursors(stores, cursorContext, true);

        layoutVersion.assertValidVersion(version);

        // Caches the relationship type lookup index so that the first relationship command already
        // knows whether to emit lookup index updates.
        fetchRelationshipTypeLookupIndex();
    }

    /**
     * Returns a new batch only when the mode needs auxiliary stores and a factory exists;
     * otherwise it returns null, which disables all index update extraction.
     */
    private IndexUpdatesListener newIndexUpdatesBatch(TransactionApplicationMode mode) {
        return mode.needsAuxiliaryStores() && indexUpdateListenerFactory != null
                ? indexUpdateListenerFactory.apply(cursorContext)
                : null;
    }

    @Override
    public void beginTx(long transactionId, long appendIndex, boolean isLast) {
        countsApplier = instantiateCountsApplier(transactionId, appendIndex, isLast);
        relationshipDegreesApplier = instantiateRelationshipDegreesApplier(transactionId, isLast);
    }

    /**
     * Multi-version stores get a mode-specific updater. Otherwise the plain updater is used only
     * when auxiliary stores are needed, and NO_OP_UPDATER is used for every other mode.
     */
    private CountsUpdater instantiateCountsApplier(long transactionId, long appendIndex, boolean isLast) {
        if (multiVersion) {
            return instantiateMultiVersionCountsApplier(transactionId, appendIndex, isLast);
        }
        if (mode.needsAuxiliaryStores()) {
            return stores.countsStore.updater(transactionId, isLast, cursorContext);
        }
        return CountsUpdater.NO_OP_UPDATER;
    }

    /**
     * Only the RECOVERY and MVCC_INCOMPLETE_REVERSE_RECOVERY updaters receive appendIndex. Modes
     * not listed, such as normal commits, fall back to the regular updater.
     */
    private CountsUpdater instantiateMultiVersionCountsApplier(long transactionId, long appendIndex, boolean isLast) {
        return switch (mode) {
            case MVCC_ROLLBACK -> stores.countsStore.rollbackUpdater(transactionId, cursorContext);
            case REVERSE_RECOVERY -> stores.countsStore.reverseRecoveryUpdater(transactionId, cursorContext);
            case MVCC_INCOMPLETE_REVERSE_RECOVERY ->
                stores.countsStore.incompleteReverseRecoveryUpdater(transactionId, appendIndex, cursorContext);
            case RECOVERY -> stores.countsStore.recoveryUpdater(transactionId, appendIndex, isLast, cursorContext);
            default -> stores.countsStore.updater(transactionId, isLast, cursorContext);
        };
    }

    /**
     * For single-version stores, when the degrees store itself hands back NO_OP_UPDATER (which the
     * assertion limits to RECOVERY or REVERSE_RECOVERY), a RecoveryDegreeUpdater is returned
     * instead. Its increment still reports true for outgoing changes, so applyDenseDegree keeps
     * re-checking the lookup index.
     */
    private BlockDegreeUpdater instantiateRelationshipDegreesApplier(long transactionId, boolean isLast) {
        if (multiVersion) {
            return instantiateMultiVersionDegreeApplier(transactionId, isLast);
        }
        if (!mode.needsAuxiliaryStores()) {
            return BlockDegreeUpdater.NO_OP_UPDATER;
        }

        var relationshipDegreesApplier =
                stores.relationshipDegreesStore.updater(transactionId, isLast, cursorContext);
        if (relationshipDegreesApplier == BlockDegreeUpdater.NO_OP_UPDATER) {
            assert mode == TransactionApplicationMode.RECOVERY
                    || mode == TransactionApplicationMode.REVERSE_RECOVERY: mode;
            // Then just report back that everything is OK. This is only valid in recovery mode.
            return new RecoveryDegreeUpdater();
        }
        return relationshipDegreesApplier;
    }

    /**
     * Unlike the counts store, the degrees store has no separate incomplete-reverse-recovery
     * updater: REVERSE_RECOVERY and MVCC_INCOMPLETE_REVERSE_RECOVERY share reverseRecoveryUpdater,
     * and no append index is passed.
     */
    private BlockDegreeUpdater instantiateMultiVersionDegreeApplier(long transactionId, boolean isLast) {
        return switch (mode) {
            case MVCC_ROLLBACK -> stores.relationshipDegreesStore.rollbackUpdater(transactionId, cursorContext);
            case REVERSE_RECOVERY, MVCC_INCOMPLETE_REVERSE_RECOVERY ->
                stores.relationshipDegreesStore.reverseRecoveryUpdater(transactionId, cursorContext);
            case RECOVERY -> stores.relationshipDegreesStore.recoveryUpdater(transactionId, isLast, cursorContext);
            default -> stores.relationshipDegreesStore.updater(transactionId, isLast, cursorContext);
        };
    }

    /**
     * For direct application.
     *
     * @param counts apply into counts store
     * @param degrees apply into degrees store
     */
    @Override
    public void forDirectApplication(boolean counts, boolean degrees) {
        // The assertion requires that beginTx has not installed updaters, or that they were closed
        // since. Passing false for either flag, or a mode without auxiliary stores, installs the
        // matching no-op updater.
        assert this.relationshipDegreesApplier == null && this.countsApplier == null;
        this.countsApplier = counts && mode.needsAuxiliaryStores()
                ? stores.countsStore.directParallelUpdater(cursorContext)
                : CountsUpdater.NO_OP_UPDATER;
        this.relationshipDegreesApplier = degrees && mode.needsAuxiliaryStores()
                ? stores.relationshipDegreesStore.directParallelUpdater(cursorContext)
                : BlockDegreeUpdater.NO_OP_UPDATER;
    }

    /**
     * Copies both updaters to locals so try-with-resources can close them. It closes countsApplier
     * first and then degreesApplier, and it skips either one if it is null. That makes a repeat
     * call after the fields were nulled harmless, which close() relies on.
     */
    private void closeCountsStoreApplier() {
        var degreesApplier = this.relationshipDegreesApplier;
        var countsApplier = this.countsApplier;
        try (degreesApplier;
                countsApplier) {
            // Close them
        } finally {
            // Regardless of how closing goes make sure to null them out
            this.relationshipDegreesApplier = null;
            this.countsApplier = null;
        }
    }

    @Override
    public boolean visit(StorageCommand command) throws IOException {
        // Every command given to this applier must be a BlockCommand; the result of accept is
        // returned unchanged.
        return ((BlockCommand) command).accept(this);
    }

    /**
     * Forward write of one x1 record and its optional xd record, shared by node and relationship
     * commands. Cursors are taken only when needed: the xd cursor if an xd is written or freed,
     * the x1 cursor if the x1 is written or deleted. The new xd is written before the x1 that
     * carries command.xdId(), and the old xd id is freed only after that. The separate id
     * listeners let relationship commands ignore x1 id changes.
     */
    private void applyX1Xd(
            SharedStore.Accessor x1Accessor,
            DynamicStore xdStore,
            Supplier<PageCursor> xdCursorSupplier,
            IdUpdateListener x1IdUpdates,
            IdUpdateListener xdIdUpdates,
            X1XdCommand command,
            boolean defendAgainstReadTearing)
            throws IOException {
        PageCursor xdCursor =
                command.deletedXdId >= 0 || command.xd != null ? xdCursorSupplier.get() : null;
        PageCursor x1Cursor =
                command.mode == BlockCommand.Mode.DELETE || command.x1 != null ? x1Cursor() : null;

        boolean created = command.mode == BlockCommand.Mode.CREATE;
        if (created || command.mode == BlockCommand.Mode.UPDATE) {
            // Node commands always pass true here; relationship commands pass true only when the
            // command also has dense changes. Even then, positioning happens only when both the x1
            // and an xd are touched.
            if (defendAgainstReadTearing
                    && command.x1 != null
                    && (command.xd != null || command.deletedXdId != -1)) {
                // position the cursor before the partial write to defend against read tearing
                x1Accessor.positionCursor(x1Cursor, command.nodeId);
            }
            if (command.xd != null) {
                // The xd id listener is notified only when the record is freed or newly created;
                // an in-place rewrite of an existing xd passes IGNORE so that no id state changes.
                boolean idChanges = !command.xd.inUse || command.xdCreated;
                xdStore.write(
                        xdCursor, command.xd, idChanges ? xdIdUpdates : IdUpdateListener.IGNORE, cursorContext);
            }
            if (command.x1 != null) {
                x1Accessor.write(
                        command.nodeId,
                        version,
                        command.xdId(),
                        command.x1,
                        x1Cursor,
                        created ? x1IdUpdates : IdUpdateListener.IGNORE,
                        cursorContext);
            }
        } else {
            // Any mode other than CREATE or UPDATE is a delete. The x1 cursor is guaranteed here
            // because its selection above includes DELETE.
            x1Accessor.delete(command.nodeId, version, x1Cursor, x1IdUpdates, cursorContext);
        }

        if (command.deletedXdId != -1) {
            // A not-in-use record with null data, covering deletedXdSize ids from deletedXdId, so
            // the whole old span is released through xdIdUpdates.
            DynamicRecord deletion = new DynamicRecord(command.deletedXdId, command.deletedXdSize, false, null);
            xdStore.write(xdCursor, deletion, xdIdUpdates, cursorContext);
        }

        // The cursors are owned by cachedWriteCursors and reused, so they are only unpinned here;
        // close() closes them later.
        if (x1Cursor != null) {
            x1Cursor.unpin();
        }
        if (xdCursor != null) {
            xdCursor.unpin();
        }
    }

    /**
     * Undoes an applyX1Xd from the command's before images, and does nothing unless the store is
     * multi-version. The roles swap: undoing a DELETE recreates the x1 (so created is true for
     * DELETE), undoing an UPDATE rewrites the before image, and undoing a CREATE deletes the x1.
     * deletedXdIdInReverse decides which xd ids the forward write took and must now be freed.
     */
    private void applyX1XdReverse(
            SharedStore.Accessor x1Accessor,
            DynamicStore xdStore,
            Supplier<PageCursor> xdCursorSupplier,
            IdUpdateListener x1IdUpdates,
            IdUpdateListener xdIdUpdates,
            X1XdCommand command)
            throws IOException {
        if (!multiVersion) {
            return;
        }
        byte[] x1Before = command.x1Before;
        DynamicRecord xdBefore = command.xdBefore;
        IdWithSize xdToDelete = deletedXdIdInReverse(command);
        PageCursor xdCursor = xdToDelete != null || xdBefore != null ? xdCursorSupplier.get() : null;
        // The x1 cursor is needed to delete the record when a CREATE is undone, or to restore
        // x1Before in the other cases.
        PageCursor x1Cursor = command.mode == BlockCommand.Mode.CREATE || x1Before != null ? x1Cursor() : null;

        boolean created = command.mode == BlockCommand.Mode.DELETE;
        if (created || command.mode == BlockCommand.Mode.UPDATE) {
            if (xdBefore != null) {
                boolean idChanges = !xdBefore.inUse || xdIdCreatedInReverse(command);
                xdStore.write(
                        xdCursor, xdBefore, idChanges ? xdIdUpdates : IdUpdateListener.IGNORE, cursorContext);
            }
            if (x1Before != null) {
                x1Accessor.write(
                        command.nodeId,
                        version,
                        xdBefore != null ? xdBefore.id : command.unchangedXdId,
                        x1Before,
                        x1Cursor,
                        created ? x1IdUpdates : IdUpdateListener.IGNORE,
                        cursorContext);
            }
        } else {
            x1Accessor.delete(command.nodeId, version, x1Cursor, x1IdUpdates, cursorContext);
        }

        if (xdToDelete != null) {
            DynamicRecord deletion = new DynamicRecord(xdToDelete.id, xdToDelete.idSize, false, null);
            xdStore.write(xdCursor, deletion, xdIdUpdates, cursorContext);
        }

        if (x1Cursor != null) {
            x1Cursor.unpin();
        }
        if (xdCursor != null) {
            xdCursor.unpin();
        }
    }

    /**
     * Tells whether restoring xdBefore takes ids that the forward write did not hold. Inside the
     * method, "after" means the state after the undo and "before" means the state the forward
     * write left. Example: forward shrank id 10 from size 3 to size 2, so xdBefore.idSize 3 >
     * xd.idSize 2 and the result is true; the undo grows the record again and must report its ids.
     */
    private static boolean xdIdCreatedInReverse(X1XdCommand command) {
        DynamicRecord after = command.xdBefore;
        DynamicRecord before = command.xd;
        if (after == null) { // deleted in reverse
            return false;
        }
        if (before == null || after.id != before.id) { // either created or changed id
            return true;
        }
        // here we know that after.id == before.id
        return after.idSize > before.idSize; // truncated if true
    }

    /**
     * A span of idSize consecutive ids starting at id.
     */
    record IdWithSize(long id, int idSize) {}

    /**
     * Lets applyVectorRecords share one cursor lookup loop for write, delete and undelete of
     * vector records.
     */
    @FunctionalInterface
    private interface VectorWriteAction {
        void apply(VectorValueWriters.VectorValueWriter writer, PageCursor cursor, VectorPropertyValueRecord record)
                throws IOException;
    }

    /**
     * Finds the xd ids the forward write took that the undo must free. No forward xd means nothing
     * to free. A new or moved xd is freed whole. Example of the same-id case: forward grew id 10
     * from size 2 to 5, so the undo frees the tail starting at 10 + 2 = 12 with size 5 - 2 = 3.
     * Equal or shrunk sizes free nothing, because xdIdCreatedInReverse covers those.
     */
    private static IdWithSize deletedXdIdInReverse(X1XdCommand command) {
        DynamicRecord after = command.xdBefore;
        DynamicRecord before = command.xd;
        if (before == null) { // nothing to delete in reverse
            return null;
        }
        if (after == null || before.id != after.id) { // either created or changed id - delete the before
            return new IdWithSize(before.id, before.idSize);
        }
        // here we know that after.id == before.id
        if (after.idSize < before.idSize) { // truncated - delete the tail
            int size = before.idSize - after.idSize;
            return new IdWithSize(before.id + after.idSize, size);
        }
        return null; // nothing to delete
    }

    @Override
    public void handle(NodeCommand node) throws IOException {
        if (mode.isReverseStep()) {
            handleNodeCommandInReverse(node);
            return;
        }
        applyCreatedBigRecords(node.createdBigValueRecords);
        applyCreatedVectorRecords(node.createdVectorValueRecords);
        if (!node.hadHugeProperties && node.hasHugeProperties) {
            recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.createHugeProperties(
                    node.nodeId, EntityType.NODE, cursorContext));
        }
        if (!node.hadHugeLabels && node.hasHugeLabels) {
            recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.createHugeNodeLabels(node.nodeId, cursorContext));
        }
        applyHugeEntityData(
                node.nodeId, EntityType.NODE, node.hugeEntityProperties(), node.addedHugeLabels, node.removedHugeLabels, false);
        applyX1Xd(
                stores.x1Store.node, stores.dynamicNodeStore, this::xDNodeCursor, idUpdates, idUpdates, node, true);
        checkExtractIndexUpdates(node);
        if (node.mode == BlockCommand.Mode.DELETE) {
            if (node.hadHugeProperties) {
                recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.deleteHugeProperties(
                        node.nodeId, EntityType.NODE, cursorContext));
            }
            if (node.hadHugeLabels) {
                recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.deleteHugeNodeLabels(node.nodeId, cursorContext));
            }
        }
        applyDeletedBigRecords(node.deletedBigValueRecords);
        applyDeletedVectorRecords(node.deletedVectorValueRecords);
        // Kept only in modes that need high-id tracking; flushIndexCreations uses it when this
        // batch creates indexes.
        if (mode.needsHighIdTracking()) {
            trackedHighestWrittenNodeId = Long.max(trackedHighestWrittenNodeId, node.nodeId);
        }
    }

    /**
     * Mirror of the forward path in reverse order. Value records the command deleted are recreated
     * (big values) or undeleted (vectors), and those it created are deleted. For a deleted node
     * the huge roots are recreated before the x1/xd and huge data are restored. Roots that the
     * forward command created are removed last, after their data was reverted.
     */
    private void handleNodeCommandInReverse(NodeCommand node) throws IOException {
        applyCreatedBigRecords(node.deletedBigValueRecords);
        applyUndeletedVectorRecords(node.deletedVectorValueRecords);
        applyDeletedBigRecords(node.createdBigValueRecords);
        applyDeletedVectorRecords(node.createdVectorValueRecords);
        if (node.mode == BlockCommand.Mode.DELETE) {
            if (node.hadHugeLabels) {
                recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.createHugeNodeLabels(node.nodeId, cursorContext));
            }
            if (node.hadHugeProperties) {
                recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.createHugeProperties(
                        node.nodeId, EntityType.NODE, cursorContext));
            }
        }
        applyX1XdReverse(
                stores.x1Store.node, stores.dynamicNodeStore, this::xDNodeCursor, idUpdates, idUpdates, node);
        applyHugeEntityData(
                node.nodeId, EntityType.NODE, node.hugeEntityProperties(), node.addedHugeLabels, node.removedHugeLabels, true);
        if (!node.hadHugeLabels && node.hasHugeLabels) {
            recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.deleteHugeNodeLabels(node.nodeId, cursorContext));
        }
        if (!node.hadHugeProperties && node.hasHugeProperties) {
            recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.deleteHugeProperties(
                    node.nodeId, EntityType.NODE, cursorContext));
        }
    }

    /**
     * Applies huge-entity property and label changes through a single updater, closed by
     * try-with-resources, and returns at once when all three inputs are null. When reverse is set,
     * before values are written instead of after values, and the added and removed label arrays
     * swap roles. A null value removes the property. The whole update is recovery-safe, so a
     * missing or already existing tree is tolerated in the recovery modes.
     */
    private void applyHugeEntityData(
            long nodeId,
            EntityType entityType,
            List<X1XdCommand.HugeEntityProperty> properties,
            int[] addedHugeLabels,
            int[] removedHugeLabels,
            boolean reverse)
            throws IOException {
        if (properties != null || addedHugeLabels != null || removedHugeLabels != null) {
            recoverySafeMultiRootOperation(() -> {
                try (var updater = stores.hugeEntityStore.updater(version, cursorContext)) {
                    if (properties != null) {
                        for (var property : properties) {
                            byte[] value = reverse ? property.beforeValue() : property.afterValue();
                            if (value != null) {
                                updater.setProperty(property.entityId(), entityType, property.key(), BlockByteBuffer.wrap(value));
                            } else {
                                updater.removeProperty(property.entityId(), entityType, property.key());
                            }
                        }
                    }
                    int[] add = reverse ? removedHugeLabels : addedHugeLabels;
                    int[] remove = reverse ? addedHugeLabels : removedHugeLabels;
                    if (add != null) {
                        for (int label : add) {
                            updater.addNodeLabel(nodeId, label);
                        }
                    }
                    if (remove != null) {
                        for (int label : remove) {
                            updater.removeNodeLabel(nodeId, label);
                        }
                    }
                }
            });
        }
    }

    /**
     * Null or empty lists return before a cursor is pinned. All records go through one write call
     * on a single cursor, which is then unpinned.
     */
    void applyCreatedBigRecords(List<BigPropertyValueRecord> records) throws IOException {
        if (records == null || records.isEmpty()) {
            return;
        }
        final PageCursor cursor = bigPropertyCursor();
        stores.bigPropertyValueStore.write(cursor, records, layoutVersion, version, idUpdates, cursorContext);
        cursor.unpin();
    }

    void applyDeletedBigRecords(List<BigPropertyValueRecord> records) throws IOException {
        if (records == null || records.isEmpty()) {
            return;
        }
        final PageCursor cursor = bigPropertyCursor();
        stores.bigPropertyValueStore.delete(cursor, records, idUpdates, cursorContext);
        cursor.unpin();
    }

    private void applyCreatedVectorRecords(List<VectorPropertyValueRecord> records) throws IOException {
        applyVectorRecords(
                records,
                (writer, cursor, r) ->
                        writer.write(cursor, r, layoutVersion, version, idUpdates, cursorContext, memoryTracker));
    }

    private void applyDeletedVectorRecords(List<VectorPropertyValueRecord> records) throws IOException {
        applyVectorRecords(records, (writer, cursor, r) -> writer.delete(r.id(), idUpdates, cursorContext, cursor));
    }

    private void applyUndeletedVectorRecords(List<VectorPropertyValueRecord> records) throws IOException {
        applyVectorRecords(records, (writer, cursor, r) -> writer.undelete(r.id(), idUpdates, cursorContext, cursor));
    }

    /**
     * Each record gets the cursor for its own id type, because vector records of different types
     * live in different stores. Null records, and records whose type has no cursor, are skipped. A
     * null list returns at once, but an empty list just runs the loop zero times.
     */
    private void applyVectorRecords(List<VectorPropertyValueRecord> records, VectorWriteAction action)
            throws IOException {
        if (records == null) {
            return;
        }

        for (VectorPropertyValueRecord r : records) {
            if (r == null) {
                continue;
            }
            var cursorType = new VectorCursorType(r.idType());
            var cursor = vectorStoreCursor(cursorType);
            if (cursor == null) {
                continue;
            }
            action.apply(stores.vectorStores.writerFor(r.idType()), cursor, r);
            cursor.unpin();
        }
    }

    @Override
    public void handle(RelationshipsCommand command) throws IOException {
        if (mode.isReverseStep()) {
            handleRelationshipCommandInReverse(command);
            return;
        }
        applyCreatedBigRecords(command.createdBigValueRecords);
        applyCreatedVectorRecords(command.createdVectorValueRecords);
        createHugeRelationships(command);
        applyHugeEntityData(
                command.nodeId,
                EntityType.RELATIONSHIP,
                command.hugeEntityProperties(),
                null,
                null,
                false);
        if (command.hasDenseChanges()) {
            applyDenseChanges(command);
        }
        applyCreatedSparseIdMappings(command.nodeId, command.createdSparseIdMaps);
        if (command.hasForwardSparseChanges()) {
            applySparseChanges(command);
        }
        deleteHugeRelationships(command);
        applyDeletedSparseIdMappings(command.deletedSparseIdMaps);
        applyDeletedBigRecords(command.deletedBigValueRecords);
        applyDeletedVectorRecords(command.deletedVectorValueRecords);
        if (command.denseEdge && command.mode == BlockCommand.Mode.DELETE) {
            recoverySafeMultiRootOperation(() -> getDenseStoreUpdater().deleteDenseNode(command.nodeId));
        }
    }

    /**
     * Relationship x1 writes pass IGNORE for x1 ids and report only xd id changes. Index
     * extraction runs after the write because extractSparseRelationshipIndexUpdates decodes the
     * newly written command.x1 and xd.
     */
    private void applySparseChanges(RelationshipsCommand command) throws IOException {
        applyX1Xd(
                stores.x1Store.relationships,
                stores.dynamicRelationshipStore,
                this::xDRelsCursor,
                IdUpdateListener.IGNORE,
                idUpdates,
                command,
                command.hasDenseChanges());
        if (indexUpdates != null) {
            if (relationshipTypeLookupIndex != null) {
                extractRelationshipTypeLookupIndexUpdates(command);
            }
            extractSparseRelationshipIndexUpdates(command);
        }
    }

    /**
     * Dense relationships arrive sorted by type, and degree deltas are summed per type and flushed
     * when the type changes. Example: (type 3 outgoing CREATE), (type 3 incoming CREATE), (type 5
     * outgoing self-loop DELETE) flushes (3, out 1, in 1, loop 0) when type 5 appears, then (5, 0,
     * 0, -1) at the end. The first flush uses type -1 with all-zero deltas. Only outgoing
     * relationships whose other node is this node count as loops.
     */
    private void applyDenseChanges(RelationshipsCommand command) throws IOException {
        DenseRelationshipUpdater denseUpdater = getDenseStoreUpdater();
        if (command.denseEdge && command.mode != BlockCommand.Mode.DELETE) {
            recoverySafeMultiRootOperation(() -> denseUpdater.createDenseNode(command.nodeId));
        }
        int currentType = -1;
        int outgoingDelta = 0;
        int incomingDelta = 0;
        int loopDelta = 0;
        if (command.denseRelationships != null) {
            for (RelationshipsCommand.DenseRelationship denseRelationship : command.denseRelationships) {
                assert denseRelationship.type >= currentType; // assume sorted on type
                if (currentType != denseRelationship.type) {
                    applyDenseDegrees(command.nodeId, currentType, outgoingDelta, incomingDelta, loopDelta);
                    currentType = denseRelationship.type;
                    outgoingDelta = incomingDelta = loopDelta = 0;
                }
                int delta =
                        applySingleDenseRelationship(command.nodeId, denseRelationship, command, denseUpdater);
                if (denseRelationship.outgoing) {
                    if (denseRelationship.otherNodeId != command.nodeId) {
                        outgoingDelta += delta;
                    } else {
                        loopDelta += delta;
                    }
                } else {
                    incomingDelta += delta;
                }
            }
        }

        denseUpdater.yield();
        applyDenseDegrees(command.nodeId, currentType, outgoingDelta, incomingDelta, loopDelta);
    }

    /**
     * Returns the degree delta for the relationship: 1 for CREATE, 0 for UPDATE, -1 for DELETE. In
     * RECOVERY only, a DataTreeNotFoundException is swallowed and 0 is returned, so the missing
     * relationship changes no degree. Every other mode rethrows it, and the other tree exceptions
     * are not caught here.
     */
    private int applySingleDenseRelationship(
            long nodeId,
            RelationshipsCommand.DenseRelationship denseRelationship,
            RelationshipsCommand command,
            DenseRelationshipUpdater denseUpdater)
            throws IOException {
        try {
            return switch (denseRelationship.mode) {
                case CREATE -> {
                    long relationshipId = insertRelationship(
                            nodeId,
                            version,
                            denseRelationship,
                            denseRelationship.data,
                            denseRelationship.propertiesOffloaded,
                            command,
                            denseUpdater);
                    updateMappedRelationshipIdIfNeeded(nodeId, denseRelationship, relationshipId);
                    yield 1;
                }
                case UPDATE -> {
                    insertRelationship(
                            nodeId,
                            version,
                            denseRelationship,
                            denseRelationship.data,
                            denseRelationship.propertiesOffloaded,
                            command,
                            denseUpdater);
                    yield 0;
                }
                case DELETE -> {
                    deleteDenseRelationship(nodeId, denseRelationship, denseUpdater);
                    yield -1;
                }
            };
        } catch (DataTreeNotFoundException e) {
            if (mode != TransactionApplicationMode.RECOVERY) {
                throw e;
            }
        }
        return 0;
    }

    /**
     * Writes an id-map entry only for the outgoing side, only when the external id is a mapped
     * one, and only when the relationship was not moved from the sparse section.
     */
    private void updateMappedRelationshipIdIfNeeded(
            long nodeId,
            RelationshipsCommand.DenseRelationship denseRelationship,
            long relationshipId)
            throws IOException {
        if (!denseRelationship.movedFromSparse
                && denseRelationship.outgoing
                && RelationshipId.isMapped(relationshipId)) {
            idMapRecord.init(relationshipId, true, nodeId, denseRelationship.otherNodeId, denseRelationship.type);
            stores.relationshipIdMapStore.write(
                    relationshipIdMapCursor(), idMapRecord, idUpdates, cursorContext);
        }
    }

    /**
     * Undo order: value records and huge roots that the forward command deleted are restored
     * first, then the sparse x1/xd, id mappings and huge data are reverted. Huge roots the command
     * created are dropped after their data, and dense changes come last.
     */
    private void handleRelationshipCommandInReverse(RelationshipsCommand command) throws IOException {
        applyCreatedBigRecords(command.deletedBigValueRecords);
        applyUndeletedVectorRecords(command.deletedVectorValueRecords);
        applyDeletedBigRecords(command.createdBigValueRecords);
        applyDeletedVectorRecords(command.createdVectorValueRecords);
        if (command.deletedHugeRelationships != null) {
            LongIterator iterator = command.deletedHugeRelationships.longIterator();
            while (iterator.hasNext()) {
                recoverySafeMultiRootOperation(() ->
                        stores.hugeEntityStore.createHugeProperties(iterator.next(), EntityType.RELATIONSHIP, cursorContext));
            }
        }
        if (command.hasReverseSparseChanges()) {
            applyX1XdReverse(
                    stores.x1Store.relationships,
                    stores.dynamicRelationshipStore,
                    this::xDRelsCursor,
                    IdUpdateListener.IGNORE,
                    idUpdates,
                    command);
        }
        // Id mappings are reversed only for multi-version stores; created mappings are deleted and
        // deleted ones are written back for this node.
        if (multiVersion) {
            applyDeletedSparseIdMappings(command.createdSparseIdMaps);
            applyCreatedSparseIdMappings(command.nodeId, command.deletedSparseIdMaps);
        }
        applyHugeEntityData(
                command.nodeId, EntityType.RELATIONSHIP, command.hugeEntityProperties, null, null, true);
        if (command.createdHugeRelationships != null) {
            LongIterator iterator = command.createdHugeRelationships.longIterator();
            while (iterator.hasNext()) {
                recoverySafeMultiRootOperation(() ->
                        stores.hugeEntityStore.deleteHugeProperties(iterator.next(), EntityType.RELATIONSHIP, cursorContext));
            }
        }
        if (command.hasDenseChanges()) {
            applyDenseChangesInReverse(command);
        }
    }

    /**
     * Reverse of applyDenseChanges, summing deltas per type in the same way. The dense node is
     * recreated before its relationships are restored when the forward command deleted the dense
     * edge. It is deleted after all other changes when the command has a dense edge and its mode
     * is not DELETE.
     */
    private void applyDenseChangesInReverse(RelationshipsCommand command) throws IOException {
        DenseRelationshipUpdater denseUpdater = getDenseStoreUpdater();
        if (command.denseEdge && command.mode == BlockCommand.Mode.DELETE) {
            recoverySafeMultiRootOperation(() -> denseUpdater.createDenseNode(command.nodeId));
        }
        int currentType = -1;
        int outgoingDelta = 0;
        int incomingDelta = 0;
        int loopDelta = 0;
        if (command.denseRelationships != null) {
            for (RelationshipsCommand.DenseRelationship denseRelationship : command.denseRelationships) {
                assert denseRelationship.type >= currentType; // assume sorted on type
                if (currentType != denseRelationship.type) {
                    applyDenseDegrees(command.nodeId, currentType, outgoingDelta, incomingDelta, loopDelta);
                    currentType = denseRelationship.type;
                    outgoingDelta = incomingDelta = loopDelta = 0;
                }
                int delta = applySingleDenseRelationshipInReverse(command, denseRelationship, denseUpdater);
                if (denseRelationship.outgoing) {
                    if (denseRelationship.otherNodeId != command.nodeId) {
                        outgoingDelta += delta;
                    } else {
                        loopDelta += delta;
                    }
                } else {
                    incomingDelta += delta;
                }
            }
        }
        denseUpdater.yield();
        applyDenseDegrees(command.nodeId, currentType, outgoingDelta, incomingDelta, loopDelta);

        if (command.denseEdge && command.mode != BlockCommand.Mode.DELETE) {
            recoverySafeMultiRootOperation(() -> denseUpdater.deleteDenseNode(command.nodeId));
        }
    }

    /**
     * Reverts one dense relationship: a CREATE is removed, an UPDATE gets its before data and
     * offload flag back, and a DELETE is reinserted with its id mapping. The returned deltas
     * follow the command mode exactly as in the forward method. The whole switch is recovery-safe,
     * so a tolerated tree exception yields 0.
     */
    private int applySingleDenseRelationshipInReverse(
            RelationshipsCommand command,
            RelationshipsCommand.DenseRelationship denseRelationship,
            DenseRelationshipUpdater denseUpdater)
            throws IOException {
        return recoverySafeMultiRootOperation(() -> switch (denseRelationship.mode) {
            case CREATE -> {
                deleteDenseRelationship(command.nodeId, denseRelationship, denseUpdater);
                yield 1;
            }
            case UPDATE -> {
                insertRelationship(
                        command.nodeId,
                        version,
                        denseRelationship,
                        denseRelationship.beforeData,
                        denseRelationship.beforePropertiesOffloaded,
                        command,
                        denseUpdater);
                yield 0;
            }
            case DELETE -> {
                long relationshipId = insertRelationship(
                        command.nodeId,
                        version,
                        denseRelationship,
                        denseRelationship.data,
                        denseRelationship.propertiesOffloaded,
                        command,
                        denseUpdater);
                updateMappedRelationshipIdIfNeeded(command.nodeId, denseRelationship, relationshipId);
                yield -1;
            }
        });
    }

    /**
     * Created on first dense use and shared by all later dense commands until a schema activation
     * or close() disposes of it.
     */
    private DenseRelationshipUpdater getDenseStoreUpdater() {
        if (denseStoreUpdater == null) {
            denseStoreUpdater = stores.denseStore.newUpdater(cursorContext);
        }
        return denseStoreUpdater;
    }

    /**
     * The tree-existence exceptions (not found, already exists, not empty) are swallowed only in
     * RECOVERY and REVERSE_RECOVERY; every other mode rethrows them unchanged.
     */
    private void recoverySafeMultiRootOperation(ThrowingAction<IOException> operation) throws IOException {
        try {
            operation.apply();
        } catch (DataTreeNotFoundException | DataTreeAlreadyExistsException | DataTreeNotEmptyException e) {
            if (mode != TransactionApplicationMode.RECOVERY && mode != TransactionApplicationMode.REVERSE_RECOVERY) {
                throw e;
            }
        }
    }

    /**
     * Same rule as above for operations that produce a value; a swallowed exception makes the
     * result 0.
     */
    private int recoverySafeMultiRootOperation(ThrowingIntSupplier<IOException> operation) throws IOException {
        try {
            return operation.getAsInt();
        } catch (DataTreeNotFoundException | DataTreeAlreadyExistsException | DataTreeNotEmptyException e) {
            if (mode != TransactionApplicationMode.RECOVERY && mode != TransactionApplicationMode.REVERSE_RECOVERY) {
                throw e;
            }
        }
        return 0;
    }

    /**
     * One huge-property root per created huge relationship id. Each creation is recovery-safe on
     * its own, so one tolerated failure does not skip the remaining ids.
     */
    private void createHugeRelationships(RelationshipsCommand command) throws IOException {
        if (command.createdHugeRelationships != null) {
            LongIterator iterator = command.createdHugeRelationships.longIterator();
            while (iterator.hasNext()) {
                recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.createHugeProperties(
                        iterator.next(), EntityType.RELATIONSHIP, cursorContext));
            }
        }
    }

    private void deleteHugeRelationships(RelationshipsCommand command) throws IOException {
        if (command.deletedHugeRelationships != null) {
            LongIterator iterator = command.deletedHugeRelationships.longIterator();
            while (iterator.hasNext()) {
                recoverySafeMultiRootOperation(() -> stores.hugeEntityStore.deleteHugeProperties(
                        iterator.next(), EntityType.RELATIONSHIP, cursorContext));
            }
        }
    }

    /**
     * Every mapping is written as the outgoing side, with this node as its owner, and reuses
     * idMapRecord. A null iterable writes nothing.
     */
    private void applyCreatedSparseIdMappings(long nodeId, Iterable<RelationshipsCommand.IdMap> createdSparseIdMaps)
            throws IOException {
        if (createdSparseIdMaps == null) {
            return;
        }
        for (RelationshipsCommand.IdMap id : createdSparseIdMaps) {
            idMapRecord.init(id.relationshipId(), true, nodeId, id.otherNodeId(), id.type());
            stores.relationshipIdMapStore.write(relationshipIdMapCursor(), idMapRecord, idUpdates, cursorContext);
        }
    }

    private void applyDeletedSparseIdMappings(Iterable<RelationshipsCommand.IdMap> deletedSparseIdMaps)
            throws IOException {
        if (deletedSparseIdMaps == null) {
            return;
        }
        for (RelationshipsCommand.IdMap id : deletedSparseIdMaps) {
            stores.relationshipIdMapStore.delete(relationshipIdMapCursor(), id.relationshipId(), idUpdates, cursorContext);
        }
    }

    /**
     * Removes the id-map entry under the same conditions that insertRelationship's caller used to
     * write it, then removes the dense entry. Index entries are removed using the before values
     * kept in the relationship's index data; this only happens when an index batch exists and
     * index data was recorded.
     */
    private void deleteDenseRelationship(
            long nodeId, RelationshipsCommand.DenseRelationship denseRelationship, DenseRelationshipUpdater denseUpdater)
            throws IOException {
        long relationshipId = denseRelationship.relationshipId(nodeId);
        if (!denseRelationship.movedFromSparse
                && denseRelationship.outgoing
                && RelationshipId.isMapped(relationshipId)) {
            stores.relationshipIdMapStore.delete(relationshipIdMapCursor(), relationshipId, idUpdates, cursorContext);
        }
        denseUpdater.deleteRelationship(
                denseRelationship.compactRelationshipId,
                nodeId,
                denseRelationship.type,
                denseRelationship.otherNodeId,
                denseRelationship.outgoing);

        var indexData = denseRelationship.getIndexData();
        if (indexUpdates != null && indexData != null) {
            Iterator<IndexDescriptor> indexes =
                    stores.schemaCache.indexesForRelationshipType(denseRelationship.type);
            deleteRelationshipFromIndexes(relationshipId, indexes, BlockByteBuffer.wrap(indexData.beforeValues()));
        }
    }

    /**
     * Inserts or overwrites a dense relationship, with null properties stored as an empty buffer.
     * It returns the external relationship id derived from nodeId, which callers need for id
     * mapping, and updates indexes from the data just written when index data was recorded.
     */
    private long insertRelationship(
            long nodeId,
            BlockFormatVersion version,
            RelationshipsCommand.DenseRelationship denseRelationship,
            byte[] properties,
            boolean propertiesOffloaded,
            RelationshipsCommand command,
            DenseRelationshipUpdater denseUpdater) {
        BlockByteBuffer data = properties != null ? BlockByteBuffer.wrap(properties) : BlockByteBuffer.EMPTY;

        denseUpdater.insertRelationship(
                denseRelationship.compactRelationshipId,
                nodeId,
                denseRelationship.type,
                denseRelationship.otherNodeId,
                denseRelationship.outgoing,
                version,
                data,
                propertiesOffloaded);

        long externalRelationshipId = denseRelationship.relationshipId(nodeId);
        var indexData = denseRelationship.getIndexData();
        if (indexUpdates != null && indexData != null) {
            updateDenseRelationshipIndexes(
                    denseRelationship, command, indexData, externalRelationshipId, data, propertiesOffloaded);
        }
        return externalRelationshipId;
    }

    /**
     * The property filter limits value suppliers to keys used by indexes on this type. Offloaded
     * properties come from the huge-entity store merged with the transaction's own changes; inline
     * properties are read from data. Non-adding changes are diffed against the before values, with
     * unchangedKeys marking keys whose value did not change.
     */
    private void updateDenseRelationshipIndexes(
            RelationshipsCommand.DenseRelationship denseRelationship,
            RelationshipsCommand command,
            RelationshipsCommand.DenseRelationship.IndexData indexData,
            long relationshipId,
            BlockByteBuffer data) {
        updateDenseRelationshipIndexes(
                denseRelationship, command, indexData, relationshipId, data, denseRelationship.propertiesOffloaded);
    }

    private void updateDenseRelationshipIndexes(
            RelationshipsCommand.DenseRelationship denseRelationship,
            RelationshipsCommand command,
            RelationshipsCommand.DenseRelationship.IndexData indexData,
            long relationshipId,
            BlockByteBuffer data,
            boolean propertiesOffloaded) {
        IntSet propertyFilter = MutableRelationships.getPropertyFilterForIndexes(
                stores.schemaCache, denseRelationship.type, memoryTracker);
        var indexes = stores.schemaCache.indexesForRelationshipType(denseRelationship.type);
        var properties = propertiesOffloaded
                ? hugeProperties(command, indexData.unchangedKeys(), relationshipId)
                : MutableProperties.iterateProperties(data);
        if (indexData.isAdding()) {
            addRelationshipToIndexes(relationshipId, propertyFilter, indexes, properties);
        } else {
            updateRelationshipToIndexes(
                    relationshipId,
                    propertyFilter,
                    indexes,
                    properties,
                    MutableProperties.iterateProperties(
                            indexData.beforeValues() != null ? BlockByteBuffer.wrap(indexData.beforeValues()) : null),
                    indexData.unchangedKeys());
        }
    }

    /**
     * A null list becomes an empty array, so the token change below always gets two arrays.
     */
    private static int[] toIntArray(HeapTrackingIntArrayList ints) {
        if (ints == null) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
        return ints.toArray();
    }

    /**
     * Emits one token change for the node: deleted outgoing sparse types are removed and created
     * ones added. Nothing is emitted when both lists are null or empty.
     */
    private void extractRelationshipTypeLookupIndexUpdates(RelationshipsCommand command) {
        var created = command.createdSparseOutgoingTypes;
        var deleted = command.deletedSparseOutgoingTypes;
        if ((created != null && !created.isEmpty()) || (deleted != null && !deleted.isEmpty())) {
            indexUpdates.indexUpdate(TokenIndexEntryUpdate.tokenChange(
                    command.nodeId, relationshipTypeLookupIndex, toIntArray(deleted), toIntArray(created)));
        }
    }

    /**
     * Changes refer to positions in the node's sparse relationship list, counted across all type
     * groups and sorted ascending, which lets one forward walk apply them. Example: changes at
     * positions 1 and 4, group A holds positions 0–2 and group B holds 3–5; position 1 is handled
     * in A, position 4 in B, and both loops stop once changeIndex reaches changeSize. Deletions
     * are handled afterwards from their stored values, with ids rebuilt from the compact form as
     * outgoing.
     */
    private void extractSparseRelationshipIndexUpdates(RelationshipsCommand command) {
        RelationshipsCommand.IndexData indexData = command.sparseIndexData;
        if (indexData == null) {
            return;
        }
        // Add / update / delete
        int changeSize = indexData.changes.size();
        if (changeSize > 0) {
            // Go through the sparse section of the node's relationships for the reader
            X1Record x1Record = command.x1 != null ? X1Record.fromData(command.nodeId, version, command.x1, command.xd) : null;
            relsReader.initialize(x1Record, command.xd);
            BlockByteBuffer sparseBuffer = relsReader.getSparseTypesBufferFromLoaded();
            SparseRelationshipsFormat.Reader reader = new SparseRelationshipsFormat.Reader();
            reader.initialize(sparseBuffer, command.nodeId, sparseBuffer.remaining());

            int index = 0;
            int changeIndex = 0;
            var change = indexData.changes.get(changeIndex);
            while (reader.nextGroup() && changeIndex < changeSize) {
                IntSet propertyFilter = null;
                while (reader.nextRelationship() && changeIndex < changeSize) {
                    if (change.index() == index) {
                        // This change should be applied to this reader relationship
                        if (propertyFilter == null) {
                            // lazy, so that it's only looked up for groups that have a change
                            propertyFilter = MutableRelationships.getPropertyFilterForIndexes(
                                    stores.schemaCache, reader.currentType(), memoryTracker);
                        }
                        var indexes = stores.schemaCache.indexesForRelationshipType(reader.currentType());
                        var properties = reader.currentPropertiesOffloaded()
                                ? hugeProperties(command, change.unchangedKeys(), reader.relationshipId)
                                : MutableProperties.iterateProperties(reader.currentPropertiesBuffer());
                        if (change.isAdding()) {
                            addRelationshipToIndexes(reader.relationshipId, propertyFilter, indexes, properties);
                        } else {
                            var beforeProperties = MutableProperties.iterateProperties(
                                    change.values() != null ? BlockByteBuffer.wrap(change.values()) : null);
                            updateRelationshipToIndexes(
                                    reader.relationshipId,
                                    propertyFilter,
                                    indexes,
                                    properties,
                                    beforeProperties,
                                    change.unchangedKeys());
                        }

                        // After the last change, change becomes null, but the changeIndex <
                        // changeSize checks on both loops keep it from being read again.
                        change = ++changeIndex < changeSize
                                ? indexData.changes.get(changeIndex)
                                : null;
                    }
                    index++;
                }
            }

            assert changeIndex == changeSize
                    : "Not all relationship index updates could be applied for relationships for node "
                            + command.nodeId;
        }

        if (!indexData.deletes.isEmpty()) {
            for (RelationshipsCommand.IndexData.Delete delete : indexData.deletes) {
                var indexes = stores.schemaCache.indexesForRelationshipType(delete.type());
                long relationshipId = RelationshipId.fromCompact(
                        delete.compactRelationshipId(), command.nodeId, delete.otherNodeId(), delete.type(), true);
                deleteRelationshipFromIndexes(relationshipId, indexes, BlockByteBuffer.wrap(delete.values()));
            }
        }
    }

    /**
     * Builds a map of lazy value suppliers keyed by property key; values are decoded only when an
     * index update asks for them. A null filter keeps every key. Each supplier captures its own
     * value buffer and reads through the shared stores, read cursors and scratch buffer.
     */
    private MutableIntObjectMap<ValueSupplier> relationshipProperties(
            long relationshipId, IntSet propertyFilter, MutableProperties.PropertiesIterator propertiesIterator) {
        MutableIntObjectMap<ValueSupplier> map = HeapTrackingCollections.newIntObjectHashMap(memoryTracker);
        while (propertiesIterator.next()) {
            int key = propertiesIterator.key();
            if (propertyFilter != null && !propertyFilter.contains(key)) {
                continue;
            }
            BlockByteBuffer valueBuffer = propertiesIterator.valueBuffer();
            map.put(
                    key,
                    new ValueSupplier(() -> PropertyValueFormat.ensureEagerlyRead(
                            PropertyValueFormat.read(
                                    relationshipId,
                                    EntityType.RELATIONSHIP,
                                    valueBuffer,
                                    stores.bigPropertyValueStore,
                                    stores.vectorStores,
                                    readCursors,
                                    reusedBigValueBuffer),
                            memoryTracker)));
        }
        return map;
    }

    /**
     * An index gets an add entry when the relationship has all of its keys, or at least one key if
     * the schema matches PARTIAL_ANY_TOKEN. Example: index on keys {2, 7}, relationship has only
     * key 2: one of two values, so the index is skipped unless it is partial-any-token. Missing
     * keys are filled with NULL_SUPPLIER.
     */
    private void addRelationshipToIndexes(
            long relationshipId,
            IntSet propertyFilter,
            Iterator<IndexDescriptor> indexes,
            MutableProperties.PropertiesIterator propertiesIterator) {
        IntObjectMap<ValueSupplier> properties =
                relationshipProperties(relationshipId, propertyFilter, propertiesIterator);
        while (indexes.hasNext()) {
            IndexDescriptor index = indexes.next();
            int[] propertyKeys = index.schema().getPropertyIds();
            ValueSupplier[] values = new ValueSupplier[propertyKeys.length];
            int nbrValues = 0;
            for (int i = 0; i < propertyKeys.length; i++) {
                ValueSupplier valueSupplier = properties.get(propertyKeys[i]);
                if (valueSupplier != null) {
                    values[i] = valueSupplier;
                    nbrValues++;
                } else {
                    values[i] = ValueSupplier.NULL_SUPPLIER;
                }
            }
            if (nbrValues == propertyKeys.length
                    || (index.schema().schemaPatternMatchingType() == SchemaPatternMatchingType.PARTIAL_ANY_TOKEN
                            && nbrValues > 0)) {
                indexUpdates.indexUpdate(LazyValueIndexEntryUpdate.add(relationshipId, index, values));
            }
        }
    }

    /**
     * Same qualification rule as addRelationshipToIndexes, but without a property filter and
     * applied to the removed values.
     */
    private void deleteRelationshipFromIndexes(long relId, Iterator<IndexDescriptor> indexes, BlockByteBuffer buffer) {
        IntObjectMap<ValueSupplier> properties =
                relationshipProperties(relId, null, MutableProperties.iterateProperties(buffer));
        while (indexes.hasNext()) {
            IndexDescriptor index = indexes.next();
            int[] propertyKeys = index.schema().getPropertyIds();
            ValueSupplier[] values = new ValueSupplier[propertyKeys.length];
            int nbrValues = 0;
            for (int i = 0; i < propertyKeys.length; i++) {
                ValueSupplier valueSupplier = properties.get(propertyKeys[i]);
                if (valueSupplier != null) {
                    values[i] = valueSupplier;
                    nbrValues++;
                } else {
                    values[i] = ValueSupplier.NULL_SUPPLIER;
                }
            }
            if (nbrValues == propertyKeys.length
                    || (index.schema().schemaPatternMatchingType() == SchemaPatternMatchingType.PARTIAL_ANY_TOKEN
                            && nbrValues > 0)) {
                indexUpdates.indexUpdate(LazyValueIndexEntryUpdate.remove(relId, index, values));
            }
        }
    }

    /**
     * For each index, keys listed as unchanged fall back to the after supplier when the before
     * image lacks them. Indexes with no changed key are skipped. Otherwise qualification before
     * and after picks the update type. Example: index on {4}, key 4 not unchanged, before present
     * and after absent, so relevantBefore is true and relevantAfter false, which gives a remove.
     * Had key 4 been unchanged, nbrChanged would be 0 and the index would be skipped.
     */
    private void updateRelationshipToIndexes(
            long relId,
            IntSet propertyFilter,
            Iterator<IndexDescriptor> indexes,
            MutableProperties.PropertiesIterator afterPropertiesIterator,
            MutableProperties.PropertiesIterator beforePropertiesIterator,
            int[] unchangedKeys) {
        IntObjectMap<ValueSupplier> beforeProperties =
                relationshipProperties(relId, propertyFilter, beforePropertiesIterator);
        IntObjectMap<ValueSupplier> afterProperties =
                relationshipProperties(relId, propertyFilter, afterPropertiesIterator);
        // Built lazily on the first index, so an empty index iterator never allocates the set.
        IntSet unchangedKeysSet = null;
        while (indexes.hasNext()) {
            if (unchangedKeysSet == null) {
                unchangedKeysSet =
                        unchangedKeys != null ? IntSets.immutable.of(unchangedKeys) : IntSets.immutable.empty();
            }

            IndexDescriptor index = indexes.next();
            int[] propertyKeys = index.schema().getPropertyIds();
            ValueSupplier[] beforeValues = new ValueSupplier[propertyKeys.length];
            ValueSupplier[] afterValues = new ValueSupplier[propertyKeys.length];
            int nbrBeforeValue = 0;
            int nbrAfterValue = 0;
            int nbrChanged = 0;
            for (int i = 0; i < propertyKeys.length; i++) {
                int key = propertyKeys[i];
                boolean isUnchanged = unchangedKeysSet.contains(key);
                ValueSupplier afterValueSupplier = afterProperties.get(key);
                ValueSupplier beforeValueSupplier =
                        beforeProperties.getIfAbsent(key, () -> isUnchanged ? afterValueSupplier : null);
                beforeValues[i] =
                        beforeValueSupplier != null ? beforeValueSupplier : ValueSupplier.NULL_SUPPLIER;
                afterValues[i] = afterValueSupplier != null ? afterValueSupplier : ValueSupplier.NULL_SUPPLIER;
                boolean hasBefore = beforeValueSupplier != null;
                if (hasBefore) {
                    nbrBeforeValue++;
                }
                boolean hasAfter = afterValueSupplier != null;
                if (hasAfter) {
                    nbrAfterValue++;
                }
                if ((hasBefore || hasAfter) && !isUnchanged) {
                    nbrChanged++;
                }
            }
            if (nbrChanged == 0) {
                // None of the properties in the index's schema have been changed, so even if there are
                // either a before or after value or even both then they are unchanged, so skip this index.
                continue;
            }
            boolean relevantBefore = nbrBeforeValue == propertyKeys.length
                    || (index.schema().schemaPatternMatchingType() == SchemaPatternMatchingType.PARTIAL_ANY_TOKEN
                            && nbrBeforeValue > 0);
            boolean relevantAfter = nbrAfterValue == propertyKeys.length
                    || (index.schema().schemaPatternMatchingType() == SchemaPatternMatchingType.PARTIAL_ANY_TOKEN
                            && nbrAfterValue > 0);
            if (relevantBefore && !relevantAfter) {
                indexUpdates.indexUpdate(LazyValueIndexEntryUpdate.remove(relId, index, beforeValues));
            } else if (!relevantBefore && relevantAfter) {
                indexUpdates.indexUpdate(LazyValueIndexEntryUpdate.add(relId, index, afterValues));
            } else if (relevantBefore && relevantAfter) {
                indexUpdates.indexUpdate(LazyValueIndexEntryUpdate.change(relId, index, beforeValues, afterValues));
            }
        }
    }

    /**
     * Derives node index updates from the command. Labels before and after, plus the changed
     * property keys, are put into a builder that is built first without properties to select
     * related value indexes. Only if some index is related are the properties filled in,
     * restricted to those indexes' keys, and the builder is built again. The label change always
     * goes to the node lookup index.
     */
    private void checkExtractIndexUpdates(NodeCommand command) {
        if (command.indexData == null || indexUpdates == null) {
            return;
        }

        X1Record x1Record =
                command.x1 != null ? X1Record.fromData(command.nodeId, version, command.x1, command.xd) : null;
        NodeFormat.Reader x1XdReader = new NodeFormat.Reader(x1Record, command.xd);

        // <instantiate before and after representations>
        var builder = LazyEntityUpdates.forEntity(command.nodeId, false);
        configureBuilderWithLabels(command, x1XdReader, builder);

        // Before properties come from the huge-entity changes' before values when the node had
        // huge properties (or none if there are no such changes), otherwise from the serialized
        // before values in indexData.
        var propertiesBefore = command.hadHugeProperties
                ? (command.hugeEntityProperties != null
                        ? new MutableProperties.HugeEntityPropertiesIterator(
                                command.hugeEntityProperties, X1XdCommand.HugeEntityProperty::beforeValue)
                        : MutableProperties.NO_PROPERTIES)
                : MutableProperties.iterateProperties(
                        command.indexData.valuesBefore != null ? BlockByteBuffer.wrap(command.indexData.valuesBefore)
                                : null);
        // After properties are read from the x1/xd just written, unless the node now has huge
        // properties; in that case stored and transaction values are merged.
        var propertiesAfter = !command.hasHugeProperties
                ? MutableProperties.iterateProperties(x1XdReader.propertiesBuffer())
                : hugeProperties(command);
        // Skipping the comparison when no property changed yields an empty key array, so related
        // indexes are then picked by label changes alone.
        var changedPropertyKeyIds = command.propertiesChanged()
                ? detectPropertyKeyChanges(command, propertiesBefore, propertiesAfter)
                : ArrayUtils.EMPTY_INT_ARRAY;

        // use before and after to get the entity updates
        var entityUpdates = builder.build();
        // and use that to select interested parties
        var relatedIndexes = stores.schemaCache.getValueIndexesRelatedTo(
                entityUpdates.entityTokensChanged(),
                entityUpdates.entityTokensUnchanged(),
                changedPropertyKeyIds,
                entityUpdates.isPropertyListComplete(),
                EntityType.NODE);

        if (!relatedIndexes.isEmpty()) {
            configureBuilderWithProperties(
                    command,
                    command.indexData,
                    propertyKeyIds(relatedIndexes, memoryTracker),
                    builder,
                    propertiesBefore,
                    propertiesAfter);
            // The second build includes the property values, and only updates for relatedIndexes
            // are passed to the batch.
            builder.build().consumeValueUpdatesForIndexKeys(indexUpdates::indexUpdate, relatedIndexes);
        }
        entityUpdates.tokenUpdateForIndexKey(getNodeTypeLookupIndex()).ifPresent(indexUpdates::indexUpdate);
    }

    private IndexDescriptor getNodeTypeLookupIndex() {
        if (nodeTypeLookupIndex != null) {
            return nodeTypeLookupIndex;
        }
        nodeTypeLookupIndex = stores.schemaCache.indexForSchemaAndType(
                SchemaDescriptors.ANY_TOKEN_NODE_SCHEMA_DESCRIPTOR, IndexType.LOOKUP);
        return nodeTypeLookupIndex;
    }

    /**
     * Returns the union of property keys over the related indexes, sorted ascending, because
     * keyIsRelevant walks this array in one forward pass.
     */
    private static int[] propertyKeyIds(Set<IndexDescriptor> relatedIndexes, MemoryTracker memoryTracker) {
        HeapTrackingIntHashSet propertyKeyIds = HeapTrackingCollections.newIntSet(memoryTracker);
        relatedIndexes.forEach(index -> propertyKeyIds.addAll(index.schema().getPropertyIds()));
        return propertyKeyIds.toSortedArray();
    }

    /**
     * Collects every added, removed or changed key in the order extractPropertyChanges reports
     * them; returning true from each callback keeps the walk going to the end.
     */
    private int[] detectPropertyKeyChanges(
            NodeCommand command,
            MutableProperties.PropertiesIterator before,
            MutableProperties.PropertiesIterator after) {
        HeapTrackingIntArrayList changedPropertyKeyIds = HeapTrackingIntArrayList.newIntArrayList(memoryTracker);
        MutableProperties.extractPropertyChanges(
                before,
                after,
                command.indexData.unchangedProperties,
                new MutableProperties.PropertyChanges() {
                    @Override
                    boolean added(int key) {
                        changedPropertyKeyIds.add(key);
                        return true;
                    }

                    @Override
                    boolean removed(int key) {
                        changedPropertyKeyIds.add(key);
                        return true;
                    }

                    @Override
                    boolean changed(int key) {
                        changedPropertyKeyIds.add(key);
                        return true;
                    }

                    @Override
                    boolean unchanged(int key) {
                        return true;
                    }
                });
        return changedPropertyKeyIds.toArray();
    }

    /**
     * For huge labels, the before set is rebuilt from the store's current labels by undoing this
     * command's change. Example: stored {1, 5}, added {5}, removed {3} gives before {1, 3};
     * applying added and removed to that again gives after {1, 5}. For inline labels, the before
     * labels come from indexData, or from the new x1/xd when labels did not change. After labels
     * are read from x1/xd only when they changed.
     */
    private void configureBuilderWithLabels(
            NodeCommand command, NodeFormat.Reader x1XdReader, LazyEntityUpdates.Builder builder) {
        int[] labelsBefore;
        if (command.hadHugeLabels) {
            HeapTrackingIntHashSet labels = HeapTrackingCollections.newIntSet(memoryTracker);
            labels.addAll(stores.hugeEntityStore.readNodeLabels(command.nodeId, cursorContext));
            if (command.addedHugeLabels != null) {
                for (int label : command.addedHugeLabels) {
                    labels.remove(label);
                }
            }
            if (command.removedHugeLabels != null) {
                for (int label : command.removedHugeLabels) {
                    labels.add(label);
                }
            }
            labelsBefore = labels.toSortedArray();
        } else {
            NodeCommand.IndexData indexData = command.indexData;
            BlockByteBuffer labelsBeforeBuffer =
                    indexData.labelsBefore != null ? BlockByteBuffer.wrap(indexData.labelsBefore) : null;
            if (labelsBeforeBuffer == null && !command.labelsChanged()) {
                labelsBeforeBuffer = x1XdReader.labelsBuffer();
            }
            labelsBefore = readLabels(labelsBeforeBuffer);
        }
        int[] labelsAfter;
        if (command.hasHugeLabels) {
            if (command.addedHugeLabels == null && command.removedHugeLabels == null) {
                labelsAfter = labelsBefore;
            } else {
                HeapTrackingIntHashSet labelsAfterSet =
                        HeapTrackingCollections.newIntSet(memoryTracker, IntSets.mutable.of(labelsBefore));
                if (command.addedHugeLabels != null) {
                    for (int label : command.addedHugeLabels) {
                        labelsAfterSet.add(label);
                    }
                }
                if (command.removedHugeLabels != null) {
                    for (int label : command.removedHugeLabels) {
                        labelsAfterSet.remove(label);
                    }
                }
                labelsAfter = labelsAfterSet.toSortedArray();
            }
        } else {
            labelsAfter = command.labelsChanged() ? readLabels(x1XdReader.labelsBuffer()) : labelsBefore;
        }

        builder.withTokensBefore(labelsBefore);
        builder.withTokensAfter(labelsAfter);
    }

    /**
     * A null buffer means the node has no labels, so an empty array is returned.
     */
    private int[] readLabels(BlockByteBuffer buffer) {
        return buffer != null ? labelsReader.labels(buffer) : ArrayUtils.EMPTY_INT_ARRAY;
    }

    /**
     * Both iterators are reset because detectPropertyKeyChanges may already have consumed them.
     * When no property changed, every before property is reported as existing, along with after
     * properties listed as unchanged. Otherwise extractPropertyChanges reports each key and the
     * callbacks record only relevant keys. Once relevantKeys is used up, returning false lets the
     * walk stop early.
     */
    private void configureBuilderWithProperties(
            NodeCommand node,
            NodeCommand.IndexData indexData,
            int[] relevantKeys,
            LazyEntityUpdates.Builder builder,
            MutableProperties.PropertiesIterator propertiesBefore,
            MutableProperties.PropertiesIterator propertiesAfter) {
        var bigValueReader = node.localBigValueReader(stores.bigPropertyValueStore);
        var vectorValueReaders = node.localVectorValueReaders(stores.vectorStores);
        propertiesBefore.reset();
        propertiesAfter.reset();
        if (!node.propertiesChanged()) {
            while (propertiesBefore.next()) {
                builder.existing(
                        propertiesBefore.key(),
                        readNodePropertyValue(
                                node.nodeId, propertiesBefore.valueBuffer(), bigValueReader, vectorValueReaders));
            }
            // Merge walk over the after properties and the sorted unchangedProperties array: the
            // pointer moves past smaller keys and an equal key reports the after value as
            // existing.
            if (node.indexData != null && node.indexData.unchangedProperties != null) {
                int unchangedIndex = 0;
                while (propertiesAfter.next() && unchangedIndex < node.indexData.unchangedProperties.length) {
                    int key = propertiesAfter.key();
                    while (node.indexData.unchangedProperties[unchangedIndex] < key) {
                        unchangedIndex++;
                    }

                    if (node.indexData.unchangedProperties[unchangedIndex] == key) {
                        builder.existing(
                                propertiesAfter.key(),
                                readNodePropertyValue(
                                        node.nodeId, propertiesAfter.valueBuffer(), bigValueReader, vectorValueReaders));
                        unchangedIndex++;
                    }
                }
            }
            return;
        }

        MutableProperties.extractPropertyChanges(
                propertiesBefore,
                propertiesAfter,
                indexData.unchangedProperties,
                new MutableProperties.PropertyChanges() {
                    private int relevantKeysIndex;

                    @Override
                    boolean added(int key) {
                        if (keyIsRelevant(key)) {
                            ValueSupplier value = readNodePropertyValue(
                                    node.nodeId, propertiesAfter.valueBuffer(), bigValueReader, vectorValueReaders);
                            builder.added(key, value);
                        }
                        return hasMoreRelevantKeys();
                    }

                    @Override
                    boolean removed(int key) {
                        if (keyIsRelevant(key)) {
                            builder.removed(
                                    key,
                                    readNodePropertyValue(node.nodeId, propertiesBefore.valueBuffer(), bigValueReader, vectorValueReaders));
                        }
                        return hasMoreRelevantKeys();
                    }

                    @Override
                    boolean changed(int key) {
                        if (keyIsRelevant(key)) {
                            ValueSupplier beforeValue = readNodePropertyValue(
                                    node.nodeId, propertiesBefore.valueBuffer(), bigValueReader, vectorValueReaders);
                            ValueSupplier afterValue = readNodePropertyValue(
                                    node.nodeId, propertiesAfter.valueBuffer(), bigValueReader, vectorValueReaders);
                            builder.changed(key, beforeValue, afterValue);
                        }
                        return hasMoreRelevantKeys();
                    }

                    @Override
                    boolean unchanged(int key) {
                        if (keyIsRelevant(key)) {
                            builder.existing(
                                    key,
                                    readNodePropertyValue(
                                            node.nodeId, propertiesAfter.valueBuffer(), bigValueReader, vectorValueReaders));
                        }
                        return hasMoreRelevantKeys();
                    }

                    // Moves the pointer through the sorted relevantKeys up to key and checks the
                    // last one passed. Example: relevantKeys [2, 5, 9] and key 5 pass 2 and 5, so
                    // candidate 5 is a match; a following key 6 passes nothing (9 > 6), so
                    // candidate stays -1 and the key is irrelevant. This only works if callbacks
                    // arrive in ascending key order.
                    private boolean keyIsRelevant(int key) {
                        int candidate = -1;
                        while (relevantKeysIndex < relevantKeys.length && relevantKeys[relevantKeysIndex] <= key) {
                            candidate = relevantKeys[relevantKeysIndex++];
                        }
                        return candidate == key;
                    }

                    private boolean hasMoreRelevantKeys() {
                        return relevantKeysIndex < relevantKeys.length;
                    }
                });
    }

    /**
     * Presents the node's merged huge properties through their after values, using the command's
     * unchanged keys to pull stored values that the transaction did not touch.
     */
    private MutableProperties.PropertiesIterator hugeProperties(NodeCommand node) {
        return new MutableProperties.HugeEntityPropertiesIterator(
                hugeProperties(
                        node.indexData.unchangedProperties,
                        node.nodeId,
                        EntityType.NODE,
                        node.hugeEntityProperties),
                X1XdCommand.HugeEntityProperty::afterValue);
    }

    /**
     * The command may carry huge properties for several relationships, so only those of
     * relationshipId are passed to the merge.
     */
    private MutableProperties.PropertiesIterator hugeProperties(
            RelationshipsCommand relationships, int[] unchangedKeys, long relationshipId) {
        List<X1XdCommand.HugeEntityProperty> txProperties = relationships.hugeEntityProperties != null
                ? relationships.hugeEntityProperties.stream()
                        .filter(r -> r.entityId() == relationshipId)
                        .toList()
                : null;

        return new MutableProperties.HugeEntityPropertiesIterator(
                hugeProperties(unchangedKeys, relationshipId, EntityType.RELATIONSHIP, txProperties),
                X1XdCommand.HugeEntityProperty::afterValue);
    }

    /**
     * If the transaction has no changes for the entity, all of its stored properties are read and
     * used as after values. With unchangedKeys, stored values for those keys are combined with the
     * transaction's non-null after values, skipping keys the transaction removed, and the result
     * is sorted. Without unchangedKeys, the transaction list (or the full stored read) is returned
     * as is.
     */
    private List<X1XdCommand.HugeEntityProperty> hugeProperties(
            int[] unchangedKeys,
            long entityId,
            EntityType entityType,
            List<X1XdCommand.HugeEntityProperty> txProperties) {
        if (txProperties == null || txProperties.isEmpty()) {
            txProperties = new FastList<>();
            var allProperties = stores.hugeEntityStore.readProperties(
                    entityId,
                    entityType,
                    PropertySelection.ALL_PROPERTY_KEYS,
                    readCursors,
                    cursorContext,
                    true,
                    reusedBigValueBuffer);
            for (int i = 0; i < allProperties.keys().length; i++) {
                txProperties.add(new X1XdCommand.HugeEntityProperty(
                        entityId, allProperties.keys()[i], null, allProperties.rawValues()[i].array()));
            }
        }
        if (unchangedKeys != null && unchangedKeys.length > 0) {
            FastList<X1XdCommand.HugeEntityProperty> mixed = new FastList<>();
            HeapTrackingIntHashSet removedKeys = HeapTrackingCollections.newIntSet(memoryTracker);
            txProperties.forEach(p -> {
                if (p.afterValue() == null) {
                    removedKeys.add(p.key());
                }
            });
            var unchangedProperties = stores.hugeEntityStore.readProperties(
                    entityId,
                    entityType,
                    PropertySelection.onlyKeysSelection(unchangedKeys),
                    readCursors,
                    cursorContext,
                    true,
                    reusedBigValueBuffer);
            for (int i = 0; i < unchangedProperties.keys().length; i++) {
                int key = unchangedProperties.keys()[i];
                if (!removedKeys.contains(key)) {
                    mixed.add(new X1XdCommand.HugeEntityProperty(
                            entityId, key, null, unchangedProperties.rawValues()[i].array()));
                }
            }
            for (X1XdCommand.HugeEntityProperty txProperty : txProperties) {
                if (txProperty.afterValue() != null) {
                    mixed.add(txProperty);
                }
            }
            mixed.sortThis();
            removedKeys.close();
            return mixed;
        }
        return txProperties;
    }

    /**
     * Unlike relationship reads, node values go through the command's own big-value and vector
     * readers rather than the shared stores; the value is decoded only when the supplier is used.
     */
    private ValueSupplier readNodePropertyValue(
            long ownerId,
            BlockByteBuffer valueBuffer,
            BigPropertyValueReader bigValueReader,
            VectorValueReaders vectorValueReaders) {
        return new ValueSupplier(() -> PropertyValueFormat.ensureEagerlyRead(
                PropertyValueFormat.read(
                        ownerId,
                        EntityType.NODE,
                        valueBuffer,
                        bigValueReader,
                        vectorValueReaders,
                        readCursors,
                        reusedBigValueBuffer),
                memoryTracker));
    }

    private void applyDenseDegrees(
            long nodeId, int type, int outgoingDelta, int incomingDelta, int loopDelta) throws IOException {
        // Deltas are aggregated per type, so each direction is applied once per type. With a relationship
        // type lookup index each direction goes through applyDenseDegree to keep that index up to date.
        if (indexUpdateListenerFactory != null && relationshipTypeLookupIndex != null) {
            if (outgoingDelta != 0) {
                applyDenseDegree(nodeId, type, RelationshipDirection.OUTGOING, outgoingDelta);
            }
            if (incomingDelta != 0) {
                applyDenseDegree(nodeId, type, RelationshipDirection.INCOMING, incomingDelta);
            }
            if (loopDelta != 0) {
                applyDenseDegree(nodeId, type, RelationshipDirection.LOOP, loopDelta);
            }
        } else {
            relationshipDegreesApplier.incrementAll(nodeId, type, outgoingDelta, incomingDelta, loopDelta);
        }
    }

    /**
     * Only a transition to or from zero can change the lookup entry, so the index is re-checked
     * only when increment says so for an outgoing direction. Example: delta -1 takes the outgoing
     * degree of type 3 from 1 to 0; under the (nodeId, 3) latch the stored total is read as 0, so
     * type 3 is removed. If another writer raised it in between, the re-read total is non-zero and
     * nothing is removed. A short-lived batch from the factory carries the update.
     */
    private void applyDenseDegree(long nodeId, int type, RelationshipDirection direction, int delta) throws IOException {
        boolean isOrWasZero = relationshipDegreesApplier.increment(nodeId, type, direction, delta);
        // Only a transition to or from a zero outgoing degree can change the lookup index entry for (nodeId,type).
        if (isOrWasZero && direction.matches(Direction.OUTGOING)) {
            // Re-read the outgoing degree while holding the latch for (nodeId,type) before updating the index.
            zeroDegreesNodeLatches.withLatch(nodeId, type, () -> {
                try (var batch = indexUpdateListenerFactory.apply(cursorContext)) {
                    var outDegreeAfterLocked = new SingleDegree();
                    stores.relationshipDegreesStore.degrees(
                            nodeId,
                            outDegreeAfterLocked,
                            RelationshipSelection.selection(type, Direction.OUTGOING),
                            cursorContext);

                    if (delta < 0 && outDegreeAfterLocked.getTotal() == 0) {
                        batch.indexUpdate(TokenIndexEntryUpdate.tokenChange(
                                nodeId, relationshipTypeLookupIndex, new int[] {type}, ArrayUtils.EMPTY_INT_ARRAY));
                    } else if (delta > 0 && outDegreeAfterLocked.getTotal() > 0) {
                        batch.indexUpdate(TokenIndexEntryUpdate.tokenChange(
                                nodeId, relationshipTypeLookupIndex, ArrayUtils.EMPTY_INT_ARRAY, new int[] {type}));
                    }
                }
            });
        }
    }

    @Override
    public void handle(BlockCommand.LabelToken token) throws IOException {
        handleToken(stores.labelTokenStore, tokenHolders.labelTokens(), token);
    }

    @Override
    public void handle(BlockCommand.RelationshipTypeToken token) throws IOException {
        handleToken(stores.relationshipTypeTokenStore, tokenHolders.relationshipTypeTokens(), token);
    }

    @Override
    public void handle(BlockCommand.PropertyKeyToken token) throws IOException {
        handleToken(stores.propertyKeyTokenStore, tokenHolders.propertyKeyTokens(), token);
    }

    /**
     * A reverse step removes the token from the store only and leaves the token holder alone. A
     * forward step writes it and registers it in the holder, passing false as the second argument
     * during RECOVERY and true in every other mode.
     */
    private void handleToken(GBPTreeTokenStore store, TokenHolder tokenHolder, BlockCommand.Token token)
            throws IOException {
        if (mode.isReverseStep()) {
            store.removeToken(token.token, cursorContext);
        } else {
            store.writeToken(token.token, cursorContext);
            tokenHolder.addToken(token.token, mode != TransactionApplicationMode.RECOVERY);
        }
    }

    /**
     * create is true for a forward CREATE and for the reverse of a DELETE; the reverse of a CREATE
     * falls through to deletion, and UPDATE rewrites the rule in both directions. The counts and
     * degrees updaters are closed first, so count or dense-degree commands after this one need a
     * new beginTx.
     */
    @Override
    public void handle(BlockCommand.Schema schema) throws IOException {
        // Close the counts and degrees appliers before applying the schema change
        closeCountsStoreApplier();

        boolean create = !mode.isReverseStep() && schema.mode == BlockCommand.Mode.CREATE
                || mode.isReverseStep() && schema.mode == BlockCommand.Mode.DELETE;
        SchemaRule rule = schema.descriptor;

        if (rule instanceof IndexDescriptor) {
            // Flush pending index updates before the indexes change
            flushPendingIndexUpdates();
        }

        // New indexes are queued for creation on close, while updated ones are activated at once
        // after dropping the dense updater. A new or updated constraint clears schema state.
        if (create || schema.mode == BlockCommand.Mode.UPDATE) {
            stores.schemaStore.writeRule(rule, schema.serialization.kernelVersion(), cursorContext);
            if (rule instanceof IndexDescriptor descriptor) {
                if (create) {
                    // When index is being created, we store it in a list for creation on close.
                    createdIndexes =
                            createdIndexes != null ? createdIndexes : HeapTrackingCollections.newArrayList(memoryTracker);
                    createdIndexes.add(descriptor);
                } else {
                    // activate existing index
                    if (denseStoreUpdater != null) {
                        // Close the dense store updater so that a new one is created for the next dense node command.
                        denseStoreUpdater.close();
                        denseStoreUpdater = null;
                    }
                    try {
                        indexUpdateListener.activateIndex(descriptor);
                    } catch (KernelException | InternalKernelRuntimeException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            stores.schemaCache.addSchemaRule(rule);
            if (rule instanceof ConstraintDescriptor) {
                schemaState.clear();
            }
        } else if (stores.schemaStore.deleteRule(rule.getId(), cursorContext)) {
            if (rule instanceof IndexDescriptor descriptor) {
                indexUpdateListener.dropIndex(descriptor);
                if (createdIndexes != null) {
                    createdIndexes.remove(descriptor);
                }
            }
            stores.schemaCache.removeSchemaRule(rule);
            schemaState.clear();
            resetCachedIndexDescriptors();
        }
    }

    /**
     * Closes the current batch with the updates gathered so far and starts a fresh one, so updates
     * before and after an index change go to separate batches.
     */
    private void flushPendingIndexUpdates() throws IOException {
        if (indexUpdates != null) {
            indexUpdates.close();
            indexUpdates = newIndexUpdatesBatch(mode);
        }
    }

    @Override
    public void handle(BlockCommand.NodeCount count) {
        countsApplier.incrementNodeCount(count.labelId, count.count);
    }

    @Override
    public void handle(BlockCommand.RelationshipCount count) {
        countsApplier.incrementRelationshipCount(count.startLabelId, count.typeId, count.endLabelId, count.count);
    }

    /**
     * Records the new kernel version and log format, and creates or removes vector stores when the
     * upgrade crosses the vector type version. The guarded case is checked first: a reverse step
     * with vector stores present disables them. RECOVERY enables them only if they are absent. Any
     * other mode requires them to be absent and then enables them.
     */
    @Override
    public void handle(BlockCommand.UpgradeCommand upgrade) throws IOException {
        log.info("Applying upgrade command: " + upgrade + " previous KernelVersion "
                + metadataCache.kernelVersion() + " previous LogFormat " + metadataCache.getCurrentLogFormat());
        metadataCache.setKernelVersion(upgrade.to);
        metadataCache.setCurrentLogFormat(upgrade.logFormatTo);
        var needsToCreateVectorStores = upgrade.from.isLessThan(KernelVersion.VERSION_VECTOR_TYPE_INTRODUCED)
                && upgrade.to.isAtLeast(KernelVersion.VERSION_VECTOR_TYPE_INTRODUCED);
        if (needsToCreateVectorStores) {
            var enabled = stores.vectorStores.enabled();
            switch (mode) {
                case TransactionApplicationMode ignored
                    when mode.isReverseStep() && enabled -> stores.resetVectorStores(
                            VectorStoreHolderFactory.Method.DISABLE);
                case RECOVERY -> {
                    if (!enabled) {
                        stores.resetVectorStores(VectorStoreHolderFactory.Method.ENABLE_VIA_UPGRADE);
                    }
                }
                default -> {
                    Preconditions.checkState(!enabled, "VectorStores already exist");
                    stores.resetVectorStores(VectorStoreHolderFactory.Method.ENABLE_VIA_UPGRADE);
                }
            }
        }
    }

    /**
     * A reverse step removes the vector store for the coordinate and dimensions, passing the mode
     * along; a forward step creates it and adds it to the holder.
     */
    @Override
    public void handle(BlockCommand.VectorStoreCreateCommand vectorStoreCreateCommand) throws IOException {
        var holder = stores.vectorStores;

        if (mode.isReverseStep()) {
            holder.removeVectorStore(
                    vectorStoreCreateCommand.coordinate, vectorStoreCreateCommand.dimensions, this.mode);
        } else {
            holder.createAndAddVectorStore(
                    vectorStoreCreateCommand.coordinate,
                    vectorStoreCreateCommand.dimensions);
        }
    }

    @Override
    public void handle(BlockCommand.OntologyCommand ontologyCommand) throws IOException {
        // The ontology store gets the after state forward and the before state in a reverse step.
        stores.ontology.write(mode.isReverseStep() ? ontologyCommand.before : ontologyCommand.after);
    }

    /**
     * Moves the write-locked x1 cursor onto the given page without writing anything. A missing
     * page raises an IOException, and the finally block unpins the cursor either way.
     */
    @Override
    public void handle(BlockCommand.GhostWrite ghostWrite) throws IOException {
        if (mode.isReverseStep()) {
            // a ghost write makes no changes and thus has no undo action
            return;
        }
        var x1Cursor = x1Cursor();
        assert x1Cursor.isWriteLocked() : "X1 cursor must be write cursor to apply ghost write";
        try {
            if (!x1Cursor.next(ghostWrite.pageId)) {
                throw new IOException("X1 page " + ghostWrite.pageId + " does not exist");
            }
        } finally {
            x1Cursor.unpin();
        }
    }

    /**
     * All cursor helpers return cached cursors of cachedWriteCursors, which callers must only
     * unpin.
     */
    private PageCursor x1Cursor() {
        return cachedWriteCursors.readCursor(BlockCursorTypes.X1_CURSOR);
    }

    private PageCursor xDNodeCursor() {
        return cachedWriteCursors.readCursor(BlockCursorTypes.XD_NODE_CURSOR);
    }

    private PageCursor xDRelsCursor() {
        return cachedWriteCursors.readCursor(BlockCursorTypes.XD_RELATIONSHIPS_CURSOR);
    }

    private PageCursor bigPropertyCursor() {
        return cachedWriteCursors.readCursor(BlockCursorTypes.BIG_PROPERTY_CURSOR);
    }

    private PageCursor relationshipIdMapCursor() {
        return cachedWriteCursors.readCursor(BlockCursorTypes.RELATIONSHIP_ID_CURSOR);
    }

    /**
     * May return null for a vector id type with no cursor; applyVectorRecords skips such records.
     */
    private PageCursor vectorStoreCursor(VectorCursorType cursorType) {
        return cachedWriteCursors.readCursor(cursorType);
    }

    /**
     * An MVCC rollback is reported to the id generators first. Try-with-resources then closes in
     * reverse order of declaration: index work first (queued index creation, async apply of index
     * updates, id updates, index batch), then the counts and degrees updaters, then the dense
     * updater if one exists, and finally the cached cursors.
     */
    @Override
    public void close() throws Exception {
        if (multiVersion && mode == TransactionApplicationMode.MVCC_ROLLBACK) {
            stores.idGeneratorSupplier.notifyTransactionRollback(
                    cursorContext.getVersionContext().committingTransactionId());
        }
        AutoCloseable indexesCloser = () -> {
            flushIndexCreations();
            if (indexUpdates != null) {
                indexUpdates.applyAsync();
            }
            idUpdates.close();

            if (indexUpdates != null) {
                indexUpdates.close();
            }
        };
        AutoCloseable countsStoreApplierCloser = this::closeCountsStoreApplier;

        try (var cursors = cachedWriteCursors;
                var updater = denseStoreUpdater;
                countsStoreApplierCloser;
                indexesCloser) {
            // All taken care of by the try-with-resources
        }
    }

    /**
     * In modes with high-id tracking, the x1 high id is raised to one past the highest node
     * written before the queued indexes are created. Example: highest node 41 gives high id 42,
     * unless it is higher already; with no node seen it stays. Afterwards the queue is cleared and
     * cached lookup descriptors are refreshed, since a new lookup index may be among them.
     */
    private void flushIndexCreations() {
        if (createdIndexes != null) {
            if (mode.needsHighIdTracking()) {
                var x1Ids = stores.x1Store.idGenerator();
                x1Ids.setHighId(Long.max(x1Ids.getHighId(), trackedHighestWrittenNodeId + 1));
            }
            indexUpdateListener.createIndexes(subject, cursorContext, createdIndexes.toArray(new IndexDescriptor[0]));
            createdIndexes = null;
            resetCachedIndexDescriptors();
        }
    }

    /**
     * The node lookup descriptor is simply cleared and fetched again on demand; the relationship
     * one is fetched at once because relationship paths read the field directly.
     */
    private void resetCachedIndexDescriptors() {
        nodeTypeLookupIndex = null;
        fetchRelationshipTypeLookupIndex();
    }

    private void fetchRelationshipTypeLookupIndex() {
        relationshipTypeLookupIndex = stores.schemaCache.indexForSchemaAndType(
                SchemaDescriptors.ANY_TOKEN_RELATIONSHIP_SCHEMA_DESCRIPTOR, IndexType.LOOKUP);
    }

    /**
     * Stands in when a single-version degrees store has no updater during recovery. It stores
     * nothing, but increment reports true for every outgoing direction, so applyDenseDegree always
     * re-reads the stored outgoing degree and keeps the relationship type lookup index consistent.
     */
    private static class RecoveryDegreeUpdater implements BlockDegreeUpdater {
        @Override
        public void close() { // nothing to close
        }

        @Override
        public boolean increment(
                long nodeId, int relationshipType, RelationshipDirection direction, long delta) {
            return direction.matches(Direction.OUTGOING);
        }
    }
}
