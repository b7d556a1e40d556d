/*
 * The reading engine of the CSV readers. Each file of a group is read by a file processor in
 * chunks of the configured buffer size, from the source charset into the parse charset. Every
 * chunk is cut at its last complete row and split into fields: offsets[k] is the exclusive end of
 * field k of the chunk, field k starts one past the end of field k-1 (0 for the first), and
 * delimiters and line ends outside quotes separate the fields. Each row then goes to processRow,
 * with offsetCursor at its first field, columnsInCurrentRow and lineNumber set. A chunk always
 * starts at a row, at byteOffsetOfFirstRowInChunk in the file, so reading again from that offset
 * gives the same chunk and the same field indexes. Blank rows are skipped. Only the first file of
 * a group starts with the header line.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.csv.reader.Magic;
import org.neo4j.importing.sleipnir.csv.CsvStream;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.blockformat.importer.exceptions.InternalDataAfterQuoteException;
import org.neo4j.internal.blockformat.importer.exceptions.InternalIllegalQuoteException;
import org.neo4j.internal.blockformat.importer.exceptions.InternalParserException;
import org.neo4j.internal.blockformat.importer.parsers.StringParser;
import org.neo4j.io.fs.FileSystemAbstraction;

abstract class AbstractCsvColumnReader<V, I extends IdColumnLayout> implements CsvReader<V> {
    final FileSystemAbstraction fs;
    final Charset encoding;
    final Map<Path, Header> headersByPath;
    final Configuration csvConfig;
    final Collector badCollector;
    final StringParser stringParser;
    final int chunkSize;
    /**
     * The exclusive end of every field of the current chunk, see the class comment.
     */
    int[] offsets = new int[1024];
    /**
     * Whether field k of the current chunk is the last field of its row.
     */
    private boolean[] rowEnds = new boolean[1024];

    AbstractCsvColumnReader(
            FileSystemAbstraction fs,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Configuration csvConfig,
            Collector badCollector) {
        this.fs = fs;
        this.encoding = encoding;
        this.headersByPath = headersByPath;
        this.csvConfig = csvConfig;
        this.badCollector = badCollector;
        this.chunkSize = csvConfig.bufferSize();
        this.stringParser = new StringParser(csvConfig, chunkSize);
    }

    @Override
    public void processFileGroup(FileGroup fileGroup, V visitor) throws IOException {
        boolean first = true;
        for (FileGroup.NumberedFile file : fileGroup.files()) {
            createFileProcessor(file, visitor).process(first);
            first = false;
        }
    }

    abstract I extractIdColumns(Header.Entry[] headerEntries);

    protected abstract AbstractFileProcessor createFileProcessor(FileGroup.NumberedFile file, V visitor);

    abstract IdColumnsParser createIdParser(
            NodeIdColumns nodeIdColumns, Header.Entry[] headerEntries, IdColumnsParser.IdSink sink);

    /**
     * Reads one file; each processor reads its file once.
     */
    abstract class AbstractFileProcessor {
        final FileGroup.NumberedFile file;
        final Header.Entry[] headerEntries;
        final I idColumns;
        /**
         * The line of the row being processed, from 1.
         */
        long lineNumber;
        /**
         * The index in offsets of the first field of the row being processed.
         */
        int offsetCursor;
        long byteOffsetOfFirstRowInChunk;
        int columnsInCurrentRow;
        private long startOfData;
        private int fieldsInChunk;

        AbstractFileProcessor(FileGroup.NumberedFile file) {
            this.file = file;
            Header header = headersByPath.get(file.path());
            if (header == null) {
                throw new IllegalStateException("No header for " + file.path());
            }
            this.headerEntries = header.entries();
            this.idColumns = extractIdColumns(headerEntries);
        }

        void process(boolean firstLineIsHeader) throws IOException {
            try (PositionedByteSource source = PositionedByteSource.open(fs, file.path())) {
                startOfData = source.magic() == Magic.BOM_UTF8 && encoding.equals(StandardCharsets.UTF_8)
                        ? Magic.BOM_UTF8.length()
                        : 0;
                EncodingConverter converter = EncodingConverter.create(encoding, CsvStream.TARGET_ENCODING, chunkSize);
                ByteBuffer sourceBuffer = ByteBuffer.allocate(chunkSize);
                long position = startByteOffset();
                boolean firstChunk = true;
                while (true) {
                    sourceBuffer.clear();
                    boolean endOfFile = fill(source, sourceBuffer, position);
                    sourceBuffer.flip();
                    if (!sourceBuffer.hasRemaining()) {
                        return;
                    }
                    converter.reset();
                    ByteBuffer chunk = converter.convert(sourceBuffer, converter.allocateTargetBuffer(sourceBuffer), true);
                    int chunkEnd = split(chunk, endOfFile);
                    if (chunkEnd < 0) {
                        throw new IllegalStateException(String.format(
                                "%s: a row from byte %d does not fit the read buffer of %d bytes",
                                file.path(), position, chunkSize));
                    }
                    byteOffsetOfFirstRowInChunk = position;
                    offsetCursor = 0;
                    if (firstChunk) {
                        lineNumber = 1;
                        onFirstChunkRead(firstLineIsHeader);
                        firstChunk = false;
                    }
                    while (offsetCursor < fieldsInChunk) {
                        if (shouldStop(position + offsetStart(offsetCursor))) {
                            return;
                        }
                        int rowEnd = offsetCursor;
                        while (!rowEnds[rowEnd]) {
                            rowEnd++;
                        }
                        columnsInCurrentRow = rowEnd - offsetCursor + 1;
                        if (!isBlank(chunk)) {
                            processRow(chunk);
                        }
                        lineNumber++;
                        offsetCursor = rowEnd + 1;
                    }
                    position += converter.sourceBytesFor(chunk, 0, chunkEnd);
                    if (endOfFile && chunkEnd == chunk.limit()) {
                        return;
                    }
                }
            }
        }

        protected abstract void processRow(ByteBuffer row) throws IOException;

        protected long startByteOffset() {
            return startOfData;
        }

        /**
         * Skips the header row when the file starts with one.
         */
        protected void onFirstChunkRead(boolean firstLineIsHeader) {
            if (firstLineIsHeader && fieldsInChunk > 0) {
                while (!rowEnds[offsetCursor]) {
                    offsetCursor++;
                }
                offsetCursor++;
                lineNumber++;
            }
        }

        /**
         * Asked before each row, with the position of the row in the file.
         */
        boolean shouldStop(long position) {
            return false;
        }

        /**
         * Reports an id value that cannot be parsed; the caller drops the row.
         */
        void recoverIdColumn(InternalParserException e, ByteBuffer row, int valueStart, int valueEnd) {
            int at = switch (e) {
                case InternalDataAfterQuoteException quote -> quote.offset();
                case InternalIllegalQuoteException quote -> quote.offset();
                default -> valueStart;
            };
            byte[] value = new byte[valueEnd - valueStart];
            row.get(valueStart, value);
            badCollector.collectOtherNodeViolation(Collector.standardisedErrorMessage(
                    "Unable to parse the id value",
                    file.path().toString(),
                    lineNumber,
                    String.format(
                            "'%s' at position %d%s",
                            new String(value, CsvStream.TARGET_ENCODING),
                            at - valueStart,
                            e.getMessage() == null ? "" : ": " + e.getMessage())));
        }

        int offsetStart(int field) {
            return field == 0 ? 0 : offsets[field - 1] + 1;
        }

        private boolean isBlank(ByteBuffer chunk) {
            if (columnsInCurrentRow != 1) {
                return false;
            }
            int start = offsetStart(offsetCursor);
            int end = offsets[offsetCursor];
            return end == start || (end == start + 1 && chunk.get(start) == '\r');
        }

        /**
         * Fills the field ends of the chunk's complete rows and returns where the last of them
         * ends (one past its line end), or -1 when the chunk holds no complete row. At the end
         * of the file the last row needs no line end.
         */
        private int split(ByteBuffer chunk, boolean endOfFile) {
            char delimiter = csvConfig.delimiter();
            char quote = csvConfig.quotationCharacter();
            boolean legacyQuoting = csvConfig.legacyStyleQuoting();
            int limit = chunk.limit();
            int fields = 0;
            int completeFields = 0;
            int completeEnd = -1;
            boolean inQuotes = false;
            for (int i = 0; i < limit; i++) {
                byte b = chunk.get(i);
                if (inQuotes) {
                    if (legacyQuoting && b == '\\' && i + 1 < limit) {
                        i++;
                    } else if (b == quote) {
                        inQuotes = false;
                    }
                } else if (b == quote) {
                    inQuotes = true;
                } else if (b == delimiter || b == '\n') {
                    fields = addField(fields, i, b == '\n');
                    if (b == '\n') {
                        completeFields = fields;
                        completeEnd = i + 1;
                    }
                }
            }
            if (endOfFile && completeEnd < limit) {
                completeFields = addField(fields, limit, true);
                completeEnd = limit;
            }
            fieldsInChunk = completeFields;
            return completeEnd;
        }

        private int addField(int fields, int end, boolean endOfRow) {
            if (fields == offsets.length) {
                offsets = Arrays.copyOf(offsets, fields * 2);
                rowEnds = Arrays.copyOf(rowEnds, fields * 2);
            }
            offsets[fields] = end;
            rowEnds[fields] = endOfRow;
            return fields + 1;
        }

        private static boolean fill(PositionedByteSource source, ByteBuffer buffer, long position) throws IOException {
            while (buffer.hasRemaining()) {
                int read = source.read(buffer, position + buffer.position());
                if (read <= 0) {
                    return true;
                }
            }
            return false;
        }
    }
}
