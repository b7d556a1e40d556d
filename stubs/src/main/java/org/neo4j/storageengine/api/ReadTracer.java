/*
 * Stand-in for the host kernel's tracer of reads: told of each relationship a cursor reads.
 */
package org.neo4j.storageengine.api;

public interface ReadTracer {
    void onRelationship(long relationshipReference);
}
