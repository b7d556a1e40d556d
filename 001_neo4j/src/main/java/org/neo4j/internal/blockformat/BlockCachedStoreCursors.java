/*
 * Caches page cursors per cursor type for the block store, on top of the caching base class. Five
 * fixed types get suppliers resolved once at construction, and their cursors are opened through
 * createReadCursor. Type values at or above NUM_TYPES are treated as vector cursor types. Those
 * are opened lazily and kept in two maps: one for the transaction's own context and one for its
 * no-current-transaction context. resetCursors closes and empties both maps after the base reset.
 * The useWriteCursors flag makes every read request open a write cursor instead.
 */
package org.neo4j.internal.blockformat;

import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.impl.store.cursor.AbstractCachedStoreCursors;
import org.neo4j.storageengine.api.cursor.CursorType;

public class BlockCachedStoreCursors extends AbstractCachedStoreCursors {
    /**
     * Type values below this index the suppliers array; anything at or above it goes down the
     * vector path in readCursor.
     */
    private static final int NUM_TYPES = BlockCursorTypes.count();
    private static final String VECTOR_CURSOR_PREFIX = "Vector ";
    private final StorePageCursorSupplier[] suppliers = new StorePageCursorSupplier[NUM_TYPES];
    private final SupplierForCursorType supplierForCursorType;
    /**
     * When true, read requests are served by write cursors, and extraPfFlags is not used.
     */
    private final boolean useWriteCursors;
    private final int extraPfFlags;

    /**
     * Keyed by vector cursor type value and filled on first use; a type whose supplier gives no
     * cursor is never stored.
     */
    private final MutableIntObjectMap<PageCursor> vectorPageCursors = IntObjectMaps.mutable.empty();
    private final MutableIntObjectMap<PageCursor> noCurrentTransactionVectorPageCursors = IntObjectMaps.mutable.empty();

    public BlockCachedStoreCursors(SupplierForCursorType supplierForCursorType, CursorContext cursorContext) {
        this(supplierForCursorType, cursorContext, 0);
    }

    public BlockCachedStoreCursors(SupplierForCursorType supplierForCursorType, CursorContext cursorContext,
            int extraPfFlags) {
        this(supplierForCursorType, cursorContext, false, extraPfFlags);
    }

    public BlockCachedStoreCursors(SupplierForCursorType supplierForCursorType, CursorContext cursorContext,
            boolean useWriteCursors) {
        this(supplierForCursorType, cursorContext, useWriteCursors, 0);
    }

    private BlockCachedStoreCursors(
            SupplierForCursorType supplierForCursorType,
            CursorContext cursorContext,
            boolean useWriteCursors,
            int extraPfFlags) {
        super(cursorContext, NUM_TYPES);
        this.supplierForCursorType = supplierForCursorType;
        this.useWriteCursors = useWriteCursors;
        this.extraPfFlags = extraPfFlags;
        suppliers[BlockCursorTypes.X1_CURSOR.value()] =
                supplierForCursorType.storePageCursorSupplier(BlockCursorTypes.X1_CURSOR);
        suppliers[BlockCursorTypes.XD_NODE_CURSOR.value()] =
                supplierForCursorType.storePageCursorSupplier(BlockCursorTypes.XD_NODE_CURSOR);
        suppliers[BlockCursorTypes.XD_RELATIONSHIPS_CURSOR.value()] =
                supplierForCursorType.storePageCursorSupplier(BlockCursorTypes.XD_RELATIONSHIPS_CURSOR);
        suppliers[BlockCursorTypes.BIG_PROPERTY_CURSOR.value()] =
                supplierForCursorType.storePageCursorSupplier(BlockCursorTypes.BIG_PROPERTY_CURSOR);
        suppliers[BlockCursorTypes.RELATIONSHIP_ID_CURSOR.value()] =
                supplierForCursorType.storePageCursorSupplier(BlockCursorTypes.RELATIONSHIP_ID_CURSOR);
    }

