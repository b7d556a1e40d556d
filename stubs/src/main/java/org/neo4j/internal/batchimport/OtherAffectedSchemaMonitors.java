/*
 * Stand-in for the host kernel's schema monitoring of an import for one entity type. Its monitors
 * check each entity against the constraints of its tokens and keep the value index updates of the
 * affected indexes (those of the entity type but lookup indexes and the excluded ones), with their
 * values read at once. validate then finds, per index of a uniqueness constraint, the entities
 * whose values another entity already has (one that was stored before the import first, else the
 * lowest id) and reports them; writeToTarget writes the kept updates to the indexes. Entity ids go
 * to the indexes through the first id mapping and come back in reports through the second.
 */
package org.neo4j.internal.batchimport;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.OpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.eclipse.collections.api.block.function.primitive.LongToLongFunction;
import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.neo4j.batchimport.api.Configuration;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.common.EntityType;
import org.neo4j.configuration.Config;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.internal.schema.StorageEngineIndexingBehaviour;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.api.index.IndexAccessor;
import org.neo4j.kernel.api.index.IndexEntriesReader;
import org.neo4j.kernel.api.index.IndexPopulator;
import org.neo4j.kernel.api.index.IndexUpdater;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.kernel.impl.api.index.stats.IndexStatisticsStore;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate;
import org.neo4j.storageengine.api.UpdateMode;
import org.neo4j.token.TokenHolders;
import org.neo4j.values.storable.Value;

public class OtherAffectedSchemaMonitors implements SchemaMonitors {
    private final IndexProviderMap indexProviders;
    private final TokenHolders tokenHolders;
    private final SchemaCache schemaCache;
    private final EntityType entityType;
    private final LongToLongFunction toIndexEntityId;
    private final LongToLongFunction fromIndexEntityId;
    private final IntFunction<NodeLabelChecker> nodeLabelCheckerFactory;
    private final List<IndexDescriptor> affectedIndexes;
    private final ConstraintChecks constraintChecks;
    private final Map<Long, Queue<KeptUpdate>> kept = new ConcurrentHashMap<>();
    private final Set<IndexAccessor> written = ConcurrentHashMap.newKeySet();
    private volatile IndexProviderMap target;

    /** An index update with its values read. */
    private record KeptUpdate(long entityId, UpdateMode mode, Value[] before, Value[] after) {}

    public OtherAffectedSchemaMonitors(
            FileSystemAbstraction fileSystem,
            IndexProviderMap indexProviders,
            IndexProviderMap tempIndexProviders,
            SchemaCache schemaCache,
            TokenHolders tokenHolders,
            EntityType entityType,
            ImmutableSet<OpenOption> openOptions,
            PopulationWorkJobScheduler populationWorkJobScheduler,
            LongToLongFunction toIndexEntityId,
            LongToLongFunction fromIndexEntityId,
            Configuration configuration,
            IndexStatisticsStore indexStatisticsStore,
            StorageEngineIndexingBehaviour indexingBehaviour,
            boolean parallelPopulation,
            Predicate<IndexDescriptor> excludedIndexes,
            Config config,
            IndexPopulator.Configuration populatorConfiguration,
            IntFunction<NodeLabelChecker> nodeLabelCheckerFactory) {
        this.indexProviders = indexProviders;
        this.tokenHolders = tokenHolders;
        this.schemaCache = schemaCache;
        this.entityType = entityType;
        this.toIndexEntityId = toIndexEntityId;
        this.fromIndexEntityId = fromIndexEntityId;
        this.nodeLabelCheckerFactory = nodeLabelCheckerFactory;
        this.affectedIndexes = StreamSupport.stream(schemaCache.indexes().spliterator(), false)
                .filter(index -> index.schema().entityType() == entityType
                        && index.getIndexType() != IndexType.LOOKUP
                        && !excludedIndexes.test(index))
                .toList();
        this.constraintChecks = new ConstraintChecks(schemaCache, tokenHolders, constraint -> true);
    }

