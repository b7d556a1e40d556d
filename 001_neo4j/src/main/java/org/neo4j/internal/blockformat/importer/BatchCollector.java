/*
 * Turns relationship input into per-node chains of records on temporary paged files and then hands
 * those chains, one node id range at a time, to appliers that write them to the store. Worker
 * threads repeatedly call the synchronized next method, which runs a state machine. In the sort
 * phase each worker binds its Sorter to the shared SorterWork and appends relationship and
 * property records, linking each node's records backwards through NodeRangeData. When input runs
 * out, or the temporary data outgrows a share of the page cache, the sort work is drained and
 * turned into an ApplierWork whose node ids are split into batches read by
 * RegisteredRelationshipBatch. Reference counts on both work objects make each drain wait until
 * every worker has unbound, and after a partial generation is applied a fresh SorterWork takes the
 * remaining input. initializeRange must come before next for each range, and endRange and close
 * release the cached and temporary data.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.function.LongSupplier;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.collections.api.IntIterable;
import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.neo4j.batchimport.api.InputIterator;
import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.batchimport.api.input.InputChunk;
import org.neo4j.internal.batchimport.BackgroundFlusher;
import org.neo4j.internal.batchimport.cache.NumberArrayFactory;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.Bytes;
import org.neo4j.internal.blockformat.RelationshipId;
import org.neo4j.internal.blockformat.VByte;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.logging.internal.LogService;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.util.VisibleForTesting;

/**
 * Collects relationships into batches, that can get written/imported later on.
 */
class BatchCollector implements Closeable {
    /**
     * Name passed to every page cache mapping of the temporary relationship and property files
     * made by SorterWork.
     */
    private static final String DATABASE = "Neo4j$RelsImport";
    /**
     * The caller's open options plus create, truncate and delete-on-close, so the temporary
     * mappings start empty and are removed when unmapped.
     */
    private final ImmutableSet<OpenOption> temporaryFileMapOptions;
    private final FileSystemAbstraction fileSystem;
    private final PageCache pageCache;
    private final NodeIdRange nodeIdRange;
    private final BackgroundFlusher pageCacheFlusher;
    private final NodeApplyLocking nodeApplyLocking;
    private final NodeRangeData nodeRangeData;
    /**
     * Once a node's chain reaches this many earlier records, the next registration hands the whole
     * chain to the applier during sorting; the public constructor uses 4095.
     */
    private final int maxRelationshipsPerNodeBatchSize;
    private final Configuration configuration;
    private final ImportError error;
    private final NodeRelationshipData nodeLocalRelationshipIdsFile;
    /**
     * Applied to the current range when a range's first generation begins; the returned Closeable
     * is kept in x1Warmer and closed when the next range replaces it, or in close.
     */
    private final Function<NodeIdRange.Range, Closeable> x1WarmerSupplier;
    private final boolean verboseProgressOutput;
    /**
     * Non-null only while a sort generation is running or draining; set back to null once it is
     * converted to an ApplierWork or found empty.
     */
    private SorterWork sorterWork;
    /**
     * The applier work of the latest generation; it stays set after it is exhausted, so
     * DRAIN_APPLIERS can still wait on its reference count.
     */
    private ApplierWork applierWork;
    private State state;
    private Closeable x1Warmer;
    /**
     * Set by initializeRange; every SorterWork and Sorter call in this range works against it.
     */
    private NodeIdRange.Range currentRange;
    /**
     * Usable bytes per page of the temporary mappings; every pointer into the temporary files is a
     * page id times this value plus an offset.
     */
    private final int pagePayloadSize;
    /**
     * True once the input iterator reports no more chunks for the current range; decides whether
     * applying ends the range or starts another sort generation.
     */
    private boolean sortedAll;
    /**
     * The next method sets its phase index to 0 while sorting and to 1 while applying.
     */
    private WrappedExternalProgressMonitor wrappedExternalProgressMonitor;

    /**
     * @param numberOfWorkers how many worker threads will be utilised.
     * @param temporaryPath a path which will be used for writing temporary data during import.
     * @param applyBatchSize number of relationships to group into single batch for applying to store.
     * @param sorterSizeSwitchFactor percentage [0-1] of {@link PageCache} size which can be used by sorting phase. When the
     * sorted data exceeds this threshold the sorter gets switched to an applier. This threshold is only checked
     * on {@link #next(InputIterator, InputChunk, Sorter, RegisteredRelationshipBatch, Sorter.Applier, ProgressListener, CursorContext)}
     */
    record Configuration(
        int numberOfWorkers,
        Path temporaryPath,
        int applyBatchSize,
        double sorterSizeSwitchFactor) {
        /**
         * Default share of the page cache that the sorter's temporary pages may fill before a
         * generation switch.
         */
        static double DEFAULT_SORTER_SIZE_SWITCH_FACTOR = 0.35;
    }

    /**
     * What next tells the calling worker to do: process the chunk it was given, apply the batch
     * bound to its applier, call again later while others finish, or stop for this range.
     */
    enum Workload {
        SORT,
        APPLY,
        WAIT,
        DONE
    }

    /**
     * SORT and APPLY hand out work; the DRAIN states wait for all workers to unbind before
     * switching; ERROR makes every later call unbind and return DONE.
     */
    private enum State {
        INIT,
        SORT,
        DRAIN_SORTERS,
        APPLY,
        DRAIN_APPLIERS,
        ERROR,
        DONE
    }

    /**
     * Delegates with a fresh NodeRangeData over the given range layout and a per-node batch limit
     * of (1 << 12) - 1, which is 4095 relationships.
     */
    BatchCollector(
            FileSystemAbstraction fileSystem,
            PageCache pageCache,
            Configuration configuration,
            LogService logService,
            long highNodeId,
            ImmutableSet<OpenOption> openOptions,
            NodeIdRange nodeIdRange,
            NumberArrayFactory numberArrayFactory,
            Function<NodeIdRange.Range, Closeable> x1WarmerSupplier,
            BackgroundFlusher pageCacheFlusher,
            NodeApplyLocking nodeApplyLocking,
            WrappedExternalProgressMonitor wrappedExternalProgressMonitor, boolean verboseProgressOutput)
            throws IOException {
        this(
                fileSystem,
                pageCache,
                configuration,
                logService,
                highNodeId,
                openOptions,
                nodeIdRange,
                numberArrayFactory,
                x1WarmerSupplier,
                pageCacheFlusher,
                nodeApplyLocking,
                wrappedExternalProgressMonitor,
                verboseProgressOutput,
                new NodeRangeData(numberArrayFactory, nodeIdRange),
                (1 << 12) - 1);
    }

