/*
 * Moves dirty per-node degree data from the cache into the GBPTree on a single background thread.
 * An evicted entry is parked in a concurrent map keyed by node id and announced by a queued
 * request, while a manual flush queues a list of snapshots plus a future that the caller blocks
 * on. The flusher takes a batch from the queue, merges consecutive evictions into sorted chunked
 * writes, and writes each bulk only after the evictions queued ahead of it. A byte counter shared
 * by producers, reload claims and the flusher drives backpressure: mutators park above the hard
 * cap and are woken once the count falls below half of it.
 */
package org.neo4j.internal.blockformat.counts;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.index.internal.gbptree.Writer;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.monitoring.DatabaseHealth;
import org.neo4j.monitoring.Panic;
import org.neo4j.scheduler.Group;
import org.neo4j.scheduler.JobHandle;
import org.neo4j.scheduler.JobScheduler;

/**
 * Owns the in-flight tracking map and the single flusher thread for {@link NodeDegreeCache}.
 * <p>
 * Eviction entries enter via {@link #onEvicted} and are written in batches. Manual bulk flushes are submitted as
 * {@link FlushRequest.Bulk} and processed on the flusher thread in submission order, so evictions queued before a
 * bulk are written before that bulk. The flusher loop alternates between a poll with a one second timeout,
 * drain-available, and process-batch.
 */
final class FlushManager {
    /**
     * Upper bound on requests taken per loop pass: one polled request plus up to 1023 drained
     * ones.
     */
    private static final int MAX_FLUSH_BATCH = 1024;
    /**
     * Eviction items written per cursor context and tree writer; for example, 600 items are
     * written as chunks of 256, 256 and 88, and bytes are released and waiters signalled after
     * each chunk.
     */
    private static final int MAX_WRITE_CHUNK = 256;

    private final GBPTree<BlockDegreeKey, TreeDegreeValue> tree;
    private final CursorContextFactory contextFactory;
    /**
     * Holds the DatabaseHealth passed in; used to check for an earlier panic before parking a
     * mutator and to report a flusher failure.
     */
    private final Panic databaseHealth;

    /**
     * Node id with a dirty-slot snapshot, built by NodeDegreeCache for bulk flushes; it is written
     * as given, without consulting inFlight.
     */
    record FlushItem(long nodeId, NodeDegreeCacheEntry.DirtyDegrees degrees) {}

    /**
     * Keeps the entry object read from inFlight so that the removal after the write only succeeds
     * while the map still holds that entry, leaving a claimed or replaced mapping alone.
     */
    private record EvictionItem(long nodeId, NodeDegreeCacheEntry entry, NodeDegreeCacheEntry.DirtyDegrees degrees) {}

    /**
     * Element type of the queue; sealed, so the switch in processBatch covers both cases without a
     * default.
     */
    sealed interface FlushRequest permits FlushRequest.Eviction, FlushRequest.Bulk {
        /**
         * Carries only the id, and the data is looked up in inFlight when the batch runs, so
         * repeated requests for one node collapse and a claimed entry is skipped.
         */
        record Eviction(long nodeId) implements FlushRequest {}
        /**
         * The completion is completed normally after the write, or exceptionally on a write
         * failure, a flusher panic or shutdown.
         */
        record Bulk(List<FlushItem> items, CursorContext context, CompletableFuture<Void> completion)
                implements FlushRequest {}
    }

    /**
     * In-flight tracking map: nodeId &rarr; live cache entry. Evicted dirty entries are inserted here so the cache
     * lock is released immediately after eviction. Reload paths take over in-flight entries via
     * {@link #claimInFlight} before constructing a fresh object. The flusher thread removes each entry via an atomic
     * conditional remove once it has been flushed.
     */
    private final ConcurrentHashMap<Long, NodeDegreeCacheEntry> inFlight = new ConcurrentHashMap<>();

    /**
     * Bounded byte-counted cap on in-flight, not-yet-flushed dirty data (= {@code cacheMaxBytes / 2}). Trips a
     * sync backpressure gate so foreground threads can't outrun the flusher when the cache rolls over faster than
     * the flush rate.
     */
    private final long inFlightHardCapBytes;
    /**
     * Half the hard cap, the level below which waiters are signalled; for example, a hard cap of
     * 64 MiB wakes them under 32 MiB.
     */
    private final long inFlightSoftCapBytes;

    /**
     * Unbounded, so offer never blocks or fails; memory is bounded by the byte gate rather than by
     * queue length.
     */
    private final LinkedBlockingQueue<FlushRequest> queue = new LinkedBlockingQueue<>();
    /**
     * Counted down exactly once, when flusherLoop exits by any path, so that close can wait for
     * the thread to finish.
     */
    private final CountDownLatch flusherTerminated = new CountDownLatch(1);

