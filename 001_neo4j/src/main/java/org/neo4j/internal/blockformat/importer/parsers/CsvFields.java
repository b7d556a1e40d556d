/*
 * Static helpers that find where a CSV field's value starts and ends in a byte buffer, and decide
 * whether the field holds no value.
 */
package org.neo4j.internal.blockformat.importer.parsers;

import java.nio.ByteBuffer;

import org.neo4j.string.UTF8;

public final class CsvFields {
    private CsvFields() {}

    public static int valueStart(ByteBuffer buffer, int offsetStart, int offsetEnd, boolean trimStrings) {
        return trimStrings ? UTF8.ltrim(buffer, offsetStart, offsetEnd) : offsetStart;
    }

    public static int valueEnd(ByteBuffer buffer, int offsetStart, int offsetEnd, boolean trimStrings) {
        if (trimStrings) {
            return UTF8.rtrim(buffer, offsetStart, offsetEnd);
        }

        // Without trimming, only a trailing carriage return is dropped, so CRLF line endings stay
        // out of the last field; for example, the bytes a, b, \r end before the \r.
        return offsetStart < offsetEnd && buffer.get(offsetEnd - 1) == '\r' ? offsetEnd - 1 : offsetEnd;
    }

    public static boolean hasNoValue(
            ByteBuffer buffer, int offsetStart, int offsetEnd, char quoteChar, boolean trimStrings) {
        offsetStart = valueStart(buffer, offsetStart, offsetEnd, trimStrings);
        // The end is computed from the already adjusted start, so both trims apply to the same
        // span.
        offsetEnd = valueEnd(buffer, offsetStart, offsetEnd, trimStrings);
        if (offsetStart == offsetEnd) {
            return true;
        }

        // An empty field can contain quote characters, but no more than that
        return (offsetEnd - offsetStart) == 2
                && buffer.get(offsetStart) == quoteChar
                && buffer.get(offsetEnd - 1) == quoteChar;
    }
}
