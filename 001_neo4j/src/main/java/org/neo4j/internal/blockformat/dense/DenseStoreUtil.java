/*
 * Encodes and decodes dense values on a page cursor as one version byte followed by the data
 * bytes, where the high bit of that byte flags offloaded properties and an empty value without
 * offloaded properties takes no bytes at all. It also orders direction bit sets. Degrees are
 * recomputed by visiting relationships and collapsing runs of the same node, type and direction
 * into DegreeUpdate deltas through DegreeTracker; these are applied to a BlockDegreeUpdater,
 * either for all dense nodes in parallel batches or for one node, type and direction. Store
 * statistics are gathered in parallel batches of node ids and merged into one DenseStoreStats.
 */
package org.neo4j.internal.blockformat.dense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.BlockLayoutVersion;
import org.neo4j.internal.blockformat.counts.BlockDegreeUpdater;
import org.neo4j.internal.helpers.NamedThreadFactory;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.RelationshipDirection;

class DenseStoreUtil {

    /**
     * writeValue asserts that the version byte has this bit clear before setting it, and readValue
     * reads the flag from the same bit.
     */
    static final int PROPERTIES_OFFLOADED_MASK = 0x80;
    static final int DIRECTION_BIT_OUTGOING = 0x1;
    static final int DIRECTION_BIT_INCOMING = 0x2;
    static final int DIRECTION_BITS_LOOP = DIRECTION_BIT_OUTGOING | DIRECTION_BIT_INCOMING;
    /**
     * Number of dense nodes per task when degrees are recomputed for the whole store.
     */
    public static final int DENSE_NODE_BATCH_SIZE = 10;

    private DenseStoreUtil() {}

    /**
     * Counts the data bytes plus one for the version byte, or 0 when there is nothing to store.
     * For example, a 10-byte buffer gives 11, and null data with offloaded properties gives 1.
     */
    static int valueSize(DenseValue value) {
        int limit = (value.data != null ? value.data.limit() : 0);
        return limit <= 0 && !value.propertiesOffloaded ? 0 : limit + 1;
    }

    /**
     * Writes exactly valueSize(value) bytes at the cursor position: nothing for an empty value
     * without offloaded properties, otherwise the version byte and then the data bytes from the
     * start of the buffer's backing array.
     */
    static void writeValue(PageCursor cursor, DenseValue value) {
        int limit = (value.data != null ? value.data.limit() : 0);
        if (limit > 0 || value.propertiesOffloaded) {
            byte versionByte = value.version.versionByte;
            if (value.propertiesOffloaded) {
                assert (versionByte & PROPERTIES_OFFLOADED_MASK) == 0;
                versionByte |= PROPERTIES_OFFLOADED_MASK;
            }
            cursor.putByte(versionByte);
            if (value.data != null) {
                cursor.putBytes(value.data.array(), value.data.arrayOffset(), limit);
            }
        }
    }

    /**
     * valueSize includes the version byte, so 11 gives 10 data bytes. Any failure is reported
     * through setCursorException and returns early, leaving into only partly reset.
     */
    static void readValue(
            PageCursor cursor, DenseValue into, int valueSize, BlockLayoutVersion blockLayoutVersion) {
        int dataSize = valueSize > 0 ? valueSize - 1 : 0;
        // 511 is the same cap that DenseValue.ensureCapacity applies, so a larger size could not
        // fit the buffer.
        if (dataSize > 511) {
            cursor.setCursorException("Value unreasonably large");
            return;
        }
        // Capacity is ensured before clearing, so data has room for dataSize bytes even if it was
        // null or smaller before.
        into.ensureCapacity(dataSize);
        into.data.clear();
        // Stays UNKNOWN when valueSize is 0, which is how an empty value reads back.
        into.version = BlockFormatVersion.UNKNOWN;
        if (valueSize > 0) {
            byte versionByte = cursor.getByte();

            into.version = blockLayoutVersion.versionOrUnknown(versionByte);
            if (!blockLayoutVersion.validVersion(into.version)) {
                cursor.setCursorException(into.version + " is not a valid version.");
                return;
            }
            // The high bit of the version byte flags offloaded properties
            into.propertiesOffloaded = (versionByte & PROPERTIES_OFFLOADED_MASK) != 0;

            cursor.getBytes(into.data.array(), 0, dataSize);
            // Setting the position and then flipping leaves limit equal to dataSize and position
            // 0, ready for readers.
            into.data.position(dataSize);
        } else {
            into.propertiesOffloaded = false;
        }
        into.data.flip();
    }

