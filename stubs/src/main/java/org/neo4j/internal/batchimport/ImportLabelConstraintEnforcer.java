/*
 * Stand-in for the host kernel's schema monitoring of an import that only checks relationships
 * against the endpoint label constraints of their types, asking the node label checkers about the
 * stored start and end nodes. It fills no index.
 */
package org.neo4j.internal.batchimport;

import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;

import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.token.TokenHolders;

public final class ImportLabelConstraintEnforcer {
    private ImportLabelConstraintEnforcer() {}

    public static SchemaMonitors of(
            SchemaCache schemaCache,
            TokenHolders tokenHolders,
            IntFunction<OtherAffectedSchemaMonitors.NodeLabelChecker> nodeLabelCheckerFactory) {
        var checks = new ConstraintChecks(
                schemaCache, tokenHolders, ConstraintDescriptor::isRelationshipEndpointLabelConstraint);
        return new SchemaMonitors() {
            @Override
            public Collection<IndexDescriptor> affectedIndexes() {
                return List.of();
            }

            @Override
            public SchemaMonitor newMonitor(int workerId) {
                var labelChecker = nodeLabelCheckerFactory.apply(workerId);
                return new SchemaMonitor() {
                    @Override
                    public boolean[] handle(
                            Entity[] entities,
                            ExistingPropertyKeysLookup lookup,
                            ViolationVisitor violationVisitor,
                            UniquenessUpdatesListener uniquenessUpdatesListener) {
                        boolean[] result = new boolean[entities.length];
                        for (int i = 0; i < entities.length; i++) {
                            result[i] = entities[i] != null
                                    && checks.check(entities[i], lookup, labelChecker, violationVisitor);
                        }
                        return result;
                    }

                    @Override
                    public void indexUpdate(IndexEntryUpdate update) {}

                    @Override
                    public void applyAsync() {}

                    @Override
                    public void close() {
                        labelChecker.close();
                    }
                };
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
    }
}