    @VisibleForTesting
    BatchCollector(
            FileSystemAbstraction fileSystem,
            PageCache pageCache,
            Configuration configuration,
            LogService logService,
            long highNodeId,
            ImmutableSet<OpenOption> openOptions,
            NodeIdRange nodeIdRange,
            NumberArrayFactory numberArrayFactory,
            Function<NodeIdRange.Range, Closeable> x1WarmerSupplier,
            BackgroundFlusher pageCacheFlusher,
            NodeApplyLocking nodeApplyLocking,
            WrappedExternalProgressMonitor wrappedExternalProgressMonitor,
            boolean verboseProgressOutput,
            NodeRangeData nodeRangeData,
            int maxRelationshipsPerNodeBatchSize)
            throws IOException {
        this.fileSystem = fileSystem;
        this.temporaryFileMapOptions = temporaryFileMapOptions(openOptions);
        this.pageCache = pageCache;
        this.configuration = configuration;
        this.nodeIdRange = nodeIdRange;
        this.pageCacheFlusher = pageCacheFlusher;
        this.nodeApplyLocking = nodeApplyLocking;
        this.verboseProgressOutput = verboseProgressOutput;
        this.nodeRangeData = nodeRangeData;
        this.maxRelationshipsPerNodeBatchSize = maxRelationshipsPerNodeBatchSize;
        // Stays INIT until the first next call, which creates the first SorterWork lazily.
        state = State.INIT;
        // Read with the same options the temporary files are mapped with, so the pointer
        // arithmetic in the allocators and readers uses the mapped page size.
        pagePayloadSize = pageCache.pagePayloadSize(temporaryFileMapOptions);
        // Shared by every generation and range; it hands out local relationship ids per node and
        // type, and holds its cache only between initializeRange and endRange.
        nodeLocalRelationshipIdsFile = new NodeRelationshipData(
                pageCache,
                configuration.temporaryPath,
                pagePayloadSize,
                NodeRelationshipData.longArraySupplier(numberArrayFactory, nodeIdRange, EmptyMemoryTracker.INSTANCE),
                true);
        // One shared error holder; each Sorter and applier gets it too, so a reader spinning on a
        // record can notice that another worker has failed.
        this.error = new ImportError(logService.getUserLog(getClass()));
        this.x1WarmerSupplier = x1WarmerSupplier;
        this.wrappedExternalProgressMonitor = wrappedExternalProgressMonitor;
    }

    /**
     * Returns a new set; the given options stay unchanged.
     */
    static ImmutableSet<OpenOption> temporaryFileMapOptions(ImmutableSet<OpenOption> openOptions) {
        return openOptions.newWithAll(List.of(
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.DELETE_ON_CLOSE));
    }

    /**
     * Each worker owns one Sorter and reuses it across generations by binding and unbinding it.
     */
    Sorter newWorkerSorter() {
        return new Sorter(error, maxRelationshipsPerNodeBatchSize, pagePayloadSize);
    }

    /**
     * Each worker owns one of these and binds it to whichever ApplierWork is current.
     */
    RegisteredRelationshipBatch newWorkerApplier() {
        return new RegisteredRelationshipBatch(error, pagePayloadSize);
    }

    /**
     * Must be called once per range before any worker calls next; it resets the state to INIT,
     * loads the local relationship id cache for the range and points the node range data at it.
     */
    void initializeRange(int rangeIndex) throws IOException {
        currentRange = nodeIdRange.range(rangeIndex);
        state = State.INIT;
        nodeLocalRelationshipIdsFile.cacheRange(currentRange);
        nodeRangeData.setRange(currentRange);
        sortedAll = false;
    }

    /**
     * Drops the cache loaded by initializeRange; the shared state and temporary work objects are
     * not touched here.
     */
    void endRange() throws IOException {
        nodeLocalRelationshipIdsFile.closeCache();
    }

    /**
     * Cases fall through on purpose, so one call can move through several states and hand out work
     * in the new state straight away. Synchronized because all workers share the state, the work
     * objects and the generation switch; the workers' sorters and appliers are passed in so they
     * can be bound or unbound here.
     */
    synchronized Workload next(
            InputIterator inputs,
            InputChunk inputChunk,
            Sorter workersSorter,
            RegisteredRelationshipBatch workersApplier,
            Sorter.Applier applier,
            ProgressListener progress,
            CursorContext context)
            throws IOException {
        switch (state) {
            case INIT:
                // First call in a range: create the sort work, then fall through to decide whether
                // the caller can sort a chunk.
                state = State.SORT;
                sorterWork = new SorterWork(
                        fileSystem,
                        pageCache,
                        configuration.temporaryPath(),
                        nodeLocalRelationshipIdsFile,
                        nodeApplyLocking,
                        nodeRangeData,
                        temporaryFileMapOptions,
                        context);
                // Only INIT and the generation switch below create SorterWork, but only this first
                // one applies the x1WarmerSupplier, so it runs once per range.
                if (x1Warmer != null) {
                    x1Warmer.close();
                }
                x1Warmer = x1WarmerSupplier.apply(currentRange);
            case SORT:
                {
                    wrappedExternalProgressMonitor.setPhaseIndex(0);
                    assert sorterWork != null;
                    long sorterSizeInPageCache = sorterWork.estimateSizeInPageCache();
                    // Example: with a 8192-byte payload, 1000 cached pages and factor 0.35, the
                    // threshold is 2,867,200 bytes; 350 allocated temporary pages equal it and
                    // still sort, 351 pages switch.
                    long pageCacheSize = (long) pagePayloadSize * pageCache.maxCachedPages();
                    double threshold = pageCacheSize * configuration.sorterSizeSwitchFactor;
                    // Now decide whether or not to switch generation
                    boolean switchGeneration = sorterSizeInPageCache > threshold;
                    if (!switchGeneration) {
                        // Fetches the next chunk into the caller's inputChunk and binds its
                        // sorter; after a switch no chunk is read here, so the input stays where
                        // it is for the next generation.
                        if (sorterWork.next(inputs, inputChunk, workersSorter, applier)) {
                            return Workload.SORT;
                        }
                        // The input is empty: this generation holds all remaining relationships of
                        // the range.
                        sortedAll = true;
                    } else {
                        if (verboseProgressOutput) {
                            progress.mark('|');
                        }
                    }
                    // Either switch or end of input: stop handing out sort work and drain.
                    state = State.DRAIN_SORTERS;
                }
            case DRAIN_SORTERS:
                assert sorterWork != null;
                // The caller stops sorting; this flushes its applier and drops its reference to
                // the SorterWork.
                workersSorter.unbind();
                // Other workers are still writing into this generation's files, so the caller must
                // come back later.
                if (sorterWork.refCount.get() > 0) {
                    return Workload.WAIT;
                }
                // Hands the temporary files and range data to the applier work; null means nothing
                // was registered, and the sort files are already closed then.
                applierWork = sorterWork.toApplierWork(configuration.applyBatchSize());
                if (applierWork == null) {
                    sorterWork = null;
                    state = State.DONE;
                    return Workload.DONE;
                }
                sorterWork = null;
                state = State.APPLY;
            case APPLY:
                // Applying splits the registered node id span into batches; each call gives the
                // caller the next one.
                wrappedExternalProgressMonitor.setPhaseIndex(1);
                assert applierWork != null;
                if (applierWork.next(workersApplier)) {
                    return Workload.APPLY;
                }

                // No batches left; the caller's reference to the ApplierWork is dropped, and the
                // last one to drop it closes the temporary files.
                workersApplier.unbind();
                // The whole range was sorted in this generation, so nothing follows; the caller
                // does not wait for other appliers here.
                if (sortedAll) {
                    state = State.DONE;
                    return Workload.DONE;
                }
                state = State.DRAIN_APPLIERS;
            case DRAIN_APPLIERS:
                // Workers that arrive here from WAIT try once more for a batch, which fails once
                // all are handed out.
                if (applierWork != null) {
                    if (applierWork.next(workersApplier)) {
                        return Workload.APPLY;
                    }

                    workersApplier.unbind();
                    if (!sortedAll) {
                        // Pushes out what the caller's applier holds before the next generation
                        // starts; skipped when the range is finished.
                        applier.flush(true);
                    }
                    // Other workers still read this generation's files or range data, which the
                    // new generation would clear and overwrite.
                    if (applierWork.refCount.get() > 0) {
                        return Workload.WAIT;
                    }
                }

                // Only a switched generation reaches here with input left; sortedAll is true if
                // this caller found nothing more before returning.
                if (!sortedAll) {
                    // Resume the page cache flusher service
                    pageCacheFlusher.resumeSingle();

                    // Clear range data from previous generation
                    nodeRangeData.clear();

                    // Begin a new generation
                    state = State.SORT;
                    // Uses the null cursor context rather than the context of the caller that
                    // started the range.
                    sorterWork = new SorterWork(
                            fileSystem,
                            pageCache,
                            configuration.temporaryPath(),
                            nodeLocalRelationshipIdsFile,
                            nodeApplyLocking,
                            nodeRangeData,
                            temporaryFileMapOptions,
                            CursorContext.NULL_CONTEXT);
                    // This caller pulls the next chunk itself, so the generation starts with work
                    // in hand; if the input is empty the new, still empty sort files are closed
                    // right away.
                    if (sorterWork.next(inputs, inputChunk, workersSorter, applier)) {
                        return Workload.SORT;
                    }
                    sorterWork.close();
                    sorterWork = null;
                    sortedAll = true;
                }
                state = State.DONE;
            // DONE and the end of DRAIN_APPLIERS leave the switch and unbind the caller's applier
            // below.
            case DONE:
                // fall through - make sure the appliers gets unbound (might be holding on to some locks)
                break;
            // Reached after error was called; each worker unbinds both its sorter and applier on
            // its next call and stops.
            case ERROR:
                workersSorter.unbind();
                workersApplier.unbind();
                return Workload.DONE;
            default:
                state = State.ERROR;
                error.error(new IllegalStateException());
                return Workload.DONE;
        }
        workersApplier.unbind();
        return Workload.DONE;
    }

