/*
 * Stand-in for the host kernel's collector of bad import entries: relationships that refer to
 * missing nodes, duplicate node ids, entities that violate constraints, other node problems and
 * schema commands that failed. EMPTY discards everything.
 */
package org.neo4j.batchimport.api.input;

import java.util.Map;

import org.neo4j.common.EntityType;

/**
 * EMPTY gives every collect method and all three resumable-state methods an empty body, so it
 * keeps no entries and adds nothing to a checkpoint. standardisedErrorMessage leaves out source
 * and line when source is null: ("Bad", null, 3, "x") gives "Bad: x", and ("Bad", "a.csv", 3, "x")
 * gives "Bad at a.csv:3: x".
 */
public interface Collector extends ResumableState {
    Collector EMPTY = new Collector() {
        @Override
        public void collectBadRelationship(
                Object startId,
                Group startIdGroup,
                String type,
                Object endId,
                Group endIdGroup,
                Object specificValue,
                String source,
                long line) {}

        @Override
        public void collectDuplicateNode(Object id, long actualId, Group group, String source, long line) {}

        @Override
        public void collectEntityViolatingConstraint(
                Object id,
                long actualId,
                Map<String, Object> properties,
                String constraintDescription,
                EntityType entityType,
                String source,
                long line) {}

        @Override
        public void collectRelationshipViolatingConstraint(
                Map<String, Object> properties,
                String constraintDescription,
                Object startId,
                Group startIdGroup,
                String type,
                Object endId,
                Group endIdGroup,
                String source,
                long line) {}

        @Override
        public void collectOtherNodeViolation(String message) {}

        @Override
        public void collectSchemaCommandFailure(EntityType entityType, String message) {}

        @Override
        public void checkpoint(ResumableStateData.ResumableStateDataBuilder builder) {}

        @Override
        public void resumeFromCheckpoint(ResumableStateData data) {}

        @Override
        public void resumeFromStart() {}
    };

    /** specificValue is the id that could not be found. */
    void collectBadRelationship(
            Object startId,
            Group startIdGroup,
            String type,
            Object endId,
            Group endIdGroup,
            Object specificValue,
            String source,
            long line);

    void collectDuplicateNode(Object id, long actualId, Group group, String source, long line);

    void collectEntityViolatingConstraint(
            Object id,
            long actualId,
            Map<String, Object> properties,
            String constraintDescription,
            EntityType entityType,
            String source,
            long line);

    void collectRelationshipViolatingConstraint(
            Map<String, Object> properties,
            String constraintDescription,
            Object startId,
            Group startIdGroup,
            String type,
            Object endId,
            Group endIdGroup,
            String source,
            long line);

    void collectOtherNodeViolation(String message);

    /** entityType is null when the failing command names no existing schema rule. */
    void collectSchemaCommandFailure(EntityType entityType, String message);

    static String standardisedErrorMessage(String message, String source, long line, String details) {
        return source == null
                ? String.format("%s: %s", message, details)
                : String.format("%s at %s:%d: %s", message, source, line, details);
    }
}
