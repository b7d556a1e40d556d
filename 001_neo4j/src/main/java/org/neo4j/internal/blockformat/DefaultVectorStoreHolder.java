/*
 * The vector stores of a database whose kernel version has vectors. A store that a value needs and
 * that is not there yet is made through the creator; reads and writes of a store that is not
 * there fail.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.common.DependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.graphdb.Vector;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.logging.InternalLogProvider;
import org.neo4j.memory.MemoryTracker;

class DefaultVectorStoreHolder extends AbstractVectorStoreHolder {
    private final DirectVectorStoreCreator creator;

    DefaultVectorStoreHolder(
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
            DirectVectorStoreCreator creator) {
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
                false,
                false,
                dependencyResolver);
        this.creator = creator;
    }

    @Override
    public void init() {
        super.init();
        instantiateHolder();
    }

    @Override
    public boolean enabled() {
        return true;
    }

    @Override
    public synchronized VectorStore getOrCreateNew(Vector.CoordinateType coordinateType, int dimensions) {
        if (maybeGet(coordinateType, dimensions) == null) {
            try {
                creator.create(coordinateType, dimensions);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return get(coordinateType, dimensions);
    }

    @Override
    public VectorValueReaders.VectorValueReader readerFor(Vector.CoordinateType coordinateType, int dimensions) {
        return get(coordinateType, dimensions);
    }

    @Override
    public VectorValueWriters.VectorValueWriter writerFor(Vector.CoordinateType coordinateType, int dimensions) {
        return get(coordinateType, dimensions);
    }
}