    // Orders by the outgoing bit first (set before unset), then by the incoming bit (unset before set)
    static int compareDirectionBits(int a, int b) {
        // Example: outgoing 0x1 against incoming 0x2 gives Boolean.compare(false, true) = -1, so
        // outgoing sorts first. A loop 0x3 against outgoing 0x1 ties on the outgoing bit, then the
        // incoming bits compare true against false, which gives 1, so the loop sorts after.
        boolean aOut = (a & DIRECTION_BIT_OUTGOING) != 0;
        boolean bOut = (b & DIRECTION_BIT_OUTGOING) != 0;
        int out = Boolean.compare(bOut, aOut);
        if (out != 0) return out;

        boolean aIn = (a & DIRECTION_BIT_INCOMING) != 0;
        boolean bIn = (b & DIRECTION_BIT_INCOMING) != 0;
        return Boolean.compare(aIn, bIn);
    }

    /**
     * Submits one task per batch to a pool of one thread per processor. Each task returns its own
     * update list, and only this calling thread applies updates to blockDegreeUpdater, in
     * submission order. Closing the executor at the end of the try block waits for running tasks.
     */
    static void performUpdates(
            DenseRelationshipStore denseRelationshipStore,
            CursorContext cursorContext,
            CursorContextFactory contextFactory,
            BlockDegreeUpdater blockDegreeUpdater) {
        int numThreads = Runtime.getRuntime().availableProcessors();
        try (ExecutorService executor = Executors.newFixedThreadPool(numThreads);
                ) {
            // LinkedList because finished futures are removed from the head through the iterator
            // while new ones are appended.
            List<Future<List<DegreeUpdate>>> futures = new LinkedList<>();

            denseRelationshipStore.visitAllDenseNodesBatched(
                    cursorContext,
                    DENSE_NODE_BATCH_SIZE,
                    denseNodeBatch -> {
                        futures.add(executor.submit(
                                () -> {
                                    // Each task owns its tracker and creates its own cursor
                                    // context, because it runs on a pool thread and not on the
                                    // thread that owns cursorContext.
                                    DegreeTracker degreeTracker = new DegreeTracker();
                                    try (var taskCursorContext = contextFactory.create("visit relationships")) {
                                        for (long denseNode : denseNodeBatch) {
                                            denseRelationshipStore.visitAllRelationships(
                                                    denseNode,
                                                    taskCursorContext,
                                                    (relationshipId,
                                                            originNodeId,
                                                            typeId,
                                                            neighbourNodeId,
                                                            direction,
                                                            properties,
                                                            propertiesOffloaded,
                                                            keyByteSize,
                                                            valueByteSize) -> {
                                                        degreeTracker.checkAndUpdate(originNodeId, typeId, direction);
                                                        return false;
                                                    });
                                        }
                                    }

                                    return degreeTracker.getUpdates();
                                }));

                        // Applies only the finished futures at the front and stops at the first
                        // unfinished one. This keeps submission order and stops the list from
                        // growing without bound while the visit goes on.
                        for (var iterator = futures.iterator(); iterator.hasNext(); ) {
                            Future<List<DegreeUpdate>> future = iterator.next();
                            if (future.isDone()) {
                                applyUpdates(blockDegreeUpdater, future);
                                iterator.remove();
                            } else {
                                break;
                            }
                        }

                        return DENSE_NODE_BATCH_SIZE;
                    });
            // Blocks on each remaining future in order; a task failure surfaces as a
            // RuntimeException carrying the task's cause.
            futures.forEach(future -> applyUpdates(blockDegreeUpdater, future));
        }
    }

