/*
 * Restricts the vector store holder to recovery use. Stores are never created on demand:
 * getOrCreateNew and ensureAllowedToCreateStore always throw. Existing stores can still be opened,
 * read, written, checkpointed and removed. The holder is built so that existing store files may be
 * reused and vector files missing from disk are tolerated. init only loads the store directory
 * when its file is on disk or loading is forced; otherwise tree stays null, and removal and
 * checkpoint skip their work. Reader and writer lookups fall back to EMPTY when a store is absent
 * from the cache.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.nio.file.OpenOption;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.common.DependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.graphdb.Vector;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.logging.InternalLogProvider;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.TransactionApplicationMode;

/**
 * True in recovery semantics. Creation of stores is disabled, but operational and removal of stores is allowed.
 */
abstract class AbstractRecoveryVectorStoreHolder extends AbstractVectorStoreHolder {

    /**
     * Decided once in the constructor and read by init to choose whether the directory tree and
     * store cache get opened.
     */
    private final boolean shouldInstantiateHolder;

    AbstractRecoveryVectorStoreHolder(
            FileSystemAbstraction filesystem,
            BlockDatabaseLayout blockDatabaseLayout,
            String databaseName,
            PageCache pageCache,
            IdGeneratorFactory idGeneratorFactory,
            boolean readOnly,
            CursorContextFactory contextFactory,
            Config config,
            BlockLayoutVersion blockLayoutVersion,
            MemoryTracker memoryTracker,
            InternalLogProvider internalLogProvider,
            StoreFile storeFile,
            RecoveryCleanupWorkCollector cleanupWorkCollector,
            PageCacheTracer pageCacheTracer,
            ImmutableSet<OpenOption> openOptions,
            DependencyResolver dependencyResolver,
            boolean forceInstantiateHolder) {
        // The two true arguments fill allowExistingStore and allowMissingStore. touchForWrite may
        // therefore reuse a file already on disk, and vector files listed in the tree but absent
        // on disk are skipped when opening.
        super(
                filesystem,
                blockDatabaseLayout,
                databaseName,
                pageCache,
                idGeneratorFactory,
                readOnly,
                contextFactory,
                config,
                blockLayoutVersion,
                memoryTracker,
                internalLogProvider,
                storeFile,
                cleanupWorkCollector,
                pageCacheTracer,
                openOptions,
                true,
                true,
                dependencyResolver);

        // The existence check runs at construction time, so the decision does not change if the
        // file appears later. Forcing short-circuits the check.
        shouldInstantiateHolder = forceInstantiateHolder || storeFile.exists(filesystem);
    }

    @Override
    public void init() {
        super.init();

        // Skipped when no directory file exists and loading is not forced, which leaves tree and
        // vectorStores null. The tree null checks in removeVectorStore and checkpoint rely on
        // this.
        if (shouldInstantiateHolder) {
            instantiateHolder();
        }
    }

    @Override
    public VectorStore getOrCreateNew(Vector.CoordinateType coordinateType, int dimensions) {
        // Always throws, because in recovery stores come into being only by replaying
        // VectorStoreCreateCommand, never on demand.
        throw new IllegalStateException("Should not be called during recovery. "
                + "Creation of %ss in recovery should be handled by the application of %ss"
                        .formatted(
                                VectorStore.class.getSimpleName(),
                                BlockCommand.VectorStoreCreateCommand.class.getSimpleName()));
    }

    @Override
    public void ensureAllowedToCreateStore(Vector.CoordinateType coordinateType, int dimensions) {
        // Throws for the same reason, so the base class's cache and file checks are never reached
        // in recovery.
        throw new IllegalStateException("Should not be called during recovery. "
                + "Creation of %ss in recovery should be handled by the application of %ss"
                        .formatted(
                                VectorStore.class.getSimpleName(),
                                BlockCommand.VectorStoreCreateCommand.class.getSimpleName()));
    }

    @Override
    public void removeVectorStore(
            Vector.CoordinateType coordinateType, int dimensions, TransactionApplicationMode mode) throws IOException {
        if (tree != null) {
            // tree may not exist if recovery has not yet created any vector stores
            super.removeVectorStore(coordinateType, dimensions, mode);
        }
    }

    @Override
    public VectorValueReaders.VectorValueReader maybeReaderFor(
            Vector.CoordinateType coordinateType, int dimensions) {
        // Returns null rather than EMPTY when the store is not cached, unlike readerFor below.
        return maybeGet(coordinateType, dimensions);
    }

    @Override
    public VectorValueReaders.VectorValueReader readerFor(Vector.CoordinateType coordinateType, int dimensions) {
        // A missing store yields the EMPTY reader instead of null. This covers a vector file that
        // was absent on disk and skipped when stores were opened.
        VectorValueReaders.VectorValueReader reader = maybeGet(coordinateType, dimensions);
        return reader != null ? reader : VectorValueReaders.VectorValueReader.EMPTY;
    }

    @Override
    public VectorValueWriters.VectorValueWriter writerFor(Vector.CoordinateType coordinateType, int dimensions) {
        VectorValueWriters.VectorValueWriter writer = maybeGet(coordinateType, dimensions);
        // Same EMPTY fallback for writes, so writes aimed at a store that is not cached go to the
        // EMPTY writer instead of failing on null.
        return writer != null ? writer : VectorValueWriters.VectorValueWriter.EMPTY;
    }

    @Override
    public void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException {
        if (tree != null) {
            // tree may not exist if recovery has not yet created any vector stores
            super.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
        }
    }
}
