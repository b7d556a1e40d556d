/*
 * Stand-in for the host kernel's setting value parsers: integers, longs, booleans, strings and
 * paths from text.
 */
package org.neo4j.configuration;

import java.nio.file.Path;

public final class SettingValueParsers {
    public static final SettingValueParser<Integer> INT = value -> Integer.parseInt(value.trim());

    public static final SettingValueParser<Long> LONG = value -> Long.parseLong(value.trim());

    public static final SettingValueParser<String> STRING = String::trim;

    public static final SettingValueParser<Path> PATH = value -> Path.of(value.trim());

    public static final SettingValueParser<Boolean> BOOL = value -> switch (value.trim().toLowerCase()) {
        case "true" -> true;
        case "false" -> false;
        default -> throw new IllegalArgumentException("'" + value + "' is not a boolean");
    };

    private SettingValueParsers() {}
}
