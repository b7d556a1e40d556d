/*
 * Stand-in for the host kernel's direction of a stored relationship as seen from one of its
 * nodes, with a small id for keys; a loop has the node at both ends.
 */
package org.neo4j.storageengine.api;

import org.neo4j.graphdb.Direction;

public enum RelationshipDirection {
    OUTGOING(0),
    INCOMING(1),
    LOOP(2);

    /** The direction with the lowest id. */
    public static final RelationshipDirection MIN_VALUE = OUTGOING;

    private final int id;

    RelationshipDirection(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static RelationshipDirection ofId(int id) {
        for (RelationshipDirection direction : values()) {
            if (direction.id == id) {
                return direction;
            }
        }
        throw new IllegalArgumentException("No relationship direction with id " + id);
    }

    /** Whether a relationship in this direction is seen when looking in the given direction. */
    public boolean matches(Direction direction) {
        return switch (this) {
            case OUTGOING -> direction != Direction.INCOMING;
            case INCOMING -> direction != Direction.OUTGOING;
            case LOOP -> true;
        };
    }
}
