/*
 * Tracks every vector store of a database, one store per coordinate type and dimension count. A
 * GBPTree, used as a set of (coordinate type, dimensions) keys, records which stores exist. An
 * in-memory map of per-type concurrent maps caches the opened stores. instantiateHolder must run
 * before any lookup: it builds the cache, opens the tree, then opens a store for every key.
 * Creation and removal update tree and cache together, while checkpoint, file listing and
 * accounting iterate the cache. The tree, the maps and the stores are all registered with the
 * inherited life, so close shuts them down together.
 */
package org.neo4j.internal.blockformat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.collection.trackable.HeapTrackingConcurrentHashMap;
import org.neo4j.common.DependencyResolver;
import org.neo4j.configuration.Config;
import org.neo4j.function.ThrowingConsumer;
import org.neo4j.graphdb.Vector;
import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.index.internal.gbptree.MultiRootGBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.internal.id.IdGenerator;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.impl.index.schema.NullValue;
import org.neo4j.kernel.lifecycle.LifeContainer;
import org.neo4j.kernel.lifecycle.LifeSupport;
import org.neo4j.kernel.lifecycle.LifecycleAdapter;
import org.neo4j.logging.InternalLog;
import org.neo4j.logging.InternalLogProvider;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.StorageFileSelection;
import org.neo4j.storageengine.api.TransactionApplicationMode;
import org.neo4j.util.Preconditions;
import org.neo4j.util.VisibleForTesting;

/**
 * Handles all vector stores present in a database.
 */
abstract class AbstractVectorStoreHolder extends LifeContainer implements VectorStoreHolder {

    /**
     * Name given to the directory tree when it is opened in instantiateVectorStoresTree.
     */
    static final String VECTOR_STORES_TREE_NAME = "GBPTreeStore VectorsStore";

    final BlockDatabaseLayout blockDatabaseLayout;
    final String databaseName;
    final PageCache pageCache;
    final IdGeneratorFactory idGeneratorFactory;
    final boolean readOnly;
    final CursorContextFactory contextFactory;
    final Config config;
    final BlockLayoutVersion blockLayoutVersion;
    final InternalLog log;
    final ImmutableSet<OpenOption> openOptions;
    /**
     * When true, touchForWrite opens with CREATE, so an existing store file is reused; when false
     * it uses CREATE_NEW, so an existing file makes creation fail.
     */
    final boolean allowExistingStore;
    /**
     * When true, openAllVectorStores skips tree entries whose vector file is missing on disk
     * instead of throwing UncheckedIOException.
     */
    final boolean allowMissingStore;

    final FileSystemAbstraction filesystem;
    final MemoryTracker memoryTracker;
    final StoreFile storeFile;
    final RecoveryCleanupWorkCollector cleanupWorkCollector;
    final PageCacheTracer pageCacheTracer;
    final DependencyResolver dependencyResolver;

    // directory vector store: (coordinate type, dimensions) -> vector store
    GBPTree<VectorStoresLayout.Key, NullValue> tree;
    /**
     * Outer map is keyed by coordinate type and holds one concurrent map per type, keyed by
     * dimension count. It stays null until instantiateHolder runs.
     */
    Map<Vector.CoordinateType, Map<Integer, VectorStore>> vectorStores;

    /**
     * Constructs an {@link AbstractVectorStoreHolder} instance.
     * Will not be safe for usage until any set up in `init` is called.
     */
    AbstractVectorStoreHolder(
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
            boolean allowExistingStore,
            boolean allowMissingStore,
            DependencyResolver dependencyResolver) {
        this.filesystem = filesystem;
        this.memoryTracker = memoryTracker;
        this.storeFile = storeFile;
        this.cleanupWorkCollector = cleanupWorkCollector;
        this.pageCacheTracer = pageCacheTracer;
        this.dependencyResolver = dependencyResolver;

        this.blockDatabaseLayout = blockDatabaseLayout;
        this.databaseName = databaseName;
        this.pageCache = pageCache;
        this.idGeneratorFactory = idGeneratorFactory;
        this.readOnly = readOnly;
        this.contextFactory = contextFactory;
        this.config = config;
        this.blockLayoutVersion = blockLayoutVersion;
        // The log is obtained for the runtime class, so messages carry the concrete subclass name.
        this.log = internalLogProvider.getLog(getClass());
        this.openOptions = openOptions;
        this.allowExistingStore = allowExistingStore;
        this.allowMissingStore = allowMissingStore;
    }

