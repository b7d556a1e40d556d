/*
 * Gives schema migration code access to the rules in the GBPTreeSchemaStore taken from the given
 * Stores, together with token holders and schema id allocation. All reads and writes use the
 * single CursorContext supplied at construction, and checked storage exceptions are rethrown as
 * unchecked ones. close has to come last: it flushes the page cache, checkpoints the stores and
 * then closes both the stores and the cursor context.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.exceptions.UnderlyingStorageException;
import org.neo4j.internal.blockformat.metadata.GBPTreeSchemaStore;
import org.neo4j.internal.kernel.api.exceptions.schema.MalformedSchemaRuleException;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.io.IOUtils;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.storageengine.migration.SchemaRuleMigrationAccessExtended;
import org.neo4j.token.TokenHolders;

public class SchemaRuleMigrationAccessImplExtended implements SchemaRuleMigrationAccessExtended {

    private final GBPTreeSchemaStore schemaStore;
    private final Stores stores;

    private final PageCache pageCache;
    private final PageCacheTracer pageCacheTracer;
    private final CursorContext cursorContext;
    private final TokenHolders tokenHolders;
    private final KernelVersion kernelVersion;

    SchemaRuleMigrationAccessImplExtended(
            Stores stores,
            KernelVersion kernelVersion,
            PageCache pageCache,
            PageCacheTracer pageCacheTracer,
            CursorContext cursorContext,
            TokenHolders tokenHolders) {
        this.stores = stores;
        this.schemaStore = stores.schemaStore;
        this.pageCache = pageCache;
        this.pageCacheTracer = pageCacheTracer;
        this.cursorContext = cursorContext;
        this.tokenHolders = tokenHolders;
        this.kernelVersion = kernelVersion;
    }

    @Override
    public TokenHolders tokenHolders() {
        return tokenHolders;
    }

    @Override
    public Iterable<SchemaRule> getAll() {
        try {
            // A malformed rule aborts the whole read and is rethrown as a RuntimeException that
            // wraps the cause.
            return schemaStore.loadRules(false, cursorContext);
        } catch (MalformedSchemaRuleException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeSchemaRule(SchemaRule rule) {
        try {
            // Each rule is written with the kernel version fixed at construction, whatever version
            // the rule came from.
            schemaStore.writeRule(rule, kernelVersion, cursorContext);
            // Keep the id generator's highest id in use at least at the written rule's id
            schemaStore.idGenerator().setHighestPossibleIdInUse(rule.getId());
        } catch (IOException e) {
            throw new UnderlyingStorageException(e);
        }
    }

    @Override
    public void deleteSchemaRule(long id) {
        try {
            schemaStore.deleteRule(id, cursorContext);
        } catch (IOException e) {
            throw new UnderlyingStorageException(e);
        }
    }

    @Override
    public long nextId() {
        // Ids come from the schema store's own id generator, which writeSchemaRule also raises to
        // cover written rule ids.
        return schemaStore.idGenerator().nextId(cursorContext);
    }

    @Override
    public void close() throws IOException {
        // The page cache is flushed before the checkpoint, both inside one flush event, and the
        // stores and context are closed only after that event ends.
        try (DatabaseFlushEvent databaseFlushEvent = pageCacheTracer.beginDatabaseFlush()) {
            pageCache.flushAndForce(databaseFlushEvent);
            stores.checkpoint(databaseFlushEvent, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext);
        }
        IOUtils.closeAllUnchecked(stores, cursorContext);
    }
}