    /** Answers whether a stored node has a label, for checks of relationship endpoints. */
    public interface NodeLabelChecker extends AutoCloseable {
        /** Checks nothing: endpoint label constraints are left to other monitors. */
        NodeLabelChecker DISABLED = new NodeLabelChecker() {
            @Override
            public boolean nodeHasLabel(long nodeId, int labelId) {
                return true;
            }

            @Override
            public void close() {}
        };

        IntFunction<NodeLabelChecker> DISABLED_NODE_CHECKER_FACTORY =
                (IntFunction<NodeLabelChecker> & Serializable) workerId -> DISABLED;

        boolean nodeHasLabel(long nodeId, int labelId);

        @Override
        void close();
    }

    @Override
    public Collection<IndexDescriptor> affectedIndexes() {
        return affectedIndexes;
    }

    @Override
    public SchemaMonitor newMonitor(int workerId) {
        return new Monitor(nodeLabelCheckerFactory.apply(workerId));
    }

    private final class Monitor implements SchemaMonitor {
        private final NodeLabelChecker labelChecker;

        Monitor(NodeLabelChecker labelChecker) {
            this.labelChecker = labelChecker;
        }

        @Override
        public boolean[] handle(
                Entity[] entities,
                ExistingPropertyKeysLookup lookup,
                ViolationVisitor violationVisitor,
                UniquenessUpdatesListener uniquenessUpdatesListener) {
            boolean[] result = new boolean[entities.length];
            for (int i = 0; i < entities.length; i++) {
                Entity entity = entities[i];
                result[i] = entity != null && constraintChecks.check(entity, lookup, labelChecker, violationVisitor);
                if (result[i]) {
                    tellUniqueValues(entity, uniquenessUpdatesListener);
                }
            }
            return result;
        }

        private void tellUniqueValues(Entity entity, UniquenessUpdatesListener listener) {
            for (IndexDescriptor index : affectedIndexes) {
                if (index.isUnique() && entity.entityTokens.containsAny(index.schema().getEntityTokenIds())) {
                    Map<Integer, Value> values = new HashMap<>();
                    entity.properties.forEach(p -> values.put(p.propertyKeyId(), p.value()));
                    int[] keys = index.schema().getPropertyIds();
                    if (Arrays.stream(keys).allMatch(values::containsKey)) {
                        listener.onUpdate(entity, index, Arrays.stream(keys).mapToObj(values::get).toArray(Value[]::new));
                    }
                }
            }
        }

        @Override
        public void indexUpdate(IndexEntryUpdate update) {
            if (!(update instanceof LazyValueIndexEntryUpdate values) || !affectedIndexes.contains(update.indexKey())) {
                return;
            }
            var keptUpdate = new KeptUpdate(
                    update.getEntityId(),
                    update.updateMode(),
                    switch (update.updateMode()) {
                        case ADDED -> null;
                        case REMOVED -> values.values();
                        case CHANGED -> values.beforeValues();
                    },
                    update.updateMode() == UpdateMode.REMOVED ? null : values.values());
            IndexProviderMap writtenTo = target;
            if (writtenTo != null) {
                IndexAccessor accessor = writtenTo.getOnlineAccessor(update.indexKey());
                apply(accessor.newUpdater(), update.indexKey(), keptUpdate);
                written.add(accessor);
            } else {
                kept.computeIfAbsent(update.indexKey().getId(), id -> new ConcurrentLinkedQueue<>()).add(keptUpdate);
            }
        }

        @Override
        public void applyAsync() {}

        @Override
        public void close() {
            labelChecker.close();
            written.forEach(IndexAccessor::close);
        }
    }

    private void apply(IndexUpdater updater, IndexDescriptor index, KeptUpdate update) {
        long entityId = toIndexEntityId.applyAsLong(update.entityId());
        updater.process(switch (update.mode()) {
            case ADDED -> LazyValueIndexEntryUpdate.add(entityId, index, suppliers(update.after()));
            case REMOVED -> LazyValueIndexEntryUpdate.remove(entityId, index, suppliers(update.before()));
            case CHANGED -> LazyValueIndexEntryUpdate.change(
                    entityId, index, suppliers(update.before()), suppliers(update.after()));
        });
    }

