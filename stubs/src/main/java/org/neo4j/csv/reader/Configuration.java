/*
 * Stand-in for the host kernel's CSV reading configuration: the field, array and quotation
 * characters, whether unquoted values are trimmed, whether an empty quoted value is no value,
 * whether a backslash also escapes quotes, and the read buffer size in bytes (at least the longest
 * line).
 */
package org.neo4j.csv.reader;

public record Configuration(
        char delimiter,
        char arrayDelimiter,
        char quotationCharacter,
        boolean trimStrings,
        boolean emptyQuotedStringsAsNull,
        boolean legacyStyleQuoting,
        int bufferSize) {
    public static final Configuration COMMAS = new Configuration(',', ';', '"', false, false, false, 4 * 1024 * 1024);
}
