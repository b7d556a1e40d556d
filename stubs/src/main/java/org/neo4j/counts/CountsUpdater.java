/*
 * Stand-in for the host kernel's updater of the counts store: adds deltas to node counts per label
 * and relationship counts per (start label, type, end label), -1 standing for any.
 */
package org.neo4j.counts;

public interface CountsUpdater extends AutoCloseable {
    CountsUpdater NO_OP_UPDATER = new CountsUpdater() {
        @Override
        public void incrementNodeCount(int labelId, long delta) {}

        @Override
        public void incrementRelationshipCount(int startLabelId, int typeId, int endLabelId, long delta) {}

        @Override
        public void close() {}
    };

    void incrementNodeCount(int labelId, long delta);

    void incrementRelationshipCount(int startLabelId, int typeId, int endLabelId, long delta);

    @Override
    void close();
}
