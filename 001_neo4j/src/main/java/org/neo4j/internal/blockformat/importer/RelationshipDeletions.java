/*
 * Looks up relationships by ID for deletion and groups them by each node whose relationship data
 * must change. Every lookup goes through one reused relationship cursor with its own cursor
 * context and store cursors. Each lookup yields a RelationshipData holding the ID, both endpoints
 * and the type, filed under the start node and, when asked, under the end node too.
 * asRelationshipBatch presents that grouping as a RelationshipBatch in DELETE mode that is walked
 * node by node. asPerNodeDeletions returns the map itself, keyed and valued the way
 * RelationshipDeleter.delete takes it. close releases the cursor and both contexts.
 */
package org.neo4j.internal.blockformat.importer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.collections.api.factory.primitive.LongObjectMaps;
import org.eclipse.collections.api.list.primitive.LongList;
import org.eclipse.collections.api.map.primitive.LongObjectMap;
import org.eclipse.collections.api.map.primitive.MutableLongObjectMap;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockRelationshipScanCursor;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.RelationshipId;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

class RelationshipDeletions implements AutoCloseable {
    private final CursorContext cursorContext;
    private final StoreCursors storeCursors;
    private final BlockRelationshipScanCursor relationshipCursor;

    RelationshipDeletions(Stores stores, CursorContextFactory contextFactory, MemoryTracker memoryTracker) {
        this.cursorContext = contextFactory.create("Read violating relationships");
        this.storeCursors = new BlockCachedStoreCursors(stores, cursorContext);
        this.relationshipCursor = new BlockRelationshipScanCursor(
                stores,
                CursorAccessPatternTracer.NO_TRACING,
                cursorContext,
                storeCursors,
                memoryTracker,
                stores.cursorSelector());
    }

    /**
     * Every relationship is filed under both of its endpoints. A relationship from node 5 to node
     * 9 shows up as outgoing under node 5 and as incoming under node 9.
     */
    BatchCollector.RelationshipBatch asRelationshipBatch(LongSet relationshipIds) {
        var relationshipsPerNode = LongObjectMaps.mutable.<List<RelationshipData>>empty();
        trackRelationshipIdsByNode(relationshipIds, true, relationshipsPerNode);
        return wrap(relationshipsPerNode);
    }

    /**
     * The first set goes under both endpoints. Each lower-range set is appended only to its start
     * nodes' lists, which the first set may already have created.
     */
    LongObjectMap<List<RelationshipData>> asPerNodeDeletions(
            LongSet startAndEndNodeRelationshipIds, List<LongSet> lowerRangeNodeRelationshipIds) {
        var relationshipsPerNode = LongObjectMaps.mutable.<List<RelationshipData>>empty();
        trackRelationshipIdsByNode(startAndEndNodeRelationshipIds, true, relationshipsPerNode);

        // For these relationships only the start node's side is tracked
        for (var relationshipIds : lowerRangeNodeRelationshipIds) {
            trackRelationshipIdsByNode(relationshipIds, false, relationshipsPerNode);
        }
        return relationshipsPerNode;
    }

    private void trackRelationshipIdsByNode(
            LongSet relationshipIds,
            boolean trackBothSideOfRelationship,
            MutableLongObjectMap<List<RelationshipData>> relationshipsPerNode) {
        // Sorting by the node ID encoded in each relationship ID makes the cursor reads move node
        // by node. The order among IDs of the same node is left open.
        var semiSortedRelationshipIds = sortByNodeId(relationshipIds);
        // Relationship IDs are visited in order of the node ID they belong to
        for (var relationshipIdIterator = semiSortedRelationshipIds.longIterator();
                relationshipIdIterator.hasNext(); ) {
            var relationshipId = relationshipIdIterator.next();
            relationshipCursor.single(relationshipId);
            // An unknown ID throws, and the map built so far is never returned.
            if (!relationshipCursor.next()) {
                throw new IllegalStateException("Couldn't find relationship with ID " + relationshipId);
            }
            var data = new RelationshipData(
                    relationshipCursor.entityReference(),
                    relationshipCursor.sourceNodeReference(),
                    relationshipCursor.targetNodeReference(),
                    relationshipCursor.type());
            // A node's list is created the first time the node is seen. The intersection cast only
            // makes the factory lambda serializable.
            relationshipsPerNode
                    .getIfAbsentPut(data.startNode, ArrayList::new)
                    .add(data);
            if (trackBothSideOfRelationship && data.startNode != data.endNode) {
                // A self-relationship is tracked only once for its node
                relationshipsPerNode
                        .getIfAbsentPut(data.endNode, ArrayList::new)
                        .add(data);
            }
        }
    }

