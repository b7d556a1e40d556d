/*
 * Deletes batches of relationships from the block store one node at a time and keeps the
 * relationship counts in step. For each node it reads the node's labels through its own node
 * cursor. Each of that node's relationships becomes a delete seen from that node's side, with a
 * matching count decrement, and the node's combined update goes to the transaction applier. Count
 * changes build up in one CountsDelta across all delete calls and are flushed only at close.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

import org.eclipse.collections.api.factory.primitive.IntLists;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.api.map.primitive.LongObjectMap;
import org.neo4j.internal.blockformat.BlockNodeCursor;
import org.neo4j.internal.blockformat.BlockTransactionApplier;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.GraphUpdates;
import org.neo4j.internal.blockformat.MutableRelationships;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.CountsDelta;

class RelationshipDeleter implements Closeable {
    private final BlockTransactionApplier applier;
    private final GraphUpdates.SerializationContext serializationContext;
    private final BatchingCounts countsUpdater;
    /**
     * Holds count decrements from every delete call until close flushes them.
     */
    private final CountsDelta counts = new CountsDelta();
    /**
     * Reused buffer holding the current node's labels, cleared and refilled for each node.
     */
    private final MutableIntList labels = IntLists.mutable.empty();
    private final BlockNodeCursor nodeCursor;

    RelationshipDeleter(
            RangeImportContext.ApplyingPassContext writeContext,
            Stores stores,
            CursorContext cursorContext,
            MemoryTracker memoryTracker,
            BatchingCounts countsUpdater) {
        this.applier = writeContext.applier();
        this.serializationContext = writeContext.serializationContext();
        this.countsUpdater = countsUpdater;
        this.nodeCursor = new BlockNodeCursor(
                stores,
                CursorAccessPatternTracer.NO_TRACING,
                cursorContext,
                writeContext.storeCursors(),
                memoryTracker,
                BlockNodeCursor.BlockCursorType.IMPORT);
    }

    /**
     * Deletes a set of relationships, one node at a time, and updates the relationship counts accordingly.
     */
    void delete(LongObjectMap<List<RelationshipDeletions.RelationshipData>> relationshipsPerNode) throws IOException {
        // Nodes are handled in ascending ID order. Each map entry lists the relationships to
        // remove as seen from that node's side.
        for (long nodeId : relationshipsPerNode.keySet().toSortedArray()) {
            readLabelsForNode(nodeId);
            var relationships = MutableRelationships.update(true, true);
            for (var relationship : relationshipsPerNode.get(nodeId)) {
                // Direction is relative to the node whose relationships are being updated
                var outgoing = relationship.startNode() == nodeId;
                var otherNodeId = outgoing ? relationship.endNode() : relationship.startNode();

                // Each relationship contributes -1, using this node's labels, its direction and
                // whether both ends are this node.
                CountsDeltaUpdates.relationshipCounts(
                        counts, labels, outgoing, nodeId == otherNodeId, relationship.type(), -1);
                relationships.track(MutableRelationships.Relationship.delete(
                        relationship.relationshipId(), nodeId, otherNodeId, relationship.type(), outgoing));
            }

            // One update per node, handed to the applier before the next node is read.
            applier.handle(relationships.update(nodeId, serializationContext));
        }
    }

    private void readLabelsForNode(long nodeId) {
        labels.clear();
        // A missing node throws and stops the rest of the batch, but nodes handled before it have
        // already reached the applier.
        nodeCursor.single(nodeId);
        if (nodeCursor.next()) {
            labels.addAll(nodeCursor.labels());
        } else {
            throw new IllegalStateException("X1(" + nodeId + ") doesn't exist");
        }
    }

    @Override
    public void close() throws IOException {
        // closeAll closes both even if the flush fails, and the counts are flushed before the
        // cursor is closed.
        IOUtils.closeAll(new AutoCloseable[] {() -> countsUpdater.flush(counts), nodeCursor});
    }
}
