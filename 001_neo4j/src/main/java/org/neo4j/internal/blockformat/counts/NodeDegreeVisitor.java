/*
 * Callback that receives one degree per node, relationship type and direction.
 */
package org.neo4j.internal.blockformat.counts;

import org.neo4j.storageengine.api.RelationshipDirection;

public interface NodeDegreeVisitor {
    void degree(long nodeId, int typeId, RelationshipDirection direction, long degree);
}