    /**
     * Recomputes degrees for one node, relationship type and direction on the calling thread. LOOP
     * reads outgoing relationships and passes the node itself where the other cases pass -1, with
     * the following flag false instead of true.
     */
    static void performUpdates(
            DenseRelationshipStore denseRelationshipStore,
            long denseNode,
            int relationshipType,
            RelationshipDirection direction,
            CursorContext cursorContext,
            BlockDegreeUpdater blockDegreeUpdater,
            MemoryTracker memoryTracker)
            throws IOException {
        DegreeTracker degreeTracker = new DegreeTracker();
        try (var cursor = denseRelationshipStore.allocateCursor(cursorContext, memoryTracker)) {
            switch (direction) {
                case OUTGOING -> denseRelationshipStore.getRelationships(
                        cursor, denseNode, relationshipType, Direction.OUTGOING, -1, true, false);
                case INCOMING -> denseRelationshipStore.getRelationships(
                        cursor, denseNode, relationshipType, Direction.INCOMING, -1, true, false);
                case LOOP -> denseRelationshipStore.getRelationships(
                        cursor, denseNode, relationshipType, Direction.OUTGOING, denseNode, false, false);
            }
            // Rows with the same origin, type and direction that come one after another add up
            // into one run in the tracker.
            while (cursor.next()) {
                degreeTracker.checkAndUpdate(cursor.originNodeId(), cursor.type(), cursor.direction());
            }
        }
        applyUpdates(blockDegreeUpdater, degreeTracker.getUpdates());
    }