    private BatchCollector.RelationshipBatch wrap(MutableLongObjectMap<List<RelationshipData>> relationshipsPerNode) {
        // Node keys are copied once in ascending order. nodeIdsIndex starts at -1, so nextNode
        // must return true before relationships is called.
        var nodeIds = relationshipsPerNode.keySet().toSortedArray();
        return new BatchCollector.RelationshipBatch() {
            private int nodeIdsIndex = -1;

            @Override
            public boolean nextNode() {
                if (nodeIdsIndex + 1 < nodeIds.length) {
                    nodeIdsIndex++;
                    return true;
                }
                return false;
            }

            @Override
            public BatchCollector.RelationshipIterator relationships() {
                var nodeId = nodeIds[nodeIdsIndex];
                var relationships = relationshipsPerNode.get(nodeId).iterator();
                return new BatchCollector.RelationshipIterator() {
                    private RelationshipData relationship;
                    private boolean outgoing;

                    @Override
                    public boolean next() {
                        if (relationships.hasNext()) {
                            relationship = relationships.next();
                            // For a self-relationship startNode equals nodeId, so it is reported
                            // once as outgoing and otherNodeId equals nodeId.
                            outgoing = relationship.startNode == nodeId;
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public long relationshipId() {
                        return relationship.relationshipId();
                    }

                    @Override
                    public long nodeId() {
                        return nodeId;
                    }

                    @Override
                    public long otherNodeId() {
                        return outgoing ? relationship.endNode : relationship.startNode;
                    }

                    @Override
                    public long startNodeId() {
                        return relationship.startNode;
                    }

                    @Override
                    public int type() {
                        return relationship.type;
                    }

                    @Override
                    public boolean outgoing() {
                        return outgoing;
                    }

                    @Override
                    public byte[] properties() {
                        // Deletions carry no property data, so properties are null, never
                        // offloaded, and the mode is always DELETE.
                        return null;
                    }

                    @Override
                    public boolean propertiesOffloaded() {
                        return false;
                    }

                    @Override
                    public ApplicationMode mode() {
                        return ApplicationMode.DELETE;
                    }
                };
            }
        };
    }

    private LongList sortByNodeId(LongSet relationshipIdIterator) {
        return relationshipIdIterator.toSortedList((id1, id2) -> Long.compare(nodeIdOf(id1), nodeIdOf(id2)));
    }

    private static long nodeIdOf(long relationshipId) {
        // Mapped IDs have no node ID to decode and get Long.MAX_VALUE, so they sort after every
        // local ID.
        return RelationshipId.isMapped(relationshipId)
                ? Long.MAX_VALUE
                : RelationshipId.LocalScheme.decode(relationshipId).nodeId(relationshipId);
    }

    @Override
    public void close() {
        // Try-with-resources closes in reverse order, so after the relationship cursor it closes
        // storeCursors and then cursorContext.
        try (var closeable1 = cursorContext;
                var closeable2 = storeCursors) {
            if (relationshipCursor != null) {
                relationshipCursor.close();
            }
        }
    }

    /**
     * startNode and endNode are the cursor's source and target node references.
     */
    record RelationshipData(long relationshipId, long startNode, long endNode, int type) {}
}
