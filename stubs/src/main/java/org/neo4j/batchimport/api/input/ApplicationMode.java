/*
 * Stand-in for the host kernel's import application mode: whether an input entity creates a new
 * entity, updates an existing one or deletes it.
 */
package org.neo4j.batchimport.api.input;

public enum ApplicationMode {
    CREATE,
    UPDATE,
    DELETE
}
