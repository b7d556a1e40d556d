/*
 * Stand-in for the host kernel's CSV stream settings: the charset that CSV bytes are converted to
 * before fields are parsed.
 */
package org.neo4j.importing.sleipnir.csv;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CsvStream {
    public static final Charset TARGET_ENCODING = StandardCharsets.UTF_8;

    private CsvStream() {}
}
