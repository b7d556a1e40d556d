/*
 * Builds one id per input row from that row's id columns and hands it to an IdSink. A caller gets
 * a parser for each id column, offers each parsed value, and calls finishRow at the end of the
 * row; clear resets a row that is abandoned. String ids may span several columns and are joined by
 * IdValueBuilder, while integer ids allow a single column only and are passed on as soon as they
 * are offered.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;

import org.eclipse.collections.api.list.primitive.IntList;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.batchimport.input.csv.IdValueBuilder;
import org.neo4j.internal.blockformat.importer.exceptions.NotParsableValueException;
import org.neo4j.internal.blockformat.importer.exceptions.RowProcessingException;
import org.neo4j.internal.blockformat.importer.parsers.ColumnParser;
import org.neo4j.internal.blockformat.importer.parsers.StringParser;

/**
 * Parses the id columns of each row being imported and passes the resulting id to an {@link IdSink}.
 */
interface IdColumnsParser {
    ColumnParser parserFor(int columnIndex);

    void offer(int columnIndex, Object parsedValue) throws IOException, RowProcessingException;

    void finishRow() throws IOException, RowProcessingException;

    void clear();

    /**
     * Receives each row's id exactly once per finishRow or offer: a string, a long, or acceptNone
     * when the row has no id.
     */
    interface IdSink {
        void acceptString(String id) throws IOException;

        void acceptLong(long id) throws IOException;

        void acceptNone() throws IOException, RowProcessingException;
    }

    /**
     * Id columns where ids are strings
     */
    final class StringIdColumnsParser implements IdColumnsParser {
        private final IdValueBuilder idValueBuilder;
        private final Header.Entry[] headerEntries;
        private final ColumnParser[] parserByColumnIndex;
        private final IdSink sink;

        StringIdColumnsParser(
                boolean delimitIds,
                NodeIdColumns nodeIdColumns,
                Header.Entry[] headerEntries,
                StringParser stringParser,
                Configuration csvConfig,
                IdSink sink) {
            this.idValueBuilder = new IdValueBuilder(delimitIds);
            this.headerEntries = headerEntries;
            IntList allIndexes = nodeIdColumns.allIndexes();
            // Sized to the header, but only id column indexes get a parser; parserFor returns null
            // for any other column.
            this.parserByColumnIndex = new ColumnParser[headerEntries.length];
            for (int i = 0; i < allIndexes.size(); i++) {
                int index = allIndexes.get(i);
                this.parserByColumnIndex[index] = ColumnParsers.resolve(headerEntries[index], stringParser, csvConfig);
            }
            this.sink = sink;
        }

        @Override
        public ColumnParser parserFor(int columnIndex) {
            return parserByColumnIndex[columnIndex];
        }

        @Override
        public void offer(int columnIndex, Object parsedValue) {
            // Collects parts until finishRow. The header entry is passed along so the builder can
            // see which column each part came from.
            idValueBuilder.part(parsedValue, headerEntries[columnIndex]);
        }

        @Override
        public void finishRow() throws IOException, RowProcessingException {
            Object id = idValueBuilder.value();
            // Cleared before the sink is called, so the builder is empty for the next row even if
            // the sink throws.
            clear();
            if (id == null) {
                sink.acceptNone();
            } else {
                // A non-String id is converted with String.valueOf; a null id means no part
                // produced a value.
                sink.acceptString(id instanceof String s ? s : String.valueOf(id));
            }
        }

        @Override
        public void clear() {
            idValueBuilder.clear();
        }
    }

    /**
     * Id columns where ids are integers
     */
    final class IntegerIdColumnsParser implements IdColumnsParser {
        private final ColumnParser parser;
        private final IdSink sink;
        private boolean offered;

        IntegerIdColumnsParser(NodeIdColumns nodeIdColumns, Configuration csvConfig, IdSink sink) {
            // Only one id column is allowed, since an integer id cannot be built from several
            // parts.
            if (nodeIdColumns.allIndexes().size() > 1) {
                throw new IllegalArgumentException("Composite integer ids are not supported");
            }

            this.parser = ColumnParsers.integerIdColumn(csvConfig);
            this.sink = sink;
        }

        @Override
        public ColumnParser parserFor(int columnIndex) {
            // The same integer parser serves whatever column index is asked for.
            return parser;
        }

        @Override
        public void offer(int columnIndex, Object parsedValue) throws IOException, RowProcessingException {
            offered = true;
            if (parsedValue == null) {
                sink.acceptNone();
            } else {
                try {
                    sink.acceptLong((Long) parsedValue);
                } catch (ArithmeticException e) {
                    // An ArithmeticException raised while the long is accepted is reported as a
                    // value that cannot be parsed, so it is handled as a row error.
                    throw new NotParsableValueException(e.getMessage(), e);
                }
            }
        }

        @Override
        public void finishRow() throws IOException, RowProcessingException {
            // No id value was offered for this row
            if (!offered) {
                // A row whose id column was never offered still gets exactly one acceptNone.
                sink.acceptNone();
            }
            // Reset here so that the next row starts out with no id.
            offered = false;
        }

        @Override
        public void clear() {
            offered = false;
        }
    }
}
