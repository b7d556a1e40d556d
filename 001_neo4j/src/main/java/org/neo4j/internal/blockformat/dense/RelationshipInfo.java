/*
 * The parts of a dense store key that tell a node's relationship apart: its type, its direction
 * from the node, its neighbour and its compact id.
 */
package org.neo4j.internal.blockformat.dense;

import org.neo4j.storageengine.api.RelationshipDirection;

record RelationshipInfo(
        int typeId, RelationshipDirection direction, long neighbourNodeId, long compactRelationshipId) {}
