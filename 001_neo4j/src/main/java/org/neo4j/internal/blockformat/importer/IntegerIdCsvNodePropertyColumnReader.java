/*
 * Node property column reader for integer ids. Construction is delegated unchanged to
 * CsvNodePropertyColumnReader, and both parser hooks are overridden so id columns are read as
 * integers: once as a single column parser, and once as the multi-column id parser that feeds a
 * sink.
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

final class IntegerIdCsvNodePropertyColumnReader extends CsvNodePropertyColumnReader {
	IntegerIdCsvNodePropertyColumnReader(
			FileSystemAbstraction fs,
			Charset encoding,
			Map<Path, Header> headersByPath,
			Map<Set<String>, List<FileGroup>> nodeFileGroupByAdditionalLabels,
			Configuration csvConfig,
			CollectorFactory collectorFactory) {
		super(fs, encoding, headersByPath, nodeFileGroupByAdditionalLabels, csvConfig, collectorFactory);
	}

	/**
	 * The header entry passed in is ignored, so every id column gets the same integer parser built
	 * from the CSV configuration.
	 */
	@Override
	ColumnParser idColumnParser(Header.Entry entry) {
		return ColumnParsers.integerIdColumn(csvConfig);
	}

	/**
	 * headerEntries plays no part here; only the id column positions and the sink shape the
	 * parser.
	 */
	@Override
	IdColumnsParser createIdParser(
			NodeIdColumns nodeIdColumns, Header.Entry[] headerEntries, IdColumnsParser.IdSink sink) {
		return new IdColumnsParser.IntegerIdColumnsParser(nodeIdColumns, csvConfig, sink);
	}
}
