/*
 * Identifies one vector store, and the kind of ids it hands out: the coordinate type and the
 * dimension count of the vectors it holds. uniqueId numbers each such pair with a distinct non-negative int.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.graphdb.Vector;
import org.neo4j.internal.id.IdType;

public record VectorStoreIdType(Vector.CoordinateType coordinate, int dimensions) implements IdType {
    private static final int COORDINATE_BITS = 3;

    public int uniqueId() {
        return dimensions << COORDINATE_BITS | coordinate.ordinal();
    }
}
