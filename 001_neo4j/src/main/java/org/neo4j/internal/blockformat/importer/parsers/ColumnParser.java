/*
 * Parses the bytes of one column, from fromInclusive up to toExclusive in a line buffer, into a
 * value, or fails with a parser error.
 */
package org.neo4j.internal.blockformat.importer.parsers;

import java.nio.ByteBuffer;

import org.neo4j.internal.blockformat.importer.exceptions.InternalParserException;

@FunctionalInterface
public interface ColumnParser {
    Object parse(ByteBuffer line, int fromInclusive, int toExclusive) throws InternalParserException;
}
