/*
 * The engine's reader of the stores, as the host and the importer use it: it hands out the node,
 * property, relationship traversal and relationship scan cursors through one cursor factory, a
 * shared scan of all nodes that node cursors take in batches, and the node and relationship
 * counts of the counts store.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.AllNodeScan;
import org.neo4j.storageengine.api.StorageReader;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.token.TokenHolders;

public class BlockStorageReader implements StorageReader {
    private final Stores stores;
    private final BlockCursorFactory cursorFactory;

    public BlockStorageReader(
            Stores stores,
            InternalErrorTracer errorTracer,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            TokenHolders tokenHolders,
            CursorContextFactory contextFactory) {
        this.stores = stores;
        this.cursorFactory = new BlockCursorFactory(stores, errorTracer, cursorAccessPatternTracer);
    }

    @Override
    public BlockNodeCursor allocateNodeCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        return cursorFactory.allocateNodeCursor(cursorContext, storeCursors, memoryTracker);
    }

    @Override
    public BlockRelationshipTraversalCursor allocateRelationshipTraversalCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        return cursorFactory.allocateRelationshipTraversalCursor(cursorContext, storeCursors, memoryTracker);
    }

    @Override
    public BlockRelationshipScanCursor allocateRelationshipScanCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        return cursorFactory.allocateRelationshipScanCursor(cursorContext, storeCursors, memoryTracker);
    }

    @Override
    public BlockPropertyCursor allocatePropertyCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        return cursorFactory.allocatePropertyCursor(cursorContext, storeCursors, memoryTracker);
    }

    /**
     * Node cursors given this scan in scanBatch share it, each batch going to one of them.
     */
    @Override
    public AllNodeScan allNodeScan() {
        return new BlockNodeCursor.BatchScanState();
    }

    @Override
    public long countsForNode(int labelId, CursorContext cursorContext) {
        return stores.countsStore.nodeCount(labelId, cursorContext);
    }

    @Override
    public long countsForRelationship(int startLabelId, int typeId, int endLabelId, CursorContext cursorContext) {
        return stores.countsStore.relationshipCount(startLabelId, typeId, endLabelId, cursorContext);
    }

    /**
     * The cursors handed out are closed by their users; the reader holds nothing of its own.
     */
    @Override
    public void close() {}
}
