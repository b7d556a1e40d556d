/*
 * Node id column reader for string ids: ids may span several id columns, which are joined, and
 * delimited when asked to.
 */
package org.neo4j.internal.blockformat.importer;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Map;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.io.fs.FileSystemAbstraction;

/**
 * Binds the string-id case into CsvNodeIdColumnReader: the constructor hands everything but
 * delimitIds to the base class, and only the choice of id parser is overridden.
 */
final class StringIdCsvIdColumnReader extends CsvNodeIdColumnReader {
    /**
     * Whether joined ids get a delimiter; it is only read when handed to each id parser built
     * below.
     */
    private final boolean delimitIds;

    StringIdCsvIdColumnReader(
            FileSystemAbstraction fs,
            boolean delimitIds,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Configuration csvConfig,
            Collector badCollector,
            long rangeSize) {
        super(fs, encoding, headersByPath, csvConfig, badCollector, rangeSize);
        this.delimitIds = delimitIds;
    }

    @Override
    IdColumnsParser createIdParser(
            NodeIdColumns nodeIdColumns, Header.Entry[] headerEntries, IdColumnsParser.IdSink sink) {
        // Each call builds a new parser from the inherited stringParser and csvConfig, plus
        // delimitIds and the given id columns, header entries and sink.
        return new IdColumnsParser.StringIdColumnsParser(
                delimitIds, nodeIdColumns, headerEntries, stringParser, csvConfig, sink);
    }
}
