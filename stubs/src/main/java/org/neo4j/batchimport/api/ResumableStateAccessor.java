/*
 * Stand-in for the host kernel's storage of a resumable import's state: the number of nodes per
 * node id range (-1 until one is stored) and the last checkpoint (null until one is written).
 */
package org.neo4j.batchimport.api;

import java.io.DataInputStream;
import java.io.IOException;

import org.neo4j.batchimport.api.input.ResumableStateData;

public interface ResumableStateAccessor {
    long lastNodesPerRange();

    void persistNodesPerRange(long nodesPerRange);

    DataInputStream lastCheckpoint() throws IOException;

    void writeCheckpoint(ResumableStateData data) throws IOException;
}
