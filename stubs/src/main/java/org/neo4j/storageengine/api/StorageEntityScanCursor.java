/*
 * Stand-in for the host kernel's cursor that reads one entity by id or scans entities.
 */
package org.neo4j.storageengine.api;

public interface StorageEntityScanCursor extends StorageEntityCursor {
    /** Positions the cursor so that next() reads the entity with this id, if it is in use. */
    void single(long reference);
}
