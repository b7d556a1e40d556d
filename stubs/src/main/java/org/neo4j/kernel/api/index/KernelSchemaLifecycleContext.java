/*
 * Stand-in for the host kernel's context of schema changes made during an import: the stores
 * (through a readable storage engine), the database layout, file system and page cache, the
 * tokens, and where progress, logs and bad entries go.
 */
package org.neo4j.kernel.api.index;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.configuration.Config;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.layout.DatabaseLayout;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.KernelVersionProvider;
import org.neo4j.logging.internal.LogService;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.api.ReadableStorageEngine;
import org.neo4j.token.TokenHolders;
import org.neo4j.values.ElementIdMapper;

public record KernelSchemaLifecycleContext(
        Config config,
        ReadableStorageEngine storageEngine,
        DatabaseLayout databaseLayout,
        FileSystemAbstraction fileSystem,
        PageCache pageCache,
        KernelVersionProvider kernelVersionProvider,
        JobScheduler jobScheduler,
        TokenHolders tokenHolders,
        ElementIdMapper elementIdMapper,
        CursorContextFactory contextFactory,
        PageCacheTracer pageCacheTracer,
        LogService logService,
        Collector badCollector,
        MemoryTracker memoryTracker) {}
