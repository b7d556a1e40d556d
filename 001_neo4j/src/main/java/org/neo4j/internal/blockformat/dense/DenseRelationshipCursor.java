/*
 * Reads the relationships of one dense node from the dense store: either every relationship of a
 * group (type, direction, neighbour, each possibly "any") or one exact relationship, then its
 * fields and properties one row at a time.
 */
package org.neo4j.internal.blockformat.dense;

import java.io.IOException;

import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.StoragePropertyCursor;

public interface DenseRelationshipCursor extends AutoCloseable {
    /**
     * Places the cursor before the node's relationships of the type (-1 for any), direction and
     * neighbour (-1 for any); loops are left out if asked.
     */
    void initializeGroup(
            long nodeId,
            int type,
            Direction direction,
            long neighbourNodeId,
            boolean excludeLoops,
            boolean readProperties);

    /**
     * Places the cursor before the one relationship with these fields and this id, if it exists.
     */
    void initializeSingle(
            long nodeId,
            int type,
            Direction direction,
            long neighbourNodeId,
            long relationshipId,
            boolean readProperties);

    boolean next();

    long originNodeId();

    int type();

    RelationshipDirection direction();

    long relationshipId();

    long neighbourNodeId();

    boolean hasProperties();

    /**
     * Loads the current relationship's selected properties into the given property cursor.
     */
    void properties(StoragePropertyCursor propertyCursor, PropertySelection selection);

    /**
     * The current relationship's inline property data, valid until the cursor moves.
     */
    BlockByteBuffer getPropertiesBuffer();

    /**
     * Whether the current relationship's properties are kept in the huge entity store instead.
     */
    boolean propertiesOffloaded();

    boolean includesChangesFromThisTransaction();

    @Override
    void close() throws IOException;
}
