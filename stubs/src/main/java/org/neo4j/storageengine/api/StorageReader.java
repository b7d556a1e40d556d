/*
 * Stand-in for the host kernel's reader of a store: hands out the cursors that read nodes,
 * relationships and properties, a shared scan of all nodes, and the stored counts.
 */
package org.neo4j.storageengine.api;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public interface StorageReader extends AutoCloseable {
    StorageNodeCursor allocateNodeCursor(CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker);

    StorageRelationshipTraversalCursor allocateRelationshipTraversalCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker);

    StorageRelationshipScanCursor allocateRelationshipScanCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker);

    StoragePropertyCursor allocatePropertyCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker);

    /** A scan of all nodes that node cursors share by taking batches of it. */
    AllNodeScan allNodeScan();

    /** The number of nodes with the label, -1 for all nodes. */
    long countsForNode(int labelId, CursorContext cursorContext);

    /** The number of relationships of (start label, type, end label), -1 standing for any. */
    long countsForRelationship(int startLabelId, int typeId, int endLabelId, CursorContext cursorContext);

    @Override
    void close();
}