    /**
     * Rough bytes of temporary data per relationship, used for sizing: two 16-byte relationship
     * records, one per side, plus 5 property bytes, or 10 when more than one range exists.
     * Example: a single range gives 32 + 5 = 37, several ranges give 32 + 10 = 42.
     */
    static int estimateTempDataSizePerRelationship(boolean singleRange) {
        int roughSingleRelationshipTempDataSize = 16; // relationship data file
        int roughSinglePropertyTempDataSize = 5; // properties data file
        int roughRelationshipTempDataSize =
                roughSingleRelationshipTempDataSize * 2; // there are two copies, one from each node's perspective
        int roughPropertyTempDataSize =
                singleRange ? roughSinglePropertyTempDataSize : roughSinglePropertyTempDataSize * 2;
        return roughRelationshipTempDataSize + roughPropertyTempDataSize;
    }

    /**
     * Records the error and moves to ERROR, so other workers get DONE on their next call; the
     * caller's own sorter and applier are unbound here.
     */
    void error(Throwable e, RegisteredRelationshipBatch applier, Sorter sorter) {
        error.error(e);
        synchronized (this) {
            state = State.ERROR;
        }
        applier.unbind();
        sorter.unbind();
    }

    Throwable error() {
        return error.error();
    }

    @Override
    public void close() throws IOException {
        // closeAll attempts every closeable even if an earlier one throws; the lambda only closes
        // a SorterWork that was never converted or finished.
        IOUtils.closeAll(new AutoCloseable[] {
            () -> {
                if (sorterWork != null) {
                    sorterWork.close();
                    sorterWork = null;
                }
            },
            nodeRangeData,
            nodeLocalRelationshipIdsFile,
            x1Warmer
        });
    }

    /**
     * Turns a cursor's recorded exception or out-of-bounds access into an IOException; both checks
     * clear the cursor's flags, so it can keep being used afterwards.
     */
    static void checkCursor(PageCursor cursor) throws IOException {
        cursor.checkAndClearCursorException();
        if (cursor.checkAndClearBoundsFlag()) {
            throw new IOException(String.format("Cursor exception on %d", cursor.getCurrentPageId()));
        }
    }

    /**
     * State of one sort generation, shared by all bound Sorters: the temporary relationship and
     * property files, page counters, the span of node ids that got records and a reference count
     * of bound sorters.
     */
    static class SorterWork implements Closeable {
        private final NodeRelationshipData nodeLocalRelationshipIdsFile;
        private final NodeApplyLocking nodeLocking;
        private final CursorContext cursorContext;
        /**
         * Next free page of the properties file; Sorters take whole pages through getAndIncrement,
         * so workers never write into the same page.
         */
        private final AtomicLong dataPage = new AtomicLong();
        /**
         * Next free page of the relationships file, handed out in the same way as dataPage.
         */
        private final AtomicLong relsPage = new AtomicLong();
        /**
         * Lowest and highest registered node id, starting at the extreme values so the first node
         * sets both; they bound the span the applier work scans.
         */
        private final AtomicLong lowId = new AtomicLong(Long.MAX_VALUE);
        private final AtomicLong highId = new AtomicLong(Long.MIN_VALUE);
        /**
         * Number of Sorters currently bound; DRAIN_SORTERS waits for zero.
         */
        private final AtomicInteger refCount = new AtomicInteger();
        /**
         * Counts relationships registered in this generation; zero means toApplierWork returns
         * null.
         */
        private final LongAdder relsCount = new LongAdder();
        private final int payloadSize;
        /**
         * Next free byte in the large properties file; each large property block reserves its span
         * with getAndAdd.
         */
        private final AtomicLong largeRelPropsPos = new AtomicLong();
        private NodeRangeData nodeRangeData;
        private PagedFile relationshipsFile;
        private PagedFile propertiesFile;
        private StoreChannel largePropertiesFile;

        SorterWork(
                FileSystemAbstraction fileSystem,
                PageCache pageCache,
                Path temp,
                NodeRelationshipData nodeLocalRelationshipIdsFile,
                NodeApplyLocking nodeLocking,
                NodeRangeData nodeRangeData,
                ImmutableSet<OpenOption> temporaryFileMapOptions,
                CursorContext cursorContext)
                throws IOException {
            this.nodeLocalRelationshipIdsFile = nodeLocalRelationshipIdsFile;
            this.nodeLocking = nodeLocking;
            this.nodeRangeData = nodeRangeData;
            // Each generation maps the same file names again; the truncate option in
            // temporaryFileMapOptions clears data left from an earlier generation.
            this.relationshipsFile = pageCache.map(
                    new StoreFile(Paths.get(temp.toString(), "relationships")), DATABASE, temporaryFileMapOptions);
            this.propertiesFile = pageCache.map(
                    new StoreFile(Paths.get(temp.toString(), "relationshipProperties")),
                    DATABASE,
                    temporaryFileMapOptions);
            // Opened through the file system rather than the page cache, since large property
            // blocks are written and read by absolute position.
            this.largePropertiesFile = fileSystem.open(
                    Paths.get(temp.toString(), "relationshipLargeProps"),
                    Set.of(
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE,
                            StandardOpenOption.READ));
            this.cursorContext = cursorContext;
            this.payloadSize = pageCache.pagePayloadSize(temporaryFileMapOptions);
        }

        /**
         * Counts every page handed out, full or not. Example: 200 property pages and 150
         * relationship pages with an 8192-byte payload give 2,867,200 bytes.
         */
        private long estimateSizeInPageCache() {
            return (dataPage.get() + relsPage.get()) * payloadSize;
        }

        /**
         * Lock-free minimum: retries the compare-and-set only while the suggested id is still
         * lower than what another thread stored. Example: stored 40, two threads offer 30 and 20;
         * whichever fails its CAS rereads and 20 is left.
         */
        private void trackLowId(long nodeId) {
            long from;
            long to;
            do {
                from = lowId.get();
                // Keep current value if lower than or equal to suggested
                if (nodeId < from) {
                    to = nodeId;
                } else {
                    break;
                }
            } while (!lowId.compareAndSet(from, to));
        }

        /**
         * Lock-free maximum, the mirror of trackLowId.
         */
        private void trackHighId(long nodeId) {
            long from;
            long to;
            do {
                from = highId.get();
                // Keep current value if higher or equal to suggested
                if (nodeId > from) {
                    to = nodeId;
                } else {
                    break;
                }
            } while (!highId.compareAndSet(from, to));
        }

