/*
 * Caches per-node relationship degrees from a GBPTree in a Caffeine cache whose weight is bounded
 * by half of the given budget, the other half being reserved for FlushManager's in-flight data.
 * Reads go through get and mutations through mutate; on a miss both first take back an entry the
 * flusher has not yet written, and only otherwise read the node's keys from the tree. Dirty
 * entries leave the cache through the eviction listener, and flushDirty snapshots dirty entries
 * from both the cache and the in-flight map and writes them synchronously through the flusher
 * thread.
 */
package org.neo4j.internal.blockformat.counts;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.context.VersionContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;
import org.neo4j.monitoring.DatabaseHealth;
import org.neo4j.scheduler.JobScheduler;
import org.neo4j.storageengine.api.Degrees;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.util.VisibleForTesting;

/**
 * Thread-safe, bounded-memory cache of node degree data backed by a {@link GBPTree}.
 * <p>
 * Each {@link NodeDegreeCacheEntry} holds the degree data of a single node, one slot per (typeId, direction).
 * <p>
 * <b>Read path</b>: callers pass a {@link CursorContext} which is used to load the node from the tree on a miss,
 * compacting the loaded degrees against the write visibility horizon.
 * <p>
 * <b>Flush path</b>: when caffeine evicts an entry, the eviction listener hands it to the {@link FlushManager} for
 * async batch-write to the tree. {@link #flushDirty} writes all dirty entries and waits for completion.
 */
class NodeDegreeCache implements AutoCloseable {

    private final GBPTree<BlockDegreeKey, TreeDegreeValue> tree;
    private final VersionStorageAccessor versionStorageAccessor;
    private final Cache<Long, NodeDegreeCacheEntry> cache;
    private final FlushManager flushManager;

    NodeDegreeCache(
            GBPTree<BlockDegreeKey, TreeDegreeValue> tree,
            VersionStorageAccessor versionStorageAccessor,
            CursorContextFactory contextFactory,
            DatabaseHealth databaseHealth,
            JobScheduler jobScheduler,
            long cacheMaxBytes) {
        this.tree = tree;
        this.versionStorageAccessor = versionStorageAccessor;
        // One-half of the max memory capacity of node -> degree cache should be held inFlight, for flush.
        this.flushManager = new FlushManager(tree, contextFactory, databaseHealth, jobScheduler, cacheMaxBytes / 2);
        // The other half bounds the node -> degree cache itself.
        this.cache = Caffeine.newBuilder()
                .maximumWeight(cacheMaxBytes / 2)
                .weigher((Long k, NodeDegreeCacheEntry v) -> v.weight())
                .evictionListener((key, value, cause) -> {
                    // Explicit removals and replacements report wasEvicted false and are not
                    // flushed.
                    if (cause.wasEvicted()) {
                        flushManager.onEvicted(key, value);
                    }
                })
                .build();
    }

    /**
     * Retrieves per {@link RelationshipSelection relationship criteria} degrees of a node
     *
     * @param nodeId the node to retrieve a degree for
     * @param selection criteria to filter out degrees that don't match the criteria (if match all possible types and directions)
     * @param context the cursor context for reading degrees from the tree
     */
    void degrees(long nodeId, Degrees.Mutator mutator, RelationshipSelection selection, CursorContext context) {
        // A miss loads through loadOrClaim; reads do not wait on backpressure.
        NodeDegreeCacheEntry entry = get(nodeId, context);
        entry.readDegrees(mutator, selection, context, versionStorageAccessor);
    }

    /**
     * Increment local degree node with the difference provided by relationship direction.
     */
    void increment(
            long nodeId, int relationshipTypeId, RelationshipDirection direction, long transactionId, long chunkId,
            long horizon, long delta, CursorContext context) {
        // Exactly one delta is non-zero for a known direction; for example, INCOMING with delta 3
        // gives (0, 3, 0).
        increment(nodeId, relationshipTypeId, transactionId, chunkId, horizon,
                direction == RelationshipDirection.OUTGOING ? delta : 0,
                direction == RelationshipDirection.INCOMING ? delta : 0,
                direction == RelationshipDirection.LOOP ? delta : 0,
                context);
    }

    /**
     * Increment local degree node with the differences provided by relationship direction, all in one compute.
     */
    void increment(
            long nodeId, int relationshipTypeId, long transactionId, long chunkId, long horizon, long outgoingDelta,
            long incomingDelta, long loopDelta, CursorContext context) {
        // Nothing to record, so backpressure, loading and cache insertion are all skipped.
        if (outgoingDelta == 0 && incomingDelta == 0 && loopDelta == 0) {
            return;
        }
        // All three directions are applied in one compute, so other mutators of the node see them
        // together.
        mutate(nodeId, context, entry -> {
            if (outgoingDelta != 0) {
                entry.increment(relationshipTypeId, RelationshipDirection.OUTGOING, transactionId, chunkId, horizon, outgoingDelta, versionStorageAccessor);
            }
            if (incomingDelta != 0) {
                entry.increment(relationshipTypeId, RelationshipDirection.INCOMING, transactionId, chunkId, horizon, incomingDelta, versionStorageAccessor);
            }
            if (loopDelta != 0) {
                entry.increment(relationshipTypeId, RelationshipDirection.LOOP, transactionId, chunkId, horizon, loopDelta, versionStorageAccessor);
            }
        });
    }

