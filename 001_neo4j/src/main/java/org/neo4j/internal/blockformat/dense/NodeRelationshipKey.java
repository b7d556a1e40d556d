/*
 * Mutable key of the dense store's tree: the owning node, then relationship type, direction bits,
 * neighbour node and compact relationship id. A key holding only the node id sorts before every
 * full key of its node and bounds a node's range. Every initializer resets the cached size, since
 * updaters and cursors reuse one key object.
 */
package org.neo4j.internal.blockformat.dense;

import static org.neo4j.internal.blockformat.dense.DenseStoreUtil.DIRECTION_BITS_LOOP;
import static org.neo4j.internal.blockformat.dense.DenseStoreUtil.DIRECTION_BIT_INCOMING;
import static org.neo4j.internal.blockformat.dense.DenseStoreUtil.DIRECTION_BIT_OUTGOING;

import org.neo4j.graphdb.Direction;
import org.neo4j.storageengine.api.RelationshipDirection;

class NodeRelationshipKey {
    long nodeId;
    boolean nodeIdOnly;
    int typeId;
    /**
     * 0x1 outgoing, 0x2 incoming, 0x3 a loop; 0 only in a node-id-only key.
     */
    int directionBits;
    long compactRelationshipId;
    long neighbourNodeId;
    /**
     * The key's size in the tree once computed or read, 0 while unknown.
     */
    int cachedKeySize;

    NodeRelationshipKey initializeNodeIdOnly(long nodeId) {
        return initializeWithDirectionBits(nodeId, 0, 0, 0, 0);
    }

    /**
     * A relationship whose neighbour is the node itself is kept as a loop, whichever direction is
     * given.
     */
    NodeRelationshipKey initialize(
            long nodeId, int typeId, Direction direction, long neighbourNodeId, long compactRelationshipId) {
        int directionBits;
        if (nodeId == neighbourNodeId) {
            directionBits = DIRECTION_BITS_LOOP;
        } else {
            directionBits = switch (direction) {
                case OUTGOING -> DIRECTION_BIT_OUTGOING;
                case INCOMING -> DIRECTION_BIT_INCOMING;
                case BOTH -> throw new IllegalArgumentException(
                        "A relationship between " + nodeId + " and " + neighbourNodeId + " has one direction");
            };
        }
        return initializeWithDirectionBits(nodeId, typeId, directionBits, neighbourNodeId, compactRelationshipId);
    }

    /**
     * Direction bits 0 make a node-id-only key.
     */
    NodeRelationshipKey initializeWithDirectionBits(
            long nodeId, int typeId, int directionBits, long neighbourNodeId, long compactRelationshipId) {
        this.nodeId = nodeId;
        this.nodeIdOnly = directionBits == 0;
        this.typeId = typeId;
        this.directionBits = directionBits;
        this.neighbourNodeId = neighbourNodeId;
        this.compactRelationshipId = compactRelationshipId;
        this.cachedKeySize = 0;
        return this;
    }

    RelationshipDirection direction() {
        return switch (directionBits) {
            case DIRECTION_BIT_OUTGOING -> RelationshipDirection.OUTGOING;
            case DIRECTION_BIT_INCOMING -> RelationshipDirection.INCOMING;
            case DIRECTION_BITS_LOOP -> RelationshipDirection.LOOP;
            default -> throw new IllegalStateException("Key " + this + " has no direction");
        };
    }

    @Override
    public String toString() {
        return nodeIdOnly
                ? "NodeRelationshipKey{nodeId=" + nodeId + "}"
                : "NodeRelationshipKey{nodeId=" + nodeId + ", typeId=" + typeId + ", directionBits=" + directionBits
                        + ", neighbourNodeId=" + neighbourNodeId + ", compactRelationshipId=" + compactRelationshipId + "}";
    }
}
