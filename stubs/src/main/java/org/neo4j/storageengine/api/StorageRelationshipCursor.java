/*
 * Stand-in for the host kernel's relationship cursor: a relationship with its type and end nodes.
 */
package org.neo4j.storageengine.api;

public interface StorageRelationshipCursor extends StorageEntityCursor {
    int type();

    long sourceNodeReference();

    long targetNodeReference();
}
