/*
 * Stand-in for the host kernel's resumable import state: a part of an import that writes its state
 * into a checkpoint and restores it from one, or starts over.
 */
package org.neo4j.batchimport.api.input;

import java.io.IOException;

public interface ResumableState {
    void checkpoint(ResumableStateData.ResumableStateDataBuilder builder) throws IOException;

    void resumeFromCheckpoint(ResumableStateData data) throws IOException;

    void resumeFromStart() throws IOException;
}
