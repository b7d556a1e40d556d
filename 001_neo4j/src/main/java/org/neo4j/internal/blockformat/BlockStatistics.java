/*
 * Walks every X1 id of the block-format stores, reads each in-use X1 record with its dynamic XD
 * record, labels, properties and sparse relationships, and prints a text report of record usage,
 * waste and size histograms. Id ranges are split into chunks that run on a fixed thread pool. Each
 * chunk fills its own Stats using its own cursors and record, and the partial Stats are merged on
 * the calling thread afterwards, so no Stats instance is written by two threads. Per-record work
 * is done by a StatisticsVisitor created for each in-use record, with node and relationship
 * variants that share the XD and property helpers. print gathers node stats first, then
 * relationship stats, then dense-store stats, because the dense pass is given the relationship
 * pass's count of nodes with dense relationships.
 */
package org.neo4j.internal.blockformat;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.neo4j.common.EntityType;
import org.neo4j.internal.blockformat.dense.DenseStoreStats;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.ByteUnit;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipDirection;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.util.SimpleHistogram;

/**
 * This class is used to collect statistics about used blocks.
 */
public class BlockStatistics {

    /**
     * Shared by all worker tasks; each task opens its own cursors over these stores instead of
     * sharing any.
     */
    private final Stores stores;
    /**
     * Passed to ensureXdLoaded when visitors load dynamic records. The visitors are inner classes
     * so that they can reach this field.
     */
    private final MemoryTracker memoryTracker;

    public BlockStatistics(Stores stores, MemoryTracker memoryTracker) {
        this.stores = stores;
        this.memoryTracker = memoryTracker;
    }

    /**
     * Gathers everything before printing anything, so the progress output written to out finishes
     * before the report begins. The dense pass needs relationshipStats.numHasDense, so the
     * relationship pass must run first. The dense pass is also given one thread per available
     * processor.
     */
    public void print(PrintStream out) {
        ProgressMonitorFactory progressMonitor = ProgressMonitorFactory.textual(out, false, 20, 1, 1);
        Stats nodeStats = gatherNodeStats(progressMonitor);
        Stats relationshipStats = gatherRelationshipStats(progressMonitor);
        DenseStoreStats denseStats = stores.denseStore.gatherStats(
                progressMonitor, Runtime.getRuntime().availableProcessors(), relationshipStats.numHasDense);
        long numVectorStores = stores.vectorStores.numVectorStores();

        printHeadLine(out, "Token stats");
        out.printf("  Number of label tokens: %d%n", stores.labelTokenStore.getHighId());
        out.printf("  Number of property key tokens: %d%n", stores.propertyKeyTokenStore.getHighId());
        out.printf("  Number of relationship type tokens: %d%n", stores.relationshipTypeTokenStore.getHighId());

        printHeadLine(out, "Vector stats");
        out.printf("  Number of vector stores: %d%n", numVectorStores);

        printHeadLine(out, "Node stats");
        printStats(nodeStats, out);

        printHeadLine(out, "Relationship stats");
        printStats(relationshipStats, out);
        out.printf(
                "  Number of mapped relationship ids: %d%n",
                stores.relationshipIdMapStore.getHighId());

        printHeadLine(out, "Dense relationship store stats");
        out.printf("  Total dense store file size: %s%n", ByteUnit.bytesToString(denseStats.totalTreeByteSize()));
        out.printf("  Effective dense store data size: %s%n", ByteUnit.bytesToString(denseStats.effectiveByteSize()));
        // Key and value shares of the effective dense size. Both print 0.00 when the effective
        // size is zero, because percent goes through zeroSafeDiv.
        out.printf(
                "  Relative relationship/properties data size: %.2f%%/%.2f%%%n",
                percent(denseStats.effectiveKeyByteSize(), denseStats.effectiveByteSize()),
                percent(denseStats.effectiveValueByteSize(), denseStats.effectiveByteSize()));
        out.printf("  Number of dense nodes: %d%n", denseStats.numberOfNodes());
        out.printf(
                "  Avg effective size per dense node: %.2f%n",
                zeroSafeDiv(denseStats.effectiveByteSize(), denseStats.numberOfNodes()));
        out.printf(
                "  Avg effective size per relationship: %.2f%n",
                zeroSafeDiv(denseStats.effectiveByteSize(), denseStats.numberOfRelationships()));
        out.printf(
                "  Avg total size per dense node: %.2f%n",
                zeroSafeDiv(denseStats.totalTreeByteSize(), denseStats.numberOfNodes()));
        // printHistogram skips histograms that have no samples, so a section can print fewer lines
        // than are listed here.
        printHistogram(denseStats.relationshipsPerNode(), "Number of dense relationships per node", out);
        printHistogram(
                denseStats.relationshipsPerNodeAndType(), "Number of dense relationships per node and type", out);
        printHistogram(denseStats.relationshipTypesPerNode(), "Number of dense relationship types per node", out);
    }