        private void trackRegisteredNode(long nodeId) {
            trackLowId(nodeId);
            trackHighId(nodeId);
        }

        private long allocatePageForRelationships() {
            return relsPage.getAndIncrement();
        }

        private long allocatePageForProperties() {
            return dataPage.getAndIncrement();
        }

        void registeredRelationship() {
            relsCount.increment();
        }

        /**
         * Binds the sorter only when a chunk was fetched, so the reference count tracks workers
         * that actually have input to process.
         */
        private boolean next(InputIterator inputs, InputChunk inputChunk, Sorter workerSorter, Sorter.Applier applier)
                throws IOException {
            if (inputs.next(inputChunk)) {
                workerSorter.bind(this, cursorContext, applier);
                return true;
            } else {
                workerSorter.unbind();
                return false;
            }
        }

        /**
         * Moves the relationships file, properties file and range data to the new ApplierWork and
         * clears those fields, so closing this SorterWork afterwards does not close them; the
         * large properties channel is passed on as well.
         */
        private ApplierWork toApplierWork(int batchSize) throws IOException {
            if (relsCount.sum() > 0) {
                var applier = new ApplierWork(
                        nodeRangeData,
                        relationshipsFile,
                        propertiesFile,
                        largePropertiesFile,
                        cursorContext,
                        lowId.get(),
                        highId.get(),
                        batchSize);
                nodeRangeData = null;
                relationshipsFile = null;
                propertiesFile = null;
                return applier;
            } else {
                // An empty generation owns its files alone, so it closes them here.
                close();
                return null;
            }
        }

        private void ref() {
            refCount.incrementAndGet();
        }

        private void unref() {
            refCount.decrementAndGet();
        }

        @Override
        public void close() throws IOException {
            IOUtils.closeAll(relationshipsFile, propertiesFile, largePropertiesFile);
            nodeRangeData = null;
            relationshipsFile = null;
            propertiesFile = null;
            largePropertiesFile = null;
        }
    }

    /**
     * Apply side of one generation: owns the temporary files and range data handed over by
     * SorterWork and hands out node id batches between lowId and highId to bound appliers.
     */
    static class ApplierWork {
        private final NodeRangeData nodeRangeData;
        private final PagedFile relationshipsFile;
        private final PagedFile propertiesFile;
        private final StoreChannel largePropertiesFile;
        private final CursorContext cursorContext;
        private final long highId;
        private final int batchSize;

        /**
         * Next node id to hand out; next is synchronized on this object, the field is also
         * volatile.
         */
        private volatile long nextId;
        /**
         * Bound appliers; the files are closed when the count drops back to zero.
         */
        private final AtomicInteger refCount;

        private ApplierWork(
                NodeRangeData nodeRangeData,
                PagedFile relationshipsFile,
                PagedFile propertiesFile,
                StoreChannel largePropertiesFile,
                CursorContext cursorContext,
                long lowId,
                long highId,
                int batchSize) {
            this.nodeRangeData = nodeRangeData;
            this.relationshipsFile = relationshipsFile;
            this.propertiesFile = propertiesFile;
            this.largePropertiesFile = largePropertiesFile;
            this.cursorContext = cursorContext;
            this.nextId = lowId;
            this.highId = highId;
            this.batchSize = batchSize;
            refCount = new AtomicInteger();
        }

        /**
         * Unchecked close, since unref is called from unbind paths that cannot throw IOException.
         */
        private void close() {
            IOUtils.closeAllUnchecked(relationshipsFile, propertiesFile, largePropertiesFile);
        }

        private void ref() {
            refCount.incrementAndGet();
        }

        private void unref() {
            int count = refCount.decrementAndGet();
            if (count == 0) {
                close();
            }
        }

        /**
         * Hands the caller the next inclusive id span. Example: lowId 10, highId 25 and batchSize
         * 10 give 10..20, then 21..25, then false because nextId 26 is above highId. An applier is
         * bound before its first batch and stays bound across batches.
         */
        synchronized boolean next(RegisteredRelationshipBatch applier) throws IOException {
            if (nextId > highId) {
                applier.unbind();
                return false;
            }
            applier.bind(this, cursorContext);
            long startId = nextId;
            long endId = Math.min(nextId + batchSize, highId);
            nextId = endId + 1;
            applier.scan(startId, endId);
            return true;
        }
    }

    /**
     * Per-worker bump allocator inside whole pages taken from a shared page counter; it returns
     * absolute byte pointers, page times payloadSize plus offset.
     */
    private static class SortDataPointerAllocator {
        private final LongSupplier globalAllocator;
        private final int payloadSize;
        private long pageStartPointer;
        private int offset;

        private SortDataPointerAllocator(LongSupplier globalAllocator, int payloadSize) {
            this.globalAllocator = globalAllocator;
            this.payloadSize = payloadSize;
            // Starting full means the first allocate always fetches a page and moves the cursor
            // onto it.
            this.offset = payloadSize; // Start as full so that it'll grab the first page when asked
        }

        /**
         * Moves the cursor to a new page when the record would not fit, and leaves the cursor at
         * the returned position. Example: payloadSize 8192, offset 8190, size 5 takes a new page,
         * say page 3, and returns 24576 with offset then 5.
         */
        long allocate(PageCursor cursor, int size) throws IOException {
            if (offset + size > payloadSize) {
                // data wouldn't fit in this page anymore, get a new one
                long page = globalAllocator.getAsLong();
                pageStartPointer = page * payloadSize;
                offset = 0;
                cursor.next(page);
            }
            cursor.setOffset(offset);
            long pointer = pageStartPointer + offset;
            offset += size;
            return pointer;
        }
    }

    /**
     * A worker's writer for one sort generation. It encodes each relationship side into the
     * relationships file, prepending it to its node's backward chain, writes properties once per
     * relationship into the properties file, and passes a node's chain to the Applier once it gets
     * long enough. bind must come before any register call.
     */
    static class Sorter {
        static final LongPredicate ALLOW = rel -> true;
        /**
         * Bits 2 and 3 of a relationship header carry the encoded application mode; bit 7 marks
         * outgoing, bit 6 a relative other node id.
         */
        private static final byte REL_MODE_SHIFT = 2;
        private static final int REL_OUTGOING = 128;
        private static final int REL_RELATIVE_OTHER_NODE = 64;
        /**
         * In a property header bit 7 marks no properties and bit 6 offloaded properties; bits 4-5,
         * 2-3 and 0-1 hold the size codes of property size, type and compact id.
         */
        private static final int PROP_EMPTY = 128;
        private static final int PROP_OFFLOADED = 64;

        @VisibleForTesting
        static final int LARGE_PROPERTIES_THRESHOLD = 4050;

        private final int maxRelationshipsPerNodeBatchSize;
        /**
         * Holds one encoded record at a time before it is copied to a page, sized to one page
         * payload.
         */
        private final BlockByteBuffer scratchBuffer;
        /**
         * Reused to hand an overlong node chain to the applier in the middle of sorting.
         */
        private final RegisteredRelationshipIterator relationships;

        private NodeRelationshipData.Client nodeLocalRelationshipIdsClient;
        private NodeRangeData nodeRangeData;
        private PageCursor relationshipCursor;
        private PageCursor propertiesCursor;
        /**
         * Second pair of cursors on the same files, used only for reading a chain back when it is
         * handed to the applier, so the write cursors keep their positions.
         */
        private PageCursor applyRelationshipCursor;
        private PageCursor applyPropertyCursor;
        private SorterWork sorterWork;

        /**
         * Property record pointer of the relationship being registered; -1 until its first side is
         * written, so the second side reuses the same record.
         */
        private long currentPropertiesPtr;

