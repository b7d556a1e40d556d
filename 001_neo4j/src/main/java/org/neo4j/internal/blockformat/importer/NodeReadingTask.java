/*
 * Reads node rows of one node id range from the CSV input and hands each row to a visitor, in two
 * uses: a validation pass that collects the ids of nodes breaking schema constraints, and a
 * reading pass that passes every node to a NodeHandler and reports the ids found invalid. Both go
 * through execute, which reads the range's marker file and resumes the CSV reader at each marker
 * until the visitor's internal node id reaches the end of the range. The visitor counts node ids
 * itself, starting at the range start and advancing once per row that carried an id, so rows must
 * arrive in the order their ids were assigned. Runtime failures are handed to ImportError instead
 * of being thrown.
 */
package org.neo4j.internal.blockformat.importer;

import static org.neo4j.internal.blockformat.importer.CsvNodePropertyColumnReader.isPropertyEntry;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongPredicate;

import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.map.primitive.ImmutableIntObjectMap;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.eclipse.collections.api.set.primitive.ImmutableLongSet;
import org.eclipse.collections.api.set.primitive.IntSet;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.impl.factory.primitive.IntObjectMaps;
import org.eclipse.collections.impl.factory.primitive.IntSets;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.FileGroup.NumberedFile;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper.Getter;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.blockformat.importer.BlockBatchImporterLogic.BatchingTokens;
import org.neo4j.internal.blockformat.importer.RelationshipsToImportLater.NodeMarker;
import org.neo4j.internal.blockformat.importer.SchemaEntryWritingStep.SchemaHandler;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.storageengine.api.PropertyKeyValue;
import org.neo4j.storageengine.api.StorageProperty;
import org.neo4j.values.storable.Value;

class NodeReadingTask {

    interface NodeHandler {
        void onNode(long nodeId, IntSet labels, List<StorageProperty> properties) throws IOException;

        void onInValidNode(long nodeId);
    }

    private final ImportFilesDataManager filesDataManager;

    private final NodeIdRange nodeIdRange;
    private final Charset encoding;
    private final Map<Path, Header> headersByPath;
    private final Configuration csvConfiguration;
    private final ImmutableIntObjectMap<FileGroup.NumberedFile> fileByFileId;
    private final BatchingTokens labelTokens;
    private final BatchingTokens propertyKeyTokens;
    private final IdType idType;
    private final Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels;
    private final boolean delimitIds;
    private final IdMapper idMapper;
    private final ImportError errors;
    private final CursorContextFactory contextFactory;

    NodeReadingTask(ImportFilesDataManager filesDataManager,
                    NodeIdRange nodeIdRange,
                    Charset encoding,
                    Map<Path, Header> headersByPath,
                    Configuration csvConfiguration,
                    BatchingTokens labelTokens,
                    BatchingTokens propertyKeyTokens,
                    IdType idType,
                    Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels,
                    boolean delimitIds,
                    IdMapper idMapper,
                    ImportError errors,
                    CursorContextFactory contextFactory) {
        this.filesDataManager = filesDataManager;
        this.nodeIdRange = nodeIdRange;
        this.encoding = encoding;
        this.headersByPath = headersByPath;
        this.csvConfiguration = csvConfiguration;
        this.nodeFileGroupsByAdditionalLabels = nodeFileGroupsByAdditionalLabels;
        // Built once here so each marker's file id can be resolved without searching the groups.
        this.fileByFileId = numberedFiles(nodeFileGroupsByAdditionalLabels);

        this.labelTokens = labelTokens;
        this.propertyKeyTokens = propertyKeyTokens;
        this.idType = idType;
        this.delimitIds = delimitIds;
        this.idMapper = idMapper;
        this.errors = errors;
        this.contextFactory = contextFactory;
    }

    ImmutableLongSet checkNodeConstraints(int rangeIdx,
                                          SchemaHandler schemaHandler,
                                          Collector badCollector)
            throws IOException {
        // A null result means execute caught a runtime failure, which is turned into an empty set
        // so callers always get a set.
        ImmutableLongSet invalidIDs = execute("NodeValidationTask-", rangeIdx, badCollector,
                cursorContext -> {
                    final var range = nodeIdRange.range(rangeIdx);
                    return new NodeValidatingRowVisitor(schemaHandler, range.fromInclusive(), range.toExclusive(), labelTokens.newClient(), propertyKeyTokens.newClient(), idMapper, cursorContext);
                });
        return invalidIDs != null ? invalidIDs : LongSets.immutable.empty();
    }

