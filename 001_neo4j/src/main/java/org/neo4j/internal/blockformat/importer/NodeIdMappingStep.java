/*
 * Assigns every input node a dense internal node id, counting up from 0, by streaming the id
 * column of each node file group through a CSV id reader into a visitor. The visitor puts each
 * input id into an IdMapper and records the id pair in BatchNodeInputs. The constructor applies
 * the resumable checkpoint first. If node id mapping already completed, duplicate reporting goes
 * to an empty collector and node range marker files are not rewritten, but the mapping itself is
 * still rebuilt. doIdMapping then prepares the mapper for lookups and checkpoints the step. The
 * returned result owns the IdMapper, while close() releases the page cache, the input store and
 * the array factory.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.DetailedProgressReportBase;
import org.neo4j.batchimport.api.ResumableStateAccessor;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Estimates;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.batchimport.api.input.ReadableGroups;
import org.neo4j.configuration.Config;
import org.neo4j.internal.batchimport.cache.NumberArrayFactories;
import org.neo4j.internal.batchimport.cache.NumberArrayFactory;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.cache.idmapping.IdMappers;
import org.neo4j.internal.batchimport.cache.idmapping.cuckoo.KeyCollisionException;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.blockformat.Stores;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.ByteUnit;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.logging.internal.LogService;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.scheduler.JobScheduler;

/**
 * Import step that generates node ids for each input node,
 * by running all input node id data through an {@link IdMapper}.
 */
public class NodeIdMappingStep implements AutoCloseable {
    private final ImportFilesDataManager filesDataManager;
    private final Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels;
    private final Collector badCollector;
    private final ProgressMonitorFactory progressFactory;
    private final CsvIdColumnReader columnReader;
    private final PageCache pageCache;
    private final IdMapper idMapper;
    private final BatchNodeInputs batchNodeInputs;
    private final NumberArrayFactory numberArrayFactory;
    private final long estimatedNodeCount;
    private final ResumableStateAccessor resumableStateAccessor;
    private final DetailedProgressReportBase detailedProgressReport;
    /**
     * True when the last completed checkpoint step already covers NODE_ID_MAPPING. It switches off
     * duplicate collection, marker writing and re-checkpointing for a replayed run.
     */
    private final boolean idMappingAlreadyCheckpointed;

    public NodeIdMappingStep(
            ImportFilesDataManager filesDataManager,
            JobScheduler jobScheduler,
            Config dbConfig,
            PageCacheTracer pageCacheTracer,
            Configuration importConfiguration,
            LogService logService,
            MemoryTracker memoryTracker,
            org.neo4j.csv.reader.Configuration csvConfiguration,
            Charset encoding,
            Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels,
            Map<Path, Header> headersByPath,
            boolean delimitIds,
            IdType idType,
            Estimates estimates,
            ReadableGroups groups,
            Collector badCollector,
            ProgressMonitorFactory progressFactory,
            long rangeSize,
            ResumableStateAccessor resumableStateAccessor,
            DetailedProgressReportBase detailedProgressReport)
            throws IOException {

        // Checkpoint state is read and applied to the real collector and progress report before
        // any field is set from them.
        var resumer = ResumableImportCheckpoint.resumer(resumableStateAccessor);
        var lastCompletedStep = resumer.getLastCompletedStep();
        resumer.resume(badCollector, detailedProgressReport);

        this.idMappingAlreadyCheckpointed =
                ResumableImportCheckpoint.Step.NODE_ID_MAPPING.isCompletedBy(lastCompletedStep);
        // On a replay, the column reader, the visitor and prepare all use Collector.EMPTY, so
        // entries found bad during this pass are not collected a second time.
        this.badCollector = idMappingAlreadyCheckpointed ? Collector.EMPTY : badCollector;
        this.nodeFileGroupsByAdditionalLabels = nodeFileGroupsByAdditionalLabels;
        this.progressFactory = progressFactory;
        this.filesDataManager = filesDataManager;
        this.estimatedNodeCount = estimates.numberOfNodes();
        this.resumableStateAccessor = resumableStateAccessor;
        this.detailedProgressReport = detailedProgressReport;

        // ID column reader: acts kind of as the main stage driver of this step
        this.columnReader = CsvIdColumnReader.create(
                filesDataManager.fileSystem(),
                delimitIds,
                encoding,
                headersByPath,
                csvConfiguration,
                idType,
                this.badCollector,
                rangeSize);

        // Dedicated page cache for this step
        this.pageCache = BlockBatchImporterLogic.instantiatePageCache(
                ByteUnit.mebiBytes(100), memoryTracker, pageCacheTracer, dbConfig, filesDataManager.fileSystem(), jobScheduler);

        // Backs the IdMapper's arrays, using the manager's base directory for any file-based
        // arrays. It is closed in close(), after batchNodeInputs.
        this.numberArrayFactory = NumberArrayFactories.auto(
                filesDataManager.fileSystem(),
                filesDataManager.baseDirectory(),
                logService.getInternalLogProvider().getLog(getClass()));

        // Holds the input id of every assigned node in the manager's nodeToInput and
        // nodeInputStrings files through the dedicated page cache. The same instance is given to
        // the IdMapper here and again to prepare.
        this.batchNodeInputs = new BatchNodeInputs(
                pageCache,
                filesDataManager.nodeToInput(),
                filesDataManager.nodeInputStrings(),
                Stores.openOptions(dbConfig, pageCache));

        // Maps input ids to internal node ids
        this.idMapper = IdMappers.idMapper(
                idType, numberArrayFactory, groups, importConfiguration.strictNodeCheck(), memoryTracker,
                estimatedNodeCount, batchNodeInputs);
    }