        private SortDataPointerAllocator relationshipsPointerAllocator;
        private SortDataPointerAllocator propertiesPointerAllocator;
        private Applier applier;

        Sorter(ImportError errorReference, int maxRelationshipsPerNodeBatchSize, int pagePayloadSize) {
            this.maxRelationshipsPerNodeBatchSize = maxRelationshipsPerNodeBatchSize;
            this.scratchBuffer = BlockByteBuffer.allocate(pagePayloadSize);
            this.relationships = new RegisteredRelationshipIterator(errorReference, pagePayloadSize);
        }

        /**
         * Opens cursors and allocators only when not bound yet; a sorter still bound from an
         * earlier chunk of the same generation keeps its partly filled pages. The applier is
         * replaced on every call.
         */
        void bind(SorterWork nextSorterWork, CursorContext cursorContext, Applier applier) throws IOException {
            if (sorterWork == null) {
                unbind();
                // Taken before anything is opened, so DRAIN_SORTERS waits for this worker even
                // while the binding is being set up.
                nextSorterWork.ref();
                this.nodeLocalRelationshipIdsClient = nextSorterWork.nodeLocalRelationshipIdsFile.newClient(
                        cursorContext);
                this.nodeRangeData = nextSorterWork.nodeRangeData;
                this.propertiesCursor =
                        nextSorterWork.propertiesFile.io(-1L, PagedFile.PF_SHARED_WRITE_LOCK, cursorContext);
                this.relationshipCursor =
                        nextSorterWork.relationshipsFile.io(-1L, PagedFile.PF_SHARED_WRITE_LOCK, cursorContext);
                this.applyPropertyCursor =
                        nextSorterWork.propertiesFile.io(-1L, PagedFile.PF_SHARED_WRITE_LOCK, cursorContext);
                this.applyRelationshipCursor =
                        nextSorterWork.relationshipsFile.io(-1L, PagedFile.PF_SHARED_WRITE_LOCK, cursorContext);
                sorterWork = nextSorterWork;
                relationshipsPointerAllocator =
                        new SortDataPointerAllocator(sorterWork::allocatePageForRelationships, sorterWork.payloadSize);
                propertiesPointerAllocator =
                        new SortDataPointerAllocator(sorterWork::allocatePageForProperties, sorterWork.payloadSize);
            }
            this.applier = applier;
        }

        /**
         * The applier is flushed first so nothing it holds is left when the generation drains;
         * closeAllUnchecked still closes the cursors and client if that flush throws.
         */
        void unbind() {
            if (sorterWork != null) {
                IOUtils.closeAllUnchecked(new AutoCloseable[] {
                    () -> applier.flush(true),
                    nodeLocalRelationshipIdsClient,
                    propertiesCursor,
                    relationshipCursor,
                    applyPropertyCursor,
                    applyRelationshipCursor
                });
                sorterWork.unref();
                sorterWork = null;
            }
        }

        /**
         * Returns the given id when it is not -1. Otherwise it tries a local id from the node in
         * range, then from the other node unless the relationship is a loop, and finally a mapped
         * id from the given allocator.
         */
        long allocateRelationshipId(
                CursorContext cursorContext,
                Function<CursorContext, Long> mappedRelationshipIdAllocator,
                long relationshipId,
                long startNodeId,
                long endNodeId,
                int type,
                NodeIdRange.Range nodeIdRange)
                throws IOException {
            if (relationshipId != -1L) {
                return relationshipId;
            }

            boolean startNodeInRange = nodeIdRange.covers(startNodeId);
            boolean endNodeInRange = nodeIdRange.covers(endNodeId);
            if (!startNodeInRange && !endNodeInRange) {
                // Every relationship passed in must touch the current range; otherwise no
                // range-local id could be taken from it.
                throw new IllegalArgumentException("At least one of the nodes must be within the current range "
                        + nodeIdRange + ", startNodeId:" + startNodeId + ", endNodeId:" + endNodeId);
            } else {
                // A loop has only one node, so a second local id attempt would just ask the same
                // node again.
                boolean loop = startNodeId == endNodeId;

                // Grab a local relationship id for this relationship, if possible
                long firstNodeId = startNodeInRange ? startNodeId : endNodeId;
                long secondNodeId = startNodeInRange ? endNodeId : startNodeId;
                boolean firstNodeIsOutgoing = firstNodeId == startNodeId;
                relationshipId = getLocalRelationshipId(firstNodeId, type, firstNodeIsOutgoing);
                if (relationshipId == -1L && !loop) {
                    relationshipId = getLocalRelationshipId(secondNodeId, type, !firstNodeIsOutgoing);
                }

                // Fall back to a global, mapped relationship id
                return relationshipId != -1L ? relationshipId : mappedRelationshipIdAllocator.apply(cursorContext);
            }
        }

        /**
         * Registers both sides of one relationship whose id was already allocated. Sides whose
         * node is in range get a record, sides above the range are written for later import, and
         * sides below are skipped. It returns true only in the range holding the lower node id,
         * which is where the relationship is seen for the first time.
         */
        boolean registerRelationship(
                ApplicationMode mode,
                long relationshipId,
                long startNodeId,
                long endNodeId,
                int type,
                PropertiesEncoder getProperties,
                Applier applier,
                ProgressListener progress,
                LongPredicate generatedRelationshipIdAction,
                NodeIdRange.Range nodeIdRange,
                RelationshipsToImportLater.Writer relationshipToImportLaterWriter)
                throws IOException {
            // Checked only with assertions enabled; a local id must encode the same type and one
            // of the two node ids.
            assert relationshipId != -1L
                    : "Relationship ID should have been allocated before calling this method";
            assert sanityCheckRelationshipId(relationshipId, startNodeId, endNodeId, type)
                    : "Mismatching relationship ID " + relationshipId + " for nodes " + startNodeId + ", " + endNodeId
                            + " and type " + type;

            // Register the relationship
            boolean startNodeInRange = nodeIdRange.covers(startNodeId);
            // Reset per relationship so register writes a new property record for the first
            // registered side.
            currentPropertiesPtr = -1L;
            boolean loop = startNodeId == endNodeId;
            // This relationship has been seen for the first time during import if we are sorting the lowest
            // id node in batch. The second node might not be in current range, but will be handled later
            boolean firstTimeRelationshipHasBeenSeen = nodeIdRange.covers(Math.min(startNodeId, endNodeId));
            long firstNodeId = startNodeInRange ? startNodeId : endNodeId;
            long secondNodeId = startNodeInRange ? endNodeId : startNodeId;
            boolean firstNodeIsOutgoing = firstNodeId == startNodeId;

            // Count the relationship sides actually registered in this range, for progress
            int numSidesActuallyRegistered = 0;
            if (firstTimeRelationshipHasBeenSeen) {
                // Only the first encounter of a relationship is offered to this predicate; later
                // ranges register the other side without asking again.
                if (!generatedRelationshipIdAction.test(relationshipId)) {
                    // Let the caller reject the relationship before doing any actual work with it
                    return false;
                }
            }

            // Encoded once per relationship; both sides read the same buffer, and
            // registerRelationshipAndUnlock restores its position afterwards.
            PropertiesEncoder.EncodedProperties properties =
                    getProperties.encodeProperties(startNodeId, relationshipId);
            if (registerRelationshipAndUnlock(
                    mode,
                    firstNodeId,
                    secondNodeId,
                    type,
                    firstNodeIsOutgoing,
                    relationshipId,
                    properties.buffer(),
                    properties.offloaded(),
                    applier,
                    nodeIdRange,
                    relationshipToImportLaterWriter)) {
                numSidesActuallyRegistered++;
            }

            // The second call covers the other side: for a normal relationship this is the node
            // not handled first, which may be outside the range.
            long unregisteredNodeId = secondNodeId;
            if (!loop) {
                boolean outgoing = unregisteredNodeId == startNodeId;
                long otherNodeId = outgoing ? endNodeId : startNodeId;
                if (registerRelationshipAndUnlock(
                        mode,
                        unregisteredNodeId,
                        otherNodeId,
                        type,
                        outgoing,
                        relationshipId,
                        properties.buffer(),
                        properties.offloaded(),
                        applier,
                        nodeIdRange,
                        relationshipToImportLaterWriter)) {
                    numSidesActuallyRegistered++;
                }
            } else {
                // A loop's single record stands for both sides, so it is counted twice for
                // progress.
                numSidesActuallyRegistered++;
            }

            progress.add(numSidesActuallyRegistered);

            // Counted whether or not any side got a record here, so a relationship with both sides
            // outside the range still makes relsCount non-zero.
            sorterWork.registeredRelationship();
            return firstTimeRelationshipHasBeenSeen;
        }

