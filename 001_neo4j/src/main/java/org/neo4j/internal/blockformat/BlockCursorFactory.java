/*
 * Hands out the block-store cursors, delegating each allocation to the layout-based selector taken
 * from the stores once at construction. Every cursor gets the same stores, access-pattern tracer
 * and wrapped error tracer, together with the caller's cursor context, store cursors and memory
 * tracker.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class BlockCursorFactory {
    private final Stores stores;
    private final InternalErrorTracer errorTracer;
    private final CursorAccessPatternTracer cursorAccessPatternTracer;
    private final LayoutBasedCursorSelector cursorSelector;

    public BlockCursorFactory(
            Stores stores,
            InternalErrorTracer errorTracer,
            CursorAccessPatternTracer cursorAccessPatternTracer) {
        this.stores = stores;
        // Wrapping happens once, so every cursor from this factory reports through the same
        // deduplicating tracer.
        this.errorTracer = createDuplicateHandlingTracer(errorTracer);
        this.cursorAccessPatternTracer = cursorAccessPatternTracer;
        this.cursorSelector = stores.cursorSelector();
    }

    public BlockNodeCursor allocateNodeCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        // Only node cursors are passed a cursor type, which marks them as allocated through this
        // factory.
        return cursorSelector.nodeCursor(
                errorTracer,
                stores,
                cursorAccessPatternTracer,
                cursorContext,
                storeCursors,
                memoryTracker,
                BlockNodeCursor.BlockCursorType.CURSOR_FACTORY);
    }

    public BlockPropertyCursor allocatePropertyCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        return cursorSelector.propertyCursor(
                errorTracer, stores, cursorAccessPatternTracer, cursorContext, storeCursors, memoryTracker);
    }

    public BlockRelationshipTraversalCursor allocateRelationshipTraversalCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        return cursorSelector.relationshipTraversalCursor(
                errorTracer, stores, cursorAccessPatternTracer, cursorContext, storeCursors, memoryTracker);
    }

    public BlockRelationshipScanCursor allocateRelationshipScanCursor(
            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        return cursorSelector.relationshipScanCursor(
                errorTracer, stores, cursorAccessPatternTracer, cursorContext, storeCursors, memoryTracker);
    }

    /**
     * NO_TRACER is returned unwrapped. Otherwise the wrapper forwards an error only if it is not
     * the same object, by identity, as the last one seen by either method. One throwable traced
     * twice in a row is reported once, while a different throwable, or the first one again after
     * another, is forwarded. The wrapper holds a reference to the last throwable it saw.
     */
    private InternalErrorTracer createDuplicateHandlingTracer(InternalErrorTracer errorTracer) {
        return errorTracer == InternalErrorTracer.NO_TRACER ? errorTracer : new InternalErrorTracer() {
            private Throwable lastObserved;

            @Override
            public void traceReadError(Throwable throwable) {
                if (lastObserved != throwable) {
                    lastObserved = throwable;
                    errorTracer.traceReadError(throwable);
                }
            }

            @Override
            public void traceWriteError(Throwable throwable) {
                if (lastObserved != throwable) {
                    lastObserved = throwable;
                    errorTracer.traceWriteError(throwable);
                }
            }
        };
    }
}
