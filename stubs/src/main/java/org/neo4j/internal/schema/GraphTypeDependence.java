/*
 * Stand-in for the host kernel's relation of a constraint to a graph type: not designated, part of
 * the graph type, or independent of it.
 */
package org.neo4j.internal.schema;

public enum GraphTypeDependence {
    UNDESIGNATED,
    DEPENDENT,
    INDEPENDENT
}
