/*
 * Stand-in for the host kernel's degrees of a node: counts of relationships per type and direction.
 */
package org.neo4j.storageengine.api;

public interface Degrees {
    /** Receives degrees, one call per relationship type with separate outgoing, incoming and loop counts. */
    interface Mutator {
        /** Adds to the degrees of the type; returns false to stop being given more. */
        boolean add(int type, long outgoing, long incoming, long loop);

        /** Whether the mutator keeps the degrees of each type apart. */
        boolean isSplit();
    }
}
