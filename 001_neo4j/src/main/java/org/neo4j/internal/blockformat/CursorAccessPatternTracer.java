/*
 * Traces how the store cursors are used: which nodes, labels, properties and relationship groups
 * each thread reads. NO_TRACING, the tracer the engine runs with, records nothing.
 */
package org.neo4j.internal.blockformat;

public interface CursorAccessPatternTracer {
    CursorAccessPatternTracer NO_TRACING = () -> ThreadAccess.NO_ACCESS;

    /**
     * The trace of the calling thread.
     */
    ThreadAccess access();

    interface ThreadAccess {
        ThreadAccess NO_ACCESS = new ThreadAccess() {};

        default void registerNode(long nodeId) {}

        default void registerNodeLabels() {}

        default void registerNodeProperties(int numProperties) {}

        default void registerRelationshipPropertiesDirect(int numProperties) {}

        default void registerRelationshipPropertiesByReference(int numProperties) {}

        default void registerRelationships(boolean dense) {}

        default void registerRelationshipGroupRead(int numRelationships, boolean dense) {}

        default void registerNodeRelationships(long nodeId, boolean dense) {}
    }
}
