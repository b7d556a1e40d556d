/*
 * Stand-in for the host kernel's phases of the relationship intermediary data of a resumable
 * import: the initial pass and the final pass.
 */
package org.neo4j.batchimport.api.input;

public enum RelationshipsIRPhase {
    INITIAL_PASS,
    FINAL_PASS
}