    private void printHeadLine(PrintStream out, String description) {
        out.printf("%n===========================%n%s%n===========================%n%n", description);
    }

    /**
     * Covers ids from 0 up to, but not including, the X1 store's high id.
     */
    public Stats gatherNodeStats(ProgressMonitorFactory progressMonitor) {
        return gatherNodeStats(0, stores.x1Store.getHighId(), progressMonitor);
    }

    /**
     * The range is half-open: fromNodeId is included and toNodeId is not. Records are read through
     * the X1 node accessor. The dynamic node store only sizes the Stats and supplies the high id
     * used for the unused XD count.
     */
    public Stats gatherNodeStats(long fromNodeId, long toNodeId, ProgressMonitorFactory progressMonitor) {
        return collectStoreStatsInParallel(
                stores.dynamicNodeStore,
                this::collectNodeStoreStats,
                "Collecting node store stats",
                progressMonitor,
                fromNodeId,
                toNodeId);
    }

    /**
     * Iterates the same X1 id space as the node pass, bounded by the X1 high id, but reads through
     * the relationships accessor.
     */
    public Stats gatherRelationshipStats(ProgressMonitorFactory progressMonitor) {
        return gatherRelationshipStats(0, stores.x1Store.getHighId(), progressMonitor);
    }

    public Stats gatherRelationshipStats(long fromNodeId, long toNodeId, ProgressMonitorFactory progressMonitor) {
        return collectStoreStatsInParallel(
                stores.dynamicRelationshipStore,
                this::collectRelationshipsStoreStats,
                "Collecting relationship store stats",
                progressMonitor,
                fromNodeId,
                toNodeId);
    }

    /**
     * Runs on a worker thread for one chunk. The visitor factory is bound here, so the parallel
     * driver does not depend on the entity type.
     */
    private Stats collectNodeStoreStats(long fromId, long toId, ProgressListener progress) {
        return collectStoreStats(
                stores.dynamicNodeStore, stores.x1Store.node, fromId, toId, NodeStatisticsVisitor::new, progress);
    }

    private Stats collectRelationshipsStoreStats(long fromRelId, long toRelId, ProgressListener progress) {
        return collectStoreStats(
                stores.dynamicRelationshipStore,
                stores.x1Store.relationships,
                fromRelId,
                toRelId,
                RelationshipsStatisticsVisitor::new,
                progress);
    }

    /**
     * Splits [fromNodeId, toNodeId) into contiguous chunks, runs collector on each chunk in
     * parallel, and merges the results into the first chunk's Stats. One progress part covers all
     * ids, and each task reports to it through its own thread-local reporter.
     */
    private Stats collectStoreStatsInParallel(
            DynamicStore dynamicStore,
            Collector collector,
            String progressDescription,
            ProgressMonitorFactory progressMonitor,
            long fromNodeId,
            long toNodeId) {
        long numberOfIds = toNodeId - fromNodeId;
        try (var progress = progressMonitor.singlePart(progressDescription, numberOfIds);
                ) {
            Collection<Callable<Stats>> tasks = new ArrayList<>();
            int threads = Runtime.getRuntime().availableProcessors();
            // Creating more tasks than threads lets threads that finish early pick up the
            // remaining chunks.
            int numTasks = threads * 10;
            // Each chunk holds at least 100 ids. With 8 processors there are 80 tasks. For
            // 1,000,000 ids, ceilDiv gives 12,500 ids per chunk. For 1,000 ids, ceilDiv gives 13,
            // which is raised to 100, so the loop stops after 10 chunks when prevToId reaches
            // toNodeId.
            long idsPerTask = Math.max(100, Math.ceilDiv(numberOfIds, numTasks));
            long prevToId = fromNodeId;
            // Stops early once the range is covered. The last chunk is clipped to toNodeId, so
            // chunks never overlap and no id is visited twice.
            for (int i = 0; i < numTasks && prevToId < toNodeId; i++) {
                long fromId = prevToId;
                long toId = Long.min(fromId + idsPerTask, toNodeId);
                // fromId and toId are fresh effectively-final locals on each iteration, which is
                // what lets the lambda capture them. The progress part is shared by all tasks.
                tasks.add(() -> collector.collect(fromId, toId, progress));
                prevToId = toId;
            }
            // Results arrive in task order, one Stats per chunk.
            Iterator<Stats> stats = runTasksInParallel(tasks, threads).iterator();
            // An empty or inverted range creates no tasks, so an empty Stats is returned with its
            // unused counts left at zero.
            if (!stats.hasNext()) {
                return new Stats(dynamicStore.recordUnitSize, dynamicStore.maxUnitsPerRecord);
            }
            // Merging changes the first chunk's Stats in place. Every task has already finished at
            // this point, so no worker is still writing to it.
            Stats all = stats.next();
            stats.forEachRemaining(all::addFrom);
            // Unused record counts are derived from the whole id range once all partial stats are merged
            all.unusedX1Records = numberOfIds - all.usedX1Records;
            // The unused XD count is based on the dynamic store's whole high id, not on the id
            // range that was scanned.
            all.unusedXDRecords = dynamicStore.getHighId() - all.usedXDRecords;
            return all;
        }
    }