    void instantiateHolder() {
        // A second call would rebuild the cache and register another tree and more stores with
        // life, so it is asserted against.
        assert vectorStores == null : "start cycle detected";

        // The cache must exist before openAllVectorStores, which puts every opened store into it.
        this.vectorStores = instantiateVectorStoresCache(life, memoryTracker);

        this.tree = instantiateVectorStoresTree(
                pageCache,
                filesystem,
                storeFile,
                cleanupWorkCollector,
                readOnly,
                openOptions.newWithout(PageCacheOpenOptions.MULTI_VERSIONED),
                databaseName,
                contextFactory,
                pageCacheTracer,
                dependencyResolver);
        // Closing the tree is tied to life shutdown, so close releases it along with the stores
        // and maps.
        life.add(LifecycleAdapter.onShutdown(tree::close));

        // Runs last because it reads keys from the tree just opened and fills the cache built
        // above.
        openAllVectorStores();
    }

    @Override
    public void close() {
        // Shuts down everything added to life: the per-type maps, the tree and every opened store.
        life.shutdown();
    }

    private static Map<Vector.CoordinateType, Map<Integer, VectorStore>> instantiateVectorStoresCache(
            LifeSupport life, MemoryTracker memoryTracker) {
        // Every coordinate type gets its own map up front, so vectorStores.get(type) is never null
        // after instantiation and the lookup methods need no null check on the inner map.
        Map<Vector.CoordinateType, Map<Integer, VectorStore>> vectorStores =
                new EnumMap<>(Vector.CoordinateType.class);
        for (Vector.CoordinateType coordinateType : Vector.CoordinateType.values()) {
            HeapTrackingConcurrentHashMap<Integer, VectorStore> storesForCoordinateType =
                    HeapTrackingConcurrentHashMap.newMap(memoryTracker);
            vectorStores.put(coordinateType, storesForCoordinateType);
            life.add(LifecycleAdapter.onShutdown(storesForCoordinateType::close));
        }
        // Only the outer map is unmodifiable; the inner concurrent maps still accept puts and
        // removes.
        return Collections.unmodifiableMap(vectorStores);
    }

    static GBPTree<VectorStoresLayout.Key, NullValue> instantiateVectorStoresTree(
            PageCache pageCache,
            FileSystemAbstraction filesystem,
            StoreFile storeFile,
            RecoveryCleanupWorkCollector cleanupWorkCollector,
            boolean readOnly,
            ImmutableSet<OpenOption> openOptions,
            String databaseName,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            DependencyResolver dependencyResolver) {
        // The layout keys entries by (coordinate type, dimensions) and stores NullValue, so the
        // tree only records which stores exist.
        return new GBPTree<>(
                pageCache,
                filesystem,
                storeFile,
                VectorStoresLayout.VECTOR_STORES_LAYOUT,
                MultiRootGBPTree.NO_MONITOR,
                MultiRootGBPTree.NO_HEADER_READER,
                cleanupWorkCollector,
                readOnly,
                openOptions.newWithout(PageCacheOpenOptions.MULTI_VERSIONED),
                databaseName,
                VECTOR_STORES_TREE_NAME,
                contextFactory,
                pageCacheTracer,
                dependencyResolver);
    }

