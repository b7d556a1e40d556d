/*
 * Defines a reader that walks CSV files looking only at id columns, plus a factory that chooses
 * the implementation by id type. For each row, IdVisitor gets one string, numeric or anonymous
 * call and returns the internal node id it assigned. The node implementation compares those
 * returned ids with range boundaries to decide when visitNodeRange is reported, so what the
 * visitor returns directly controls range reporting.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Map;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.io.fs.FileSystemAbstraction;

/**
 * CSV reader that visits only id-related columns, without any property or label data.
 */
public interface CsvIdColumnReader extends CsvReader<CsvIdColumnReader.IdVisitor> {

    /**
     * rangeSize is the number of internal ids per node range. delimitIds only reaches the
     * string-id reader.
     */
    static CsvIdColumnReader create(
            final FileSystemAbstraction fs,
            final boolean delimitIds,
            final Charset encoding,
            final Map<Path, Header> headersByPath,
            final Configuration csvConfig,
            final IdType idType,
            final Collector collector,
            final long rangeSize ) {
        return switch ( idType ) {
            // A null id type is rejected with IllegalStateException here, instead of failing
            // later.
            case null -> throw new IllegalStateException( "IdType must not be null" );
            case STRING -> new StringIdCsvIdColumnReader(
                    fs, delimitIds, encoding, headersByPath, csvConfig, collector, rangeSize );
            // INTEGER and ACTUAL ids share the integer reader, which does not take delimitIds.
            case INTEGER, ACTUAL -> new IntegerIdCsvIdColumnReader(
                    fs, encoding, headersByPath, csvConfig, collector, rangeSize );
        };
    }

    /**
     * Each visit method must return the internal id it assigned, because the reader uses that
     * value to detect range starts.
     */
    interface IdVisitor {

        /**
         * Called for each node row with a string ID.
         *
         * @param id the string id of the node.
         * @param group {@link Group ID space} for the id.
         * @param sourceFile source file path
         * @param lineNumber line number in source file
         * @return internal id for this node
         */
        long visit(String id, Group group, Path sourceFile, long lineNumber) throws IOException;

        /**
         * Called for each node row with a numeric ID.
         *
         * @param id the numeric id of the node.
         * @param group {@link Group ID space} for the id.
         * @param sourceFile source file path
         * @param lineNumber line number in source file
         * @return internal id for this node
         */
        long visit(long id, Group group, Path sourceFile, long lineNumber) throws IOException;

        /**
         * Called for anonymous node, one which has no IDs associated with it.
         *
         * @return internal id for the anonymous node
         */
        long visitAnonymousNode() throws IOException;

        /**
         * Called for the first row of a file and for each row whose internal id starts a new node id range.
         *
         * @param blockIndex index of the node id range.
         * @param fileId global id of the file.
         * @param startFilePosition byte offset of the first row in the current chunk.
         * @param startOffset offset cursor of the row.
         * @param startLineNumber line number of the row.
         */
        void visitNodeRange(
                int blockIndex, int fileId, long startFilePosition, int startOffset, long startLineNumber)
                throws IOException;
    }
}
