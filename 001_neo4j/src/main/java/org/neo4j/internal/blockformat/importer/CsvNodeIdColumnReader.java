/*
 * Walks node CSV files reading only the id columns, so each row yields one internal node id, and
 * reports where each node id range begins. Every row's id, or an anonymous-node call, goes to the
 * IdVisitor, which returns the internal id it assigned. visitNodeRangeIfNeeded compares that id
 * with the next range start and reports the range index together with the current file, chunk
 * offset, field cursor and line number. Range state lives on the reader and carries over from file
 * to file, while whether a file's first row has been reported is tracked per file processor.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Map;

import org.eclipse.collections.api.list.primitive.IntList;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.blockformat.importer.exceptions.InternalParserException;
import org.neo4j.internal.blockformat.importer.exceptions.RowProcessingException;
import org.neo4j.io.fs.FileSystemAbstraction;

abstract class CsvNodeIdColumnReader
        extends AbstractCsvColumnReader<CsvIdColumnReader.IdVisitor, NodeIdColumns> implements CsvIdColumnReader {
    // Node ids are grouped into ranges of rangeSize ids; tracks the index and first id of the next range.
    private final long rangeSize;
    /**
     * Starts at 0 with a start id of 0, so the first internal id of 0 opens range 0.
     */
    private int nextRangeIndex;
    private long nextRangeStartId;

    CsvNodeIdColumnReader(
            FileSystemAbstraction fs,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Configuration csvConfig,
            Collector badCollector,
            long rangeSize) {
        super(fs, encoding, headersByPath, csvConfig, badCollector);
        this.rangeSize = rangeSize;
        nextRangeIndex = 0;
        nextRangeStartId = 0;
    }

    private void advanceRange() {
        nextRangeIndex++;
        // For example, with a rangeSize of 100, the third advance sets nextRangeIndex to 3 and
        // nextRangeStartId to 300.
        nextRangeStartId = nextRangeIndex * rangeSize;
    }

    @Override
    final NodeIdColumns extractIdColumns(Header.Entry[] headerEntries) {
        return NodeIdColumns.of(headerEntries);
    }

    @Override
    protected final AbstractFileProcessor createFileProcessor(
            FileGroup.NumberedFile file, CsvIdColumnReader.IdVisitor visitor) {
        return new IdFileProcessor(file, visitor);
    }

    private class IdFileProcessor extends AbstractFileProcessor {
        private final CsvIdColumnReader.IdVisitor idVisitor;
        private final IdColumnsParser idParser;
        private final boolean anonymousRows;
        /**
         * Makes sure the first row of every file reports a range, even when its id is not at a
         * boundary.
         */
        private boolean firstRowOfFileEmitted;

        private IdFileProcessor(FileGroup.NumberedFile file, CsvIdColumnReader.IdVisitor idVisitor) {
            super(file);
            this.idVisitor = idVisitor;
            // A header without id columns makes every row an anonymous node.
            this.anonymousRows = idColumns.allIndexes().isEmpty();
            this.firstRowOfFileEmitted = false;
            // Every id the sink receives is turned into an internal id by the visitor and then
            // checked against the range boundary.
            this.idParser = createIdParser(idColumns, headerEntries, new IdColumnsParser.IdSink() {
                @Override
                public void acceptString(String id) throws IOException {
                    visitNodeRangeIfNeeded(idVisitor.visit(id, idColumns.group(), file.path(), lineNumber));
                }

                @Override
                public void acceptLong(long id) throws IOException {
                    visitNodeRangeIfNeeded(idVisitor.visit(id, idColumns.group(), file.path(), lineNumber));
                }

                @Override
                public void acceptNone() throws IOException {
                    visitAnonymous();
                }
            });
        }

        private void visitAnonymous() throws IOException {
            visitNodeRangeIfNeeded(idVisitor.visitAnonymousNode());
        }

        private void visitNodeRangeIfNeeded(long internalId) throws IOException {
            boolean isFirstRowOfFile = !firstRowOfFileEmitted;
            // A range opens only when the id exactly equals nextRangeStartId, so this relies on
            // the visitor returning ids that hit every range start.
            boolean isRangeBoundary = internalId == nextRangeStartId;
            if (isFirstRowOfFile || isRangeBoundary) {
                // An internal id equal to the start of the next range opens that range.
                if (isRangeBoundary) {
                    advanceRange();
                }
                // The range this row belongs to is the one before the next range.
                int currentRangeIndex = nextRangeIndex - 1;
                idVisitor.visitNodeRange(
                        currentRangeIndex, file.globalId(), byteOffsetOfFirstRowInChunk, offsetCursor, lineNumber);
                firstRowOfFileEmitted = true;
            }
        }

        @Override
        protected void processRow(ByteBuffer row) throws IOException {
            // Anonymous files skip parsing entirely, and each row takes one anonymous id.
            if (anonymousRows) {
                visitAnonymous();
                return;
            }
            IntList idColumnIndexes = idColumns.allIndexes();
            int i = 0;
            while (i < idColumnIndexes.size()) {
                int idColumnIndex = idColumnIndexes.get(i);
                // Id columns past the end of a short row are skipped, and the ids gathered so far
                // are still finished below.
                if (idColumnIndex >= columnsInCurrentRow) {
                    // The row has fewer columns than this id column index.
                    break;
                }
                // Field k of the chunk ends at offsets[k] and starts one past offsets[k-1], or at
                // 0 for the chunk's first field. For example, with offsets [3, 7], field 1 spans
                // 4..7.
                int fieldIndex = offsetCursor + idColumnIndex;
                int valueStartOffset = fieldIndex == 0 ? 0 : CsvNodeIdColumnReader.this.offsets[fieldIndex - 1] + 1;
                int valueEndOffset = CsvNodeIdColumnReader.this.offsets[fieldIndex];
                try {
                    idParser.offer(
                            idColumnIndex,
                            idParser.parserFor(idColumnIndex).parse(row, valueStartOffset, valueEndOffset));
                    // The loop moves on only after a successful offer, because every failure
                    // leaves the method.
                    i++;
                } catch (InternalParserException e) {
                    // After a parse failure the partly gathered ids are cleared and the row is
                    // dropped without finishRow, so the visitor gets no call for it.
                    recoverIdColumn(e, row, valueStartOffset, valueEndOffset);
                    idParser.clear();
                    return;
                } catch (RowProcessingException e) {
                    // Node id sinks cannot throw RowProcessingException.
                    throw new IllegalStateException("Node id sink cannot reject an id", e);
                }
            }
            // finishRow passes the gathered id to the sink, which makes exactly one visit call for
            // the row.
            try {
                idParser.finishRow();
            } catch (RowProcessingException e) {
                throw new IllegalStateException("Node id sink cannot reject an id", e);
            }
        }
    }
}
