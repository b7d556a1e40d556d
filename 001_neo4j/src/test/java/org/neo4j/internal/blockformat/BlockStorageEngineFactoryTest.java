/*
 * Creates a store through the engine factory, closes it and opens it again in a new page cache:
 * the metadata (store id, layout, record sizes) reads back as it was made, the engine refuses a
 * second store in the same directory and a directory without one.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.configuration.Config;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.scheduler.ThreadPoolJobScheduler;
import org.neo4j.storageengine.api.StoreId;
import org.neo4j.wal.files.LogFiles;

class BlockStorageEngineFactoryTest {
    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();
    private final BlockStorageEngineFactory factory = new BlockStorageEngineFactory();

    @TempDir
    Path directory;

    @Test
    void createdStoreOpensWithItsMetadata() throws Exception {
        // One layout is used for the create, the second create and the reopen.
        var layout = BlockDatabaseLayout.ofFlat(directory.resolve("db"));
        StoreId storeId;
        try (var scheduler = new ThreadPoolJobScheduler();
                var log = LogFiles.open(fs, directory.resolve("logs"), null, KernelVersion.V2026_11)) {
            // Each phase gets its own page cache, closed at the end of its try, so nothing from
            // the first engine's cache is reused by the second.
            try (var pageCache = pageCache(scheduler);
                    var engine = factory.create(fs, layout, pageCache, Config.defaults(), scheduler, log)) {
                storeId = engine.stores().metaDataStore.getStoreId();
                // A second create on the same layout fails while the first engine is still open.
                assertThrows(
                        FileAlreadyExistsException.class,
                        () -> factory.create(fs, layout, pageCache, Config.defaults(), scheduler, log));
            }
            try (var pageCache = pageCache(scheduler);
                    var engine = factory.open(fs, layout, pageCache, Config.defaults(), scheduler, log)) {
                Stores stores = engine.stores();
                // The store id saved at create must read back equal after the reopen.
                assertEquals(storeId, stores.metaDataStore.getStoreId());
                assertEquals(BlockStoreVersions.FORMAT_NAME, storeId.formatName());
                assertSame(BlockLayoutVersion_V1.INSTANCE, stores.layoutVersion());
                // The stored x1 relationship record unit size equals the default one.
                assertEquals(
                        Stores.DEFAULT_RECORD_SIZES.relationshipsRecordUnitSize(),
                        stores.recordSizes.x1RelationshipsRecordUnitSize);
                assertTrue(stores.vectorStores.enabled());
                // A new store holds no label tokens.
                assertTrue(engine.tokenHolders().labelTokens().getAllTokens().isEmpty());
            }
            // Nothing is ever created under this directory, so opening it throws
            // NoSuchFileException.
            var empty = BlockDatabaseLayout.ofFlat(directory.resolve("empty"));
            try (var pageCache = pageCache(scheduler)) {
                assertThrows(
                        NoSuchFileException.class,
                        () -> factory.open(fs, empty, pageCache, Config.defaults(), scheduler, log));
            }
        }
    }

    private PageCache pageCache(ThreadPoolJobScheduler scheduler) {
        // An 8 MiB cache for each phase.
        return new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(8L << 20));
    }
}