    /**
     * Null when no scheduler was given; checkFlusherThread then rejects evictions and bulk
     * flushes.
     */
    private final JobHandle<?> flusherHandle;
    /**
     * Lock and condition serve only to park and wake throttled mutators; no data is guarded by
     * them.
     */
    private final ReentrantLock backpressureLock = new ReentrantLock();
    private final Condition belowSoftCap = backpressureLock.newCondition();

    /**
     * Sum of weight() of entries in inFlight, added in onEvicted and subtracted only after a
     * successful remove, so each entry is subtracted once.
     */
    private final AtomicLong inFlightBytes = new AtomicLong();

    /**
     * Cleared by close; ends the flusher within one poll timeout and lets backpressure waiters
     * leave their loop.
     */
    private volatile boolean running = true;

    FlushManager(
            GBPTree<BlockDegreeKey, TreeDegreeValue> tree,
            CursorContextFactory contextFactory,
            DatabaseHealth databaseHealth,
            JobScheduler jobScheduler,
            long inFlightHardCapBytes) {
        this.tree = tree;
        this.contextFactory = contextFactory;
        this.databaseHealth = databaseHealth;
        this.inFlightHardCapBytes = inFlightHardCapBytes;
        // For example, a hard cap of 1000 bytes gives a soft cap of 500.
        this.inFlightSoftCapBytes = inFlightHardCapBytes / 2;

        // Without a JobScheduler no flusher thread is started.
        this.flusherHandle = jobScheduler != null ? jobScheduler.schedule(Group.DEGREE_WRITER, this::flusherLoop) : null;
    }

    /**
     * Hand an evicted cache entry to the flusher. The cache lock is released immediately;
     * the flusher thread snapshots and writes the dirty slots to the tree asynchronously.
     */
    void onEvicted(long nodeId, NodeDegreeCacheEntry entry) {
        // A clean entry has nothing to write, so it is neither tracked nor counted.
        if (!entry.isDirty()) {
            return;
        }
        // Checked before any state change, so without a flusher the entry is dropped instead of
        // tracked.
        checkFlusherThread();

        // Map first, then bytes, then the request, so the flusher finds the entry by the time it
        // sees the request.
        inFlight.put(nodeId, entry);
        inFlightBytes.addAndGet(entry.weight());
        queue.offer(new FlushRequest.Eviction(nodeId));
    }