    /**
     * The cursor context and the iterator are closed by try-with-resources even when an open
     * fails.
     */
    private void openAllVectorStores() {
        try (CursorContext cursorContext = contextFactory.create("open all vector stores");
                VectorFilesIterator vectorFiles = new VectorFilesIterator(tree, blockDatabaseLayout, cursorContext)) {
            while (vectorFiles.hasNext()) {
                try {
                    VectorFile file = vectorFiles.next();
                    // Each store is added to life before it is cached, so a store that was opened
                    // is always shut down on close.
                    var store = life.add(openVectorStore(file.coordinateType(), file.dimensions()));
                    vectorStores.get(file.coordinateType()).put(file.dimensions(), store);
                } catch (FileNotFoundException | NoSuchFileException e) {
                    if (!allowMissingStore) {
                        throw new UncheckedIOException(e);
                    }
                    // Vector file does not exist.
                    // Can happen during recovery/restore.
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    @VisibleForTesting
    VectorStore openVectorStore(Vector.CoordinateType coordinateType, int dimensions) throws IOException {
        return VectorStore.open(
                coordinateType,
                dimensions,
                databaseName,
                blockDatabaseLayout.vectorStore(coordinateType, dimensions),
                pageCache,
                idGeneratorFactory,
                readOnly,
                contextFactory,
                config,
                BareBoneSingleFileStore.NO_MONITOR,
                openOptions,
                blockLayoutVersion);
    }

    @Override
    public void ensureAllowedToCreateStore(Vector.CoordinateType coordinateType, int dimensions) {
        // Two independent checks: first that no store is cached for the key, then that no file for
        // it exists on disk.
        VectorStore store = maybeGet(coordinateType, dimensions);
        Preconditions.checkState(
                store == null,
                "%s unexpectedly exists and cached in %s",
                store,
                VectorStoreHolder.class.getSimpleName());
        VectorFile file = blockDatabaseLayout.vectorFile(coordinateType, dimensions);
        var fileActuallyExists = blockDatabaseLayout.file(file).exists(filesystem);
        Preconditions.checkState(!fileActuallyExists, "Store file `%s` unexpectedly already exists", file);
    }

    @Override
    public void createAndAddVectorStore(Vector.CoordinateType coordinateType, int dimensions) throws IOException {
        // The file is created first, so when existing stores are disallowed, a leftover file makes
        // creation fail before the tree is touched.
        touchForWrite(coordinateType, dimensions);

        try (CursorContext cursorContext = contextFactory.create("create new vector store")) {
            VectorStoresLayout.Key key = new VectorStoresLayout.Key(coordinateType, dimensions);

            // The writer is closed, and with it the key committed to the tree, before the store is
            // opened below.
            try (var writer = tree.writer(cursorContext)) {
                writer.put(key, NullValue.INSTANCE);
            }
        }

        Map<Integer, VectorStore> storesForCoordinateType = vectorStores.get(coordinateType);
        // computeIfAbsent opens and registers the store only when none is cached for these
        // dimensions, so a repeated call returns the existing store. If opening fails, the
        // UncheckedIOException propagates and nothing is cached.
        storesForCoordinateType.computeIfAbsent(dimensions, /* d is the dim */ d -> createNewInLife(coordinateType, d));
    }

    private VectorStore createNewInLife(Vector.CoordinateType coordinateType, int dimensions) {
        VectorStore vectorStore;
        try {
            vectorStore = openVectorStore(coordinateType, dimensions);
            // Registering with life ties the new store's shutdown to close().
            return life.add(vectorStore);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void removeVectorStore(
            Vector.CoordinateType coordinateType, int dimensions, TransactionApplicationMode mode) throws IOException {
        // Removal is allowed only while applying transactions in reverse; any other mode fails the
        // precondition.
        Preconditions.checkState(mode.isReverseStep(), "Should only be called in reverse transaction application.");
        try {
            // A missing cached store is tolerated, because the store is simply not in the map.
            VectorStore store = vectorStores.get(coordinateType).remove(dimensions);
            if (store != null) {
                life.remove(store);
            }
        } finally {
            try (CursorContext cursorContext = contextFactory.create("remove vector store")) {
                VectorStoresLayout.Key key = new VectorStoresLayout.Key(coordinateType, dimensions);

                try (var writer = tree.writer(cursorContext)) {
                    writer.remove(key);
                }
            }
        }
    }

    @Override
    public VectorValueReaders.VectorValueReader maybeReaderFor(
            Vector.CoordinateType coordinateType, int dimensions) {
        return maybeGet(coordinateType, dimensions);
    }

    @Override
    public VectorStore maybeGet(Vector.CoordinateType coordinateType, int dimensions) {
        // Returns null when no store is cached for the dimension count. Requires instantiateHolder
        // to have run, since vectorStores is otherwise null.
        return vectorStores.get(coordinateType).get(dimensions);
    }

    @Override
    public VectorStore get(Vector.CoordinateType coordinateType, int dimensions) {
        VectorStore store = maybeGet(coordinateType, dimensions);
        if (store == null) {
            throw new IllegalStateException(
                    "Vector store for coordinate type %s and dimension %d not found".formatted(coordinateType, dimensions));
        }
        return store;
    }

    void touchForWrite(Vector.CoordinateType coordinateType, int dimensions) throws IOException {
        // Only the base segment is created; other segments are not touched here.
        Path file = blockDatabaseLayout.vectorStore(coordinateType, dimensions).baseSegment();
        Set<OpenOption> options = allowExistingStore
                ? Set.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE)
                : Set.of(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        // The channel is opened only to create the file and is closed at once. With CREATE_NEW, an
        // existing file fails the open under standard open-option semantics.
        StoreChannel ignored = filesystem.open(file, options);
        if (ignored != null) {
            ignored.close();
        }
    }

    @Override
    public void checkpoint(
            FileFlushEvent.FileFlushEventProvider flushEvent,
            AsyncBlockAccessor asyncBlockAccessor,
            CursorContext cursorContext)
            throws IOException {
        log.debug(
                "Checkpointing %s",
                blockDatabaseLayout.fileName(BlockDatabaseFile.VECTORS_STORES_STORE));
        // The tree gets a single file flush event of its own, closed before the stores are
        // checkpointed.
        try (FileFlushEvent fileFlushEvent = flushEvent.beginFileFlush()) {
            tree.checkpoint(fileFlushEvent, asyncBlockAccessor, cursorContext);
        }
        // Each cached store is then checkpointed with the provider, so it can begin its own flush
        // events.
        for (var typeToDimStore : vectorStores.entrySet()) {
            Vector.CoordinateType coordinateType = typeToDimStore.getKey();
            for (var dimToStore : typeToDimStore.getValue().entrySet()) {
                int dimensions = dimToStore.getKey();
                log.debug(
                        "Checkpointing %s",
                        blockDatabaseLayout
                                .vectorFile(coordinateType, dimensions)
                                .getName());
                VectorStore store = dimToStore.getValue();
                store.checkpoint(flushEvent, asyncBlockAccessor, cursorContext);
            }
        }
    }

    @Override
    public StoreFile storeFile() {
        return storeFile;
    }

    @Override
    public void idGenerators(Consumer<IdGenerator> visitor) {
        // Visits only the stores' generators; the directory tree contributes none.
        for (var storesForCoordinateType : vectorStores.values()) {
            for (VectorStore store : storesForCoordinateType.values()) {
                visitor.accept(store.idGenerator());
            }
        }
    }

    @Override
    public <E extends Throwable> void visitAllStores(ThrowingConsumer<VectorStore, E> visitor) throws E {
        for (var storesForCoordinateType : vectorStores.values()) {
            for (VectorStore store : storesForCoordinateType.values()) {
                visitor.accept(store);
            }
        }
    }

    @Override
    public long estimateAvailableReservedSpace() {
        // Sums the per-store estimates; with no stores cached the result is 0.
        long sum = 0L;
        for (var storesForCoordinateType : vectorStores.values()) {
            for (VectorStore store : storesForCoordinateType.values()) {
                sum += store.estimateAvailableReservedSpace();
            }
        }

        return sum;
    }

    @Override
    public boolean containsVectorData() {
        // The null check covers a holder whose store map was never instantiated.
        if (vectorStores == null || vectorStores.isEmpty()) {
            return false;
        }

        for (var storesForCoordinateType : vectorStores.values()) {
            for (VectorStore store : storesForCoordinateType.values()) {
                // Stops at the first store that reports data; a holder whose stores are all empty
                // returns false.
                if (store.containsVectorData()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Collection<Path> listFiles(StorageFileSelection selection) {
        List<Path> files = new ArrayList<>();
        if (selection.includeAtomicStoreFiles()) {
            // Atomic files are the directory tree's segments only.
            files.addAll(blockDatabaseLayout.vectorStoresStore().allSegments(filesystem));
        }

        // The per-store loop runs only when replayable or id files are wanted. For example, one
        // cached store at 128 dimensions, with only id files selected, adds that store's id file
        // segments and nothing else.
        if (selection.includeReplayableStoreFiles() || selection.includeIdFiles()) {
            for (var mapEntry : vectorStores.entrySet()) {
                var coordinateType = mapEntry.getKey();

                for (int dimensions : mapEntry.getValue().keySet()) {
                    if (selection.includeReplayableStoreFiles()) {
                        // Store segments pass through the selection's segment filter, but id file
                        // segments below are added unfiltered.
                        files.addAll(selection
                                .segmentsFilter()
                                .filter(blockDatabaseLayout
                                        .vectorStore(coordinateType, dimensions)
                                        .allSegments(filesystem)));
                    }
                    if (selection.includeIdFiles()) {
                        files.addAll(blockDatabaseLayout
                                .idFile(blockDatabaseLayout.vectorFile(coordinateType, dimensions))
                                .orElseThrow()
                                .allSegments(filesystem));
                    }
                }
            }
        }

        return files;
    }

    @Override
    public long numVectorStores() {
        // Counts the cache entries across all coordinate types, not the tree keys, so stores
        // skipped as missing at open are not counted.
        int result = 0;
        for (var storesForCoordinateType : vectorStores.values()) {
            result += storesForCoordinateType.size();
        }
        return result;
    }
}
