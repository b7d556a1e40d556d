/*
 * A value too big for one record of the big-value store is split over a chain of records, reads
 * back whole, and gives all of its records back on delete, also after the store is reopened and
 * its id generator rebuilt from the pages.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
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
import org.neo4j.storageengine.util.IdUpdateListener;

class BigPropertyValueStoreTest {
    /**
     * Owner id and entity type handed to allocate, read and validate alike, so every call names
     * the same owner of the value.
     */
    private static final long OWNER = 7;
    private static final CursorContext CONTEXT = CursorContext.NULL_CONTEXT;

    private final DefaultFileSystemAbstraction fs = new DefaultFileSystemAbstraction();

    @TempDir
    Path directory;

    @Test
    void bigValueSpansRecordsReadsBackAndIsFreedOnDelete() throws Exception {
        // 20,000 bytes from a seeded generator give the same content on every run, and are enough
        // to need more than one record, as checked after allocate.
        byte[] value = new byte[20_000];
        new Random(42).nextBytes(value);
        // Both opens of the store share this 8 MiB page cache, one after the other.
        try (var scheduler = new ThreadPoolJobScheduler();
                var pageCache = new MuninnPageCache(fs, scheduler, MuninnPageCache.forMemory(8L << 20))) {
            BigPropertyValueRecord.BigPropertyValueRecords records;
            try (var store = open(pageCache)) {
                // The store gets a clone, so the original array stays intact for the comparisons
                // whatever allocate does with the buffer it wraps.
                records = store.allocate(
                        OWNER,
                        EntityType.NODE,
                        BlockByteBuffer.wrap(value.clone()),
                        CONTEXT,
                        EmptyMemoryTracker.INSTANCE);
                assertTrue(records.records().size() > 1);
                // The records from allocate are written through a write cursor before anything is
                // read; the read that follows depends on this write.
                try (var cursor = store.openWriteCursor(CONTEXT)) {
                    store.write(
                            cursor,
                            records,
                            BlockLayoutVersion_V1.INSTANCE,
                            BlockFormatVersion.V1,
                            IdUpdateListener.DIRECT,
                            CONTEXT);
                }
                assertArrayEquals(value, read(store, records.id()));
                // The checkpoint comes before the store closes and its id file is deleted, so the
                // reopened store finds the written records in its pages.
                store.checkpoint(PageCacheTracer.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, CONTEXT);
            }
            // The id file goes, so the reopened store rebuilds its free ids from the records.
            fs.deleteFile(BareBoneSingleFileStore.idFileStoreFile(storeFile()).baseSegment());
            try (var store = open(pageCache)) {
                // No unused ids after the rebuild: every id the value occupies is seen as in use.
                assertEquals(0, store.idGenerator().getUnusedIdCount());
                assertArrayEquals(value, read(store, records.id()));
                try (var cursor = store.openWriteCursor(CONTEXT)) {
                    store.delete(cursor, records, IdUpdateListener.DIRECT, CONTEXT);
                }
                // Freed ids are counted in units, the sum of idSize over the records, so a record
                // of 3 units adds 3 to the expected unused count.
                long units = records.records().stream().mapToLong(BigPropertyValueRecord::idSize).sum();
                assertEquals(units, store.idGenerator().getUnusedIdCount());
                try (var cursors = new BlockCachedStoreCursors(type -> store, CONTEXT)) {
                    // After the delete, validate no longer accepts the id as a value of this
                    // owner.
                    assertFalse(store.validate(OWNER, EntityType.NODE, cursors, records.id(), (byte) 0, (byte) 0));
                }
            }
        }
    }

    /**
     * Each call builds a fresh id generator factory over the same file system and must start the
     * store before returning it for use.
     */
    private BigPropertyValueStore open(PageCache pageCache) throws IOException {
        var store = BigPropertyValueStore.create(
                "db",
                storeFile(),
                pageCache,
                new DefaultIdGeneratorFactory(fs, RecoveryCleanupWorkCollector.immediate(), PageCacheTracer.NULL, "db"),
                false,
                CursorContextFactory.NULL_CONTEXT_FACTORY,
                Config.newBuilder().build(),
                BareBoneSingleFileStore.NO_MONITOR,
                BlockOpenOptions.DEFAULT_OPEN_OPTIONS,
                ctx -> null,
                BlockLayoutVersion_V1.INSTANCE);
        store.start(CONTEXT);
        return store;
    }

    /**
     * Both opens resolve the same path, so the second open finds the first one's file.
     */
    private StoreFile storeFile() {
        return new StoreFile(directory.resolve("big_values"));
    }

    /**
     * The returned buffer is only used inside the try, and its remaining bytes are copied into a
     * new array that outlives the cursors and the reusable buffer.
     */
    private static byte[] read(BigPropertyValueStore store, long id) throws IOException {
        try (var cursors = new BlockCachedStoreCursors(type -> store, CONTEXT);
                var reusable = new TrackedReusableBlockByteBuffer(EmptyMemoryTracker.INSTANCE)) {
            BlockByteBuffer buffer = store.read(reusable, OWNER, EntityType.NODE, cursors, id);
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
    }
}