    /**
     * Called when rolling back changes to a node degree in context of transaction id, chunk id and horizon.
     */
    void rollback(
            long nodeId, int relationshipTypeId, RelationshipDirection direction, long transactionId, long chunkId,
            long horizon, long delta, CursorContext context) {
        // No zero-delta shortcut here, unlike increment.
        mutate(nodeId, context, entry ->
                entry.rollback(relationshipTypeId, direction, transactionId, chunkId, horizon, delta, versionStorageAccessor));
    }

    private void mutate(long nodeId, CursorContext context, Consumer<NodeDegreeCacheEntry> modification) {
        // Waits outside compute, so a throttled thread holds no map lock for this node.
        flushManager.awaitInFlightCapacity();
        // compute runs the whole lambda under the node's map lock, so claiming or loading and then
        // modifying happen atomically with respect to other mutations of the node.
        cache.asMap().compute(nodeId, (id, existing) -> {
            // Reload cache entry if missing
            NodeDegreeCacheEntry entry = existing != null ? existing : loadOrClaim(id, context);
            modification.accept(entry);
            return entry;
        });
    }

    /**
     * Flush all dirty entries to the tree.
     * <p>
     * Collects snapshots of the dirty entries, hands them to the {@link FlushManager} as a
     * {@link FlushManager.FlushRequest.Bulk}, and blocks until the flusher thread has written them.
     */
    void flushDirty(CursorContext context) {
        List<FlushManager.FlushItem> toFlush = collectSnapshots();
        if (toFlush.isEmpty()) {
            return;
        }
        // Sorted by node id so the writer visits tree keys in order.
        toFlush.sort(Comparator.comparingLong(FlushManager.FlushItem::nodeId));
        // Blocks until written and throws IllegalStateException when there is no flusher thread.
        flushManager.flushBulkAndAwait(toFlush, context);
    }

    @Override
    public void close() {
        // Only stops the flusher; dirty entries still held in the cache are not written by close.
        flushManager.close();
    }

    /**
     * Collects a snapshot of every dirty slot across the cache and the flusher's undrained in-flight entries,
     * keyed by {@code nodeId}. The returned {@link NodeDegreeCacheEntry.DirtyDegrees} are owned by the caller.
     */
    private List<FlushManager.FlushItem> collectSnapshots() {
        // Cache entries are taken first, so putIfAbsent keeps the cached entry when a node is also
        // in flight.
        var pending = new HashMap<Long, NodeDegreeCacheEntry>();
        for (var e : cache.asMap().entrySet()) {
            if (e.getValue().isDirty()) {
                pending.put(e.getKey(), e.getValue());
            }
        }
        for (var e : flushManager.inFlightEntries()) {
            if (e.getValue().isDirty()) {
                pending.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        var collected = new ArrayList<FlushManager.FlushItem>(pending.size());
        for (var e : pending.entrySet()) {
            // Null when the entry has become clean since the dirty check, and then it is skipped.
            NodeDegreeCacheEntry.DirtyDegrees degrees = e.getValue().snapshotDirtySlots();
            if (degrees != null) {
                collected.add(new FlushManager.FlushItem(e.getKey(), degrees));
            }
        }
        return collected;
    }

    @VisibleForTesting
    NodeDegreeCacheEntry cachedEntry(long nodeId) {
        return cache.asMap().get(nodeId);
    }

    // ---- Cache lookup and miss path ----

    private NodeDegreeCacheEntry get(long nodeId, CursorContext context) {
        // Caffeine runs the loader atomically per key, so concurrent misses for one node load it
        // once.
        return cache.get(nodeId, id -> loadOrClaim(id, context));
    }

    private NodeDegreeCacheEntry loadOrClaim(long nodeId, CursorContext context) {
        // In-flight data may be available; reuse it, compacted for writes
        NodeDegreeCacheEntry inflight = flushManager.claimInFlight(nodeId);
        // The claimed entry's bytes were already subtracted by claimInFlight; it is compacted
        // against the current write horizon.
        if (inflight != null) return inflight.compact(writeHorizon(context));

        return loadFromTree(nodeId, context);
    }

    /**
     * Construct a new degree state from tree values for a specific node id, compacting each value against the
     * write visibility horizon.
     */
    private NodeDegreeCacheEntry loadFromTree(long nodeId, CursorContext context) {
        long horizon = writeHorizon(context);
        var entry = new NodeDegreeCacheEntry.Builder();
        // The bounds are the lowest keys of nodeId and of nodeId + 1, so only this node's (typeId,
        // direction) keys are visited.
        var from = new BlockDegreeKey(nodeId, 0, RelationshipDirection.MIN_VALUE);
        var to   = new BlockDegreeKey(nodeId + 1, 0, RelationshipDirection.MIN_VALUE);
        try (var seeker = tree.seek(from, to, context)) {
            while (seeker.next()) {
                BlockDegreeKey key = seeker.key();
                // Stored values are compacted against the same horizon rule used when they are
                // written.
                BlockDegree compacted = DegreeValueOperations.compactBlockDegree(DegreeSerialization.deserialize(seeker.value()), horizon);
                entry.add(key.relationshipTypeId, key.direction, compacted);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A node with no stored keys still yields an entry, which is then cached.
        return entry.build();
    }

    private static long writeHorizon(CursorContext context) {
        VersionContext vc = context.getVersionContext();
        // Zero when the version context is not initialized for write, matching FlushManager's
        // rule.
        return vc.initializedForWrite() ? vc.oldestVisibilityHorizon() : 0L;
    }
}
