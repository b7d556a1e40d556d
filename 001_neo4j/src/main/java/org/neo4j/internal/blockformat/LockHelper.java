/*
 * Takes the exclusive locks a transaction needs before its relationship changes are applied,
 * driven as a transaction-state visitor. Deleted relationships are locked one by one in ascending
 * id order. Each node with relationship changes then gets a NODE_RELATIONSHIPS lock unless its
 * stored type filter says every touched type may already be present. Per-node state (whether the
 * lock is held and the optional type filter) is loaded once from the node's relationships record
 * and cached in a heap-tracked map. That map lives until close, which also releases the scoped
 * memory accounting.
 */
package org.neo4j.internal.blockformat;

import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.eclipse.collections.impl.factory.primitive.LongLists;
import org.neo4j.collection.trackable.HeapTrackingCollections;
import org.neo4j.collection.trackable.HeapTrackingLongObjectHashMap;
import org.neo4j.lock.LockTracer;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.lock.ResourceType;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.api.txstate.RelationshipModifications;
import org.neo4j.storageengine.api.txstate.TxStateVisitor;

class LockHelper extends TxStateVisitor.Adapter {
    private final ResourceLocker locks;
    private final LockTracer lockTracer;
    private final SharedStore x1Store;
    private final StoreCursors storeCursors;
    /**
     * Overwritten by every load call, so its data is only valid within the load that read it.
     */
    private final X1Record reusableRelsRecord;
    /**
     * Keyed by node id, so repeated visits to the same node reuse one context and never take its
     * lock twice.
     */
    private final HeapTrackingLongObjectHashMap<NodeContext> context;
    private final Stores.InternalRecordSizes recordSizes;
    /**
     * Accounts the heap of every NodeContext created by load; closing it releases that accounting
     * in one step.
     */
    private final MemoryTracker scopedTracker;

    LockHelper(
            Stores stores,
            ResourceLocker locks,
            StoreCursors storeCursors,
            LockTracer lockTracer,
            MemoryTracker memoryTracker) {
        this.locks = locks;
        this.x1Store = stores.x1Store;
        this.recordSizes = stores.recordSizes;
        this.storeCursors = storeCursors;
        this.lockTracer = lockTracer;
        this.reusableRelsRecord = x1Store.relationships.newRecord();
        this.context = HeapTrackingCollections.newLongObjectMap(memoryTracker);
        this.scopedTracker = memoryTracker.getScopedMemoryTracker();
    }

    @Override
    public void visitRelationshipModifications(RelationshipModifications modifications) {
        // Ids are gathered first so they can be sorted; for example, deletions 9, 3, 5 are locked
        // as 3, then 5, then 9.
        MutableLongList relIds = LongLists.mutable.empty();
        modifications.deletions().forEach((id, type, start, end, aProps, rProps) -> relIds.add(id));
        relIds.sortThis() // for lock ordering
                .forEach(id -> locks.acquireExclusive(
                        lockTracer, ResourceType.RELATIONSHIP, new long[] {id}));

        modifications.forEachSplit(node -> {
            long nodeId = node.nodeId();
            // The first visit of a node reads its record; later visits, even in later calls, hit
            // the cached context.
            NodeContext nodeContext = getOrLoad(nodeId);
            // Already holding the lock makes every further check for this node pointless.
            if (nodeContext.locked) {
                return;
            }
            // Without a possibly dense record there is no filter to consult, so the lock is always
            // taken.
            if (!nodeContext.mayHaveDense) {
                lockRelSide(nodeContext);
            } else {
                // Lock the relationship side as soon as any touched type may be missing from the dense filter
                node.forEachCreationSplitInterruptible(creations -> {
                    // Returning true stops the iteration, so at most one lock is taken per pass.
                    if (!nodeContext.denseFilter.mayHaveType(creations.type())) {
                        lockRelSide(nodeContext);
                        return true;
                    }
                    return false;
                });

                // Each later pass runs only if no earlier pass locked, which also keeps the
                // assertion in lockRelSide from failing.
                if (!nodeContext.locked) {
                    node.forEachDeletionSplitInterruptible(deletions -> {
                        if (!nodeContext.denseFilter.mayHaveType(deletions.type())) {
                            lockRelSide(nodeContext);
                            return true;
                        }
                        return false;
                    });
                }
                if (!nodeContext.locked) {
                    node.forEachUpdateSplitInterruptible(updates -> {
                        if (!nodeContext.denseFilter.mayHaveType(updates.type())) {
                            lockRelSide(nodeContext);
                            return true;
                        }
                        return false;
                    });
                }
            }
        });
    }

    private void lockRelSide(NodeContext context) {
        // Callers must check the flag first; locking twice would trip this assertion.
        assert !context.locked;
        locks.acquireExclusive(lockTracer, ResourceType.NODE_RELATIONSHIPS, new long[] {context.id});
        // Marks the node so every later visit returns early.
        context.locked = true;
    }

    private NodeContext getOrLoad(long nodeId) {
        // The loader runs only when the node id is not yet in the map.
        return this.context.getIfAbsentPutWithKey(nodeId, this::load);
    }

    private NodeContext load(long nodeId) {
        // A record that cannot be read or is not in use gets a context without a filter, so its
        // node is always locked.
        if (x1Store.relationships.read(storeCursors, reusableRelsRecord, nodeId) && reusableRelsRecord.inUse()) {
            BlockByteBuffer data = reusableRelsRecord.data();
            byte dataHeader = NodeRelsFormat.readRelationshipX1DataHeader(data);
            boolean dense = NodeRelsFormat.relationshipX1DataHeaderMayHaveDense(dataHeader);
            // Heap is reserved before construction, including the filter's size only when one is
            // created.
            scopedTracker.allocateHeap(
                    NodeContext.SHALLOW_SIZE
                            + (dense
                                    ? RelationshipTypeBloomFilter.size(recordSizes.relationshipTypeBloomFilterNumLongs)
                                    : 0));
            return new NodeContext(
                    nodeId,
                    dense,
                    dense
                            ? RelationshipTypeBloomFilter.empty(recordSizes.relationshipTypeBloomFilterNumLongs)
                                    .deserialize(reusableRelsRecord
                                            .data()
                                            .position(NodeRelsFormat.x1RelTypeFilterPosition(dataHeader)))
                            : null);
        } else {
            scopedTracker.allocateHeap(NodeContext.SHALLOW_SIZE);
            return new NodeContext(nodeId, false, null);
        }
    }

    @Override
    public void close() {
        // The map is closed by try-with-resources even if closing the scoped tracker throws.
        try (var ignored = context) {
            if (scopedTracker != null) {
                scopedTracker.close();
            }
        }
    }

    private static class NodeContext {
        private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(NodeContext.class);
        private boolean locked;
        private final long id;
        /**
         * False means denseFilter is null and must not be consulted.
         */
        private final boolean mayHaveDense;
        private final RelationshipTypeBloomFilter denseFilter;

        private NodeContext(long id, boolean mayHaveDense, RelationshipTypeBloomFilter denseFilter) {
            this.id = id;
            this.mayHaveDense = mayHaveDense;
            this.denseFilter = denseFilter;
        }
    }
}
