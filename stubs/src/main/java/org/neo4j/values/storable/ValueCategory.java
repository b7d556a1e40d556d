/*
 * Stand-in for the host kernel's broad categories of values, one above each value group.
 */
package org.neo4j.values.storable;

public enum ValueCategory {
    NO_CATEGORY,
    BOOLEAN,
    NUMBER,
    TEXT,
    TEMPORAL,
    DURATION,
    GEOMETRY,
    UUID,
    VECTOR,
    ARRAY,
    VECTOR_ARRAY
}
