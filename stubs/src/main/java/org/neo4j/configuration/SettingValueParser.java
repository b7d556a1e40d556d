/*
 * Stand-in for the host kernel's parser of a setting's text value into its type.
 */
package org.neo4j.configuration;

public interface SettingValueParser<T> {
    T parse(String value);
}