        /**
         * Mapped ids are accepted as they are; only local ids carry a node and type that can be
         * compared.
         */
        private boolean sanityCheckRelationshipId(long relationshipId, long startNodeId, long endNodeId, int type) {
            if (!RelationshipId.isMapped(relationshipId)) {
                var decoded = RelationshipId.LocalScheme.decode(relationshipId);
                return decoded.type(relationshipId) == type
                        && (decoded.nodeId(relationshipId) == startNodeId || decoded.nodeId(relationshipId) == endNodeId);
            }
            return true;
        }

        /**
         * Returns true only when the node is in the range and a record was written for this side.
         * The finally block keeps the property buffer position the same for the other side,
         * whether it is registered, written for later or skipped.
         */
        private boolean registerRelationshipAndUnlock(
                ApplicationMode mode,
                long nodeId,
                long otherNodeId,
                int type,
                boolean outgoing,
                long relationshipId,
                BlockByteBuffer properties,
                boolean propertiesOffloaded,
                Applier applier,
                NodeIdRange.Range nodeIdRange,
                RelationshipsToImportLater.Writer relationshipToImportLaterWriter)
                throws IOException {
            int propertiesPos = properties.position();
            try {
                if (!nodeIdRange.covers(nodeId)) {
                    // Nodes below the range were handled by an earlier range, which registered
                    // both sides there, so nothing is written for them.
                    if (nodeIdRange.isAbove(nodeId)) {
                        // The node belongs to a later range, so write the relationship to file for later import
                        long startNodeId = outgoing ? nodeId : otherNodeId;
                        long endNodeId = outgoing ? otherNodeId : nodeId;
                        relationshipToImportLaterWriter.writeFinal(
                                mode,
                                startNodeId,
                                endNodeId,
                                type,
                                relationshipId,
                                properties.raw(),
                                propertiesOffloaded);
                    }
                    return false;
                }

                sorterWork.trackRegisteredNode(nodeId);
                // Records store the compact form of the id; readers rebuild the full id from it
                // with the node, other node, type and direction.
                long compactRelationshipId = RelationshipId.toCompact(relationshipId);
                register(
                        mode,
                        compactRelationshipId,
                        nodeId,
                        otherNodeId,
                        type,
                        outgoing,
                        properties,
                        propertiesOffloaded,
                        applier);
            } finally {
                properties.position(propertiesPos);
            }

            return true;
        }

        /**
         * Returns -1 when no local scheme applies to this node, type and direction, or when the
         * client has no local id left for it.
         */
        private long getLocalRelationshipId(long nodeId, int type, boolean outgoing) throws IOException {
            RelationshipId.LocalScheme scheme = RelationshipId.LocalScheme.get(nodeId, type, outgoing);
            if (scheme != null) {
                int nextLocalRelationshipId = nodeLocalRelationshipIdsClient.getAndIncrementNextLocalRelationshipId(
                        nodeId, type, scheme.maxLocalId(), sorterWork.nodeLocking);
                if (nextLocalRelationshipId != -1L) {
                    return scheme.encode(nodeId, type, nextLocalRelationshipId);
                }
            }
            return -1L;
        }

        /**
         * Appends one side as the new head of the node's chain. The previous head pointer is
         * written into the new record and the new pointer goes into NodeRangeData, so a reader
         * walks the node's relationships from newest to oldest.
         */
        private void register(
                ApplicationMode mode,
                long compactRelationshipId,
                long nodeId,
                long otherNodeId,
                int type,
                boolean outgoing,
                BlockByteBuffer properties,
                boolean propertiesOffloaded,
                Applier applier)
                throws IOException {
            if (currentPropertiesPtr == -1L) {
                // Only the first registered side writes the property record; the second side
                // points at the same record.
                currentPropertiesPtr = writeProperties(compactRelationshipId, type, properties, propertiesOffloaded);
            }
            byte header = encodeRelationship(otherNodeId, outgoing, nodeId, currentPropertiesPtr);

            int size = scratchBuffer.limit();
            long pointer = relationshipsPointerAllocator.allocate(relationshipCursor, size);
            // The returned value packs the old chain head with a counter, and only the pointer
            // part is stored in the record.
            long previousPointerAndCounter = nodeRangeData.writeRelationshipPointer(nodeId, pointer);
            setPrevPointerInEncodedRelationship(
                    NodeRangeData.relationshipPointerFromRangeData(previousPointerAndCounter, true));
            int offset = relationshipCursor.getOffset();
            // The header is copied with zero mode bits first, so a concurrent reader treats the
            // record as incomplete until the byte below sets them.
            relationshipCursor.putBytes(scratchBuffer.array(), 0, size);
            // The mode is written last into the header, which marks the record as complete for readers
            relationshipCursor.putByte(
                    offset,
                    (byte) (header | (ApplicationModeEncoding.encodeApplicationMode(mode) << REL_MODE_SHIFT)));
            BatchCollector.checkCursor(relationshipCursor);
            // Example: with the default limit 4095, the registration that finds 4095 earlier
            // records hands the node's chain, from this newest record back, to the applier.
            if (NodeRangeData.countFromRangeData(previousPointerAndCounter) == maxRelationshipsPerNodeBatchSize) {
                this.relationships.reset(
                        applyRelationshipCursor, applyPropertyCursor, pointer, sorterWork.largePropertiesFile, nodeId);
                applier.applyBatch(relationships, sorterWork.nodeLocking);
            }
        }

        /**
         * Record layout: one header byte, six bytes kept free for the previous pointer, then the
         * other node id, or its distance from this node, and the property pointer, both as VByte
         * values. The header holds the direction, the relative flag and both size codes; the mode
         * bits stay zero here.
         */
        private byte encodeRelationship(long otherNodeId, boolean outgoing, long nodeIdForReference, long propertiesPtr) {
            // single byte
            byte header = (byte) (outgoing ? REL_OUTGOING : 0);
            long otherNodeIdDelta;
            // A relative value is only used when the other node id is not below this node's id.
            // Example: node 1000 and other node 1003 store delta 3 with the relative flag; other
            // node 900 stores 900.
            if (otherNodeId >= nodeIdForReference && otherNodeId >= otherNodeId - nodeIdForReference) {
                header |= REL_RELATIVE_OTHER_NODE;
                otherNodeIdDelta = otherNodeId - nodeIdForReference;
            } else {
                otherNodeIdDelta = otherNodeId;
            }
            byte otherNodeIdDeltaSizeCode = VByte.longValueSizeCode(otherNodeIdDelta);
            byte propertiesPointerSizeCode = VByte.longValueSizeCode(propertiesPtr);
            header |= (otherNodeIdDeltaSizeCode << 4) | propertiesPointerSizeCode;

            scratchBuffer.clear();
            scratchBuffer.put(header);
            // The previous pointer is not known until the record's space is allocated, so
            // setPrevPointerInEncodedRelationship fills these bytes later.
            scratchBuffer.position(scratchBuffer.position() + 6); // leave space for prevPtr
            VByte.encodeLongValue(otherNodeIdDelta, otherNodeIdDeltaSizeCode, scratchBuffer);
            VByte.encodeLongValue(propertiesPtr, propertiesPointerSizeCode, scratchBuffer);
            scratchBuffer.flip();
            return header;
        }

