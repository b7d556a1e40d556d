/*
 * Stand-in for the host kernel's update of one entity's entry in one index.
 */
package org.neo4j.storageengine.api;

import org.neo4j.internal.schema.IndexDescriptor;

/**
 * Equal only to itself here; the kernel's class compares entity id, mode and index.
 */
public abstract class IndexEntryUpdate {
    private final long entityId;
    private final IndexDescriptor indexKey;
    private final UpdateMode updateMode;

    protected IndexEntryUpdate(long entityId, IndexDescriptor indexKey, UpdateMode updateMode) {
        this.entityId = entityId;
        this.indexKey = indexKey;
        this.updateMode = updateMode;
    }

    public long getEntityId() {
        return entityId;
    }

    public IndexDescriptor indexKey() {
        return indexKey;
    }

    public UpdateMode updateMode() {
        return updateMode;
    }
}
