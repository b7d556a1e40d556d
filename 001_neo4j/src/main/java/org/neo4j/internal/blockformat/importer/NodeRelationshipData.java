/*
 * Tracks, for every node, the next local relationship id per relationship type, packed as seven
 * 9-bit slots in one long kept at a fixed offset in a paged file. Clients read and bump these
 * counters: nodes inside the currently cached range go through a lock-free compare-and-set on an
 * in-memory LongArray, and other nodes go through a page cursor under a per-node lock. cacheRange
 * must run before newClient for a client to see that range's cache. Closing the cache writes the
 * array back to the file.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.collections.api.factory.Sets;
import org.eclipse.collections.api.map.primitive.IntIntMap;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.api.set.MutableSet;
import org.neo4j.internal.batchimport.cache.LongArray;
import org.neo4j.internal.batchimport.cache.NumberArrayFactory;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.memory.MemoryTracker;

/**
 * Keeps the next local relationship ids of each node, one slot per relationship type, in a paged file. A range of
 * nodes can be cached in a {@link LongArray}, which is loaded from the file when the range is cached and written back
 * to the file when the cache is closed.
 */
class NodeRelationshipData implements Closeable {
    static final String LOCAL_IDS_PATH = "nodeLocalRelationshipIds";

    // Number of bytes cached per node: one long holding all local relationship id slots.
    static final int CACHE_SIZE_PER_NODE = 8;

    // Local relationship id slots (8 bytes) per generation-crossing node
    private static final int NODE_CROSS_GEN_DATA_SIZE = 8;
    /**
     * Number of node records that fit on one page; together with NODE_CROSS_GEN_DATA_SIZE it maps
     * a node id to a page and a byte offset.
     */
    private final int nodeCrossGenDataRecordsPerPage;

    /**
     * One {@code long} (see {@link #CACHE_SIZE_PER_NODE}) contains relationship ids for the following types,
     * all bit-compressed together right next to one another:
     * <ul>
     * <li>Type modulo 7, 9 bits each : 63 bits</li>
     * </ul>
     */
    static final int NUM_REL_ID_SLOTS = 7;
    /**
     * Integer division 64 / 7 gives 9, which leaves the top bit of the long unused; the mask is
     * 0x1FF, so one slot holds 0 to 511.
     */
    private static final int REL_ID_SLOT_BITS = Long.SIZE / NUM_REL_ID_SLOTS; // 9
    private static final long REL_ID_SLOT_MASK = (1L << REL_ID_SLOT_BITS) - 1;

    private final PagedFile nodeLocalRelationshipIdsFile;
    /**
     * True only when this object mapped the file itself; then close also closes the file, and
     * cache loads pass different page-file flags.
     */
    private final boolean pagedFileManagedByNodeData;
    /**
     * Null when no supplier was given, which makes cacheRange throw; allocated once and reused for
     * every cached range.
     */
    private final LongArray localRelIdsArray;
    /**
     * The range currently held in localRelIdsArray, or null; replaced by cacheRange and cleared by
     * closeCache.
     */
    private Cache cache;

    private NodeRelationshipData(PagedFile nodeLocalRelationshipIdsFile, int payloadSize, Supplier<LongArray> longArraySupplier,
            boolean pagedFileManagedByNodeData) {
        this.nodeLocalRelationshipIdsFile = nodeLocalRelationshipIdsFile;
        this.nodeCrossGenDataRecordsPerPage = nodeCrossGenDataRecordsPerPage(payloadSize);
        this.localRelIdsArray = longArraySupplier == null ? null : longArraySupplier.get();
        this.pagedFileManagedByNodeData = pagedFileManagedByNodeData;
    }

    NodeRelationshipData(PageCache pageCache, Path directory, int payloadSize, Supplier<LongArray> longArraySupplier,
            boolean deleteOnClose) throws IOException {
        // The file is mapped here, so this object owns and closes it; with deleteOnClose the file
        // is removed when the mapping closes.
        this(pageCache.map(new StoreFile(directory.resolve(LOCAL_IDS_PATH)), NodeRelationshipData.class.getSimpleName(), openOptions(deleteOnClose)),
                payloadSize, longArraySupplier, true);
    }

