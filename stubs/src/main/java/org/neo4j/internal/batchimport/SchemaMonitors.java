/*
 * Stand-in for the host kernel's schema monitoring of an import for one entity type: a monitor per
 * worker, then, once the entities are written, validation of the uniqueness of the indexed values
 * and the writing of the kept index entries to the indexes. NO_SCHEMA monitors nothing.
 */
package org.neo4j.internal.batchimport;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;

public interface SchemaMonitors extends AutoCloseable {
    SchemaMonitors NO_SCHEMA = new SchemaMonitors() {
        @Override
        public Collection<IndexDescriptor> affectedIndexes() {
            return List.of();
        }

        @Override
        public SchemaMonitor newMonitor(int workerId) {
            return SchemaMonitor.NO_MONITOR;
        }

        @Override
        public LongSet validate(Collector collector, ProgressMonitorFactory progress) {
            return LongSets.immutable.empty();
        }

        @Override
        public void writeToTarget(IndexProviderMap target, LongSet excludedEntityIds, ProgressMonitorFactory progress) {}

        @Override
        public void close() {}
    };

    /** The value indexes of this entity type that the import fills. */
    Collection<IndexDescriptor> affectedIndexes();

    SchemaMonitor newMonitor(int workerId);

    /** Reports the entities whose indexed values break a uniqueness constraint and returns their ids. */
    LongSet validate(Collector collector, ProgressMonitorFactory progress) throws IOException;

    /**
     * Writes the kept index entries, but those of the excluded entities, to the indexes of the
     * target index providers (null for the monitors' own). Updates that monitors receive from then
     * on go to the indexes at once.
     */
    void writeToTarget(IndexProviderMap target, LongSet excludedEntityIds, ProgressMonitorFactory progress)
            throws IOException;

    @Override
    void close() throws IOException;
}
