/*
 * Stand-in for the host kernel's read view of the id groups of an import input, by group id.
 */
package org.neo4j.batchimport.api.input;

public interface ReadableGroups {
    Group get(int id);

    int size();
}
