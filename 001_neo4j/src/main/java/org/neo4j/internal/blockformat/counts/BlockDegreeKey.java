/*
 * Mutable key naming one (node, relationship type, direction) degree, reusable through initialize.
 */
package org.neo4j.internal.blockformat.counts;

import org.neo4j.storageengine.api.RelationshipDirection;

public class BlockDegreeKey {
    /**
     * Sums the widths of a long, an int and a byte, 13 bytes in all.
     */
    public static final int SIZE =
            Long.BYTES
                    + Integer.BYTES
                    + Byte.BYTES;

    long nodeId;
    int relationshipTypeId;
    RelationshipDirection direction;

    public BlockDegreeKey() {}

    public BlockDegreeKey(long nodeId, int relationshipTypeId, RelationshipDirection direction) {
        initialize(nodeId, relationshipTypeId, direction);
    }

    /**
     * Returns this so one instance can be refilled and passed on in a single expression.
     */
    public BlockDegreeKey initialize(long nodeId, int relationshipTypeId, RelationshipDirection direction) {
        this.nodeId = nodeId;
        this.relationshipTypeId = relationshipTypeId;
        this.direction = direction;
        return this;
    }

    @Override
    public String toString() {
        return "BlockDegreeKey{" + " nodeId=" + this.nodeId + ", relationshipTypeId=" + this.relationshipTypeId + ", direction=" + this.direction + '}';
    }
}