    /**
     * Hands the IdMapper to the caller. Closing the record closes only the mapper; the step's own
     * resources are still released by close() on the step.
     */
    public record IdMappingResult(IdMapper idMapper, long highId) implements AutoCloseable {
        @Override
        public void close() {
            idMapper.close();
        }
    }

    /**
     * Performs id mapping on all node files.
     *
     * @param indicatorListener for the progress monitor
     * @return result record with the idMapper and the high node id
     * @throws IOException in case of reader (input) failure
     */
    public IdMappingResult doIdMapping(ProgressMonitorFactory.IndicatorListener indicatorListener) throws IOException {
        // The timer covers both the scan of all node files and prepare, but not the checkpoint
        // write.
        detailedProgressReport.nodeIdMappingTimer().start();
        try {
            long highId;
            // Resources close in reverse order, so the visitor closes first and flushes the last
            // node range marker file. The progress listener closes last.
            try (ProgressListener progressListener = progressFactory.singlePartSingleThreaded("Node ID mapping", estimatedNodeCount, indicatorListener);
                    IdMapper.Setter idMapperSetter = idMapper.newSetter(0); // not running in other threads at this point.
                    BatchNodeInputs.Writer batchNodeInputsWriter = batchNodeInputs.newWriter();
                    IdMappingIdVisitor visitor = new IdMappingIdVisitor(idMapperSetter, batchNodeInputsWriter, progressListener)) {
                // Internal ids are handed out in the order of this traversal: map entries first,
                // then file groups within each list. Changing the iteration order changes which
                // node gets which id.
                for (var entry : nodeFileGroupsByAdditionalLabels.entrySet()) {
                    List<FileGroup> listOfFileGroups = entry.getValue();
                    for (FileGroup fileGroup : listOfFileGroups) {
                        columnReader.processFileGroup(fileGroup, visitor);
                    }
                }
                // Read before the visitor closes. It equals the number of ids handed out, counting
                // anonymous nodes. For example, three accepted ids, one duplicate and one
                // anonymous node give 4.
                highId = visitor.highId();
            }

            // Prepare the id mapper, i.e. prepare for query-mode
            LongSet otherViolatingNodes = LongSets.immutable.empty();
            // Runs only after the setter has closed and every put is done, because prepare
            // switches the mapper from insertion to query mode. No extra violating nodes are
            // passed in.
            idMapper.prepare(batchNodeInputs, badCollector, progressFactory, otherViolatingNodes);
            detailedProgressReport.nodeIdMappingTimer().end();

            // A replayed step is not checkpointed again, because the stored checkpoint already
            // covers it.
            if (!idMappingAlreadyCheckpointed) {
                ResumableImportCheckpoint.checkpoint(
                        ResumableImportCheckpoint.Step.NODE_ID_MAPPING, resumableStateAccessor, badCollector, detailedProgressReport);
            }

            // From here on the caller owns idMapper and must close the result.
            return new IdMappingResult(idMapper, highId);
        } catch (RuntimeException | IOException e) {
            // We are closing the idMapper and rethrowing if we threw an exception here, otherwise, the caller of this method is
            // supposed to use the result with a try-with-resources block.
            IOUtils.closeAllSuppressingInto(e, List.of(idMapper));
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        // idMapper is left out here because the IdMappingResult owns it.
        IOUtils.closeAll(batchNodeInputs, numberArrayFactory, pageCache);
    }

    /**
     * Writes the node markers of one node range to that range's marker file, one NodeMarker record
     * per call.
     */
    private static final class Range implements AutoCloseable {
        private final DataOutputStream dataOutputStream;

        Range(FileSystemAbstraction fs, Path path) throws IOException {
            this.dataOutputStream = new DataOutputStream(fs.openAsOutputStream(path, false));
        }

        /**
         * Each marker records where a chunk of a node file starts: the file id, the byte offset of
         * the chunk, the separators to skip and its line number.
         */
        void write(int fileId, long byteOffsetOfFileChunk, int separatorsToSkip, long lineNumber) throws IOException {
            new RelationshipsToImportLater.NodeMarker(fileId, byteOffsetOfFileChunk, separatorsToSkip, lineNumber).write(dataOutputStream);
        }

        @Override
        public void close() throws IOException {
            dataOutputStream.close();
        }
    }

    /**
     * Receives every id read from the node files and gives each accepted node the next internal
     * id. It also routes node range markers to per-range files.
     */
    private class IdMappingIdVisitor implements CsvIdColumnReader.IdVisitor, AutoCloseable {
        private final IdMapper.Setter idMapperSetter;
        private final BatchNodeInputs.Writer batchNodeInputsWriter;
        private final ProgressListener progress;
        /**
         * The next internal id to hand out. After the scan it is the node high id.
         */
        private long nextInternalId = 0;

        /**
         * -1 matches no real range index, so the first visitNodeRange call always opens a marker
         * file.
         */
        private int currentRangeIndex = -1;
        private Range currentRangeMarkers;

        public IdMappingIdVisitor(IdMapper.Setter idMapperSetter, BatchNodeInputs.Writer batchNodeInputsWriter, ProgressListener progress) {
            this.idMapperSetter = idMapperSetter;
            this.batchNodeInputsWriter = batchNodeInputsWriter;
            this.progress = progress;
        }

        long highId() {
            return nextInternalId;
        }

        @Override
        public long visit(String id, Group group, Path file, long lineNumber) throws IOException {
            try {
                // The put comes before the input-store write, so a colliding id throws before
                // anything is written for it.
                idMapperSetter.put(id, nextInternalId, group);
                batchNodeInputsWriter.write(id, nextInternalId);
                progress.add(1);
                // Post-increment returns the id just assigned, for example 0 for the first node,
                // and advances the counter.
                return nextInternalId++;
            } catch (KeyCollisionException e) {
                // The duplicate is reported and the entry skipped, without consuming an internal node id.
                badCollector.collectDuplicateNode(id, nextInternalId, group, file.toString(), lineNumber);
                // -1 tells the reader that no node id was assigned for this line.
                return -1;
            }
        }

        @Override
        public long visit(long id, Group group, Path file, long lineNumber) throws IOException {
            try {
                idMapperSetter.put(id, nextInternalId, group);
                batchNodeInputsWriter.write(id, nextInternalId);
                progress.add(1);
                return nextInternalId++;
            } catch (KeyCollisionException e) {
                badCollector.collectDuplicateNode(id, nextInternalId, group, file.toString(), lineNumber);
                return -1;
            }
        }

        @Override
        public long visitAnonymousNode() {
            progress.add(1);
            return nextInternalId++;
        }

        @Override
        public void visitNodeRange(int nodeRangeIndex, int fileId, long byteOffsetOfFileChunk, int separatorsToSkip, long lineNumber) throws IOException {
            if (!idMappingAlreadyCheckpointed) {
                if (nodeRangeIndex != currentRangeIndex) {
                    // On the first call, currentRangeMarkers is still null.
                    IOUtils.closeAll(currentRangeMarkers);
                    currentRangeMarkers = new Range(filesDataManager.fileSystem(), filesDataManager.nodeMarker(nodeRangeIndex));
                    currentRangeIndex = nodeRangeIndex;
                }
                currentRangeMarkers.write(fileId, byteOffsetOfFileChunk, separatorsToSkip, lineNumber);
            }
        }

        @Override
        public void close() throws IOException {
            // Closes only the marker file of the last range visited; earlier ones were closed when
            // the range changed.
            IOUtils.closeAll(currentRangeMarkers);
        }
    }
}
