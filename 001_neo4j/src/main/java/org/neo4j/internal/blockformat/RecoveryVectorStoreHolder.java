/*
 * Vector store holder for recovery that passes every construction argument unchanged to
 * AbstractRecoveryVectorStoreHolder and only adds enabled, which always returns true.
 */
package org.neo4j.internal.blockformat;

import java.nio.file.OpenOption;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.common.DependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.logging.InternalLogProvider;
import org.neo4j.memory.MemoryTracker;

class RecoveryVectorStoreHolder extends AbstractRecoveryVectorStoreHolder {
    RecoveryVectorStoreHolder (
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
        // Arguments are forwarded in the order they are received, including
        // forceInstantiateHolder.
        super(filesystem, blockDatabaseLayout, databaseName, pageCache, idGeneratorFactory,
                readOnly, contextFactory, config, blockLayoutVersion, memoryTracker, internalLogProvider,
                storeFile, cleanupWorkCollector, pageCacheTracer, openOptions, dependencyResolver, forceInstantiateHolder);
    }

    /**
     * Returns true without consulting config or readOnly, so this holder always reports itself
     * enabled.
     */
    @Override
    public boolean enabled() {
        return true;
    }
}