    /**
     * The caller keeps ownership of this paged file, and close leaves it open.
     */
    NodeRelationshipData(PagedFile nodeLocalRelationshipIdsFile, int payloadSize, Supplier<LongArray> longArraySupplier) {
        this(nodeLocalRelationshipIdsFile, payloadSize, longArraySupplier, false);
    }

    static int nodeCrossGenDataRecordsPerPage(int payloadSize) {
        // Each node takes one 8-byte record, so this rounds payloadSize down to whole records; for
        // example a payload of 8192 gives (8184 / 8) + 1 = 1024 nodes per page.
        return ((payloadSize - Long.BYTES) / NODE_CROSS_GEN_DATA_SIZE) + 1;
    }

    static Supplier<LongArray> longArraySupplier(NumberArrayFactory numberArrayFactory, NodeIdRange nodeIdRange, MemoryTracker memoryTracker) {
        // Each call allocates a new array sized for one range of nodes, with every slot starting
        // at 0.
        return () -> numberArrayFactory.newLongArray(nodeIdRange.numNodesPerRange(), 0, memoryTracker);
    }

    Client newClient(CursorContext cursorContext) throws IOException {
        // The client captures the cache as it is now, so a client made before cacheRange, or kept
        // across a later cacheRange, does not use the new range's cache.
        return new Client(nodeLocalRelationshipIdsFile, cache, nodeCrossGenDataRecordsPerPage, cursorContext);
    }

    NodeRelationshipData cacheRange(NodeIdRange.Range range) throws IOException {
        if (localRelIdsArray == null) {
            throw new IllegalStateException("No caching has been provided");
        }

        // The previous range must be written back first because its array is reused. Clearing then
        // zeroes any slot that the new cache cannot load because its page is not reachable.
        closeCache();
        localRelIdsArray.clear();
        // The Cache constructor loads the whole range from the file at once; the last argument is
        // the page-file flags, 1 when this object owns the file and 2 otherwise.
        cache = new Cache(nodeLocalRelationshipIdsFile, range, localRelIdsArray, nodeCrossGenDataRecordsPerPage, pagedFileManagedByNodeData ? 1 : 2);
        return this;
    }

    void closeCache() throws IOException {
        if (cache != null) {
            cache.close();
            cache = null;
        }
    }

    @Override
    public void close() throws IOException {
        if (pagedFileManagedByNodeData) {
            // closeAll runs closeCache first, so cached counters reach the file before the file
            // and the array are closed.
            IOUtils.closeAll(this::closeCache, nodeLocalRelationshipIdsFile, localRelIdsArray);
        } else {
            IOUtils.closeAll(this::closeCache, localRelIdsArray);
        }
    }