    @Override
    protected PageCursor createReadCursor(CursorType type, CursorContext cursorContext) {
        assert type instanceof BlockCursorTypes;
        var supplier = suppliers[type.value()];
        return useWriteCursors ? supplier.openWriteCursor(cursorContext) : supplier.openReadCursor(cursorContext, extraPfFlags);
    }

    /**
     * Suppliers for vector types are looked up on every call rather than cached; a null supplier
     * means the store has no such vector file, and null is returned.
     */
    private PageCursor createVectorReadCursor(VectorCursorType type, CursorContext cursorContext) {
        var supplier = supplierForCursorType.storePageCursorSupplier(type);
        if (supplier == null) {
            return null;
        }
        return useWriteCursors ? supplier.openWriteCursor(cursorContext) : supplier.openReadCursor(cursorContext, extraPfFlags);
    }

    @Override
    public PageCursor readCursor(CursorType type, boolean includeChangesFromThisTransaction) {
        if (type.value() < NUM_TYPES) {
            return super.readCursor(type, includeChangesFromThisTransaction);
        }

        // Vector cursors of this transaction is the base cursor context
        if (includeChangesFromThisTransaction) {
            return vectorReadCursorFrom(type, vectorPageCursors, cursorContext);
        }

        // Open additional vector cursors for no-current-tx, if needed
        return vectorReadCursorFrom(type, noCurrentTransactionVectorPageCursors, cursorContext.noCurrentTransactionContext());
    }

    /**
     * Returns the cached cursor for this type in the given map, or opens, stores and returns a new
     * one. A null result is not cached, so the next call tries again.
     */
    private PageCursor vectorReadCursorFrom(
            CursorType type, MutableIntObjectMap<PageCursor> pageCursors, CursorContext cursorContext) {
        assert type instanceof VectorCursorType;
        var vectorCursor = (VectorCursorType) type;
        var cursor = pageCursors.get(vectorCursor.value());
        if (cursor != null) {
            return cursor;
        }
        var newCursor = createVectorReadCursor(vectorCursor, cursorContext);
        if (newCursor != null) {
            pageCursors.put(vectorCursor.value(), newCursor);
        }
        return newCursor;
    }

    @Override
    public PageCursor writeCursor(CursorType type) {
        // Writes must go through store-specific cursors; this cache only hands out read cursors
        // (or write cursors in read position when useWriteCursors is set).
        throw new UnsupportedOperationException("Use specific writeCursor(BareBoneSingleFileStore) instead");
    }

    @Override
    protected void resetCursors() {
        super.resetCursors();
        reset(vectorPageCursors);
        reset(noCurrentTransactionVectorPageCursors);
    }

    private void reset(MutableIntObjectMap<PageCursor> cursors) {
        if (cursors.isEmpty()) {
            return;
        }
        for (var keyValue : cursors.keyValuesView()) {
            var pageCursor = keyValue.getTwo();
            // When CHECK_READ_CURSORS is on, each cursor is passed to checkReadCursor with the
            // "Vector " prefix before it is closed.
            if (CHECK_READ_CURSORS) {
                checkReadCursor(pageCursor, keyValue.getOne(), VECTOR_CURSOR_PREFIX);
            }
            pageCursor.close();
        }
        // Clearing after closing keeps closed cursors from ever being returned by
        // vectorReadCursorFrom.
        cursors.clear();
    }

    public interface StorePageCursorSupplier {
        default PageCursor openReadCursor(CursorContext cursorContext) {
            return openReadCursor(cursorContext, 0);
        }

        /**
         * extraPfFlags is forwarded to the page cursor open call; the one-argument default passes
         * 0.
         */
        PageCursor openReadCursor(CursorContext cursorContext, int extraPfFlags);

        PageCursor openWriteCursor(CursorContext cursorContext);
    }

    @FunctionalInterface
    public interface SupplierForCursorType {
        /**
         * May return null for vector types, which callers of this interface must handle.
         */
        StorePageCursorSupplier storePageCursorSupplier(BlockAndVectorCursorType type);
    }

    CursorContext context() {
        return cursorContext;
    }
}
