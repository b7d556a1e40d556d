/*
 * Holds the reference records handed out for nodes and relationships, created through the static
 * factory methods.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.storageengine.api.Reference;
import org.neo4j.storageengine.api.RelationshipDirection;

final class BlockReference {
    private BlockReference() {}

    record Node(long id) implements Reference {}

    /**
     * A relationship reference carries its source node, type, direction and end node besides its
     * id, so the entity can be found again directly.
     */
    record Relationship(
            long sourceNodeId, long id, int type, RelationshipDirection direction, long endNodeId)
            implements Reference {}

    static Relationship relationshipReference(
            long sourceNodeId, long relationshipId, int type, RelationshipDirection direction, long endNodeId) {
        // Arguments follow the record's component order, with relationshipId stored as id.
        return new Relationship(sourceNodeId, relationshipId, type, direction, endNodeId);
    }

    static Node nodeReference(long nodeId) {
        return new Node(nodeId);
    }
}
