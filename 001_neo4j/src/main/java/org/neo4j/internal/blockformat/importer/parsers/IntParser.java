/*
 * Parses an int by parsing a long and then narrowing it.
 */
package org.neo4j.internal.blockformat.importer.parsers;

import java.nio.ByteBuffer;

import org.neo4j.internal.blockformat.importer.exceptions.NotParsableValueException;
import org.neo4j.internal.helpers.Numbers;

public final class IntParser {
	private IntParser() {}
	
	public static int parse(ByteBuffer buffer, int offsetStart, int offsetEnd) throws NotParsableValueException {
		long value = LongParser.parse(buffer, offsetStart, offsetEnd);
		try {
			// A value that fits in a long but not in an int, for example 2147483648, fails
			// toIntExact and becomes a NotParsableValueException that keeps the cause; errors from
			// the long parser pass through unchanged.
			return Math.toIntExact(value);
		} catch (ArithmeticException e) {
			throw new NotParsableValueException(Numbers.getOverflowMessage(String.valueOf(value), "int"), e);
		}
	}
}