    void read(int rangeIdx,
              NodeHandler nodeHandler,
              Collector badCollector,
              ImmutableLongSet invalidNodeIds)
            throws IOException {
        // invalidNodeIds is usually the set returned by checkNodeConstraints for the same range;
        // those nodes are reported through onInValidNode instead of onNode.
        execute("NodeReadingTask-", rangeIdx, badCollector, cursorContext -> {
            final var range = nodeIdRange.range(rangeIdx);
            return new NodeReadingRowVisitor(nodeHandler, range.fromInclusive(), range.toExclusive(), invalidNodeIds, labelTokens.newClient(), propertyKeyTokens.newClient(), idMapper, cursorContext);
        });
    }

    private <T> T execute(String contextPrefix, int rangeIdx, Collector badCollector,
            Function<CursorContext, AbstractNodeRowVisitor<T>> visitorFactory)
            throws IOException {
        // The cursor context and the visitor are both closed when the range is done, and the
        // visitor also closes the cursor context itself.
        try (var cursorContext = contextFactory.create(contextPrefix + rangeIdx);
             AbstractNodeRowVisitor<T> visitor = visitorFactory.apply(cursorContext)) {
            for (NodeMarker nodeMarker : readMarkers(rangeIdx)) {
                // A new reader is created for every marker; the isDoneWithRange check lets it stop
                // as soon as the visitor has used up every id of the range.
                CsvNodePropertyColumnReader.create(filesDataManager.fileSystem(),
                                delimitIds, encoding, headersByPath, nodeFileGroupsByAdditionalLabels, csvConfiguration, idType, badCollector, CollectorScope.PROPERTIES_ONLY)
                        .processFromNodeMarker(fileByFileId.get(nodeMarker.fileId()), nodeMarker, visitor, visitor::isDoneWithRange);
            }
            // Only reached when every marker was processed without a runtime failure.
            return visitor.completionObject();
        } catch (RuntimeException e) {
            errors.error(e);
            return null;
        }
    }

    /**
     * Returns an empty list when the range has no marker file; otherwise it reads markers until
     * NodeMarker.read returns null or the stream ends.
     */
    private List<NodeMarker> readMarkers(int rangeIx) throws IOException {
        List<NodeMarker> markers = new ArrayList<>();
        Path rangePath = filesDataManager.nodeMarker(rangeIx);
        if (filesDataManager.fileSystem().fileExists(rangePath)) {
            try (DataInputStream in = new DataInputStream(filesDataManager.fileSystem().openAsInputStream(rangePath))) {
                NodeMarker read;
                while ((read = NodeMarker.read(in)) != null) {
                    markers.add(read);
                }
            } catch (EOFException e) {
                // end of the marker file reached
            }
        }
        return markers;
    }

