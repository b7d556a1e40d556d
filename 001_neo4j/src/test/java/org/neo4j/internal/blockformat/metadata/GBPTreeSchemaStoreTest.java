/*
 * The schema store keeps each rule under its id, replaces it when written again, reads the rules
 * back in id order also after a reopen, and deletes them.
 */
package org.neo4j.internal.blockformat.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.neo4j.internal.schema.IndexPrototype;
import org.neo4j.internal.schema.SchemaDescriptors;
import org.neo4j.internal.schema.SchemaRule;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.scheduler.ThreadPoolJobScheduler;

class GBPTreeSchemaStoreTest {
    /**
     * The null cursor context means no page cache tracing for any store call below.
     */
    private static final CursorContext CONTEXT = CursorContext.NULL_CONTEXT;

    /**
     * A real file system is used because the store files live in the JUnit temporary directory.
     */
    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();

    @TempDir
    Path directory;

    @Test
    void rulesAreWrittenReplacedReadBackAndDeleted() throws Exception {
        // Three rules: people and renamed share id 3, with renamed dropping property 3 and taking
        // a new name; places has id 5 and is on a relationship type.
        SchemaRule people = IndexPrototype.forSchema(SchemaDescriptors.forLabel(1, 2, 3)).withName("people").materialise(3);
        SchemaRule renamed = IndexPrototype.forSchema(SchemaDescriptors.forLabel(1, 2)).withName("persons").materialise(3);
        SchemaRule places = IndexPrototype.forSchema(SchemaDescriptors.forRelType(4, 5)).withName("places").materialise(5);
        // The scheduler and the 8 MiB page cache (8 << 20 = 8,388,608 bytes) outlive both opens of
        // the store, so the second open reads through the same cache.
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(8L << 20))) {
            try (var store = open(pageCache)) {
                // Places (id 5) is written before people (id 3), yet the load below returns people
                // first: rules come back in id order, not in the order they were written.
                store.writeRule(places, KernelVersion.V2026_08, CONTEXT);
                store.writeRule(people, KernelVersion.V2026_08, CONTEXT);
                assertEquals(List.of(people, places), store.loadRules(false, CONTEXT));
                // Writing id 3 again replaces people rather than adding a second rule under that
                // id.
                store.writeRule(renamed, KernelVersion.V2026_08, CONTEXT);
                // The checkpoint comes before the close, so the second open finds the replaced
                // rule and both ids in the files.
                store.checkpoint(PageCacheTracer.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, CONTEXT);
            }
            try (var store = open(pageCache)) {
                assertEquals(List.of(renamed, places), store.loadRules(false, CONTEXT));
                // The highest id written is 5, so the high id is one past it: 6.
                assertEquals(6, store.idGenerator().getHighId());
                // The first delete of id 3 finds the rule and returns true; the second finds
                // nothing and returns false.
                assertTrue(store.deleteRule(3, CONTEXT));
                assertFalse(store.deleteRule(3, CONTEXT));
                assertEquals(List.of(places), store.loadRules(false, CONTEXT));
            }
        }
    }

    /**
     * Each call opens the same schema file in the temporary directory with a fresh id generator
     * factory, so only the files carry state from one open to the next.
     */
    private GBPTreeSchemaStore open(PageCache pageCache) throws Exception {
        return new GBPTreeSchemaStore(
                "db",
                pageCache,
                fs,
                new StoreFile(directory.resolve("schema")),
                Config.newBuilder().build(),
                new DefaultIdGeneratorFactory(fs, RecoveryCleanupWorkCollector.immediate(), PageCacheTracer.NULL, "db"),
                BlockStoreIdType.SCHEMA,
                Integer.MAX_VALUE,
                RecoveryCleanupWorkCollector.immediate(),
                false,
                CursorContextFactory.NULL_CONTEXT_FACTORY,
                PageCacheTracer.NULL,
                BlockOpenOptions.DEFAULT_OPEN_OPTIONS,
                EmptyDependencyResolver.EMPTY_RESOLVER);
    }
}
