/*
 * Stand-in for the host kernel's cursor over the relationships of one node, as selected by type
 * and direction.
 */
package org.neo4j.storageengine.api;

public interface StorageRelationshipTraversalCursor extends StorageRelationshipCursor {
    long neighbourNodeReference();

    long originNodeReference();

    void init(long nodeReference, long reference, RelationshipSelection selection, boolean includeChangesFromThisTransaction);

    default void init(long nodeReference, long reference, RelationshipSelection selection) {
        init(nodeReference, reference, selection, true);
    }

    void setTracer(ReadTracer tracer);

    void removeTracer();
}