    /**
     * Gathers the labels, properties and id of one CSV row through the RowVisitor callbacks, then
     * in endOfRow passes the row's internal node id to onRow. The id is not read from the input
     * but counted from the start of the range.
     */
    private abstract static class AbstractNodeRowVisitor<T>
            implements Closeable, CsvNodeAllColumnsReader.RowVisitor {
        /**
         * A linked set drops repeated labels within a row and keeps their input order; labels are
         * turned into token ids only when the row is accepted.
         */
        private final LinkedHashSet<String> rawInputLabels = new LinkedHashSet<>();
        protected final List<StorageProperty> propertyTokenValuePairs = new ArrayList<>();
        protected final MutableIntSet labelTokenIds = IntSets.mutable.empty();
        private final BatchingTokens.Client labelTokenClient;
        protected final BatchingTokens.Client propertyKeyTokenClient;
        private final CursorContext cursorContext;

        private final LongPredicate isDuplicate;
        private final Getter idMapperGetter;
        private final long rangeToExclusive;
        private long currentInternalNodeId;
        private long currentInternalNodeIdFromIdMapper;
        // Use this ID in logging and conversion to node id using the id mapper
        protected Object inputId;

        // If true the current row was assigned a node id, so
        // the currentInternalNodeId is incremented by one for the next node to come.
        private boolean ownsIdSlot;

        protected AbstractNodeRowVisitor(long startNodeIdForRange,
                                         long endNodeIdExclusiveForRange,
                                         BatchingTokens.Client labelTokenClient,
                                         BatchingTokens.Client propertyKeyTokenClient,
                                         IdMapper idMapper,
                                         CursorContext cursorContext) {
            this.labelTokenClient = labelTokenClient;
            this.propertyKeyTokenClient = propertyKeyTokenClient;
            Getter getter = null;
            // The assignment sits inside the assert, so a getter is only created when assertions
            // are enabled; without them it stays null and is only used by assert statements.
            assert (getter = idMapper.newGetter()) != null;
            this.idMapperGetter = getter;
            // When the id mapper reports no left-over duplicates, no node id is treated as a
            // duplicate.
            isDuplicate = idMapper.leftOverDuplicateNodesIdsPredicate() == null ? id -> false
                    : idMapper.leftOverDuplicateNodesIdsPredicate();
            currentInternalNodeId = startNodeIdForRange;
            rangeToExclusive = endNodeIdExclusiveForRange;
            this.cursorContext = cursorContext;
        }

        abstract T completionObject();

        /**
         * Called when a row has been read. Visitor implementation now has time to consume this.
         *
         * @param nodeId the internal node ID for this row.
         */
        protected abstract void onRow(long nodeId, String source, long lineNumber) throws IOException;

        boolean isDoneWithRange() {
            // True once the counted id has reached the end of the range, for example 2000 when the
            // range is 1000 to 2000.
            return currentInternalNodeId >= rangeToExclusive;
        }

        @Override
        public int[] propertyIdsForHeaderEntries(Header.Entry[] entries) {
            // The result lines up with the header entries by position, so the CSV reader can look
            // up a column's property token by its index.
            int[] propertyIds = new int[entries.length];
            for (int i = 0; i < entries.length; i++) {
                Header.Entry entry = entries[i];
                // Get or create tokens for property entries, other entries get -1
                if (isPropertyEntry(entry)) {
                    propertyIds[i] = propertyKeyTokenClient.getOrCreateId(entry.name());
                } else {
                    propertyIds[i] = -1;
                }
            }
            return propertyIds;
        }

        @Override
        public void endOfRow(String source, long lineNumber) throws IOException {
            // Rows whose id the id mapper marked as a left-over duplicate are not passed to onRow,
            // but finishRow still moves on to the next id, so later rows keep their ids.
            if (!isDuplicate.test(currentInternalNodeId)) {
                rawInputLabels.forEach(label -> labelTokenIds.add(labelTokenClient.getOrCreateId(label)));
                onRow(currentInternalNodeId, source, lineNumber);
                // Checks that the counted id and the id mapper agree, which only holds if rows are
                // visited in the order ids were assigned.
                assert inputId == null || (currentInternalNodeIdFromIdMapper == currentInternalNodeId)
                        : "expected internal node id " + currentInternalNodeId + " to be equal to "
                                + currentInternalNodeIdFromIdMapper;
            }
            // The lists passed to onRow are cleared here, so a handler that keeps labels or
            // properties after onRow returns has to copy them.
            finishRow();

        }

        @Override
        public void abortRow() {
            // An aborted row that had already received an id still uses up its id slot.
            finishRow();
        }

        private void finishRow() {
            rawInputLabels.clear();
            labelTokenIds.clear();
            propertyTokenValuePairs.clear();
            inputId = null;
            // Only rows that reached one of the visit methods had a node id assigned; rows without
            // one do not advance the count.
            if (ownsIdSlot) {
                // We used this node id, increment for the next visitor to use
                currentInternalNodeId++;
            }
            ownsIdSlot = false;
        }

        @Override
        public void visitLabels(String[] labels) {
            rawInputLabels.addAll(Arrays.asList(labels));
        }

        @Override
        public void visitProperty(int propertyId, Value value) {
            propertyTokenValuePairs.add(new PropertyKeyValue(propertyId, value));
        }

        @Override
        public void close() throws IOException {
            IOUtils.closeAll(cursorContext, idMapperGetter);
        }

        @Override
        public void visit(String id, Group group) {
            // Any row with an id, anonymous or not, uses up one node id slot.
            ownsIdSlot = true;
            inputId = id;
            assert captureInternalNodeId(id, group);
        }

        @Override
        public void visitAnonymousNode(Group group) {
            ownsIdSlot = true;
            // Anonymous nodes have no input id, so the id mapper check in endOfRow is skipped for
            // them.
            inputId = null;
        }

        @Override
        public void visit(long id, Group group) {
            ownsIdSlot = true;
            inputId = id;
            assert captureInternalNodeId(id, group);
        }

        /**
         * Returns true only so it can be called inside an assert, which keeps the id mapper lookup
         * out of runs without assertions.
         */
        private boolean captureInternalNodeId(Object id, Group group) {
            this.currentInternalNodeIdFromIdMapper = idMapperGetter.get(id, group);
            return true;
        }
    }

