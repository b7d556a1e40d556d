/*
 * Relationship property column reader for integer ids. It is built exactly like
 * CsvRelationshipPropertyColumnReader, with both id parser hooks overridden so id columns are read
 * as integers.
 */
package org.neo4j.internal.blockformat.importer;

import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.blockformat.importer.parsers.ColumnParser;
import org.neo4j.io.fs.FileSystemAbstraction;

final class IntegerIdCsvRelationshipPropertyColumnReader extends CsvRelationshipPropertyColumnReader {
	IntegerIdCsvRelationshipPropertyColumnReader(
			FileSystemAbstraction fs,
			Charset encoding,
			Map<Path, Header> headersByPath,
			Configuration csvConfig,
			Collector collector,
			Map<String, List<FileGroup>> relationshipFileGroupsByDefaultType) {
		super(fs, encoding, headersByPath, csvConfig, collector, relationshipFileGroupsByDefaultType);
	}

	/**
	 * The entry is ignored, so every id column of a relationship file is parsed the same way.
	 */
	@Override
	ColumnParser idColumnParser(Header.Entry entry) {
		return ColumnParsers.integerIdColumn(csvConfig);
	}

	/**
	 * Id columns are still described by a NodeIdColumns layout here, and headerEntries again plays
	 * no part in building the parser.
	 */
	@Override
	IdColumnsParser createIdParser(
			NodeIdColumns nodeIdColumns, Header.Entry[] headerEntries, IdColumnsParser.IdSink sink) {
		return new IdColumnsParser.IntegerIdColumnsParser(nodeIdColumns, csvConfig, sink);
	}
}
