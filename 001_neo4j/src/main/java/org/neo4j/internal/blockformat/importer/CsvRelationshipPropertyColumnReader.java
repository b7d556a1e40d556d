/*
 * Reads relationship CSV files column by column. The start and end id columns each feed an id
 * parser whose sink hands the id to the visitor once the id columns are done; a row without a
 * start or end id is rejected. Type columns give the type; a row without one gets the default type
 * of its file group, if that has one. Named id columns and property columns are properties.
 * create picks a string- or integer-id subclass.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.batchimport.input.csv.Type;
import org.neo4j.internal.blockformat.importer.exceptions.RelationshipMissingNodeIdException;
import org.neo4j.internal.blockformat.importer.exceptions.RowProcessingException;
import org.neo4j.internal.blockformat.importer.parsers.ColumnParser;
import org.neo4j.io.fs.FileSystemAbstraction;

/**
 * The base class parses each row and calls processColumnValue for every column. Start and end id
 * values are only offered to two IdColumnsParsers at that point. The ids reach the visitor when
 * onIdColumnsProcessed calls finishRow, which hands each id to a sink. A sink that got no id
 * throws RelationshipMissingNodeIdException, and the base class reports that and aborts the row.
 * onRowAbort then clears both parsers. Type and property values go to the visitor as they are
 * parsed. After a row completes, onEndOfRow adds the default type of the file's group if the row
 * gave no type.
 */
