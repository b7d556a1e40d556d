/*
 * Stand-in for the host kernel's consistency check monitor: told how many entities a check read.
 */
package org.neo4j.consistency.checking;

public interface ConsistencyCheckMonitor {
    void entityStatistics(EntityStatistics statistics);

    record EntityStatistics(
            long numNodes, long numRelationships, long numNodeProperties, long numRelationshipProperties) {}
}
