/*
 * Stand-in for the host kernel's index types: token lookup indexes and range indexes of values.
 */
package org.neo4j.internal.schema;

public enum IndexType {
    LOOKUP,
    RANGE
}
