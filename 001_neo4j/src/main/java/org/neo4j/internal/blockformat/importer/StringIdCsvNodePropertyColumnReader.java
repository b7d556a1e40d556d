/*
 * Node property column reader for string ids: id columns are parsed like any column of their
 * type, and a row's id may span several of them.
 */
package org.neo4j.internal.blockformat.importer;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.blockformat.importer.parsers.ColumnParser;
import org.neo4j.io.fs.FileSystemAbstraction;

/**
 * The constructor passes everything but delimitIds up to CsvNodePropertyColumnReader, and the two
 * overrides decide how id columns are parsed.
 */
final class StringIdCsvNodePropertyColumnReader extends CsvNodePropertyColumnReader {
    private final boolean delimitIds;

    StringIdCsvNodePropertyColumnReader(
            FileSystemAbstraction fs,
            boolean delimitIds,
            Charset encoding,
            Map<Path, Header> headersByPath,
            Map<Set<String>, List<FileGroup>> nodeFileGroupByAdditionalLabels,
            Configuration csvConfig,
            CollectorFactory collectorFactory) {
        super(fs, encoding, headersByPath, nodeFileGroupByAdditionalLabels, csvConfig, collectorFactory);
        // Only createIdParser reads this field; it passes the value on to every id parser it
        // makes.
        this.delimitIds = delimitIds;
    }

    @Override
    ColumnParser idColumnParser(Header.Entry entry) {
        // No id-specific parser here: the entry is resolved through ColumnParsers with the
        // inherited stringParser and csvConfig, just as any other column of its type would be.
        return ColumnParsers.resolve(entry, stringParser, csvConfig);
    }

    @Override
    IdColumnsParser createIdParser(
            NodeIdColumns nodeIdColumns, Header.Entry[] headerEntries, IdColumnsParser.IdSink sink) {
        // Built with the same arguments as in StringIdCsvIdColumnReader, so both readers join and
        // delimit multi-column ids the same way.
        return new IdColumnsParser.StringIdColumnsParser(
                delimitIds, nodeIdColumns, headerEntries, stringParser, csvConfig, sink);
    }
}
