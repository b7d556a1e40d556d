/*
 * Stand-in for the host kernel's counts key: a node count of one label, or a relationship count of
 * one (start label, type, end label), -1 standing for any.
 */
package org.neo4j.internal.counts;

public record CountsKey(byte type, long first, int second) {
    public static final byte TYPE_NODE = 1;
    public static final byte TYPE_RELATIONSHIP = 2;

    public static CountsKey nodeKey(int labelId) {
        return new CountsKey(TYPE_NODE, labelId, 0);
    }

    /** The start label and type share the first field: start label in the high half, type in the low. */
    public static CountsKey relationshipKey(int startLabelId, int typeId, int endLabelId) {
        return new CountsKey(TYPE_RELATIONSHIP, ((long) startLabelId << 32) | (typeId & 0xFFFFFFFFL), endLabelId);
    }

    public int labelId() {
        return (int) first;
    }

    public int startLabelId() {
        return (int) (first >>> 32);
    }

    public int typeId() {
        return (int) first;
    }

    public int endLabelId() {
        return second;
    }
}
