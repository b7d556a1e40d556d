/*
 * The engine of the CSV readers that see every column of a row. A row's fields are parsed by
 * column: id columns by idColumnParser, the others by the parser of their header entry, ignored
 * columns not at all. Each value goes to processColumnValue; once the id columns are done,
 * onIdColumnsProcessed; at the end of the row onEndOfRow and then the visitor's endOfRow. A value
 * that cannot be parsed, or a row the subclass rejects, is reported and the row aborted. Id
 * column problems go to the id column collector, the others to the property collector. A file
 * can also be sampled: read until the sampler stopper halts it.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.batchimport.input.csv.Type;
import org.neo4j.internal.blockformat.importer.exceptions.InternalParserException;
import org.neo4j.internal.blockformat.importer.exceptions.RowProcessingException;
import org.neo4j.internal.blockformat.importer.parsers.ColumnParser;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

abstract class AbstractCsvPropertyColumnReader<V extends CsvAllColumnsReader.RowVisitor, I extends IdColumnLayout>
        extends AbstractCsvColumnReader<V, I> {
    private final Collector propertyCollector;

    AbstractCsvPropertyColumnReader(
            FileSystemAbstraction fs,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Configuration csvConfig,
            CollectorFactory collectorFactory) {
        super(fs, encoding, headersByPath, csvConfig, collectorFactory.idColumnCollector());
        this.propertyCollector = collectorFactory.propertyCollector();
    }

    abstract ColumnParser idColumnParser(Header.Entry entry);

    protected abstract AbstractFileProcessor createSamplingFileProcessor(FileGroup.NumberedFile file, V visitor);

    /**
     * Samples the start of one file into the visitor and returns the bytes of the file that the
     * sampled rows span, or the size of the file when all of it was read.
     */
    long sampleFile(FileGroup.NumberedFile file, boolean firstLineIsHeader, V visitor) throws IOException {
        var processor = (AllColumnsFileProcessor) createSamplingFileProcessor(file, visitor);
        processor.process(firstLineIsHeader);
        return processor.stoppedAt >= 0 ? processor.stoppedAt : fs.getFileSize(file.path());
    }

    abstract class AllColumnsFileProcessor extends AbstractFileProcessor {
        final V rowVisitor;
        private final StoppingStrategy stoppingStrategy;
        private final ColumnParser[] parsers;
        private final boolean[] idColumn;
        private final int[] propertyIds;
        private final int lastIdColumn;
        private long stoppedAt = -1;

        AllColumnsFileProcessor(
                FileGroup.NumberedFile file, V rowVisitor, Set<Type> idColumnTypes, StoppingStrategy stoppingStrategy) {
            super(file);
            this.rowVisitor = rowVisitor;
            this.stoppingStrategy = stoppingStrategy;
            this.propertyIds = rowVisitor.propertyIdsForHeaderEntries(headerEntries);
            this.parsers = new ColumnParser[headerEntries.length];
            this.idColumn = new boolean[headerEntries.length];
            int lastId = -1;
            for (int i = 0; i < headerEntries.length; i++) {
                Header.Entry entry = headerEntries[i];
                if (idColumnTypes.contains(entry.type())) {
                    parsers[i] = idColumnParser(entry);
                    idColumn[i] = true;
                    lastId = i;
                } else if (entry.type() != Type.IGNORE) {
                    parsers[i] = ColumnParsers.resolve(entry, stringParser, csvConfig);
                }
            }
            this.lastIdColumn = lastId;
        }

        protected abstract void processColumnValue(int column, Object value) throws IOException, RowProcessingException;

        protected void onIdColumnsProcessed() throws IOException, RowProcessingException {}

        protected void onRowAbort() {}

        protected void onEndOfRow() {}

        void processProperty(int column, Object value) {
            int propertyId = propertyIds[column];
            if (propertyId != -1) {
                Value propertyValue = value instanceof Value[] array ? Values.storableArray(array) : Values.of(value);
                rowVisitor.visitProperty(propertyId, propertyValue);
            }
        }

        @Override
        boolean shouldStop(long position) {
            if (stoppingStrategy.shouldStop(position)) {
                stoppedAt = position;
                return true;
            }
            return false;
        }

        @Override
        protected void processRow(ByteBuffer row) throws IOException {
            int columns = Math.min(columnsInCurrentRow, headerEntries.length);
            int column = 0;
            try {
                if (lastIdColumn < 0) {
                    onIdColumnsProcessed();
                }
                for (; column < columns; column++) {
                    int field = offsetCursor + column;
                    Object value = parsers[column] == null
                            ? null
                            : parsers[column].parse(row, offsetStart(field), offsets[field]);
                    processColumnValue(column, value);
                    if (column == lastIdColumn) {
                        onIdColumnsProcessed();
                    }
                }
                if (lastIdColumn >= columns) {
                    onIdColumnsProcessed();
                }
            } catch (InternalParserException e) {
                abort(column, "Unable to parse the value of column", e);
                return;
            } catch (RowProcessingException e) {
                abort(column, "Unable to process the row", e);
                return;
            }
            onEndOfRow();
            rowVisitor.endOfRow(file.path().toString(), lineNumber);
        }

        private void abort(int column, String message, Exception e) {
            Collector collector = column >= idColumn.length || idColumn[column] ? badCollector : propertyCollector;
            collector.collectOtherNodeViolation(Collector.standardisedErrorMessage(
                    message + " " + (column + 1),
                    file.path().toString(),
                    lineNumber,
                    String.valueOf(e.getMessage())));
            onRowAbort();
            rowVisitor.abortRow();
        }
    }
}