    private static LazyValueIndexEntryUpdate.ValueSupplier[] suppliers(Value[] values) {
        return Arrays.stream(values)
                .map(value -> new LazyValueIndexEntryUpdate.ValueSupplier(() -> value))
                .toArray(LazyValueIndexEntryUpdate.ValueSupplier[]::new);
    }

    @Override
    public LongSet validate(Collector collector, ProgressMonitorFactory progress) throws IOException {
        MutableLongSet violating = LongSets.mutable.empty();
        try (ProgressListener listener = progress.singlePart("Validate unique indexes", affectedIndexes.size())) {
            for (IndexDescriptor index : affectedIndexes) {
                if (index.isUnique()) {
                    validate(index, collector, violating);
                }
                listener.add(1);
            }
        }
        return violating;
    }

    private void validate(IndexDescriptor index, Collector collector, MutableLongSet violating) {
        Map<Long, List<Value>> valuesByEntity = new HashMap<>();
        MutableLongSet stored = LongSets.mutable.empty();
        IndexEntriesReader[] readers = indexProviders.getOnlineAccessor(index).newAllEntriesValueReader(1, CursorContext.NULL_CONTEXT);
        for (IndexEntriesReader reader : readers) {
            try (reader) {
                while (reader.hasNext()) {
                    long entityId = fromIndexEntityId.applyAsLong(reader.next());
                    valuesByEntity.put(entityId, List.of(reader.values()));
                    stored.add(entityId);
                }
            }
        }
        for (KeptUpdate update : kept.getOrDefault(index.getId(), new ConcurrentLinkedQueue<>())) {
            stored.remove(update.entityId());
            if (update.mode() == UpdateMode.REMOVED) {
                valuesByEntity.remove(update.entityId());
            } else {
                valuesByEntity.put(update.entityId(), List.of(update.after()));
            }
        }
        Map<List<Value>, Long> owners = new HashMap<>();
        List<Long> entities = new ArrayList<>(valuesByEntity.keySet());
        entities.sort((a, b) -> stored.contains(a) == stored.contains(b) ? Long.compare(a, b) : stored.contains(a) ? -1 : 1);
        ConstraintDescriptor constraint = owningConstraint(index);
        String description = constraint != null ? constraint.userDescription(tokenHolders) : index.userDescription(tokenHolders);
        int[] keys = index.schema().getPropertyIds();
        for (long entityId : entities) {
            List<Value> values = valuesByEntity.get(entityId);
            if (owners.putIfAbsent(values, entityId) != null) {
                Map<String, Object> properties = new HashMap<>();
                for (int i = 0; i < keys.length; i++) {
                    properties.put(tokenHolders.propertyKeyGetName(keys[i]), values.get(i).asObjectCopy());
                }
                collector.collectEntityViolatingConstraint(null, entityId, properties, description, entityType, null, -1);
                violating.add(entityId);
            }
        }
    }

    private ConstraintDescriptor owningConstraint(IndexDescriptor index) {
        for (ConstraintDescriptor constraint : schemaCache.constraints()) {
            if (constraint.isIndexBackedConstraint()
                    && constraint.asIndexBackedConstraint().hasOwnedIndexId()
                    && constraint.asIndexBackedConstraint().ownedIndexId() == index.getId()) {
                return constraint;
            }
        }
        return null;
    }

    @Override
    public void writeToTarget(IndexProviderMap target, LongSet excludedEntityIds, ProgressMonitorFactory progress) {
        IndexProviderMap providers = target != null ? target : indexProviders;
        try (ProgressListener listener = progress.singlePart("Write indexes", affectedIndexes.size())) {
            for (IndexDescriptor index : affectedIndexes) {
                IndexAccessor accessor = providers.getOnlineAccessor(index);
                IndexUpdater updater = accessor.newUpdater();
                Queue<KeptUpdate> updates = kept.remove(index.getId());
                if (updates != null) {
                    for (KeptUpdate update : updates) {
                        if (!excludedEntityIds.contains(update.entityId())) {
                            apply(updater, index, update);
                        }
                    }
                }
                updater.close();
                accessor.close();
                listener.add(1);
            }
        }
        this.target = providers;
    }

    @Override
    public void close() {
        written.forEach(IndexAccessor::close);
        kept.clear();
    }
}
