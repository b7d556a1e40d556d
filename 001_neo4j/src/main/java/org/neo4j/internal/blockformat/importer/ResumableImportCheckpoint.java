/*
 * Records and restores how far a resumable import got. checkpoint stores the last completed Step
 * as an ordinal byte, plus whatever each ResumableState contributes, in one write through the
 * accessor. A Resumer reads the latest checkpoint once when built; getLastCompletedStep decodes
 * the step, and resume hands the same data to every state, or restarts them all when no checkpoint
 * exists.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import org.neo4j.batchimport.api.ResumableStateAccessor;
import org.neo4j.batchimport.api.input.ResumableState;
import org.neo4j.batchimport.api.input.ResumableStateData;

class ResumableImportCheckpoint {

    /**
     * Listed in execution order; checkpoints store the ordinal, so reordering or inserting
     * constants changes what stored checkpoints mean.
     */
    enum Step {
        NODE_ID_MAPPING,
        RELATIONSHIP_IR_WRITING,
        STORE_WRITING;

        /**
         * E.g. with RELATIONSHIP_IR_WRITING last completed, it and NODE_ID_MAPPING count as
         * completed but STORE_WRITING does not; null completes nothing.
         */
        boolean isCompletedBy(Step lastCompletedStep) {
            if (lastCompletedStep == null) {
                return false;
            }
            return this.ordinal() <= lastCompletedStep.ordinal();
        }
    }

    static void checkpoint(Step step, ResumableStateAccessor resumableStateAccessor, ResumableState... states)
            throws IOException {
        ResumableStateData.ResumableStateDataBuilder resumableStateDataBuilder =
                new ResumableStateData.ResumableStateDataBuilder();
        resumableStateDataBuilder.setStepOrdinal((byte) step.ordinal());
        // All states write into the same builder, so the whole checkpoint goes out in one call.
        for (ResumableState resumableState : states) {
            resumableState.checkpoint(resumableStateDataBuilder);
        }
        resumableStateAccessor.writeCheckpoint(resumableStateDataBuilder.build());
    }

    static Resumer resumer(ResumableStateAccessor resumableStateAccessor) throws IOException {
        return new Resumer(resumableStateAccessor);
    }

    static class Resumer {

        private final ResumableStateData resumableStateData;

        private Resumer(ResumableStateAccessor resumableStateAccessor) throws IOException {
            try (DataInputStream checkpointStream =
                    resumableStateAccessor.lastCheckpoint()) {
                // No stream means no checkpoint, which later makes every state start from scratch.
                if (checkpointStream == null) {
                    resumableStateData = null;
                } else {
                    try {
                        resumableStateData = ResumableStateData.fromInputStream(checkpointStream);
                    } catch (EOFException e) {
                        throw new IOException("Checkpoint is incomplete.", e);
                    }
                }
            }
        }

        Step getLastCompletedStep() throws IOException {
            if (resumableStateData == null) {
                return null;
            }
            // Rejects ordinals outside the enum, e.g. 3 or -1, with an IOException rather than an
            // index error.
            if (resumableStateData.stepOrdinal() < 0
                    || resumableStateData.stepOrdinal() >= Step.values().length) {
                throw new IOException("Checkpoint refers to unknown import step " + resumableStateData.stepOrdinal());
            }
            return Step.values()[resumableStateData.stepOrdinal()];
        }

        void resume(ResumableState... states) throws IOException {
            if (resumableStateData == null) {
                for (ResumableState resumableState : states) {
                    resumableState.resumeFromStart();
                }
            } else {
                for (ResumableState resumableState : states) {
                    resumableState.resumeFromCheckpoint(resumableStateData);
                }
            }
        }
    }
}
