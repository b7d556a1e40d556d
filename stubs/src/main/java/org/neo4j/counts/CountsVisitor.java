/*
 * Stand-in for the host kernel's visitor of stored counts: each node count per label and each
 * relationship count per (start label, type, end label), -1 standing for any.
 */
package org.neo4j.counts;

public interface CountsVisitor {
    default void visitNodeCount(int labelId, long count) {}

    default void visitRelationshipCount(int startLabelId, int typeId, int endLabelId, long count) {}
}
