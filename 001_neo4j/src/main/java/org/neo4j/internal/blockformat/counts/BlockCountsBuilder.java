/*
 * Builds the initial counts store by scanning every node once and turning labels and relationships
 * into label counts and (start label, type, end label) relationship counts. createCountsData walks
 * each node's relationships, batching runs of the same type before handing them to CountsData,
 * which keeps every count in fixed-size AtomicLongArray slots addressed by token id. The slot one
 * past the real tokens holds the "any" total. initialize then replays all positive slots into a
 * CountsUpdater through a CountsVisitor. CountsData can also merge other instances and clear
 * single slots.
 */
package org.neo4j.internal.blockformat.counts;

import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.LongUnaryOperator;

import org.neo4j.counts.CountsUpdater;
import org.neo4j.counts.CountsVisitor;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.blockformat.BlockCachedStoreCursors;
import org.neo4j.internal.blockformat.BlockCursorFactory;
import org.neo4j.internal.blockformat.BlockRelationshipTraversalCursor;
import org.neo4j.internal.blockformat.CursorAccessPatternTracer;
import org.neo4j.internal.blockformat.InternalErrorTracer;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.counts.CountsBuilder;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.logging.InternalLog;
import org.neo4j.logging.InternalLogProvider;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.LogMetadataProvider;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageNodeCursor;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class BlockCountsBuilder implements CountsBuilder {

    // Token id standing for any label or any relationship type
    private static final int TYPE_WILDCARD = -1;

    /**
     * Supplies the token high ids that size the count arrays, and the stores scanned for nodes and
     * relationships.
     */
    private final Stores stores;
    private final LogMetadataProvider logMetadataProvider;
    private final ProgressMonitorFactory progressMonitor;
    private final InternalLog log;

    /**
     * Only stores references and a log; no scanning happens until initialize or createCountsData
     * is called.
     */
    public BlockCountsBuilder(
            Stores stores, LogMetadataProvider logMetadataProvider, ProgressMonitorFactory progressMonitor, InternalLogProvider logProvider) {
        this.stores = stores;
        this.logMetadataProvider = logMetadataProvider;
        this.progressMonitor = progressMonitor;
        log = logProvider.getLog(getClass());
    }

    /**
     * Closes the given progress listener along with the cursors, so callers must not reuse it
     * afterwards.
     */
    public static CountsData createCountsData(Stores stores, CursorContext cursorContext, MemoryTracker memoryTracker, ProgressListener progress) {
        BlockCursorFactory cursorFactory = new BlockCursorFactory(stores, InternalErrorTracer.NO_TRACER, CursorAccessPatternTracer.NO_TRACING);
        try (StoreCursors storeCursors = new BlockCachedStoreCursors(stores, cursorContext)) {
            try (StorageNodeCursor nodeCursor = cursorFactory.allocateNodeCursor(cursorContext, storeCursors, memoryTracker);
                    BlockRelationshipTraversalCursor relCursor = cursorFactory.allocateRelationshipTraversalCursor(
                            cursorContext, storeCursors, memoryTracker);
                    progress) {
                // The high ids fix the array sizes for the whole scan, and one extra slot is
                // reserved for the any-token total.
                int highLabelId = stores.labelTokenStore.getHighId();
                int highRelationshipTypeId = stores.relationshipTypeTokenStore.getHighId();
                CountsData countsData = new CountsData(highLabelId, highRelationshipTypeId);
                nodeCursor.scan();
                while (nodeCursor.next()) {
                    int[] nodeLabels = nodeCursor.labels();
                    // Adds one to the all-nodes total and one to every label the node carries.
                    countsData.addNodeCount(nodeLabels, 1);
                    long out = 0, in = 0;
                    // Starting at the wildcard with zero counts makes the first type change flush
                    // nothing, because addRelationshipCounts ignores zero counts and
                    // RelationshipCountsData.add asserts the type is not the wildcard.
                    int currentType = TYPE_WILDCARD;
                    nodeCursor.relationships(relCursor, RelationshipSelection.ALL_RELATIONSHIPS);
                    while (relCursor.next()) {
                        int type = relCursor.type();
                        // Counts are flushed when the type changes. If a type shows up again
                        // later, it is flushed again, which is still correct because all additions
                        // are sums.
                        if (type != currentType) {
                            addRelationshipCounts(countsData, nodeLabels, currentType, out, in);
                            currentType = type;
                            out = 0;
                            in = 0;
                        }
                        // Both checks run independently, so a direction that matches both OUTGOING
                        // and INCOMING adds to both counters.
                        if (relCursor.currentDirection().matches(Direction.OUTGOING)) {
                            out++;
                        }
                        if (relCursor.currentDirection().matches(Direction.INCOMING)) {
                            in++;
                        }
                    }
                    // Flushes the last run of types; a node with no relationships still has
                    // currentType at the wildcard and zero counts, so nothing is added.
                    addRelationshipCounts(countsData, nodeLabels, currentType, out, in);

                    progress.add(1);
                }
                return countsData;
            }
        }
    }

    /**
     * Outgoing relationships are recorded on the start side, which also feeds the type-level
     * totals, and incoming ones on the end side only, so each relationship adds to the type totals
     * once, from its start node. Example: out=3, in=0 for type 1 adds 3 under start labels and
     * type totals, and nothing under end labels.
     */
    private static void addRelationshipCounts(CountsData countsData, int[] nodeLabels, int type, long out, long in) {
        if (out > 0) {
            countsData.addRelationshipCount(nodeLabels, type, null, out);
        }
        if (in > 0) {
            countsData.addRelationshipCount(null, type, nodeLabels, in);
        }
    }

    @Override
    public void initialize(CountsUpdater updater, CursorContext cursorContext, MemoryTracker memoryTracker) {
        // A transaction id above 1 means data existed, so a missing store is logged as a rebuild;
        // the counts are built the same way in both cases.
        boolean rebuild = logMetadataProvider.getHighestGapFreeClosedTransactionId() > 1L;
        if (rebuild) {
            log.warn("Missing counts store, rebuilding it.");
        }
        // Progress is measured in nodes scanned, one per node, against the high id of
        // stores.x1Store.
        ProgressListener.WithProgressGetter progressListener = progressMonitor.singlePart("Building counts store", stores.x1Store.getHighId());
        CountsData countsData = createCountsData(stores, cursorContext, memoryTracker, progressListener);
        // visit emits only positive slots, so slots that were never touched or were cleared never
        // reach the updater.
        countsData.visit(new CountsVisitor() {
            @Override
            public void visitNodeCount(int labelId, long count) {
                updater.incrementNodeCount(labelId, count);
            }

            @Override
            public void visitRelationshipCount(int startLabelId, int typeId, int endLabelId, long count) {
                updater.incrementRelationshipCount(startLabelId, typeId, endLabelId, count);
            }
        });
        if (rebuild) {
            log.warn("Counts store rebuild completed.");
        }
    }

    @Override
    public long lastCommittedTxId() {
        return logMetadataProvider.getHighestGapFreeClosedTransactionId();
    }

    /**
     * All slots are atomic, so several threads can add to the same instance at once. A negative
     * slot is never emitted by visit.
     */
    public static class CountsData {
        private final AtomicLongArray labelCounts;
        private final RelationshipCountsData relationshipCounts;

        /**
         * Also serves as the index of the any-label slot in labelCounts.
         */
        private final int highLabelId;

        public CountsData(int highLabelId, int highRelationshipTypeId) {
            this.highLabelId = highLabelId;
            labelCounts = new AtomicLongArray(highLabelId + 1);
            relationshipCounts = new RelationshipCountsData(highLabelId, highRelationshipTypeId);
        }

        /**
         * Turns a slot index back into a token id; the highest index is the any-label total.
         */
        private int labelId(int label) {
            return label == highLabelId ? TYPE_WILDCARD : label;
        }

        /**
         * Example: with highLabelId 4, the wildcard maps to slot 4 and label 2 maps to slot 2.
         */
        private int labelIndex(int label) {
            return label == TYPE_WILDCARD ? highLabelId : label;
        }

        /**
         * Every call also increments the any-label total, so a node with labels {1,3} adds to
         * slots 1, 3 and the wildcard slot.
         */
        public void addNodeCount(int[] labelIds, long count) {
            addNodeCount(TYPE_WILDCARD, count);
            for (int labelId : labelIds) {
                addNodeCount(labelId, count);
            }
        }

        private void addNodeCount(int labelId, long count) {
            labelCounts.addAndGet(labelIndex(labelId), count);
        }

        /**
         * @param startLabelIds If non-null, registers the type-level counts and the counts per start label.
         * @param endLabelIds If non-null, registers the counts per end label.
         */
        public void addRelationshipCount(int[] startLabelIds, int type, int[] endLabelIds, long count) {
            relationshipCounts.add(startLabelIds, type, endLabelIds, count);
        }

        /**
         * Swaps in Long.MIN_VALUE with a CAS retry loop and returns the count it replaced. The
         * slot stays negative under any later additions smaller than Long.MAX_VALUE in total, so
         * visit keeps skipping it.
         */
        public long clearLabelCount(int labelId) {
            int index = labelIndex(labelId);
            while (true) {
                long count = labelCounts.get(index);
                if (labelCounts.compareAndSet(index, count, Long.MIN_VALUE)) {
                    return count;
                }
            }
        }

        /** @return prior value */
        public long clearRelationshipCount(int startLabelId, int typeId, int endLabelId) {
            // Like clearLabelCount, this leaves the slot at Long.MIN_VALUE so visit skips it from
            // then on; both labels cannot be specific at once.
            return relationshipCounts.getAndUpdateSpecific(startLabelId, typeId, endLabelId, c -> Long.MIN_VALUE);
        }

        public void visit(CountsVisitor visitor) {
            for (int i = 0; i < labelCounts.length(); i++) {
                long count = labelCounts.get(i);
                if (count > 0) {
                    visitor.visitNodeCount(labelId(i), count);
                }
            }

            relationshipCounts.visit(visitor);
        }

        /**
         * Only positive counts of the other instance are added, through the same slot routing, so
         * cleared slots there are not carried over.
         */
        public void mergeFrom(CountsData other) {
            other.visit(new CountsVisitor() {
                @Override
                public void visitNodeCount(int labelId, long count) {
                    addNodeCount(labelId, count);
                }

                @Override
                public void visitRelationshipCount(int startLabelId, int typeId, int endLabelId, long count) {
                    relationshipCounts.addSpecific(startLabelId, typeId, endLabelId, count);
                }
            });
        }

        /**
         * Each slot is one long, so 8 bytes each.
         */
        public long memoryConsumption() {
            return labelCounts.length() * 8L + relationshipCounts.memoryConsumption();
        }
    }

    public static class RelationshipCountsData {
        private final int highLabelId;
        private final int highRelationshipTypeId;
        /**
         * Indexed by type, and index highRelationshipTypeId holds the total over all types.
         */
        private final AtomicLongArray forType;
        // <start-label> x <type> => count
        private final TwoDimensionalAtomicLongArray forStart;
        // <end-label> x <type> => count
        private final TwoDimensionalAtomicLongArray forEnd;

        /**
         * Each array gets one extra slot per dimension for the wildcard, giving
         * (highLabelId+1)×(highRelationshipTypeId+1) cells in forStart and forEnd.
         */
        RelationshipCountsData(int highLabelId, int highRelationshipTypeId) {
            this.highLabelId = highLabelId;
            this.highRelationshipTypeId = highRelationshipTypeId;
            forType = new AtomicLongArray(highRelationshipTypeId + 1);
            forStart = new TwoDimensionalAtomicLongArray(highLabelId + 1, highRelationshipTypeId + 1);
            forEnd = new TwoDimensionalAtomicLongArray(highLabelId + 1, highRelationshipTypeId + 1);
        }

        /**
         * The overall and per-type totals are added only on the start side, so a relationship
         * recorded from both ends is still counted once there. Example: start labels {2,5}, type
         * 1, count 3 adds 3 to forType for any and for 1, and to forStart at (2,any), (2,1),
         * (5,any) and (5,1).
         */
        void add(int[] startLabelIds, int typeId, int[] endLabelIds, long count) {
            assert startLabelIds != null || endLabelIds != null;
            assert typeId != TYPE_WILDCARD;
            if (startLabelIds != null) {
                // (*, *)
                addSpecific(TYPE_WILDCARD, TYPE_WILDCARD, TYPE_WILDCARD, count);
                // (*, <type>)
                addSpecific(TYPE_WILDCARD, typeId, TYPE_WILDCARD, count);

                for (int startLabelId : startLabelIds) {
                    // (<label>, *)
                    addSpecific(startLabelId, TYPE_WILDCARD, TYPE_WILDCARD, count);
                    // (<label>, <type>)
                    addSpecific(startLabelId, typeId, TYPE_WILDCARD, count);
                }
            }
            if (endLabelIds != null) {
                for (int endLabelId : endLabelIds) {
                    // (*, <label>)
                    addSpecific(TYPE_WILDCARD, TYPE_WILDCARD, endLabelId, count);
                    // (<type>, <label>)
                    addSpecific(TYPE_WILDCARD, typeId, endLabelId, count);
                }
            }
        }

        /**
         * Routes by which label is specific: neither goes to forType, a start label goes to
         * forStart, and an end label goes to forEnd. A key with both labels set has no slot, which
         * the assertion rejects.
         */
        private long getAndUpdateSpecific(int startLabelId, int typeId, int endLabelId, LongUnaryOperator modifier) {
            assert startLabelId == TYPE_WILDCARD || endLabelId == TYPE_WILDCARD;
            if (startLabelId == TYPE_WILDCARD && endLabelId == TYPE_WILDCARD) {
                return forType.getAndUpdate(relationshipTypeIndex(typeId), modifier);
            } else if (startLabelId != TYPE_WILDCARD) {
                return forStart.getAndUpdate(labelIndex(startLabelId), relationshipTypeIndex(typeId), modifier);
            } else {
                return forEnd.getAndUpdate(labelIndex(endLabelId), relationshipTypeIndex(typeId), modifier);
            }
        }

        /**
         * Uses the same routing as getAndUpdateSpecific, but adds atomically instead of applying
         * an operator.
         */
        private void addSpecific(int startLabelId, int typeId, int endLabelId, long count) {
            assert startLabelId == TYPE_WILDCARD || endLabelId == TYPE_WILDCARD;
            if (startLabelId == TYPE_WILDCARD && endLabelId == TYPE_WILDCARD) {
                forType.addAndGet(relationshipTypeIndex(typeId), count);
            } else if (startLabelId != TYPE_WILDCARD) {
                forStart.addAndGet(labelIndex(startLabelId), relationshipTypeIndex(typeId), count);
            } else {
                forEnd.addAndGet(labelIndex(endLabelId), relationshipTypeIndex(typeId), count);
            }
        }

        /**
         * Emits type totals first, then the start-label rows, then the end-label rows, mapping
         * each index back to a token so the last index reports as the wildcard.
         */
        void visit(CountsVisitor visitor) {
            for (int i = 0; i < forType.length(); i++) {
                long count = forType.get(i);
                if (count > 0) {
                    visitor.visitRelationshipCount(TYPE_WILDCARD, token(i, highRelationshipTypeId), TYPE_WILDCARD, count);
                }
            }
            for (int l = 0; l <= highLabelId; l++) {
                for (int t = 0; t <= highRelationshipTypeId; t++) {
                    long count = forStart.get(l, t);
                    if (count > 0) {
                        visitor.visitRelationshipCount(token(l, highLabelId), token(t, highRelationshipTypeId), TYPE_WILDCARD, count);
                    }
                }
            }
            for (int l = 0; l <= highLabelId; l++) {
                for (int t = 0; t <= highRelationshipTypeId; t++) {
                    long count = forEnd.get(l, t);
                    if (count > 0) {
                        visitor.visitRelationshipCount(TYPE_WILDCARD, token(t, highRelationshipTypeId), token(l, highLabelId), count);
                    }
                }
            }
        }

        private int relationshipTypeIndex(int typeId) {
            return index(typeId, highRelationshipTypeId);
        }

        private int labelIndex(int startLabelId) {
            return index(startLabelId, highLabelId);
        }

        /**
         * Wildcard tokens map to the spare last slot and real tokens map to themselves; token() is
         * the inverse.
         */
        private int index(int tokenId, int highTokenId) {
            return tokenId == TYPE_WILDCARD ? highTokenId : tokenId;
        }

        private int token(int index, int highTokenId) {
            return index == highTokenId ? TYPE_WILDCARD : index;
        }

        public long memoryConsumption() {
            // Counts one long per slot across the three arrays, widened to long before
            // multiplying.
            return (long) forType.length() * Long.BYTES + (long) forStart.length() * Long.BYTES + (long) forEnd.length() * Long.BYTES;
        }
    }

    /**
     * Row-major layout in one flat atomic array. Example: with lengthY 4, cell (2,1) is at index
     * 2*4+1 = 9.
     */
    private static class TwoDimensionalAtomicLongArray {
        private final int lengthY;
        private final AtomicLongArray array;

        TwoDimensionalAtomicLongArray(int lengthX, int lengthY) {
            this.lengthY = lengthY;
            this.array = new AtomicLongArray(lengthX * lengthY);
        }

        long getAndUpdate(int x, int y, LongUnaryOperator modifier) {
            return array.getAndUpdate(oneDimensionalIndex(x, y), modifier);
        }

        long addAndGet(int x, int y, long delta) {
            return array.addAndGet(oneDimensionalIndex(x, y), delta);
        }

        long get(int x, int y) {
            return array.get(oneDimensionalIndex(x, y));
        }

        int length() {
            return array.length();
        }

        private int oneDimensionalIndex(int x, int y) {
            return x * lengthY + y;
        }
    }
}
