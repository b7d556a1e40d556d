/*
 * Stand-in for the host kernel's consistency flags: which parts of a store a consistency check
 * looks at.
 */
package org.neo4j.consistency.checking;

public record ConsistencyFlags(
        boolean checkGraph,
        boolean checkIndexes,
        boolean checkCounts,
        boolean checkStructure,
        ConstraintFlags checkConstraints) {
    /** Everything is checked. */
    public static final ConsistencyFlags DEFAULT =
            new ConsistencyFlags(true, true, true, true, new ConstraintFlags(true, true, true));

    /** Which kinds of constraints are checked against the data. */
    public record ConstraintFlags(
            boolean propertyConstraints, boolean relEndpointConstraints, boolean labelExistenceConstraints) {}
}