    /**
     * Scans ids [fromId, toId) one after another on the current thread. A single X1Record is
     * reused for every id, and dataCreator builds a new visitor for each in-use record.
     */
    private Stats collectStoreStats(
            DynamicStore dynamicStore,
            SharedStore.Accessor accessor,
            long fromId,
            long toId,
            Function<X1Record, StatisticsVisitor> dataCreator,
            ProgressListener globalProgress) {
        Stats stats = new Stats(dynamicStore.recordUnitSize, dynamicStore.maxIdSize());
        var x1Record = accessor.newRecord();
        // Cursors are opened per call, so each worker thread has its own, and they are closed when
        // the chunk finishes or throws.
        try (var storeCursors = new BlockCachedStoreCursors(stores, CursorContext.NULL_CONTEXT);
                var progress = globalProgress.threadLocalReporter()) {
            for (long id = fromId; id < toId; id++) {
                // Ids whose read fails, or whose record is not in use, count only toward progress
                // and add nothing to stats. The unused X1 count is derived later from the range
                // size.
                if (accessor.read(storeCursors, x1Record, id) && x1Record.inUse()) {
                    stats.usedX1Records++;
                    StatisticsVisitor visitor = dataCreator.apply(x1Record);
                    visitor.collectStatistics(stats, stores, storeCursors);
                }
                // Every id advances progress by one, used or not, so the part reaches numberOfIds
                // once all chunks finish.
                progress.add(1);
            }
        }
        return stats;
    }

    /**
     * Renders one Stats block. Entities here are the used X1 records; those that also have an XD
     * record are counted by numHasDynamic.
     */
    private static void printStats(Stats stats, PrintStream out) {
        long numEntities = stats.usedX1Records();
        long numDynamicEntities = stats.numHasDynamic();
        // Example: 1,000 used X1 records, of which 250 have an XD record, give 750 X1-only
        // entities, printed as 75.00.
        long numX1OnlyEntities = numEntities - numDynamicEntities;
        out.printf(
                "  Percentage of entities that are X1-only: %.2f%n",
                percent(numX1OnlyEntities, numEntities));
        out.printf(
                "  Number of x1 records %d, number of xd records: %d%n",
                numEntities,
                numDynamicEntities);
        // usedXDRecords is the sum of each XD record's idSize, so this is the mean idSize per
        // entity that has one. For example, XD id sizes of 1, 1 and 4 average 2.00.
        out.printf(
                "  Average num IDs per dynamic record: %.2f%n",
                zeroSafeDiv(stats.usedXDRecords(), numDynamicEntities));

        long totalOccupied = stats.occupiedBytes;
        long totalVacantInUsedRecords = stats.wastedBytes;
        printHistogram(stats.x1Occupied, "X1 occupied bytes", out);
        printHistogram(stats.x1Waste, "X1 wasted bytes", out);
        printHistogram(stats.xDOccupied, "XD occupied bytes", out);
        printHistogram(stats.xDWaste, "XD wasted bytes", out);
        out.printf(
                "  Average wasted X-record bytes per node %.2f%n",
                zeroSafeDiv(totalVacantInUsedRecords, stats.usedX1Records()));
        out.printf(
                "  Occupied/wasted bytes in used records %s/%s (%.2f%%)%n",
                ByteUnit.bytesToString(totalOccupied),
                ByteUnit.bytesToString(totalVacantInUsedRecords),
                percent(totalOccupied, totalOccupied + totalVacantInUsedRecords));
        printHistogram(stats.labelsDataSizes, "Node labels data size", out);
        printHistogram(stats.labelsCounts, "Node labels count", out);
        printHistogram(stats.propertiesDataSizes, "Properties data size", out);
        printHistogram(stats.propertiesCounts, "Properties count", out);
        printHistogram(stats.relationshipsDataSizes, "Relationships data size", out);
        printHistogram(stats.relationshipsCounts, "Relationship count", out);
        printHistogram(stats.relationshipsTypes, "Relationship types", out);
        printHistogram(stats.xDRecordIdSizes, "Dynamic ID-sizes", out);
        printHistogram(stats.numBigValues, "Number of big values", out);
        printHistogram(stats.bigValueSizes, "Byte size of big values", out);
        printHistogram(stats.numLoopsPerType, "Number of loops per type", out);
        printHistogram(stats.numVectorProperties, "Number of vector properties", out);
        printHistogram(stats.vectorPropertySizes, "Byte size of vector properties", out);
        printHistogram(stats.vectorPropertyDimensions, "Dimensions of vector properties", out);
        printHistogram(stats.hugeLabelsCounts, "Huge node labels", out);
        printHistogram(stats.hugePropertiesCounts, "Huge entity properties", out);
        // Percentage of records in use; prints 0.00 when both counts are zero.
        out.printf(
                "  Used/unused records in X1: %d/%d (%.2f%%)%n",
                stats.usedX1Records,
                stats.unusedX1Records,
                percent(stats.usedX1Records, stats.usedX1Records + stats.unusedX1Records));
        out.printf(
                "  Used/unused records in XD: %d/%d (%.2f%%)%n",
                stats.usedXDRecords,
                stats.unusedXDRecords,
                percent(stats.usedXDRecords, stats.usedXDRecords + stats.unusedXDRecords));

        // Only the relationship visitor increments numHasDense, so this line can only appear in
        // the relationship section.
        if (stats.numHasDense > 0) {
            out.printf(
                    "  Number of nodes with dense relationships:%d (%.2f%%)%n",
                    stats.numHasDense, percent(stats.numHasDense, stats.usedX1Records));
        }
    }

