/*
 * Receives degree changes of dense nodes, one (node, relationship type, direction) delta at a
 * time, for the degrees store to record.
 */
package org.neo4j.internal.blockformat.counts;

import org.neo4j.storageengine.api.RelationshipDirection;

public interface BlockDegreeUpdater extends AutoCloseable {
    /**
     * Ignores every change; compared by identity to tell that a store keeps no degrees for now.
     */
    BlockDegreeUpdater NO_OP_UPDATER = new BlockDegreeUpdater() {
        @Override
        public boolean increment(long nodeId, int relationshipTypeId, RelationshipDirection direction, long delta) {
            return false;
        }

        @Override
        public void close() {}
    };

    /**
     * @return whether the degree is or was zero around this change, so that a caller keeping track
     * of which types a node has must look again.
     */
    boolean increment(long nodeId, int relationshipTypeId, RelationshipDirection direction, long delta);

    /**
     * Applies the three directions of one node and type, skipping those that do not change.
     */
    default void incrementAll(long nodeId, int relationshipTypeId, long outgoing, long incoming, long loop) {
        if (outgoing != 0) {
            increment(nodeId, relationshipTypeId, RelationshipDirection.OUTGOING, outgoing);
        }
        if (incoming != 0) {
            increment(nodeId, relationshipTypeId, RelationshipDirection.INCOMING, incoming);
        }
        if (loop != 0) {
            increment(nodeId, relationshipTypeId, RelationshipDirection.LOOP, loop);
        }
    }

    @Override
    void close();
}