abstract class CsvRelationshipPropertyColumnReader
        extends AbstractCsvPropertyColumnReader<CsvRelationshipAllColumnsReader.RowVisitor, RelationshipIdColumns>
        implements CsvRelationshipAllColumnsReader {
    /**
     * This is filled once in the constructor from the file groups keyed by default type. If a file
     * appears under several types, the last one put is kept.
     */
    private final Map<FileGroup.NumberedFile, String> defaultTypeByFile = new HashMap<>();

    CsvRelationshipPropertyColumnReader(
            FileSystemAbstraction fs,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Configuration csvConfig,
            Collector collector,
            Map<String, List<FileGroup>> relationshipFileGroupsByDefaultType) {
        super(fs, encoding, headersByPath, csvConfig, CollectorFactory.of(collector, CollectorScope.ANY));
        relationshipFileGroupsByDefaultType.forEach((type, fileGroups) -> fileGroups.forEach(
                fileGroup -> fileGroup.files().forEach(file -> defaultTypeByFile.put(file, type))));
    }

    static CsvRelationshipPropertyColumnReader create(
            FileSystemAbstraction fs,
            boolean delimitIds,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Configuration csvConfig,
            IdType idType,
            Collector collector,
            Map<String, List<FileGroup>> relationshipFileGroupsByDefaultType) {
        return switch (idType) {
            // A switch over an enum throws NullPointerException on null unless a null case is
            // given, so this turns a null idType into an IllegalStateException with a message.
            case null -> throw new IllegalStateException("IdType must not be null");
            // String ids are parsed by the string parser resolved for each id entry and then
            // passed through a StringIdColumnsParser that honours delimitIds.
            case STRING -> new CsvRelationshipPropertyColumnReader(
                    fs, encoding, headersByPath, csvConfig, collector, relationshipFileGroupsByDefaultType) {
                @Override
                ColumnParser idColumnParser(Header.Entry entry) {
                    return ColumnParsers.resolve(entry, stringParser, csvConfig);
                }

                @Override
                IdColumnsParser createIdParser(
                        NodeIdColumns nodeIdColumns, Header.Entry[] headerEntries, IdColumnsParser.IdSink sink) {
                    return new IdColumnsParser.StringIdColumnsParser(
                            delimitIds, nodeIdColumns, headerEntries, stringParser, csvConfig, sink);
                }
            };
            // INTEGER and ACTUAL ids both use the integer-id subclass.
            case INTEGER, ACTUAL -> new IntegerIdCsvRelationshipPropertyColumnReader(
                    fs, encoding, headersByPath, csvConfig, collector, relationshipFileGroupsByDefaultType);
        };
    }

    @Override
    final RelationshipIdColumns extractIdColumns(Header.Entry[] headerEntries) {
        return RelationshipIdColumns.of(headerEntries);
    }

    @Override
    protected final AbstractFileProcessor createFileProcessor(
            FileGroup.NumberedFile file, CsvRelationshipAllColumnsReader.RowVisitor visitor) {
        // A full read continues to the end of the file. The sampling processor below stops where
        // SamplerStopper says, and sampleFile returns that position.
        return new RelationshipFileProcessor(file, visitor, new ReadToEndOfFile());
    }

    @Override
    protected final AbstractFileProcessor createSamplingFileProcessor(
            FileGroup.NumberedFile file, CsvRelationshipAllColumnsReader.RowVisitor visitor) {
        return new RelationshipFileProcessor(file, visitor, new SamplerStopper());
    }

    private class RelationshipFileProcessor extends AllColumnsFileProcessor {
        private final IdColumnsParser startIdParser;
        private final IdColumnsParser endIdParser;
        private final String defaultType;

        private RelationshipFileProcessor(
                FileGroup.NumberedFile file,
                CsvRelationshipAllColumnsReader.RowVisitor rowVisitor,
                StoppingStrategy stoppingStrategy) {
            // Only START_ID and END_ID count as id columns. They are parsed by idColumnParser,
            // their problems go to the id column collector, and onIdColumnsProcessed runs after
            // the last of them.
            super(file, rowVisitor, Set.of(Type.START_ID, Type.END_ID), stoppingStrategy);
            // This is null for a file that belongs to no group with a default type.
            this.defaultType = defaultTypeByFile.get(file);
            // The sink passes each parsed start id to the visitor along with the start columns'
            // group. acceptNone rejects a row that has no start id.
            this.startIdParser = createIdParser(idColumns.start(), headerEntries, new IdColumnsParser.IdSink() {
                @Override
                public void acceptString(String id) {
                    rowVisitor.visitStartId(id, idColumns.start().group());
                }

                @Override
                public void acceptLong(long id) {
                    rowVisitor.visitStartId(id, idColumns.start().group());
                }

                @Override
                public void acceptNone() throws RowProcessingException {
                    throw new RelationshipMissingNodeIdException("Relationship is missing its start node id");
                }
            });
            this.endIdParser = createIdParser(idColumns.end(), headerEntries, new IdColumnsParser.IdSink() {
                @Override
                public void acceptString(String id) {
                    rowVisitor.visitEndId(id, idColumns.end().group());
                }

                @Override
                public void acceptLong(long id) {
                    rowVisitor.visitEndId(id, idColumns.end().group());
                }

                @Override
                public void acceptNone() throws RowProcessingException {
                    throw new RelationshipMissingNodeIdException("Relationship is missing its end node id");
                }
            });
        }

        @Override
        protected void processColumnValue(int column, Object value) throws IOException, RowProcessingException {
            switch (headerEntries[column].type()) {
                // offer only hands the column's value to the parser. The id is built and delivered
                // later, in finishRow.
                case START_ID -> startIdParser.offer(column, value);
                case END_ID -> endIdParser.offer(column, value);
                case TYPE -> {
                    // A null type value visits nothing, so onEndOfRow may still apply the default
                    // type.
                    if (value != null) {
                        rowVisitor.visitType((String) value);
                    }
                }
                // Values of ID columns are kept as properties too. processProperty drops any
                // column that has no property id (-1).
                case ID, PROPERTY -> {
                    if (value != null) {
                        processProperty(column, value);
                    }
                }
                case IGNORE -> {}
                default -> throw new IllegalStateException("Unexpected column type: " + headerEntries[column].type());
            }
        }

        @Override
        protected void onIdColumnsProcessed() throws IOException, RowProcessingException {
            // The start id is finished before the end id. If the start id is missing, the
            // exception stops the call before the end parser's finishRow runs, and onRowAbort
            // clears the state it has left.
            startIdParser.finishRow();
            endIdParser.finishRow();
        }

        @Override
        protected void onRowAbort() {
            // Clearing here stops partly collected ids of an aborted row from mixing into the next
            // row.
            startIdParser.clear();
            endIdParser.clear();
        }

        @Override
        protected void onEndOfRow() {
            // A type visited in the row wins over the default. An empty default type counts as no
            // default.
            if (!rowVisitor.hasVisitedTypeDuringCurrentRow() && defaultType != null && !defaultType.isEmpty()) {
                rowVisitor.visitType(defaultType);
            }
        }
    }
}
