/*
 * The token store keeps a name longer than one entry split over consecutive ids and reads it back,
 * also after a reopen, removes all of its ids with it, and rebuilds its ids from the tree when the
 * id file is gone.
 */
package org.neo4j.internal.blockformat.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.common.EmptyDependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.blockformat.BlockOpenOptions;
import org.neo4j.internal.blockformat.BlockStoreIdType;
import org.neo4j.internal.id.DefaultIdGeneratorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.token.api.NamedToken;
import org.neo4j.token.api.TokenType;

class GBPTreeTokenStoreTest {
    private static final CursorContext CONTEXT = CursorContext.NULL_CONTEXT;

    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();

    @TempDir
    Path directory;

    @Test
    void longNameIsKeptOverSeveralIdsAndReadBack() throws Exception {
        // The ids are chosen around the split: the long name at id 1 takes ids 1, 2 and 3, so the
        // next free id, used for Place, is 4.
        var shortToken = new NamedToken("Person", 0);
        // The name is two full partitions plus 10 more characters, so it needs three partitions,
        // as the next assertion checks.
        var longToken = new NamedToken("L".repeat(2 * GBPTreeTokenStore.PARTITION_MAX_LENGTH + 10), 1);
        var nextToken = new NamedToken("Place", 4);
        assertEquals(3, TokenNamePartitioner.numberOfPartitions(longToken.name()));
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(8L << 20))) {
            try (var store = open(pageCache)) {
                store.writeToken(shortToken, CONTEXT);
                store.writeToken(longToken, CONTEXT);
                store.writeToken(nextToken, CONTEXT);
                // The three partitions of id 1 come back joined as one token, placed between the
                // tokens of ids 0 and 4.
                assertEquals(List.of(shortToken, longToken, nextToken), store.loadTokens(CONTEXT));
                // Loading by id 1, the first id of the long name, also returns the whole name.
                assertEquals(longToken, store.loadToken(1, CONTEXT));
                store.checkpoint(PageCacheTracer.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, CONTEXT);
            }
            try (var store = open(pageCache)) {
                assertEquals(List.of(shortToken, longToken, nextToken), store.loadTokens(CONTEXT));
                // Id 4 is the highest in use, so the high id after reopening is 5.
                assertEquals(5, store.getHighId());
                // Removing the token frees all three of its ids, so loading id 1 afterwards gives
                // null.
                store.removeToken(longToken, CONTEXT);
                assertEquals(List.of(shortToken, nextToken), store.loadTokens(CONTEXT));
                assertNull(store.loadToken(1, CONTEXT));
                store.checkpoint(PageCacheTracer.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, CONTEXT);
            }
            // This deletes the id file that belongs to the same store file open uses, so the next
            // open has to rebuild its ids from the tree.
            fs.deleteFile(BaseGBPTreeStore.idFile(storeFile()).baseSegment());
            try (var store = open(pageCache)) {
                // The rebuilt high id is still 5. The unused count of 3 is ids 1, 2 and 3, left by
                // the removed long name, while 0 and 4 are still held by Person and Place.
                assertEquals(5, store.getHighId());
                assertEquals(3, store.idGenerator().getUnusedIdCount());
                assertEquals(List.of(shortToken, nextToken), store.loadTokens(CONTEXT));
            }
        }
    }

    /**
     * Opens the label token store on the file given by storeFile, with a fresh id generator
     * factory each time, so nothing but the files carries state between opens.
     */
    private GBPTreeTokenStore open(PageCache pageCache) throws IOException {
        return new GBPTreeTokenStore(
                "db",
                pageCache,
                fs,
                storeFile(),
                Config.newBuilder().build(),
                new DefaultIdGeneratorFactory(fs, RecoveryCleanupWorkCollector.immediate(), PageCacheTracer.NULL, "db"),
                BlockStoreIdType.LABEL_TOKEN,
                Integer.MAX_VALUE,
                RecoveryCleanupWorkCollector.immediate(),
                false,
                CursorContextFactory.NULL_CONTEXT_FACTORY,
                PageCacheTracer.NULL,
                BlockOpenOptions.DEFAULT_OPEN_OPTIONS,
                EmptyMemoryTracker.INSTANCE,
                TokenType.LABEL,
                EmptyDependencyResolver.EMPTY_RESOLVER);
    }

    /**
     * Both open and the id file deletion above use this, so they name the same path.
     */
    private StoreFile storeFile() {
        return new StoreFile(directory.resolve("labels"));
    }
}