    private static ImmutableSet<OpenOption> openOptions(boolean deleteOnClose) {
        MutableSet<OpenOption> openOptions = Sets.mutable.of(StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        if (deleteOnClose) {
            openOptions.add(StandardOpenOption.DELETE_ON_CLOSE);
        }
        return openOptions.toImmutable();
    }

    /**
     * Holds its own page cursor, opened with a shared write lock, plus the cache captured at
     * creation; closing the client releases the cursor.
     */
    static class Client implements Closeable {
        private final PageCursor cursor;
        private final Cache cache;
        private final int nodeCrossGenDataRecordsPerPage;

        Client(PagedFile file, Cache cache, int nodeCrossGenDataRecordsPerPage, CursorContext cursorContext) throws IOException {
            this.cache = cache; // initialized in cacheRange method when dealing with a cached range
            this.nodeCrossGenDataRecordsPerPage = nodeCrossGenDataRecordsPerPage;
            this.cursor = file.io(0, PagedFile.PF_SHARED_WRITE_LOCK, cursorContext);
        }

        /**
         * Cache-only path: the node must lie in the cached range, and only the assert checks this.
         */
        int getAndIncrementNextLocalRelationshipId(long nodeId, int type, int maxId) {
            assert cache != null && cache.covers(nodeId) : "The node must exist within this client's range: " + nodeId;

            return getAndIncrementNextLocalRelationshipIdFromCache(cache, nodeId, type, maxId);
        }

        /**
         * Page-only path for nodes outside the cached range; the supplied locking serializes
         * writers of the same node.
         */
        int getAndIncrementPageBackedLocalRelationshipId(NodeApplyLocking nodeLocking, long nodeId, int type, int maxId)
                throws IOException {
            assert cache == null || !cache.covers(nodeId) : "The node must NOT exist within this client's range: " + nodeId;

            return getAndIncrementNextLocalRelationshipIdWithCursor(nodeId, type, maxId, nodeLocking);
        }

        /**
         * Picks the path for each node: a lock-free CAS on the cache when it is covered, otherwise
         * the locked page cursor.
         */
        int getAndIncrementNextLocalRelationshipId(long nodeId, int type, int maxId, NodeApplyLocking nodeLocking)
                throws IOException {
            if (cache != null && cache.covers(nodeId)) {
                return getAndIncrementNextLocalRelationshipIdFromCache(cache, nodeId, type, maxId);
            } else {
                return getAndIncrementNextLocalRelationshipIdWithCursor(nodeId, type, maxId, nodeLocking);
            }
        }

        /**
         * Reads a node's next id for a type without incrementing it and returns -1 once it has
         * reached maxId. The unlocked first read rejects full slots cheaply, and the locked
         * re-read sees any concurrent increment.
         */
        int getLocalRelationshipIdWithCursor(long nodeId, int type, int maxId, NodeApplyLocking nodeLocks) throws IOException {
            positionCursor(cursor, nodeId, nodeCrossGenDataRecordsPerPage);
            int shift = localRelationshipIdSlotsShift(type);
            long nextLocalRelationshipIdSlots = cursor.getLong(cursor.getOffset());
            int nextLocalRelationshipId = getLocalRelationshipId(nextLocalRelationshipIdSlots, shift);
            if (nextLocalRelationshipId >= maxId) {
                return -1;
            }

            try {
                nodeLocks.lockNode(nodeId);
                nextLocalRelationshipIdSlots = cursor.getLong(cursor.getOffset());
                nextLocalRelationshipId = getLocalRelationshipId(nextLocalRelationshipIdSlots, shift);
                if (nextLocalRelationshipId < maxId) {
                    return nextLocalRelationshipId;
                }
                return -1;
            } finally {
                nodeLocks.unlockNode(nodeId);
            }
        }

        /**
         * Same double read as getLocalRelationshipIdWithCursor, but under the lock it also stores
         * the slot plus one. Example: type 10 uses shift 27; if that slot holds 4 and maxId is 16,
         * it returns 4 and stores 5.
         */
        private int getAndIncrementNextLocalRelationshipIdWithCursor(long nodeId, int type, int maxId, NodeApplyLocking nodeLocks) throws IOException {
            positionCursor(cursor, nodeId, nodeCrossGenDataRecordsPerPage);
            long nextLocalRelationshipIdSlots;
            nextLocalRelationshipIdSlots = cursor.getLong(cursor.getOffset());
            int shift = localRelationshipIdSlotsShift(type);
            int nextLocalRelationshipId = NodeRelationshipData.getLocalRelationshipId(nextLocalRelationshipIdSlots, shift);
            if (nextLocalRelationshipId >= maxId) {
                return -1;
            }

            // Only the locked re-read is trusted; without it two threads that both passed the
            // first check could hand out the same id.
            nodeLocks.lockNode(nodeId);
            try {
                nextLocalRelationshipIdSlots = cursor.getLong(cursor.getOffset());
                nextLocalRelationshipId = getLocalRelationshipId(nextLocalRelationshipIdSlots, shift);
                if (nextLocalRelationshipId >= maxId) {
                    return -1;
                }
                // Only this type's 9 bits change; the other six slots are written back exactly as
                // read.
                long update = putLocalRelationshipId(nextLocalRelationshipIdSlots, shift, nextLocalRelationshipId + 1);
                cursor.putLong(cursor.getOffset(), update);

                return nextLocalRelationshipId;
            } finally {
                nodeLocks.unlockNode(nodeId);
            }
        }

        @Override
        public void close() throws IOException {
            cursor.close();
        }

        /**
         * Merges local relationship ids directly into the page cache, without use of cache.
         */
        void mergeLocalRelationshipIds(long nodeId, IntIntMap data) throws IOException {
            // No node lock is taken here, unlike the increment paths.
            positionCursor(cursor, nodeId, nodeCrossGenDataRecordsPerPage);
            long nextLocalRelationshipIdSlots = cursor.getLong(cursor.getOffset());

            // Combine the local relationship ids in what's already on disk w/ the data from the incoming one
            nextLocalRelationshipIdSlots = initializeLocalRelationshipIds(data, nextLocalRelationshipIdSlots);

            // This relative put writes at the offset set by positionCursor, because the absolute
            // getLong above did not move it.
            cursor.putLong(nextLocalRelationshipIdSlots);
            BatchCollector.checkCursor(cursor);
        }

        /**
         * For each type in data, the slot becomes the larger of its current value and the highest
         * id plus one, capped at 511. Example: a slot holding 4 with highest id 7 becomes 8, and
         * highest id 600 gives 511. Types that are equal modulo 7 share a slot, so their values
         * merge by maximum.
         */
        private long initializeLocalRelationshipIds(IntIntMap data, long nextLocalRelationshipIdSlots) {
            // MutableLong carries the running value out of the lambda, which cannot assign a local
            // variable.
            MutableLong slots = new MutableLong(nextLocalRelationshipIdSlots);
            data.forEachKeyValue((type, highestLocalId) -> {
                int highLocalId = highestLocalId + 1;
                int shift = localRelationshipIdSlotsShift(type);
                int prev = NodeRelationshipData.getLocalRelationshipId(slots.longValue(), shift);
                int toWrite = (int) Math.min(Math.max(prev, highLocalId), REL_ID_SLOT_MASK);
                slots.setValue(putLocalRelationshipId(slots.longValue(), shift, toWrite));
            });
            return slots.longValue();
        }
    }

    /**
     * In-memory copy of one node range's slot longs, indexed by node id relative to the range
     * start; concurrent updates go only through compareAndSet.
     */
    private static class Cache implements Closeable {
        private final PagedFile backingFile;
        private final NodeIdRange.Range range;
        private final LongArray localRelIdArray;
        private final int nodeCrossGenDataRecordsPerPage;

        Cache(PagedFile backingFile, NodeIdRange.Range range, LongArray localRelIdArray, int nodeCrossGenDataRecordsPerPage, int pfFlags)
                throws IOException {
            this.backingFile = backingFile;
            this.range = range;
            this.localRelIdArray = localRelIdArray;
            this.nodeCrossGenDataRecordsPerPage = nodeCrossGenDataRecordsPerPage;

            // Loads page by page; each loadFromPage call returns the first id of the next page or
            // the range end.
            try (PageCursor cursor = backingFile.io(0, pfFlags, CursorContext.NULL_CONTEXT)) {
                for (long id = range.fromInclusive(), toExclusive = range.toExclusive(); id < toExclusive; ) {
                    id = loadFromPage(cursor, id, toExclusive);
                }
            }
        }

        boolean covers(long nodeId) {
            return range.covers(nodeId);
        }

        long nextLocalRelationshipIdSlots(long nodeId) {
            return localRelIdArray.get(range.toRelative(nodeId));
        }

        /**
         * Fails when the long changed since it was read, even if the change was to another type's
         * slot, so callers retry.
         */
        boolean casNextLocalRelationshipIdSlots(long nodeId, long expect, long update) {
            return localRelIdArray.compareAndSet(range.toRelative(nodeId), expect, update);
        }

        @Override
        public void close() throws IOException {
            // Writes every node in the range, replacing what the file held for those nodes.
            try (PageCursor cursor = backingFile.io(0, PagedFile.PF_SHARED_WRITE_LOCK, CursorContext.NULL_CONTEXT)) {
                for (long nodeId = range.fromInclusive(), toExclusive = range.toExclusive(); nodeId < toExclusive; ) {
                    nodeId = writePage(cursor, nodeId, toExclusive);
                }
            }
        }

        /**
         * Ends a batch at the page boundary or at the range end. Example: with 1024 records per
         * page, id 2500 and range end 5000 give page 2 and a limit of min(5000, 3072) = 3072.
         */
        private long limitToPage(long id, long toExclusive) {
            long pageId = id / nodeCrossGenDataRecordsPerPage;
            return Math.min(toExclusive, (pageId + 1) * nodeCrossGenDataRecordsPerPage);
        }

        private long loadFromPage(PageCursor cursor, long id, long toExclusive) throws IOException {
            long toId = limitToPage(id, toExclusive);
            // When the page cannot be reached, these nodes keep the zeros from clear, so none of
            // their ids has been handed out.
            if (!positionCursor(cursor, id, nodeCrossGenDataRecordsPerPage)) {
                return toId;
            }
            // The read is optimistic: when shouldRetry reports a concurrent change, the offset
            // goes back to the mark and the whole batch is reread.
            cursor.mark();
            do {
                cursor.setOffsetToMark();

                for (long nodeId = id; nodeId < toId; nodeId++) {
                    localRelIdArray.set(range.toRelative(nodeId), cursor.getLong());
                }
            } while (cursor.shouldRetry());
            BatchCollector.checkCursor(cursor);
            return toId;
        }

        private long writePage(PageCursor cursor, long id, long toExclusive) throws IOException {
            // A page's records are consecutive, so after one positioning each relative put moves
            // on to the next node.
            positionCursor(cursor, id, nodeCrossGenDataRecordsPerPage);
            long toId = limitToPage(id, toExclusive);
            for (long nodeId = id; nodeId < toId; nodeId++) {
                long relativeIndex = range.toRelative(nodeId);
                long nextLocalRelationshipIdSlots = localRelIdArray.get(relativeIndex);
                cursor.putLong(nextLocalRelationshipIdSlots);
            }
            return toId;
        }
    }

    /**
     * Maps a node id to a page and a byte offset: with 1024 records per page, node 2500 is on page
     * 2 at (2500 % 1024) * 8 = 3616. Returns false and leaves the offset unset when next cannot
     * move to that page.
     */
    private static boolean positionCursor(PageCursor cursor, long nodeId, int nodeCrossGenDataRecordsPerPage) throws IOException {
        long pageId = nodeId / nodeCrossGenDataRecordsPerPage;
        int pageOffset = (int) ((nodeId % nodeCrossGenDataRecordsPerPage) * NODE_CROSS_GEN_DATA_SIZE);
        if (!cursor.next(pageId)) {
            return false;
        }
        cursor.setOffset(pageOffset);
        return true;
    }

    /**
     * @param type type of the relationship.
     * @return the shift that describes which local relationship id slot to use.
     */
    private static int localRelationshipIdSlotsShift(int type) {
        // Example: type 10 gives (10 % 7) * 9 = 27, the same slot as type 3.
        return (type % NUM_REL_ID_SLOTS) * REL_ID_SLOT_BITS;
    }

    private static int getLocalRelationshipId(long slots, int shift) {
        // The mask limits the result to 0..511, so toIntExact never throws here.
        return Math.toIntExact((slots >>> shift) & REL_ID_SLOT_MASK);
    }

    private static long putLocalRelationshipId(long slots, int shift, int value) {
        long mask = REL_ID_SLOT_MASK << shift;
        // The value is not masked before the OR, so it must fit in 9 bits; callers bound it by
        // maxId or clamp it to the mask.
        return (slots & ~mask) | (((long) value) << shift);
    }

    /**
     * Lock-free increment of one cached slot: read the long, check the slot against maxId, then
     * compareAndSet the long with the slot plus one. Any concurrent change to that node's long
     * causes a retry. Returns the id handed out, or -1 once the slot has reached maxId.
     */
    private static int getAndIncrementNextLocalRelationshipIdFromCache(Cache cache, long nodeId, int type, int maxId) {
        int nextLocalRelationshipId;

        // Pre-compute the shift/slot of local relationship id, since it will be reused every CAS attempt
        int shift = localRelationshipIdSlotsShift(type);
        do {
            // Encoded form from the cached value, ready for CAS
            long nextLocalRelationshipIdSlots = cache.nextLocalRelationshipIdSlots(nodeId);

            if ((nextLocalRelationshipId = getLocalRelationshipId(nextLocalRelationshipIdSlots, shift)) >= maxId) {
                return -1;
            }
            long update = putLocalRelationshipId(nextLocalRelationshipIdSlots, shift, nextLocalRelationshipId + 1);
            if (cache.casNextLocalRelationshipIdSlots(nodeId, nextLocalRelationshipIdSlots, update)) {
                break;
            }
        } while (true);
        return nextLocalRelationshipId;
    }
}
