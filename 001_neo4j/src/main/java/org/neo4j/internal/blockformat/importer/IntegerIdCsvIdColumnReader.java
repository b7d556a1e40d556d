/*
 * Node id column reader for integer ids: it passes every constructor argument unchanged to
 * CsvNodeIdColumnReader and changes only how id columns are parsed, by supplying an
 * IntegerIdColumnsParser.
 */
package org.neo4j.internal.blockformat.importer;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.Map;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.io.fs.FileSystemAbstraction;

final class IntegerIdCsvIdColumnReader extends CsvNodeIdColumnReader {
	IntegerIdCsvIdColumnReader(
			FileSystemAbstraction fs,
			Charset encoding,
			Map<Path, Header> headersByPath,
			Configuration csvConfig,
			Collector badCollector,
			long rangeSize) {
		super(fs, encoding, headersByPath, csvConfig, badCollector, rangeSize);
	}

	/**
	 * Ignores headerEntries. The parser depends only on the id column positions in nodeIdColumns,
	 * the CSV configuration and the sink that receives parsed ids.
	 */
	@Override
	IdColumnsParser createIdParser(
			NodeIdColumns nodeIdColumns, Header.Entry[] headerEntries, IdColumnsParser.IdSink sink) {
		return new IdColumnsParser.IntegerIdColumnsParser(nodeIdColumns, csvConfig, sink);
	}
}
