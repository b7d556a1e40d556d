/*
 * The engine over one block-format database, as the factory hands it to the host: the stores,
 * started, with their tokens and schema rules loaded. Closing it checkpoints the stores, unless
 * they are read-only, and closes them. Reads go through the readers and store cursors it hands
 * out.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.token.TokenHolders;

public class BlockStorageEngine implements AutoCloseable {
    private final Stores stores;
    private final TokenHolders tokenHolders;

    BlockStorageEngine(Stores stores, TokenHolders tokenHolders) {
        this.stores = stores;
        this.tokenHolders = tokenHolders;
    }

    public Stores stores() {
        return stores;
    }

    public TokenHolders tokenHolders() {
        return tokenHolders;
    }

    public SchemaCache schemaCache() {
        return stores.schemaCache;
    }

    public BlockStorageReader newReader() {
        return new BlockStorageReader(
                stores,
                InternalErrorTracer.NO_TRACER,
                CursorAccessPatternTracer.NO_TRACING,
                tokenHolders,
                stores.contextFactory);
    }

    /**
     * The page cursors of one reader or writer, which its cursors share.
     */
    public StoreCursors createStorageCursors(CursorContext cursorContext) {
        return new BlockCachedStoreCursors(stores, cursorContext);
    }

    public void checkpoint() throws IOException {
        try (var cursorContext = stores.contextFactory.create("Checkpoint")) {
            stores.checkpoint(DatabaseFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext);
        }
    }

    @Override
    public void close() {
        try (stores) {
            if (!stores.readOnly) {
                checkpoint();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