        /**
         * Writes into the six bytes after the header at index 1, without moving the buffer
         * position, so the flipped record stays intact.
         */
        private void setPrevPointerInEncodedRelationship(long previousPointer) {
            Bytes.put6BLong(scratchBuffer, previousPointer, 1);
        }

        /**
         * Property record layout: one header byte, then compact relationship id and type as VByte
         * values, then, if there are properties, their size and either the inline bytes or an
         * eight-byte position in the large properties file. The absolute pointer of the record is
         * returned.
         */
        private long writeProperties(
                long compactRelationshipId, int type, BlockByteBuffer properties, boolean offloaded)
                throws IOException {
            byte compactRelationshipIdSizeCode = VByte.longValueSizeCode(compactRelationshipId);
            int propertiesSize = properties.remaining();
            byte propertiesSizeCode = VByte.intValueSizeCode(propertiesSize);
            byte typeSizeCode = VByte.intValueSizeCode(type);

            // An empty block sets PROP_EMPTY and writes neither size nor data; readers check that
            // bit before reading a size.
            byte header = (byte) ((propertiesSize == 0 ? PROP_EMPTY : 0)
                    | (offloaded ? PROP_OFFLOADED : 0)
                    | propertiesSizeCode << 4
                    | typeSizeCode << 2
                    | compactRelationshipIdSizeCode);

            scratchBuffer.clear();
            scratchBuffer.put(header);
            VByte.encodeLongValue(compactRelationshipId, compactRelationshipIdSizeCode, scratchBuffer);
            VByte.encodeIntValue(type, typeSizeCode, scratchBuffer);
            if (propertiesSize > 0) {
                // The size is only written if there are properties
                VByte.encodeIntValue(propertiesSize, propertiesSizeCode, scratchBuffer);
                if (propertiesSize >= LARGE_PROPERTIES_THRESHOLD) {
                    // Large properties go into the separate large properties file and only their position there
                    // is written here. Readers use propertiesSize to know that this is a position, not the data.
                    long largePropertiesPosition = sorterWork.largeRelPropsPos.getAndAdd(propertiesSize);
                    scratchBuffer.putLong(largePropertiesPosition);

                    // writeAll consumes the raw buffer, so its position is restored for the other
                    // side of this relationship or for later import.
                    int rawBufferPosition = properties.raw().position();
                    try {
                        sorterWork.largePropertiesFile.writeAll(properties.raw(), largePropertiesPosition);
                    } finally {
                        properties.raw().position(rawBufferPosition);
                    }
                } else {
                    // Smaller properties are written inline with the rest of the data
                    scratchBuffer.put(properties);
                }
            }
            scratchBuffer.flip();
            int size = scratchBuffer.limit();
            // The allocation must follow the flip, since the record size is only known then.
            long pointer = propertiesPointerAllocator.allocate(propertiesCursor, size);
            propertiesCursor.putBytes(scratchBuffer.array(), 0, size);
            BatchCollector.checkCursor(propertiesCursor);

            return pointer;
        }

        /**
         * Receives a node's relationship chain while sorting is under way, and must be able to
         * flush whatever it holds when a sorter unbinds or a generation drains.
         */
        interface Applier extends Closeable {

            void applyBatch(RelationshipIterator relationships, NodeApplyLocking nodeLocking) throws IOException;

            void flush(boolean force) throws IOException;
        }
    }

    /**
     * A sequence of nodes; each nextNode call that returns true repositions relationships on that
     * node's chain.
     */
    public interface RelationshipBatch {
        boolean nextNode();

        RelationshipIterator relationships();
    }

    /**
     * Cursor over the relationships of one node; accessor values describe the relationship reached
     * by the last next call that returned true.
     */
    public interface RelationshipIterator {
        boolean next() throws IOException;

        long relationshipId();

        long nodeId();

        long otherNodeId();

        /**
         * The node with the outgoing direction is the start node.
         */
        default long startNodeId() {
            return outgoing() ? nodeId() : otherNodeId();
        }

        int type();

        boolean outgoing();

        byte[] properties();

        boolean propertiesOffloaded();

        /**
         * Both property-change accessors default to null; readers of the temporary files give only
         * the full property bytes.
         */
        default Iterable<StorageProperty> addedProperties() {
            return null;
        }

        default IntIterable removedProperties() {
            return null;
        }

        ApplicationMode mode();
    }

    /**
     * Walks one node's backward chain in the temporary files, decoding a relationship record and
     * then its property record on each step. It is used both by a Sorter for an overlong chain and
     * by RegisteredRelationshipBatch for applying.
     */
    static class RegisteredRelationshipIterator implements RelationshipIterator {
        private final ImportError errorReference;
        private final int pagePayloadSize;
        /**
         * Absolute pointer of the next record to read; a negative value ends the chain.
         */
        private long previousPointer;
        private PageCursor relationshipsCursor;
        private PageCursor propertiesCursor;
        private StoreChannel largePropertiesFile;
        long nodeId;
        long otherNodeId;
        int type;
        boolean outgoing;
        byte[] properties;
        boolean propertiesOffloaded;
        ApplicationMode mode;
        long relationshipId;

        // Used to skip duplicates of the same relationship for modes other than CREATE
        private final MutableLongSet seenRelationshipIds = LongSets.mutable.empty();

        RegisteredRelationshipIterator(ImportError errorReference, int pagePayloadSize) {
            this.errorReference = errorReference;
            this.pagePayloadSize = pagePayloadSize;
        }

        /**
         * Must be called before each chain walk; clearing the seen ids keeps duplicates from being
         * judged across nodes.
         */
        void reset(
                PageCursor relationshipsCursor,
                PageCursor propertiesCursor,
                long relationshipPointer,
                StoreChannel largePropertiesFile,
                long nodeId) {
            this.relationshipsCursor = relationshipsCursor;
            this.propertiesCursor = propertiesCursor;
            this.previousPointer = relationshipPointer;
            this.largePropertiesFile = largePropertiesFile;
            this.nodeId = nodeId;
            this.seenRelationshipIds.clear();
        }

        @Override
        public long relationshipId() {
            return relationshipId;
        }

        @Override
        public long nodeId() {
            return nodeId;
        }

        @Override
        public long otherNodeId() {
            return otherNodeId;
        }

        @Override
        public int type() {
            return type;
        }

        @Override
        public boolean outgoing() {
            return outgoing;
        }

        @Override
        public byte[] properties() {
            return properties;
        }

        @Override
        public boolean propertiesOffloaded() {
            return propertiesOffloaded;
        }

        @Override
        public ApplicationMode mode() {
            return mode;
        }

