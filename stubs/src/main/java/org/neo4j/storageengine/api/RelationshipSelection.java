/*
 * Stand-in for the host kernel's selection of relationships around a node: all types or a set of
 * types, each looked at in one direction. Unlimited in type, it has one criterion of type -1 (any).
 */
package org.neo4j.storageengine.api;

import java.util.Arrays;
import org.neo4j.graphdb.Direction;

public final class RelationshipSelection {
    public static final RelationshipSelection ALL_RELATIONSHIPS = new RelationshipSelection(null, Direction.BOTH);

    /** Sorted distinct types, or null for every type. */
    private final int[] types;
    private final Direction direction;

    private RelationshipSelection(int[] types, Direction direction) {
        this.types = types;
        this.direction = direction;
    }

    public static RelationshipSelection selection(Direction direction) {
        return direction == Direction.BOTH ? ALL_RELATIONSHIPS : new RelationshipSelection(null, direction);
    }

    public static RelationshipSelection selection(int type, Direction direction) {
        return new RelationshipSelection(new int[] {type}, direction);
    }

    public static RelationshipSelection selection(int[] types, Direction direction) {
        return new RelationshipSelection(Arrays.stream(types).sorted().distinct().toArray(), direction);
    }

    public boolean isTypeLimited() {
        return types != null;
    }

    public boolean isLimited() {
        return types != null || direction != Direction.BOTH;
    }

    public boolean test(int type) {
        return types == null || Arrays.binarySearch(types, type) >= 0;
    }

    public boolean test(int type, RelationshipDirection relationshipDirection) {
        return test(type) && relationshipDirection.matches(direction);
    }

    public Direction direction(int type) {
        return direction;
    }

    public int numberOfCriteria() {
        return types == null ? 1 : types.length;
    }

    public int criterionType(int index) {
        return types == null ? -1 : types[index];
    }

    public Direction criterionDirection(int index) {
        return direction;
    }

    public int highestType() {
        return types == null ? Integer.MAX_VALUE : types.length == 0 ? -1 : types[types.length - 1];
    }

    /** The same types seen from the other end. */
    public RelationshipSelection reverse() {
        Direction reversed =
                switch (direction) {
                    case OUTGOING -> Direction.INCOMING;
                    case INCOMING -> Direction.OUTGOING;
                    case BOTH -> Direction.BOTH;
                };
        return new RelationshipSelection(types, reversed);
    }

    /** Whether the relationships' properties are wanted too. */
    public boolean readProperties() {
        return true;
    }

    @Override
    public String toString() {
        return "RelationshipSelection[types=" + (types == null ? "*" : Arrays.toString(types)) + ", direction="
                + direction + "]";
    }
}
