/*
 * Stand-in for the host kernel's access to index providers and its factory of what an import needs
 * for its indexes. It keeps one IndexProviderMap per database directory, so that everything in a
 * process shares the open indexes of a database. The import gets importers into token lookup
 * indexes, which start the index anew unless it is online and make it online when closed, and a
 * manager that creates indexes by populating them from the stores and drops them with their files.
 */
package org.neo4j.kernel.impl.api.index;

import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.batchimport.api.IndexImporter;
import org.neo4j.batchimport.api.IndexImporterFactory;
import org.neo4j.batchimport.api.IndexesLifecycleManager;
import org.neo4j.dbms.database.readonly.DatabaseReadOnlyChecker;
import org.neo4j.exceptions.KernelException;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.StorageEngineIndexingBehaviour;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.layout.DatabaseLayout;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.api.index.IndexAccessor;
import org.neo4j.kernel.api.index.IndexPopulator;
import org.neo4j.kernel.api.index.IndexProvidersAccess;
import org.neo4j.kernel.api.index.IndexUpdater;
import org.neo4j.kernel.api.index.KernelSchemaLifecycleContext;
import org.neo4j.token.TokenHolders;

public class FileIndexProviders implements IndexProvidersAccess, IndexImporterFactory, AutoCloseable {
    private final Map<Path, IndexProviderMap> providers = new ConcurrentHashMap<>();

    @Override
    public IndexProviderMap access(
            PageCache pageCache, DatabaseLayout layout, DatabaseReadOnlyChecker readOnlyChecker, TokenHolders tokenHolders) {
        return providers(layout);
    }

    @Override
    public IndexImporter getImporter(
            IndexDescriptor index,
            DatabaseLayout layout,
            FileSystemAbstraction fileSystem,
            PageCache pageCache,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            ImmutableSet<OpenOption> openOptions,
            StorageEngineIndexingBehaviour indexingBehaviour) {
        IndexProviderMap indexes = providers(layout);
        IndexPopulator populator = indexes.isOnline(index) ? null : indexes.getPopulator(index);
        IndexAccessor accessor = indexes.getOnlineAccessor(index);
        return new IndexImporter() {
            @Override
            public Writer writer(boolean parallel) {
                IndexUpdater updater = accessor.newUpdater();
                return updater::process;
            }

            @Override
            public void close() {
                if (populator != null) {
                    populator.close(true);
                } else {
                    accessor.close();
                }
            }
        };
    }

    @Override
    public IndexesLifecycleManager getLifecycleManager(KernelSchemaLifecycleContext context) {
        IndexProviderMap indexes = providers(context.databaseLayout());
        return new IndexesLifecycleManager() {
            @Override
            public void create(CreationListener listener, List<IndexDescriptor> toCreate) {
                IndexPopulation population =
                        new IndexPopulation(indexes, context.storageEngine(), context.memoryTracker());
                boolean success;
                try (CursorContext cursorContext = context.contextFactory().create("importIndexPopulation")) {
                    success = population.populate(toCreate, cursorContext, new IndexPopulation.Listener() {
                        @Override
                        public void progress(IndexDescriptor index, float delta) {
                            listener.onUpdate(index, delta);
                        }

                        @Override
                        public void failed(IndexDescriptor index, String reason) {
                            listener.onFailure(index, new PopulationFailure(reason));
                        }
                    });
                }
                listener.onCreationCompleted(success);
                listener.onCheckpointingCompleted();
            }

            @Override
            public void drop(DropListener listener, List<IndexDescriptor> toDrop) {
                int dropped = 0;
                int failed = 0;
                for (IndexDescriptor index : toDrop) {
                    try {
                        if (listener.onDrop(index)) {
                            indexes.drop(index);
                            dropped++;
                        } else {
                            failed++;
                        }
                    } catch (RuntimeException e) {
                        listener.onDropFailed(index, e);
                        failed++;
                    }
                }
                listener.onDropCompleted(dropped, failed);
            }

            @Override
            public IndexDescriptor completeConfiguration(IndexDescriptor index) {
                return indexes.completeConfiguration(index, context.storageEngine().indexingBehaviour());
            }

            @Override
            public void close() {}
        };
    }

    /** Closes the index providers of every database directory, writing their open indexes. */
    @Override
    public void close() {
        providers.values().forEach(IndexProviderMap::close);
        providers.clear();
    }

    private IndexProviderMap providers(DatabaseLayout layout) {
        return providers.computeIfAbsent(layout.databaseDirectory(), IndexProviderMap::new);
    }

    private static final class PopulationFailure extends KernelException {
        PopulationFailure(String message) {
            super(message);
        }
    }
}
