/*
 * Writes property values and labels that did not fit inline into the huge entity store, all with
 * the format version the updater was made for.
 */
package org.neo4j.internal.blockformat.huge;

import java.io.Closeable;
import java.io.IOException;

import org.neo4j.common.EntityType;
import org.neo4j.internal.blockformat.BlockByteBuffer;

public interface HugeStoreUpdater extends Closeable {
    /**
     * Adds the property, or replaces its value.
     */
    void setProperty(long entityId, EntityType entityType, int key, BlockByteBuffer value) throws IOException;

    void removeProperty(long entityId, EntityType entityType, int key) throws IOException;

    void addNodeLabel(long nodeId, int label) throws IOException;

    void removeNodeLabel(long nodeId, int label) throws IOException;

    @Override
    void close() throws IOException;
}
