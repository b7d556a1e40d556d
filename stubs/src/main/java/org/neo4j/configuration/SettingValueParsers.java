/*
 * Stand-in for the host kernel's setting value parsers: integers and booleans from text.
 */
package org.neo4j.configuration;

public final class SettingValueParsers {
    public static final SettingValueParser<Integer> INT = value -> Integer.parseInt(value.trim());

    public static final SettingValueParser<Boolean> BOOL = value -> switch (value.trim().toLowerCase()) {
        case "true" -> true;
        case "false" -> false;
        default -> throw new IllegalArgumentException("'" + value + "' is not a boolean");
    };

    private SettingValueParsers() {}
}
