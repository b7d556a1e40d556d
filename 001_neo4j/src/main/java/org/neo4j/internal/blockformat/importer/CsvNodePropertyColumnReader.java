/*
 * Reads node CSV files column by column and passes each row's id, labels and properties to a
 * CsvNodeAllColumnsReader.RowVisitor. Each file is handled by a NodeFileProcessor whose stopping
 * strategy sets how far it reads: to the end of the file for full processing, until the sampler
 * stopper halts it, or until the caller's shouldStop when resuming from a NodeMarker. Id column
 * values go to an IdColumnsParser, and its sink makes the visitor's id or anonymous-node call once
 * the id columns are done. Extra labels configured per file group are added at the end of every
 * row, and create picks a string- or integer-id subclass.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.batchimport.input.csv.Type;
import org.neo4j.internal.blockformat.importer.exceptions.RowProcessingException;
import org.neo4j.io.fs.FileSystemAbstraction;

public abstract
        class CsvNodePropertyColumnReader
        extends AbstractCsvPropertyColumnReader<CsvNodeAllColumnsReader.RowVisitor, NodeIdColumns> implements CsvNodeAllColumnsReader {
    /**
     * For each file, this holds the union of the additional labels of every group that contains
     * it. It is filled in the constructor and only read afterward.
     */
    private final Map<FileGroup.NumberedFile, Set<String>> additionalLabelsByNumberedFile = new HashMap<>();

    CsvNodePropertyColumnReader(
            FileSystemAbstraction fs,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Map<Set<String>, List<FileGroup>> nodeFileGroupByAdditionalLabels,
            Configuration csvConfig,
            CollectorFactory collectorFactory) {
        super(fs, encoding, headersByPath, csvConfig, collectorFactory);

        // For example, if group G1 has labels {A} and group G2 has labels {B}, and both contain
        // file f, then f maps to {A, B}.
        for (var setEntry : nodeFileGroupByAdditionalLabels.entrySet()) {
            var labels = setEntry.getKey();
            setEntry.getValue().forEach(fileGroup -> {
                for (var file : fileGroup.files()) {
                    additionalLabelsByNumberedFile.putIfAbsent(file, new HashSet<>());
                    additionalLabelsByNumberedFile.get(file).addAll(labels);
                }
            });
        }
    }

    @Override
    final NodeIdColumns extractIdColumns(Header.Entry[] headerEntries) {
        return NodeIdColumns.of(headerEntries);
    }

    static boolean isPropertyEntry(Header.Entry entry) {
        // Only named entries count, so an unnamed id column is not treated as a property entry.
        return (entry.type() == Type.PROPERTY || entry.type() == Type.ID) && entry.name() != null;
    }

    @Override
    protected final AbstractFileProcessor createFileProcessor(FileGroup.NumberedFile file, CsvNodeAllColumnsReader.RowVisitor visitor) {
        // Full processing starts at the file's usual start and reads to its end.
        return new NodeFileProcessor(file, visitor, null, new ReadToEndOfFile());
    }

    @Override
    public void processFromNodeMarker(
            FileGroup.NumberedFile file,
            RelationshipsToImportLater.NodeMarker nodeMarker,
            CsvNodeAllColumnsReader.RowVisitor visitor,
            BooleanSupplier shouldStop)
            throws IOException {
        assert nodeMarker.fileId() == file.globalId() : "Node marker file ID must match the file being read";
        // The stopping lambda ignores the position and asks only the caller's shouldStop.
        new NodeFileProcessor(file, visitor, nodeMarker, position -> shouldStop.getAsBoolean()).process(false);
    }

    @Override
    protected final AbstractFileProcessor createSamplingFileProcessor(FileGroup.NumberedFile file, CsvNodeAllColumnsReader.RowVisitor visitor) {
        // Sampling uses the same processor but stops when the sampler says so.
        return new NodeFileProcessor(file, visitor, null, new SamplerStopper());
    }

    private class NodeFileProcessor extends AllColumnsFileProcessor {
        private final RelationshipsToImportLater.NodeMarker nodeMarker;
        private final String[] additionalLabels;
        private final IdColumnsParser idParser;
        private final boolean anonymousRows;

        private NodeFileProcessor(FileGroup.NumberedFile file, CsvNodeAllColumnsReader.RowVisitor rowVisitor, RelationshipsToImportLater.NodeMarker nodeMarker, StoppingStrategy stoppingStrategy) {
            super(file, rowVisitor, Set.of(Type.ID), stoppingStrategy);
            this.nodeMarker = nodeMarker;
            var labels = additionalLabelsByNumberedFile.get(file);
            // This is null when the file has no extra labels, so onEndOfRow makes no extra
            // visitLabels call.
            this.additionalLabels = labels != null ? labels.toArray(new String[0]) : null;
            this.anonymousRows = idColumns.allIndexes().isEmpty();

            this.idParser = createIdParser(idColumns, headerEntries, new IdColumnsParser.IdSink() {
                @Override
                public void acceptString(String id) {
                    rowVisitor.visit(id, idColumns.group());
                }

                @Override
                public void acceptLong(long id) {
                    rowVisitor.visit(id, idColumns.group());
                }

                @Override
                public void acceptNone() {
                    rowVisitor.visitAnonymousNode(idColumns.group());
                }
            });
        }

        @Override
        protected void processColumnValue(int column, Object value) throws IOException, RowProcessingException {
            switch (headerEntries[column].type()) {
                case ID -> {
                    // Every id value, null included, is offered to the id parser, while only
                    // non-null values are also stored as properties.
                    idParser.offer(column, value);
                    if (value != null) {
                        processProperty(column, value);
                    }
                }
                case PROPERTY -> {
                    if (value != null) {
                        processProperty(column, value);
                    }
                }
                case LABEL -> {
                    if (value != null) {
                        // A null label value sends no labels; a value other than String[] is a
                        // state error, not a bad row.
                        if (value instanceof String[] labels) {
                            rowVisitor.visitLabels(labels);
                        } else {
                            throw new IllegalStateException( "Unexpected non-string array value of LABELS field" );
                        }
                    }
                }
                // Ignored columns are read but produce no visitor call.
                case IGNORE -> {}
                // Any column type other than ID, PROPERTY, LABEL or IGNORE fails with
                // IllegalStateException.
                default -> throw new IllegalStateException("Unexpected column type: " + headerEntries[column].type());
            }
        }

        @Override
        protected void onIdColumnsProcessed() throws IOException, RowProcessingException {
            // finishRow turns the offered id values into exactly one visit or visitAnonymousNode
            // call for the row.
            idParser.finishRow();
        }

        @Override
        protected void onRowAbort() {
            // Clearing drops id values from the aborted row so they cannot mix into the next row.
            idParser.clear();
        }

        @Override
        protected void onEndOfRow() {
            // The file's extra labels come as a separate visitLabels call after any labels from
            // the row's own label column.
            if (additionalLabels != null) {
                rowVisitor.visitLabels(additionalLabels);
            }
        }

        @Override
        protected long startByteOffset() {
            // When resuming, reading starts at the byte offset of the chunk that holds the marked
            // row, not at the default start.
            if (nodeMarker == null) {
                return super.startByteOffset();
            }
            return nodeMarker.byteOffsetOfFileChunk();
        }

        @Override
        protected void onFirstChunkRead( boolean firstLineIsHeader )
        {
            if ( nodeMarker == null ) {
                super.onFirstChunkRead( firstLineIsHeader );
            }
            else
            {
                // When resuming, header handling is skipped. Instead the cursor moves past the
                // number of separators recorded in the marker, and line counting continues from
                // the marker's line number.
                offsetCursor = nodeMarker.separatorsToSkip();
                lineNumber = nodeMarker.lineNumber();
            }
        }
    }

    // ---- Factory ----

    public static CsvNodePropertyColumnReader create(
            FileSystemAbstraction fs,
            boolean delimitIds,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Map<Set<String>, List<FileGroup>> nodeFileGroupByAdditionalLabels,
            Configuration csvConfig,
            IdType idType,
            Collector collector) {
        // Uses CollectorScope.ANY when no scope is given.
        return create(fs, delimitIds, encoding, headersByPath, nodeFileGroupByAdditionalLabels, csvConfig, idType, collector, CollectorScope.ANY);
    }

    public static CsvNodePropertyColumnReader create(
            FileSystemAbstraction fs,
            boolean delimitIds,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Map<Set<String>, List<FileGroup>> nodeFileGroupByAdditionalLabels,
            Configuration csvConfig,
            IdType idType,
            Collector collector,
            CollectorScope scope) {
        var collectorFactory = CollectorFactory.of(collector, scope);
        // A null id type is rejected. STRING gets the string-id reader with delimitIds, while
        // INTEGER and ACTUAL share the integer reader.
        return switch (idType) {
            case null -> throw new IllegalStateException("IdType must not be null");
            case STRING -> new StringIdCsvNodePropertyColumnReader(fs, delimitIds, encoding, headersByPath, nodeFileGroupByAdditionalLabels, csvConfig, collectorFactory);
            case INTEGER, ACTUAL -> new IntegerIdCsvNodePropertyColumnReader(fs, encoding, headersByPath, nodeFileGroupByAdditionalLabels, csvConfig, collectorFactory);
        };
    }
}