    /**
     * Used for the validation pass; its result is the set of node ids in the range that failed a
     * schema check.
     */
    private static class NodeValidatingRowVisitor extends AbstractNodeRowVisitor<ImmutableLongSet> {
        private final MutableLongSet invalidNodes = LongSets.mutable.empty();

        private final SchemaHandler schemaHandler;

        private NodeValidatingRowVisitor(SchemaHandler schemaHandler,
                                         long startNodeIdForRange,
                                         long endNodeIdExclusiveForRange,
                                         BatchingTokens.Client labelTokenClient,
                BatchingTokens.Client propertyKeyTokenClient, IdMapper idMapper, CursorContext cursorContext) {
            super(startNodeIdForRange, endNodeIdExclusiveForRange, labelTokenClient, propertyKeyTokenClient, idMapper,
                    cursorContext);
            this.schemaHandler = schemaHandler;
        }

        @Override
        ImmutableLongSet completionObject() {
            return invalidNodes.toImmutable();
        }

        @Override
        protected void onRow(long nodeId, String source, long lineNumber) {
            // The property-name lookup is passed along, presumably so failures can name properties
            // by key instead of by token id.
            if (!schemaHandler.checkNodeConstraints(
                    nodeId, labelTokenIds, propertyTokenValuePairs, inputId, source, lineNumber, propertyKeyTokenClient::getName)) {
                invalidNodes.add(nodeId);
            }
        }
    }

    /**
     * Used for the reading pass; every accepted row goes to the NodeHandler, either as a node or
     * as an invalid id.
     */
    private static class NodeReadingRowVisitor extends AbstractNodeRowVisitor<Void> {
        private final NodeHandler nodeHandler;
        private final ImmutableLongSet nodesToSkip;

        private NodeReadingRowVisitor(NodeHandler nodeHandler, long startNodeIdForRange, long endNodeIdExclusiveForRange, ImmutableLongSet nodesToSkip, BatchingTokens.Client labelTokenClient, BatchingTokens.Client propertyKeyTokenClient, IdMapper idMapper, CursorContext cursorContext) {
            super(startNodeIdForRange, endNodeIdExclusiveForRange, labelTokenClient, propertyKeyTokenClient, idMapper, cursorContext);
            this.nodeHandler = nodeHandler;
            this.nodesToSkip = nodesToSkip;
        }

        @Override
        Void completionObject() {
            return null;
        }

        @Override
        protected void onRow(long nodeId, String source, long lineNumber) throws IOException {
            // Invalid nodes still reach the handler by id only, so it can account for them without
            // receiving their labels or properties.
            if (nodesToSkip.contains(nodeId)) {
                nodeHandler.onInValidNode(nodeId);
            } else {
                nodeHandler.onNode(nodeId, labelTokenIds, propertyTokenValuePairs);
            }
        }
    }

    /**
     * Builds the map from each file's global id to the file across every file group; if two files
     * share a global id, the one put last wins.
     */
    private static ImmutableIntObjectMap<NumberedFile> numberedFiles(Map<Set<String>, List<FileGroup>> nodeFileGroupsByAdditionalLabels) {
        MutableIntObjectMap<NumberedFile> fileByFileId = IntObjectMaps.mutable.empty();
        for (List<FileGroup> fileGroups : nodeFileGroupsByAdditionalLabels.values()) {
            for (FileGroup fileGroup : fileGroups) {
                for (NumberedFile file : fileGroup.files()) {
                    fileByFileId.put(file.globalId(), file);
                }
            }
        }
        return fileByFileId.toImmutable();
    }
}
