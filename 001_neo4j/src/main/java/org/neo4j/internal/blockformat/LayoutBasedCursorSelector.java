/*
 * Makes the read cursors that suit a store layout. STANDARD makes the cursors that read the
 * records as every layout so far writes them.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public interface LayoutBasedCursorSelector {
    LayoutBasedCursorSelector STANDARD = new LayoutBasedCursorSelector() {
        @Override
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

        @Override
        public BlockPropertyCursor propertyCursor(
                InternalErrorTracer errorTracer,
                Stores stores,
                CursorAccessPatternTracer cursorAccessPatternTracer,
                CursorContext cursorContext,
                StoreCursors storeCursors,
                MemoryTracker memoryTracker) {
            return new BlockPropertyCursor(
                    stores, cursorAccessPatternTracer, cursorContext, storeCursors, memoryTracker, this);
        }

        @Override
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

        @Override
        public BlockRelationshipScanCursor relationshipScanCursor(
                InternalErrorTracer errorTracer,
                Stores stores,
                CursorAccessPatternTracer cursorAccessPatternTracer,
                CursorContext cursorContext,
                StoreCursors storeCursors,
                MemoryTracker memoryTracker) {
            return new BlockRelationshipScanCursor(
                    stores, cursorAccessPatternTracer, cursorContext, storeCursors, memoryTracker, this);
        }
    };

    BlockNodeCursor nodeCursor(
            InternalErrorTracer errorTracer,
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker,
            BlockNodeCursor.BlockCursorType cursorType);

    BlockPropertyCursor propertyCursor(
            InternalErrorTracer errorTracer,
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker);

    BlockRelationshipTraversalCursor relationshipTraversalCursor(
            InternalErrorTracer errorTracer,
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker);

    BlockRelationshipScanCursor relationshipScanCursor(
            InternalErrorTracer errorTracer,
            Stores stores,
            CursorAccessPatternTracer cursorAccessPatternTracer,
            CursorContext cursorContext,
            StoreCursors storeCursors,
            MemoryTracker memoryTracker);
}
