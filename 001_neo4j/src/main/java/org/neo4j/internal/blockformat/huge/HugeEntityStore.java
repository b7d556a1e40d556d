/*
 * The store of the properties of nodes and relationships, and the labels of nodes, that do not
 * fit inline in their records: reads and tests for the cursors and commands, an updater for the
 * applier, per-entity roots where a store keeps them, a walk over the entities held for the
 * checker, and what the owner of the stores needs to checkpoint, compact and close it.
 */
package org.neo4j.internal.blockformat.huge;

import java.io.Closeable;
import java.io.IOException;

import org.neo4j.common.EntityType;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.TrackedReusableBlockByteBuffer;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.kernel.impl.index.schema.ConsistencyCheckable;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.values.storable.Value;

public interface HugeEntityStore extends ConsistencyCheckable, Closeable {
    HugeProperties EMPTY_PROPERTIES = new HugeProperties(new int[0], new Value[0], new BlockByteBuffer[0]);

    /**
     * The entity's selected properties in key order. A key selected without its value gets
     * NO_VALUE; raw values are the stored bytes, given only when asked for.
     */
    HugeProperties readProperties(
            long entityId,
            EntityType entityType,
            PropertySelection selection,
            StoreCursors storeCursors,
            CursorContext cursorContext,
            boolean includeRawValues,
            TrackedReusableBlockByteBuffer reusedBigValueBuffer);

    /**
     * The format version each selected property was written in.
     */
    HugeVersions readVersions(
            long entityId, EntityType entityType, PropertySelection selection, CursorContext cursorContext);

    boolean hasProperties(long entityId, EntityType entityType, CursorContext cursorContext);

    void createHugeProperties(long entityId, EntityType entityType, CursorContext cursorContext) throws IOException;

    void deleteHugeProperties(long entityId, EntityType entityType, CursorContext cursorContext) throws IOException;

    HugeStoreUpdater updater(BlockFormatVersion version, CursorContext cursorContext);

    void createHugeNodeLabels(long entityId, CursorContext cursorContext) throws IOException;

    void deleteHugeNodeLabels(long entityId, CursorContext cursorContext) throws IOException;

    int[] readNodeLabels(long nodeId, CursorContext cursorContext);

    boolean hasNodeLabel(long nodeId, int label, CursorContext cursorContext);

    boolean hasNodeLabels(long nodeId, CursorContext cursorContext);

    /**
     * Tells the visitor, once per kind, each entity that has properties or labels in the store.
     */
    void visitEntities(CursorContext cursorContext, HugeEntityVisitor visitor) throws IOException;

    void checkpoint(
            FileFlushEvent.FileFlushEventProvider event,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext);

    long compact(
            FileFlushEvent.FileFlushEventProvider event,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException;

    StoreFile storeFile();

    void clearCache();

    /**
     * Keys, values and raw values aligned by index; rawValues is null unless asked for.
     */
    record HugeProperties(int[] keys, Value[] values, BlockByteBuffer[] rawValues) {}

    record HugeVersions(int[] keys, BlockFormatVersion[] versions) {}

    interface HugeEntityVisitor {
        void nodeProperties(long nodeId);

        void relationshipProperties(long relationshipId);

        void nodeLabels(long nodeId);
    }
}
