/*
 * Makes the read cursors that suit a store layout. STANDARD makes the cursors that read the
 * records as every layout so far writes them.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

/**
 * Stateless, with a private constructor, so STANDARD is the only instance; it holds no fields, so
 * one instance can serve every caller and store.
 */
public final class LayoutBasedCursorSelector {
    public static final LayoutBasedCursorSelector STANDARD = new LayoutBasedCursorSelector();

    private LayoutBasedCursorSelector() {}

    /**
     * Each factory method builds a new cursor on every call and passes the stores, tracers,
     * context, store cursors and memory tracker straight to its constructor; only the node variant
     * also passes a cursor type.
     */
    public BlockNodeCursor nodeCursor(
            InternalErrorTracer errorTracer,
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker,
            BlockNodeCursor.BlockCursorType cursorType) {
        return new BlockNodeCursor(
                stores, cursorAccessPatternTracer, cursorContext, storeCursors, memoryTracker, cursorType);
    }

    public BlockPropertyCursor propertyCursor(
            InternalErrorTracer errorTracer,
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker) {
        // The selector passes itself into the property cursor, which is thereby tied to the same
        // selector that made it.
        return new BlockPropertyCursor(
                stores, cursorAccessPatternTracer, cursorContext, storeCursors, memoryTracker, this);
    }

    public BlockRelationshipTraversalCursor relationshipTraversalCursor(
            InternalErrorTracer errorTracer,
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker) {
        return new BlockRelationshipTraversalCursor(
                stores, cursorAccessPatternTracer, cursorContext, storeCursors, memoryTracker);
    }

    public BlockRelationshipScanCursor relationshipScanCursor(
            InternalErrorTracer errorTracer,
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker) {
        // The scan cursor gets this selector as its last argument, as the property cursor does;
        // the traversal cursor is built without it.
        return new BlockRelationshipScanCursor(
                stores, cursorAccessPatternTracer, cursorContext, storeCursors, memoryTracker, this);
    }
}