    /**
     * Histograms without any samples are skipped entirely, including their description.
     */
    private static void printHistogram(SimpleHistogram histogram, String description, PrintStream out) {
        if (histogram.totalCount() > 0) {
            out.printf("  %s: %s%n", description, histogram);
        }
    }

    /**
     * Scales before dividing: percent(1, 4) is 25.0, and percent(x, 0) is 0.0.
     */
    static double percent(long part, long whole) {
        return zeroSafeDiv(100.0 * part, whole);
    }

    /**
     * Returns 0.0 when whole is zero instead of NaN or Infinity, so printed figures stay numeric
     * for empty stores.
     */
    static double zeroSafeDiv(double part, double whole) {
        return whole == 0.0 ? whole : part / whole;
    }

    /**
     * Runs every task on a fixed pool of numberOfThreads threads and returns the results in the
     * order of the collection's iterator. invokeAll blocks until all tasks are done, and the
     * try-with-resources then closes the executor. An empty collection returns early, so no pool
     * is created.
     */
    static <T> List<T> runTasksInParallel(Collection<Callable<T>> storeDistributionTasks, int numberOfThreads) {
        if (storeDistributionTasks.isEmpty()) {
            return Collections.emptyList();
        }
        try (var executorService = Executors.newFixedThreadPool(numberOfThreads);
                ) {
            List<Future<T>> futures = executorService.invokeAll(storeDistributionTasks);
            List<T> result = new ArrayList<>();
            for (var future : futures) {
                // get does not wait here, because invokeAll has already waited. A task failure
                // surfaces as an ExecutionException from the first failing future in order.
                result.add(future.get());
            }
            return result;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing unchecked, so callers further up can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // Unwraps the exception so the RuntimeException carries the task's own exception as
            // its cause, not the executor's wrapper.
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * Collects statistics for one in-use X1 node record: its XD record, inline labels and inline
     * properties, plus huge labels and properties from the huge entity store when the reader flags
     * them.
     */
    private class NodeStatisticsVisitor extends StatisticsVisitor {

        private final NodeFormat.Reader reader;
        private final long nodeId;

        /**
         * collectStoreStats reuses the same X1Record for every id and calls collectStatistics
         * before reading the next one. The id is captured here, when the visitor is built.
         */
        NodeStatisticsVisitor(X1Record x1) {
            this.nodeId = x1.id();
            this.reader = new NodeFormat.Reader(x1);
        }

        @Override
        public void collectStatistics(Stats stats, Stores stores, StoreCursors cursors) {
            // Loads the dynamic record before the XD stats are registered; registerXdStats does
            // nothing when reader.xd is null.
            reader.ensureXdLoaded(stores.dynamicNodeStore, cursors, memoryTracker);
            registerXdStats(stats, reader.xd);
            BlockByteBuffer labelsBuffer = reader.labelsBuffer();
            // A node without a labels buffer still registers one sample of 0 in labelsCounts, but
            // adds nothing to labelsDataSizes.
            int numLabels = 0;
            if (labelsBuffer != null) {
                stats.labelsDataSizes.register(labelsBuffer.limit());
                var labelsReader = new LabelsFormat.Reader();
                numLabels = labelsReader.initialize(labelsBuffer, labelsBuffer.limit());
            }
            stats.labelsCounts.register(numLabels);
            registerPropertyStats(
                    nodeId,
                    EntityType.NODE,
                    reader.propertiesBuffer(),
                    stores.bigPropertyValueStore,
                    stores.vectorStores,
                    cursors,
                    stats);
            // Huge labels go only into hugeLabelsCounts; labelsCounts already holds the inline
            // count registered above.
            if (reader.hasHugeLabels) {
                numLabels = stores.hugeEntityStore
                        .readNodeLabels(nodeId, CursorContext.NULL_CONTEXT)
                        .length;
                stats.hugeLabelsCounts.register(numLabels);
            }
            if (reader.hasHugeProperties) {
                registerHugePropertiesStats(stats, stores, cursors, nodeId, EntityType.NODE);
            }
        }
    }

    /**
     * Counts one node's sparse relationships from its X1 record, grouped by type, and marks nodes
     * that have dense relationship types. The dense relationships themselves are measured by the
     * dense store pass in print.
     */
    private class RelationshipsStatisticsVisitor extends StatisticsVisitor {
        private final X1Record x1;

        RelationshipsStatisticsVisitor(X1Record x1) {
            this.x1 = x1;
        }

        @Override
        public void collectStatistics(Stats stats, Stores stores, StoreCursors cursors) {
            // A new reader is created for each record, initialized from the captured X1Record and
            // then extended with its XD record.
            var recordReader = NodeRelsFormat.reader(stores.recordSizes);
            recordReader.initialize(x1);
            recordReader.ensureXdLoaded(stores.dynamicRelationshipStore, cursors, memoryTracker);
            registerXdStats(stats, recordReader.xd);
            // A non-null dense types filter marks the node as having dense relationships. print
            // passes this total to the dense store pass.
            stats.numHasDense += recordReader.getDenseTypesFilter() != null ? 1 : 0;
            BlockByteBuffer sparseBuffer = recordReader.getSparseTypesBufferFromLoaded();
            // A missing buffer is replaced with an empty one so the loops below run unchanged.
            // Nodes without sparse relationships therefore still register 0 in the size, count and
            // type histograms.
            sparseBuffer = sparseBuffer != null ? sparseBuffer : BlockByteBuffer.allocate(0);
            // The size is the unread span between position and limit; for example, position 4 and
            // limit 40 give 36 bytes.
            int sparseRelsSize = sparseBuffer.limit() - sparseBuffer.position();
            stats.relationshipsDataSizes.register(sparseRelsSize);
            int numSparseRels = 0, numSparseTypes = 0;
            var sparseReader = new SparseRelationshipsFormat.Reader();
            sparseReader.initialize(sparseBuffer, x1.id(), sparseRelsSize);
            // Each group is one relationship type. numLoops is reset for each group, so
            // numLoopsPerType gets one sample per type.
            while (sparseReader.nextGroup()) {
                int numLoops = 0;
                numSparseTypes++;
                while (sparseReader.nextRelationship()) {
                    numSparseRels++;
                    long relationshipId = sparseReader.relationshipId;
                    // The inline properties of each sparse relationship feed the same property
                    // histograms that node properties use in the node pass.
                    registerPropertyStats(
                            relationshipId,
                            EntityType.RELATIONSHIP,
                            sparseReader.currentPropertiesBuffer(),
                            stores.bigPropertyValueStore,
                            stores.vectorStores,
                            cursors,
                            stats);
                    // Offloaded properties are read from the huge entity store and counted in
                    // hugePropertiesCounts, in addition to the inline sample just registered.
                    if (sparseReader.currentPropertiesOffloaded()) {
                        registerHugePropertiesStats(stats, stores, cursors, relationshipId, EntityType.RELATIONSHIP);
                    }
                    if (sparseReader.currentDirection() == RelationshipDirection.LOOP) {
                        numLoops++;
                    }
                }
                stats.numLoopsPerType.register(numLoops);
            }
            stats.relationshipsCounts.register(numSparseRels);
            stats.relationshipsTypes.register(numSparseTypes);
        }
    }

    /**
     * Base class for per-record visitors, holding the XD and property helpers that both passes
     * share.
     */
    abstract static class StatisticsVisitor {
        /**
         * Reused for every big value this visitor reads. A visitor is built per record, so the
         * reuse covers only that record's properties. It is tracked with EmptyMemoryTracker,
         * separately from the memoryTracker given to ensureXdLoaded.
         */
        private final TrackedReusableBlockByteBuffer reusedBigValueBuffer =
                new TrackedReusableBlockByteBuffer(EmptyMemoryTracker.INSTANCE);

        abstract void collectStatistics(Stats stats, Stores stores, StoreCursors cursors);

        /**
         * Adds one XD record: idSize goes into usedXDRecords and the id-size histogram, limit goes
         * into occupied, and unit capacity minus limit goes into waste. Example: unit size 128,
         * idSize 2 and limit 200 give 256 - 200 = 56 wasted bytes.
         */
        protected void registerXdStats(Stats stats, DynamicRecord xd) {
            if (xd != null) {
                stats.usedXDRecords += xd.idSize;
                stats.xDRecordIdSizes.register(xd.idSize);
                stats.numHasDynamic++;
                stats.xDOccupied.register(xd.data.limit());
                stats.xDWaste.register((stats.xDRecordUnitSize * xd.idSize) - xd.data.limit());
                stats.occupiedBytes += xd.data.limit();
                stats.wastedBytes += (stats.xDRecordUnitSize * xd.idSize) - xd.data.limit();
            }
        }

        protected void registerPropertyStats(
                long ownerId,
                EntityType ownerType,
                BlockByteBuffer propertiesBuffer,
                BigPropertyValueStore bigValueStore,
                VectorStoreHolder vectorStores,
                StoreCursors cursors,
                Stats stats) {
            // A missing properties buffer registers a 0 sample for count and size only.
            // numBigValues and numVectorProperties get no sample in that case.
            if (propertiesBuffer == null) {
                stats.propertiesCounts.register(0);
                stats.propertiesDataSizes.register(0);
                return;
            }
            // remaining is taken before iteration starts, so it covers the whole property span.
            stats.propertiesDataSizes.register(propertiesBuffer.remaining());
            MutableProperties.PropertiesIterator propertiesIterator =
                    MutableProperties.iterateProperties(propertiesBuffer);
            registerPropertyStats(
                    ownerId,
                    ownerType,
                    propertiesIterator,
                    bigValueStore,
                    vectorStores,
                    cursors,
                    stats,
                    stats.propertiesCounts);
        }

        /**
         * Walks the properties once and resolves only pointer values; inline values are counted
         * but not read. The count goes into the histogram passed in, so inline and huge properties
         * keep separate count histograms while the big-value and vector histograms are shared.
         */
        protected void registerPropertyStats(
                long ownerId,
                EntityType ownerType,
                MutableProperties.PropertiesIterator propertiesIterator,
                BigPropertyValueStore bigValueStore,
                VectorStoreHolder vectorStores,
                StoreCursors cursors,
                Stats stats,
                SimpleHistogram propertiesCounts) {
            int numberOfBigValues = 0;
            int numberOfVectorProperties = 0;
            int numberOfProperties = 0;

            while (propertiesIterator.next()) {
                numberOfProperties++;
                var buf = propertiesIterator.valueBuffer();
                if (PropertyValueFormat.isPointerValue(buf)) {
                    PropertyValueFormat.ReadPointerValue pointer;
                    // The cast relies on isPointerValue having returned true for this buffer.
                    pointer = (PropertyValueFormat.ReadPointerValue) PropertyValueFormat.read(
                            ownerId, ownerType, buf, bigValueStore, vectorStores, cursors, reusedBigValueBuffer);
                    // Big values and vectors each add a size sample, and vectors also record their
                    // dimensions. A vector pointer array aborts the scan with
                    // IllegalStateException, which runTasksInParallel rethrows as a
                    // RuntimeException.
                    switch (pointer) {
                        case PropertyValueFormat.BigPropertyReadPointerValue bigPointer -> {
                            stats.bigValueSizes.register(bigPointer.valueSizeInBytes());
                            numberOfBigValues++;
                        }
                        case PropertyValueFormat.VectorReadPointerValue vectorPointer -> {
                            stats.vectorPropertySizes.register(vectorPointer.valueSizeInBytes());
                            stats.vectorPropertyDimensions.register(vectorPointer.idType().dimensions());
                            numberOfVectorProperties++;
                        }
                        case PropertyValueFormat.VectorPointerArrayReadValue ignored -> throw new IllegalStateException(
                                "Unexpected vector pointer array");
                    }
                }
            }
            // Each call adds exactly one sample to each of these three histograms, even when all
            // three counts are zero.
            propertiesCounts.register(numberOfProperties);
            stats.numBigValues.register(numberOfBigValues);
            stats.numVectorProperties.register(numberOfVectorProperties);
        }

        /**
         * Reads all properties of a huge entity, rebuilds them as HugeEntityProperty entries and
         * counts them the same way as inline properties, recording the count in
         * hugePropertiesCounts. The buffer is local to this call and is closed at the end.
         */
        protected void registerHugePropertiesStats(
                Stats stats, Stores stores, StoreCursors cursors, long entityId, EntityType entityType) {
            try (var buffer = new TrackedReusableBlockByteBuffer(EmptyMemoryTracker.INSTANCE)) {
                var properties = stores.hugeEntityStore.readProperties(
                        entityId,
                        entityType,
                        PropertySelection.ALL_PROPERTIES,
                        cursors,
                        CursorContext.NULL_CONTEXT,
                        true,
                        buffer);

                var hugeProperties = new ArrayList<X1XdCommand.HugeEntityProperty>();
                // keys and rawValues are matched by index. Each raw value is copied into its own
                // array holding the first limit bytes of that buffer's view, so the entries do not
                // share the raw buffers.
                for (int i = 0; i < properties.keys().length; i++) {
                    BlockByteBuffer[] rawBuffer = properties.rawValues();
                    var rawValue = Arrays.copyOfRange(
                            rawBuffer[i].array(),
                            rawBuffer[i].arrayOffset(),
                            rawBuffer[i].arrayOffset() + rawBuffer[i].limit());
                    hugeProperties.add(new X1XdCommand.HugeEntityProperty(entityId, properties.keys()[i], null, rawValue));
                }
                var hugePropertiesIterator =
                        new MutableProperties.HugeEntityPropertiesIterator(hugeProperties, X1XdCommand.HugeEntityProperty::afterValue);
                registerPropertyStats(
                        entityId,
                        entityType,
                        hugePropertiesIterator,
                        stores.bigPropertyValueStore,
                        stores.vectorStores,
                        cursors,
                        stats,
                        stats.hugePropertiesCounts);
            }
        }
    }

    /**
     * Mutable counters and histograms for one id chunk. Each instance is filled by a single thread
     * and later merged with addFrom.
     */
    public static class Stats {
        /**
         * Bytes per XD unit, used to turn an idSize into XD capacity when computing waste.
         */
        private final int xDRecordUnitSize;

        private long usedX1Records;
        private long usedXDRecords;
        /**
         * unusedX1Records and unusedXDRecords stay zero during scanning and are set only once,
         * after all chunks are merged.
         */
        private long unusedX1Records;
        private long unusedXDRecords;
        /**
         * Number of entities with an XD record; used as the divisor for the average XD id size.
         */
        private long numHasDynamic;
        private long numHasDense;
        /**
         * Sums of the samples of the XD occupied and wasted histograms, in bytes.
         */
        private long occupiedBytes;
        private long wastedBytes;
        private final SimpleHistogram labelsDataSizes;
        private final SimpleHistogram labelsCounts;
        private final SimpleHistogram propertiesDataSizes;
        private final SimpleHistogram propertiesCounts;
        private final SimpleHistogram relationshipsDataSizes;
        private final SimpleHistogram relationshipsCounts;
        private final SimpleHistogram relationshipsTypes;
        private final SimpleHistogram xDRecordIdSizes;
        private final SimpleHistogram x1Waste;
        private final SimpleHistogram xDWaste;
        private final SimpleHistogram x1Occupied;
        private final SimpleHistogram xDOccupied;
        private final SimpleHistogram numBigValues;
        private final SimpleHistogram bigValueSizes;
        private final SimpleHistogram numLoopsPerType;
        private final SimpleHistogram numVectorProperties;
        private final SimpleHistogram vectorPropertySizes;
        private final SimpleHistogram vectorPropertyDimensions;
        private final SimpleHistogram hugeLabelsCounts;
        private final SimpleHistogram hugePropertiesCounts;

        /**
         * Bucket boundaries are fixed for each histogram. xDRecordIdSizes gets one bucket per
         * possible id size, from 1 to xDMaxNumUnits, built by ints.
         */
        Stats(int xDRecordUnitSize, int xDMaxNumUnits) {
            this.xDRecordUnitSize = xDRecordUnitSize;
            this.labelsDataSizes = new SimpleHistogram(new int[] {0, 5, 10, 20});
            this.labelsCounts = new SimpleHistogram(new int[] {0, 1, 2, 3, 4, 5, 10, 20});
            this.propertiesDataSizes =
                    new SimpleHistogram(new int[] {0, 10, 25, 50, 75, 100, 150, 200, 400, 800, 1600});
            this.propertiesCounts = new SimpleHistogram(new int[] {0, 1, 2, 5, 10, 20});
            this.relationshipsDataSizes =
                    new SimpleHistogram(new int[] {0, 20, 50, 100, 200, 400, 800, 1600, 3200, 6400});
            this.relationshipsCounts = new SimpleHistogram(new int[] {0, 1, 2, 5, 10, 20, 50, 100, 200, 400});
            this.relationshipsTypes = new SimpleHistogram(new int[] {0, 1, 2, 3, 4, 5, 10, 20, 50, 400});
            this.xDRecordIdSizes = new SimpleHistogram(ints(1, xDMaxNumUnits));
            this.x1Waste = new SimpleHistogram(new int[] {0, 5, 10, 30, 50});
            this.xDWaste = new SimpleHistogram(new int[] {0, 5, 10, 50, 75, 100, 150, 200, 400, 600, 800});
            this.x1Occupied = new SimpleHistogram(new int[] {0, 5, 10, 30, 50});
            this.xDOccupied = new SimpleHistogram(new int[] {0, 5, 10, 50, 75, 100, 150, 200, 400, 600, 800});
            this.numBigValues = new SimpleHistogram(new int[] {0, 1, 2, 3, 4, 5, 10, 15, 20, 40, 75, 100});
            this.bigValueSizes =
                    new SimpleHistogram(new int[] {5, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 150, 200, 300, 500, 1000, 2000});
            this.numLoopsPerType = new SimpleHistogram(new int[] {0, 1, 2, 5, 10, 20, 50, 100});
            this.numVectorProperties = new SimpleHistogram(new int[] {0, 1, 2, 3, 4, 5, 10, 15, 20, 40, 75, 100});
            this.vectorPropertySizes = new SimpleHistogram(
                    new int[] {768, 1024, 1536, 2048, 3072, 4096, 6144, 8192, 12288, 16384, 24576, 32768});
            this.vectorPropertyDimensions = new SimpleHistogram(new int[] {768, 1024, 1536, 3072, 4096});
            this.hugeLabelsCounts = new SimpleHistogram(
                    new int[] {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000});
            this.hugePropertiesCounts = new SimpleHistogram(
                    new int[] {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000});
        }

        /**
         * Sums the counters and merges each histogram. All chunks of one pass build their Stats
         * from the same dynamic store, so their histograms have the same bucket layout.
         */
        void addFrom(Stats other) {
            usedX1Records += other.usedX1Records;
            usedXDRecords += other.usedXDRecords;
            unusedX1Records += other.unusedX1Records;
            unusedXDRecords += other.unusedXDRecords;
            numHasDynamic += other.numHasDynamic;
            numHasDense += other.numHasDense;
            occupiedBytes += other.occupiedBytes;
            wastedBytes += other.wastedBytes;
            this.labelsDataSizes.addFrom(other.labelsDataSizes);
            this.labelsCounts.addFrom(other.labelsCounts);
            this.propertiesDataSizes.addFrom(other.propertiesDataSizes);
            this.propertiesCounts.addFrom(other.propertiesCounts);
            this.relationshipsDataSizes.addFrom(other.relationshipsDataSizes);
            this.relationshipsCounts.addFrom(other.relationshipsCounts);
            this.relationshipsTypes.addFrom(other.relationshipsTypes);
            this.xDRecordIdSizes.addFrom(other.xDRecordIdSizes);
            this.x1Waste.addFrom(other.x1Waste);
            this.xDWaste.addFrom(other.xDWaste);
            this.x1Occupied.addFrom(other.x1Occupied);
            this.xDOccupied.addFrom(other.xDOccupied);
            this.numBigValues.addFrom(other.numBigValues);
            this.bigValueSizes.addFrom(other.bigValueSizes);
            this.numLoopsPerType.addFrom(other.numLoopsPerType);
            this.numVectorProperties.addFrom(other.numVectorProperties);
            this.vectorPropertySizes.addFrom(other.vectorPropertySizes);
            this.vectorPropertyDimensions.addFrom(other.vectorPropertyDimensions);
            this.hugeLabelsCounts.addFrom(other.hugeLabelsCounts);
            this.hugePropertiesCounts.addFrom(other.hugePropertiesCounts);
        }

        public long usedX1Records() {
            return usedX1Records;
        }

        public long usedXDRecords() {
            return usedXDRecords;
        }

        public long unusedX1Records() {
            return unusedX1Records;
        }

        public long unusedXDRecords() {
            return unusedXDRecords;
        }

        public long numHasDynamic() {
            return numHasDynamic;
        }

        public long numHasDense() {
            return numHasDense;
        }

        /**
         * Only relationships read from the sparse buffer are counted into this histogram.
         */
        public SimpleHistogram sparseRelationshipsCounts() {
            return relationshipsCounts;
        }

        public SimpleHistogram propertiesCounts() {
            return propertiesCounts;
        }

        public SimpleHistogram propertiesDataSizes() {
            return propertiesDataSizes;
        }

        public SimpleHistogram bigValuesSizes() {
            return bigValueSizes;
        }

        public SimpleHistogram nodeLabelCounts() {
            return labelsCounts;
        }
    }

    /**
     * A chunk worker that computes Stats for ids [fromRelId, toRelId); both the node and
     * relationship passes use it.
     */
    @FunctionalInterface
    private interface Collector {
        Stats collect(long fromRelId, long toRelId, ProgressListener progress);
    }

    /**
     * Builds an inclusive range as an array: ints(1, 4) gives {1, 2, 3, 4}. A toInclusive one
     * below fromInclusive gives an empty array, and anything lower throws
     * NegativeArraySizeException.
     */
    private static int[] ints(int fromInclusive, int toInclusive) {
        int length = toInclusive - fromInclusive + 1;
        int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = fromInclusive + i;
        }
        return result;
    }
}
