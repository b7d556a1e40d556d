/*
 * Stand-in for the host kernel's mapper between entity ids and element ids; only passed along.
 */
package org.neo4j.values;

public interface ElementIdMapper {
    /** A mapper for tools that never expose element ids. */
    ElementIdMapper PLACEHOLDER = new ElementIdMapper() {};
}
