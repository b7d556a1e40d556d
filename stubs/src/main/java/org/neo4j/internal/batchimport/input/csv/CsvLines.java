/*
 * Stand-in for the host import tool's CSV line splitting: one line into its fields by the
 * configured delimiter and quotation character. A quoted field may hold delimiters and doubled
 * quotes (or backslash-escaped ones with legacy quoting); an empty unquoted field is null.
 */
package org.neo4j.internal.batchimport.input.csv;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.csv.reader.Configuration;
import org.neo4j.internal.batchimport.input.InputException;

final class CsvLines {
    private CsvLines() {}

    static String[] split(String line, Configuration config, String source, long lineNumber) {
        List<String> fields = new ArrayList<>();
        char quote = config.quotationCharacter();
        char escape = config.legacyStyleQuoting() ? '\\' : quote;
        int end = line.endsWith("\r") ? line.length() - 1 : line.length();
        int i = 0;
        while (true) {
            int start = i;
            if (config.trimStrings()) {
                while (i < end && Character.isWhitespace(line.charAt(i)) && line.charAt(i) != config.delimiter()) {
                    i++;
                }
            }
            // A quoted field must end on the same line in this stub, because input arrives one
            // line at a time. Neo4j's CSV reader can also accept quoted fields that span several
            // lines, when its configuration allows multi-line fields.
            if (i < end && line.charAt(i) == quote) {
                StringBuilder value = new StringBuilder();
                i++;
                boolean closed = false;
                while (i < end) {
                    char ch = line.charAt(i);
                    if (ch == escape && i + 1 < end && (line.charAt(i + 1) == quote || line.charAt(i + 1) == escape)) {
                        value.append(line.charAt(i + 1));
                        i += 2;
                    } else if (ch == quote) {
                        closed = true;
                        i++;
                        break;
                    } else {
                        value.append(ch);
                        i++;
                    }
                }
                while (closed && config.trimStrings() && i < end && line.charAt(i) != config.delimiter()
                        && Character.isWhitespace(line.charAt(i))) {
                    i++;
                }
                if (!closed || (i < end && line.charAt(i) != config.delimiter())) {
                    throw new InputException(String.format(
                            "%s:%d: %s quoted field at position %d", source, lineNumber,
                            closed ? "data after the end of a" : "unterminated", start));
                }
                fields.add(value.isEmpty() && config.emptyQuotedStringsAsNull() ? null : value.toString());
            } else {
                int valueEnd = line.indexOf(config.delimiter(), i);
                valueEnd = valueEnd < 0 || valueEnd > end ? end : valueEnd;
                String value = line.substring(i, valueEnd);
                if (value.indexOf(quote) >= 0) {
                    throw new InputException(String.format(
                            "%s:%d: quotation character inside the unquoted field at position %d",
                            source, lineNumber, start));
                }
                value = config.trimStrings() ? value.strip() : value;
                fields.add(value.isEmpty() ? null : value);
                i = valueEnd;
            }
            if (i >= end) {
                return fields.toArray(new String[0]);
            }
            i++; // the delimiter
        }
    }
}
