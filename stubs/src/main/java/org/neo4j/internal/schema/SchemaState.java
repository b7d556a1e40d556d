/*
 * Stand-in for the host kernel's schema state: things computed from the schema, dropped when the
 * schema changes.
 */
package org.neo4j.internal.schema;

public interface SchemaState {
    void clear();
}