    /**
     * Foreground-side backpressure check, called before every mutation. Non-blocking when {@code inFlightBytes}
     * is below the hard cap. Above the hard cap, parks on {@link #belowSoftCap} until the flusher drains
     * {@code inFlightBytes} back below the hard cap.
     */
    void awaitInFlightCapacity() {
        // Lock-free fast path taken on every mutation while under the hard cap.
        if (inFlightBytes.get() < inFlightHardCapBytes) {
            return;
        }
        try {
            // Fails at once if the database has already panicked, for example after the flusher
            // died and can no longer drain.
            databaseHealth.assertNoPanic(IOException.class);
            backpressureLock.lock();
            try {
                // A loop because signalAll wakes every waiter and the count may still be at or
                // above the hard cap; a cleared running flag releases waiters without capacity.
                while (running && inFlightBytes.get() >= inFlightHardCapBytes) {
                    databaseHealth.assertNoPanic(IOException.class);
                    try {
                        // Woken by signalIfBelowSoftCap, by close, or by the flusher after it
                        // panics.
                        belowSoftCap.await();
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("Interrupted while waiting for degree-flush capacity", ie);
                    }
                }
            } finally {
                backpressureLock.unlock();
            }
        } catch (IOException e) {
            // Lets mutate call this without declaring IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Called after every flusher-side decrement. Cheap retroactive signal that throttled writers can use to
     * resume. The inFlightBytes decrements happen non-atomically with the map removal; this is acceptable
     * because each signal is just a wake-up and re-check, never a definitive read.
     */
    private void signalIfBelowSoftCap() {
        // For example, with a soft cap of 500, a count of 499 wakes waiters while 500 does not.
        if (inFlightBytes.get() >= inFlightSoftCapBytes) {
            return;
        }
        unblockAll();
    }


    /**
     * Atomically removes any in-flight entry for {@code nodeId} and decrements {@link #inFlightBytes}.
     * <p>
     * Called by reload paths inside {@code ConcurrentHashMap.compute} after the cache mapping has been cleared.
     * Any mutations that occurred after the eviction are merged by the caller.
     */
    NodeDegreeCacheEntry claimInFlight(long nodeId) {
        // The remove is atomic, so either this claim or the flusher's conditional remove wins and
        // the weight is subtracted exactly once.
        NodeDegreeCacheEntry entry = inFlight.remove(nodeId);
        if (entry != null) {
            inFlightBytes.addAndGet(-entry.weight());
        }
        return entry;
    }

    /**
     * Live view of the in-flight map for {@link NodeDegreeCache#collectSnapshots} to read undrained entries.
     */
    Iterable<Map.Entry<Long, NodeDegreeCacheEntry>> inFlightEntries() {
        // A ConcurrentHashMap view whose iteration is weakly consistent: entries may be added or
        // removed while it is read.
        return inFlight.entrySet();
    }

    /**
     * Submit a manual bulk flush and block the caller until the flusher has written it.
     * @param items     snapshots of every dirty entry to flush
     * @param context   cursor context for the tree writer; also providing the visibility horizon for compaction
     * @throws IllegalStateException if no flusher thread exists (constructed without a scheduler)
     */
    void flushBulkAndAwait(List<FlushItem> items, CursorContext context) {
        // An empty list returns without needing a flusher thread.
        if (items.isEmpty()) {
            return;
        }
        checkFlusherThread();

        var done = new CompletableFuture<Void>();
        // Queued behind any earlier eviction requests, which processBatch writes before this bulk.
        queue.offer(new FlushRequest.Bulk(items, context, done));
        // If the flusher has already exited, no thread will take the request, so fail it here.
        if (flusherTerminated.getCount() == 0) {
            drainRemainingBulks();
        }
        try {
            // Returns only when the flusher completes the future, or when drainRemainingBulks
            // fails it on shutdown.
            done.get();
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while awaiting bulk flush", ie);
        } catch (ExecutionException ee) {
            throw new RuntimeException(ee);
        }
    }

    private void checkFlusherThread() {
        if (flusherHandle == null) {
            throw new IllegalStateException("Degree cache has no flush thread — degree store was opened without a scheduler");
        }
    }

    void close() {
        // Cleared before waking, so woken waiters see running false and leave their loop.
        running = false;
        unblockAll();

        if (flusherHandle != null) {
            try {
                // Returns once flusherLoop's finally block has run, normally within one poll
                // timeout plus any batch being written.
                flusherTerminated.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void unblockAll() {
        backpressureLock.lock();
        try {
            belowSoftCap.signalAll();
        } finally {
            backpressureLock.unlock();
        }
    }

    private void flusherLoop() {
        ArrayList<FlushRequest> batch = new ArrayList<>(MAX_FLUSH_BATCH);
        try {
            while (running) {
                try {
                    // The timeout lets the loop re-check running even while the queue stays empty.
                    FlushRequest first = queue.poll(1, TimeUnit.SECONDS);
                    if (first == null) {
                        continue;
                    }
                    batch.add(first);
                    // Together with the polled request the batch holds at most 1024 requests.
                    queue.drainTo(batch, MAX_FLUSH_BATCH - 1);
                    processBatch(batch);
                    batch.clear();
                } catch (InterruptedException e) {
                    // Interruption during shutdown is expected; otherwise the flag is restored
                    // before the thread exits.
                    if (running) {
                        Thread.currentThread().interrupt();
                    }
                    return;
                } catch (Throwable t) {
                    // The batch's bulks were already failed in processBatch; the panic and wake-up
                    // let throttled mutators fail through assertNoPanic instead of parking
                    // forever, and no later request is processed.
                    databaseHealth.panic(t);
                    unblockAll();
                    return;
                }
            }
        } finally {
            // Drain any remaining requests and fail the bulks, releasing anyone waiting for their completion.
            flusherTerminated.countDown();
            drainRemainingBulks();
        }
    }

    /**
     * Only bulks are failed; leftover eviction requests are dropped and their entries stay in
     * inFlight.
     */
    private void drainRemainingBulks() {
        var remaining = new ArrayList<FlushRequest>();
        queue.drainTo(remaining);
        if (remaining.isEmpty()) {
            return;
        }
        var err = new RuntimeException("Degree flusher shut down");
        for (FlushRequest req : remaining) {
            if (req instanceof FlushRequest.Bulk bulk) {
                bulk.completion().completeExceptionally(err);
            }
        }
    }

    private void processBatch(List<FlushRequest> batch) {
        // Node ids are kept in first-seen order and duplicates collapse into one write.
        LinkedHashSet<Long> pendingEvictions = new LinkedHashSet<>();
        try {
            for (FlushRequest req : batch) {
                switch (req) {
                    case FlushRequest.Eviction(long nodeId) -> pendingEvictions.add(nodeId);
                    case FlushRequest.Bulk bulk -> {
                        // Evictions queued before this bulk are written first, which keeps
                        // submission order.
                        if (!pendingEvictions.isEmpty()) {
                            flushEvictions(pendingEvictions);
                            pendingEvictions.clear();
                        }
                        processBulk(bulk);
                    }
                }
            }
            if (!pendingEvictions.isEmpty()) {
                flushEvictions(pendingEvictions);
            }
        } catch (Throwable t) {
            // Bulks that already completed are unaffected, since completing a finished
            // CompletableFuture has no effect.
            for (FlushRequest req : batch) {
                if (req instanceof FlushRequest.Bulk bulk) {
                    bulk.completion().completeExceptionally(t);
                }
            }
            // Rethrown so flusherLoop panics the database and stops.
            throw t;
        }
    }

    private void flushEvictions(Collection<Long> nodeIds) {
        ArrayList<EvictionItem> toFlush = getEvictionItems(nodeIds);
        // Nothing is left to write, yet clean entries may have been released, so waiters are still
        // signalled.
        if (toFlush == null) {
            signalIfBelowSoftCap();
            return;
        }

        // Reused across all writes in this batch
        var key = new BlockDegreeKey();
        var value = new TreeDegreeValue();
        for (int from = 0; from < toFlush.size(); from += MAX_WRITE_CHUNK) {
            List<EvictionItem> chunk = toFlush.subList(from, Math.min(from + MAX_WRITE_CHUNK, toFlush.size()));
            // Each chunk has its own context and writer, which is closed before that chunk's
            // entries are released.
            try (var context = contextFactory.create("block-degree-eviction-flush")) {
                long horizon = writeHorizon(context);
                try (var writer = tree.writer(1, context)) {
                    for (EvictionItem item : chunk) {
                        writeSnapshot(writer, item.nodeId(), item.degrees(), horizon, key, value);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            for (EvictionItem item : chunk) {
                // Fails if a reload claimed the entry meanwhile, and claimInFlight has then
                // already subtracted its weight.
                if (inFlight.remove(item.nodeId(), item.entry())) {
                    inFlightBytes.addAndGet(-item.entry().weight());
                }
            }
            // Per-chunk wake-up for throttled foregrounds.
            signalIfBelowSoftCap();
        }
    }

    /**
     * Returns null rather than an empty list when no node has anything to write.
     */
    private ArrayList<EvictionItem> getEvictionItems(Collection<Long> nodeIds) {
        var result = new ArrayList<EvictionItem>(nodeIds.size());
        for (long nodeId : nodeIds) {
            NodeDegreeCacheEntry entry = inFlight.get(nodeId);
            // Missing because a reload claimed it or an earlier batch already wrote it.
            if (entry == null) continue;
            NodeDegreeCacheEntry.DirtyDegrees snapshot = entry.snapshotDirtySlots();
            if (snapshot != null) {
                result.add(new EvictionItem(nodeId, entry, snapshot));
            } else if (inFlight.remove(nodeId, entry)) {
                inFlightBytes.addAndGet(-entry.weight());
            }
        }
        if (result.isEmpty()) return null;
        // Sorted key order so the writer walks the tree left-to-right
        result.sort(Comparator.comparingLong(EvictionItem::nodeId));
        return result;
    }

    /**
     * Failures go only to the bulk's future and are not rethrown, so a failed bulk leaves the
     * flusher running.
     */
    private void processBulk(FlushRequest.Bulk bulk) {
        try {
            // The horizon comes from the caller's context, not from a fresh one.
            long horizon = writeHorizon(bulk.context());
            var key = new BlockDegreeKey();
            var value = new TreeDegreeValue();

            // All in the same thread, so shared tree writer
            try (var writer = tree.writer(1, bulk.context())) {
                for (FlushItem item : bulk.items()) {
                    writeSnapshot(writer, item.nodeId(), item.degrees(), horizon, key, value);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Completed only after the writer has closed, so the caller resumes after the writes
            // are applied.
            bulk.completion().complete(null);
        } catch (Throwable t) {
            bulk.completion().completeExceptionally(t);
        }
    }

    private static long writeHorizon(CursorContext context) {
        VersionContext vc = context.getVersionContext();
        // Zero when the version context is not initialized for write.
        return vc.initializedForWrite() ? vc.oldestVisibilityHorizon() : 0L;
    }

    /**
     * Writes one tree key per dirty slot; key and value are reused buffers that the caller must
     * not share between threads.
     */
    static void writeSnapshot(
            Writer<BlockDegreeKey, TreeDegreeValue> writer,
            long nodeId,
            NodeDegreeCacheEntry.DirtyDegrees degrees,
            long horizon,
            BlockDegreeKey key,
            TreeDegreeValue value) {
        int size = degrees.size();
        for (int slot = 0; slot < size; slot++) {
            key.initialize(nodeId, degrees.typeIdAt(slot), degrees.directionAt(slot));
            BlockDegree compacted = DegreeValueOperations.compactBlockDegree(degrees.degreeAt(slot), horizon);
            // A slot whose compacted degree is empty is removed from the tree rather than stored.
            if (DegreeValueOperations.isEmpty(compacted)) {
                writer.remove(key);
            } else {
                writer.put(key, DegreeSerialization.serialize(compacted, value));
            }
        }
    }
}
