/*
 * Cursor kinds whose value is the ordinal, so values run densely from 0 to count() - 1; reordering
 * the constants changes them.
 */
package org.neo4j.internal.blockformat;

public enum BlockCursorTypes implements BlockAndVectorCursorType {
    X1_CURSOR,
    XD_NODE_CURSOR,
    XD_RELATIONSHIPS_CURSOR,
    BIG_PROPERTY_CURSOR,
    RELATIONSHIP_ID_CURSOR;

    private static final int COUNT = BlockCursorTypes.values().length;

    @Override
    public int value() {
        return ordinal();
    }

    public static int count() {
        return COUNT;
    }
}
