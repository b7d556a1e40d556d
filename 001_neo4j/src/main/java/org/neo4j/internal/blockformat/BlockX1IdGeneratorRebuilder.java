/*
 * Rebuilds the free ids of the x1 id generator after an import that wrote nodes at ids chosen by
 * its input: the x1 store is scanned, every id below the highest node in use whose record is not
 * in use becomes free, and the high id is set just above that node.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.configuration.Config;
import org.neo4j.internal.blockformat.importer.Completion;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;

public class BlockX1IdGeneratorRebuilder implements Completion {
    private final Stores stores;
    private final ProgressMonitorFactory progressMonitorFactory;
    private final CursorContextFactory contextFactory;

    public BlockX1IdGeneratorRebuilder(
            FileSystemAbstraction fileSystem,
            PageCache pageCache,
            BlockDatabaseLayout databaseLayout,
            Config config,
            Stores stores,
            ProgressMonitorFactory progressMonitorFactory,
            PageCacheTracer pageCacheTracer,
            CursorContextFactory contextFactory) {
        this.stores = stores;
        this.progressMonitorFactory = progressMonitorFactory;
        this.contextFactory = contextFactory;
    }

    @Override
    public void run() throws IOException {
        IdGenerator idGenerator = stores.x1Store.idGenerator();
        try (var cursorContext = contextFactory.create("rebuildX1IdGenerator")) {
            long highestIdInUse;
            try (var marker = idGenerator.transactionalMarker(cursorContext)) {
                highestIdInUse = stores.x1Store
                        .freeIdsForRebuild(cursorContext, progressMonitorFactory)
                        .accept((id, numberOfIds) -> marker.markDeleted(id, numberOfIds));
            }
            idGenerator.maintenance(cursorContext);
            idGenerator.setHighId(highestIdInUse + 1);
            idGenerator.markHighestWrittenAtHighId();
        }
    }

    @Override
    public void close() {}
}
