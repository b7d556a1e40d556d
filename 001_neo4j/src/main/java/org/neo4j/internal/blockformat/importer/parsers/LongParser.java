/*
 * Parses a decimal long directly from buffer bytes. It trims whitespace, accepts a leading minus,
 * and reports bad digits or overflow as NotParsableValueException with the field text.
 */
package org.neo4j.internal.blockformat.importer.parsers;

import java.nio.ByteBuffer;

import org.neo4j.importing.sleipnir.csv.CsvStream;
import org.neo4j.internal.blockformat.importer.exceptions.NotParsableValueException;
import org.neo4j.internal.helpers.Numbers;
import org.neo4j.string.UTF8;

public final class LongParser {
	private LongParser() {}

	public static long parse(ByteBuffer buffer, int offsetStart, int offsetEnd) throws NotParsableValueException {
		offsetStart = UTF8.ltrim(buffer, offsetStart, offsetEnd);
		// The end trim starts from the new start, so all-blank input leaves an empty span.
		offsetEnd = UTF8.rtrim(buffer, offsetStart, offsetEnd);
		int remainingLength = offsetEnd - offsetStart;
		// Check for sign
		int numberOffset = offsetStart;
		int unitFactor = 1;
		if (remainingLength > 0 && buffer.get(numberOffset) == '-') {
			unitFactor = -1;
			numberOffset++;
			remainingLength--;
		}
		// Empty fields, blank fields and a lone minus sign all fail here.
		if (remainingLength < 1) {
			throw new NotParsableValueException("Not an integer: \""
					+ CsvStream.TARGET_ENCODING.decode(buffer.slice(offsetStart, offsetEnd - offsetStart)) + "\"");
		}

		// Skip leading zeros
		while (remainingLength > 0 && buffer.get(numberOffset) == '0') {
			numberOffset++;
			remainingLength--;
		}
		// Digits are accumulated as a negative number, because the negative range is one larger
		// than the positive range. With limit -Long.MAX_VALUE for positives and Long.MIN_VALUE for
		// negatives, -9223372036854775808 parses but 9223372036854775808 overflows.
		long limit = unitFactor == 1 ? -Long.MAX_VALUE : Long.MIN_VALUE;
		long multmin = limit / 10;
		// If only zeros remained, for example 000, the loop runs zero times and 0 is returned.
		long result = 0;
		for (int i = 0; i < remainingLength; i++) {
			int digit = digit(buffer, numberOffset + i, offsetStart, offsetEnd);
			// Checked before multiplying by 10, so the multiply itself cannot wrap.
			if (result < multmin) {
				throw overflow(buffer, offsetStart, offsetEnd);
			}
			result *= 10;
			// If result is below limit plus digit, subtracting the digit would pass the limit.
			if (result < limit + digit) {
				throw overflow(buffer, offsetStart, offsetEnd);
			}
			result -= digit;
		}
		return unitFactor == 1 ? -result : result;
	}

	private static NotParsableValueException overflow(ByteBuffer buffer, int offsetStart, int offsetEnd) {
		return new NotParsableValueException(Numbers.getOverflowMessage(
				CsvStream.TARGET_ENCODING.decode(buffer.slice(offsetStart, offsetEnd - offsetStart)).toString(),
				"long"));
	}

	private static int digit(ByteBuffer buffer, int index, int offsetStart, int offsetEnd)
			throws NotParsableValueException {
		// Masking with 0xFF reads the byte as unsigned, so every non-ASCII byte yields a value
		// above 9 and is rejected.
		int digitValue = (buffer.get(index) & 0x0000_00FF) - '0';
		if (digitValue < 0 || digitValue > 9) {
			throw new NotParsableValueException("Not an integer: \""
					+ CsvStream.TARGET_ENCODING.decode(buffer.slice(offsetStart, offsetEnd - offsetStart)) + "\"");
		}
		return digitValue;
	}
}