        /**
         * CREATE relationships are all returned. For other modes only the first occurrence of an
         * id is returned, and since the chain runs from newest to oldest, that is the latest
         * registration.
         */
        @Override
        public boolean next() throws IOException {
            while (goToNext()) {
                if (mode == ApplicationMode.CREATE || seenRelationshipIds.add(relationshipId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Reads the record at previousPointer and the property record it points at, then sets
         * previousPointer to the next older record. Example: with an 8192-byte payload, pointer
         * 20000 is page 2, offset 3616.
         */
        private boolean goToNext() throws IOException {
            if (previousPointer < 0) {
                return false;
            }

            long pageId = previousPointer / pagePayloadSize;
            int pageOffset = (int) (previousPointer % pagePayloadSize);
            long propertiesPointer = -1L;
            if (relationshipsCursor.next(pageId)) {
                int count = 0;
                byte header = 0;
                boolean complete;
                // Spin until the record is complete, i.e. its mode bits have been written
                do {
                    count += 1;
                    // Every 100000 spins the shared error is checked, so a reader does not spin
                    // forever on a record whose writer failed.
                    if ((count % 100000) == 0) {
                        if (errorReference.hasError()) {
                            break;
                        }
                    }
                    relationshipsCursor.setOffset(pageOffset);
                    header = relationshipsCursor.getByte();
                    complete = (header >>> Sorter.REL_MODE_SHIFT & 0x3) != 0;
                    if (complete) {
                        outgoing = (header & Sorter.REL_OUTGOING) != 0;
                        boolean relativeNodeId = (header & Sorter.REL_RELATIVE_OTHER_NODE) != 0;

                        // pointer to previous relationship (in the respective node's chain)
                        previousPointer = Bytes.get6BLong(relationshipsCursor);
                        long otherNodeIdDelta =
                                VByte.decodeLongValue((byte) (header >>> 4 & 0x3), relationshipsCursor);

                        // other node ID
                        if (relativeNodeId) {
                            otherNodeId = nodeId + otherNodeIdDelta;
                        } else {
                            otherNodeId = otherNodeIdDelta;
                        }

                        // properties ID
                        propertiesPointer = VByte.decodeLongValue((byte) (header & 0x3), relationshipsCursor);
                    }
                } while (relationshipsCursor.shouldRetry() || !complete);
                BatchCollector.checkCursor(relationshipsCursor);
                mode = ApplicationModeEncoding.decodeApplicationMode((byte) (header >>> Sorter.REL_MODE_SHIFT & 0x3));

                pageId = propertiesPointer / pagePayloadSize;
                pageOffset = (int) (propertiesPointer % pagePayloadSize);
                properties = ArrayUtils.EMPTY_BYTE_ARRAY;
                long largePropertiesPosition = -1L;
                int propertiesSize = 0;
                int propertiesDataOffset = 0;
                if (propertiesCursor.next(pageId)) {
                    long compactRelationshipId;
                    // Decoded in the same order writeProperties encoded it: header, compact id,
                    // type, then size and either the large block position or the start of inline
                    // data.
                    do {
                        propertiesCursor.setOffset(pageOffset);
                        byte header1 = propertiesCursor.getByte();

                        compactRelationshipId = VByte.decodeLongValue((byte) (header1 & 0x3), propertiesCursor);
                        type = VByte.decodeIntValue((byte) (header1 >>> 2 & 0x3), propertiesCursor);
                        largePropertiesPosition = -1L;
                        // if PROP_EMPTY flag is set then skip reading properties
                        if ((header1 & Sorter.PROP_EMPTY) == 0) {
                            propertiesSize = VByte.decodeIntValue((byte) (header1 >>> 4 & 0x3), propertiesCursor);
                            if (propertiesSize >= Sorter.LARGE_PROPERTIES_THRESHOLD) {
                                largePropertiesPosition = propertiesCursor.getLong();
                            }
                            propertiesDataOffset = propertiesCursor.getOffset();
                        } else {
                            propertiesSize = 0;
                        }
                        propertiesOffloaded = (header1 & Sorter.PROP_OFFLOADED) != 0;
                    } while (propertiesCursor.shouldRetry());
                    BatchCollector.checkCursor(propertiesCursor);
                    if (propertiesSize == 0) {
                        properties = ArrayUtils.EMPTY_BYTE_ARRAY;
                    } else {
                        properties = new byte[propertiesSize];
                        if (largePropertiesPosition != -1L) {
                            // Large blocks are read by position from the large properties file;
                            // propertiesSize says how much to read.
                            largePropertiesFile.readAll(ByteBuffer.wrap(properties), largePropertiesPosition);
                        } else {
                            // The inline bytes are copied in a separate retry loop, starting from
                            // the offset found while decoding the header.
                            do {
                                propertiesCursor.setOffset(propertiesDataOffset);
                                propertiesCursor.getBytes(properties);
                            } while (propertiesCursor.shouldRetry());
                        }
                        BatchCollector.checkCursor(propertiesCursor);
                    }
                    // The stored previous pointer is one more than the record position; a stored
                    // zero becomes -1 here, which ends the walk on the next call.
                    previousPointer -= 1;
                    relationshipId =
                            RelationshipId.fromCompact(compactRelationshipId, nodeId, otherNodeId, type, outgoing);
                    return true;
                }
                // The property page could not be reached; no detail is given in the exception.
                throw new IOException();
            }
            throw new IOException(String.format(
                    "Failed to read next relationship at %d(page %d, offset %d)",
                    previousPointer, pageId, pageOffset));
        }
    }

    /**
     * A worker's reader for one ApplierWork; bind opens read cursors on its files, scan sets the
     * node id span, and nextNode walks the nodes that have a chain.
     */
    public static class RegisteredRelationshipBatch implements RelationshipBatch {
        private ApplierWork applierWork;
        private NodeRangeData.Scanner nodeScan;
        private PageCursor relationshipsCursor;
        private PageCursor propertiesCursor;
        private StoreChannel largePropertiesFile;
        RegisteredRelationshipIterator relationships;

        private RegisteredRelationshipBatch(ImportError errorReference, int pagePayloadSize) {
            this.relationships = new RegisteredRelationshipIterator(errorReference, pagePayloadSize);
        }

        /**
         * Binds at most once per ApplierWork; later batches reuse the open cursors and only call
         * scan.
         */
        private void bind(ApplierWork nextApplierWork, CursorContext cursorContext) throws IOException {
            if (applierWork == null) {
                unbind();
                // The reference is taken before the cursors open, so the ApplierWork keeps its
                // files open while this reader exists.
                nextApplierWork.ref();
                this.relationshipsCursor =
                        nextApplierWork.relationshipsFile.io(-1L, PagedFile.PF_SHARED_READ_LOCK, cursorContext);
                this.propertiesCursor =
                        nextApplierWork.propertiesFile.io(-1L, PagedFile.PF_SHARED_READ_LOCK, cursorContext);
                this.largePropertiesFile = nextApplierWork.largePropertiesFile;
                applierWork = nextApplierWork;
            }
        }

        private void unbind() {
            if (applierWork != null) {
                // The last unref closes the ApplierWork's files, the shared large properties
                // channel among them; this reader closes only its own cursors, before that.
                IOUtils.closeAllUnchecked(relationshipsCursor, propertiesCursor);
                applierWork.unref();
                applierWork = null;
            }
        }

        /**
         * The scanner takes an exclusive end, so one is added to the inclusive batch end from
         * ApplierWork.next.
         */
        private void scan(long startInclusive, long endInclusive) {
            nodeScan = applierWork.nodeRangeData.newScanner(startInclusive, endInclusive + 1);
        }

        @Override
        public boolean nextNode() {
            // Find the next node with relationships
            while (nodeScan.next()) {
                long counterAndPointer = nodeScan.value();
                long relationshipPointer = NodeRangeData.relationshipPointerFromRangeData(counterAndPointer);
                // A negative pointer means no relationship was registered for this node in this
                // generation, so it is skipped.
                if (relationshipPointer >= 0) {
                    this.relationships.reset(
                            relationshipsCursor,
                            propertiesCursor,
                            relationshipPointer,
                            this.largePropertiesFile,
                            nodeScan.nodeId());
                    return true;
                }
            }

            // We've iterated through all recorded nodes and done all their relationships
            return false;
        }

        @Override
        public RelationshipIterator relationships() {
            return this.relationships;
        }
    }
}
