/*
 * Stand-in for the host kernel's setting constraint: throws when a value breaks it.
 */
package org.neo4j.configuration;

public interface SettingConstraint<T> {
    void validate(T value);
}
