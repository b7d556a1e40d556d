/*
 * Stand-in for the host kernel's checkpointed state of one node id range of the relationship
 * intermediary data of a resumable import.
 */
package org.neo4j.batchimport.api.input;

import java.util.Map;

public record RelationshipsIrRangeData(
        Map<RelationshipsIRPhase, Boolean> hasRelationshipsInPhase,
        boolean initialPassDone,
        long nextIrPosition,
        boolean hasRelationships) {}
