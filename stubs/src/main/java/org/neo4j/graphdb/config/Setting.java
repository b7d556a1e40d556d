/*
 * Stand-in for the host kernel's setting type: a named, typed configuration entry with a default
 * value, parsed from text and checked against its constraints.
 */
package org.neo4j.graphdb.config;

public interface Setting<T> {
    String name();

    T defaultValue();

    /** Parses the text form of a value and checks it against the setting's constraints. */
    T parse(String value);

    /** Throws IllegalArgumentException, naming the setting, when the value breaks a constraint. */
    void validate(T value);
}