    /**
     * Keeps the thread's interrupt flag set before wrapping the InterruptedException, and unwraps
     * ExecutionException so the task's own exception is the cause.
     */
    private static void applyUpdates(
            BlockDegreeUpdater blockDegreeUpdater, Future<List<DegreeUpdate>> future) {
        try {
            applyUpdates(blockDegreeUpdater, future.get());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Calls increment once per run, passing the whole run length as the delta.
     */
    private static void applyUpdates(BlockDegreeUpdater blockDegreeUpdater, List<DegreeUpdate> list) {
        for (var update : list) {
            blockDegreeUpdater.increment(update.nodeId, update.typeId, update.direction, update.delta);
        }
    }

    /**
     * Builds fresh stats with a tree size of 0, and uses a new visitor for each node so that the
     * per-node counters start at zero. Types are counted as runs. For example, relationships of
     * types 1, 1, 2 register a run of 2 when type 2 arrives and a run of 1 at node end, which
     * gives 2 types and 3 relationships. A type that comes back after another type counts again.
     */
    static DenseStoreStats gatherStatsForBatch(
            DenseRelationshipStore denseRelationshipStore, long[] nodeIds, ProgressListener progressListener) {
        DenseStoreStats stats = new DenseStoreStats(0);
        try (var progressReporter = progressListener.threadLocalReporter()) {
            for (long nodeId : nodeIds) {
                denseRelationshipStore.visitAllRelationships(
                        nodeId, CursorContext.NULL_CONTEXT, new DenseRelationshipStore.DenseRelationshipVisitor() {
                            // Starts at -1 so the first relationship always opens a new type run.
                            private int prevType = -1;
                            private int numRelationshipsOfThisType;
                            private int numTypes;
                            private int numRelationships;

                            @Override
                            public boolean visit(
                                    long relationshipId,
                                    long originNodeId,
                                    int type,
                                    long neighbourNodeId,
                                    RelationshipDirection direction,
                                    BlockByteBuffer properties,
                                    boolean propertiesOffloaded,
                                    int effectiveKeySize,
                                    int effectiveValueSize) {
                                if (type != prevType) {
                                    numTypes++;
                                    // Skips registering on the first relationship of a node, when
                                    // no run exists yet.
                                    if (numRelationshipsOfThisType > 0) {
                                        stats.relationshipsPerNodeAndType.register(numRelationshipsOfThisType);
                                        numRelationshipsOfThisType = 0;
                                    }
                                    prevType = type;
                                }
                                numRelationshipsOfThisType++;
                                numRelationships++;
                                stats.effectiveValueByteSize += effectiveValueSize;
                                stats.effectiveKeyByteSize += effectiveKeySize;
                                stats.numberOfRelationships++;
                                return false;
                            }

                            // Flushes the last type run and records the node's totals; progress
                            // advances by one per node.
                            @Override
                            public boolean visitNodeAfter(long id) {
                                stats.numberOfNodes++;
                                if (numRelationshipsOfThisType > 0) {
                                    stats.relationshipsPerNodeAndType.register(numRelationshipsOfThisType);
                                    numRelationshipsOfThisType = 0;
                                }
                                stats.relationshipTypesPerNode.register(numTypes);
                                stats.relationshipsPerNode.register(numRelationships);
                                progressReporter.add(1);
                                return false;
                            }
                        });
            }
        }
        return stats;
    }

    /**
     * Runs gatherStatsForBatch on batches of 100 node ids in a fixed pool. The queue holds twice
     * the thread count, and with CallerRunsPolicy a full queue makes the visiting thread run the
     * batch itself, which slows down producing batches. Results are merged in submission order
     * once the visit ends. A batch failure is rethrown with its cause, and any other exception is
     * wrapped.
     */
    static DenseStoreStats gatherStats(
            DenseRelationshipStore denseRelationshipStore,
            ProgressMonitorFactory progressMonitor,
            int numberOfThreads,
            long numDenseNodes,
            long sizeInBytes,
            String storeSimpleName) {
        final int batchSize = 100;
        DenseStoreStats totalStats = new DenseStoreStats(sizeInBytes);
        final AtomicLong count = new AtomicLong();
        try (var progressListener =
                progressMonitor.singlePart("Collecting dense relationship store stats", numDenseNodes)) {
            try (ThreadPoolExecutor executor = new ThreadPoolExecutor(
                    numberOfThreads,
                    numberOfThreads,
                    10,
                    TimeUnit.MINUTES,
                    new ArrayBlockingQueue<>(numberOfThreads * 2),
                    new NamedThreadFactory(storeSimpleName + "-gatherStats"),
                    new ThreadPoolExecutor.CallerRunsPolicy())) {
                List<Future<DenseStoreStats>> batchFutures = new ArrayList<>();
                denseRelationshipStore.visitAllDenseNodesBatched(
                        CursorContext.NULL_CONTEXT,
                        batchSize,
                        nodeIds -> {
                            batchFutures.add(
                                    executor.submit(() -> gatherStatsForBatch(denseRelationshipStore, nodeIds, progressListener)));
                            count.addAndGet(nodeIds.length);
                            return batchSize;
                        });
                for (Future<DenseStoreStats> batchFuture : batchFutures) {
                    totalStats.addFrom(batchFuture.get());
                }
            }
            return totalStats;
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Run-length counter over (node, type, direction). The starting values -1, -1, LOOP with delta
     * 0 make the first call queue nothing. For example, (5,1,OUT), (5,1,OUT), (5,2,IN) queues
     * (5,1,OUT,2) at the key change, and getUpdates then adds (5,2,IN,1). Keys that repeat but not
     * one after another give separate entries.
     */
    private static final class DegreeTracker {
        private final List<DegreeUpdate> updates = new ArrayList<>();
        private long nodeId = -1;
        private int typeId = -1;
        private RelationshipDirection direction = RelationshipDirection.LOOP;
        private long delta;

        void checkAndUpdate(long nodeId, int typeId, RelationshipDirection direction) {
            if (this.nodeId != nodeId || this.typeId != typeId || this.direction != direction) {
                queueUpdate();
                this.nodeId = nodeId;
                this.typeId = typeId;
                this.direction = direction;
            }
            delta++;
        }

        /**
         * Skips empty runs, so a key change with no counted rows adds no entry.
         */
        private void queueUpdate() {
            if (delta > 0) {
                updates.add(new DegreeUpdate(this.nodeId, this.typeId, this.direction, this.delta));
                delta = 0;
            }
        }

        /**
         * Flushes the pending run first; a second call adds nothing because delta was reset to 0.
         */
        List<DegreeUpdate> getUpdates() {
            queueUpdate();
            return updates;
        }
    }

    record DegreeUpdate(long nodeId, int typeId, RelationshipDirection direction, long delta) {}
}
