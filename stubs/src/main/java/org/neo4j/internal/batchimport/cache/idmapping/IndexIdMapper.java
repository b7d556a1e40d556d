/*
 * Stand-in for the host kernel's id mapper of an incremental import, which finds nodes through the
 * indexes of the store. An id group names a label, and the input ids of the group are the values
 * of the property that the label's unique index of one property key holds. The mapper reads those
 * indexes when it starts and writes the mappings it is given through to them; a duplicate id is
 * not written, and prepare reports it. The setters, getters and the report of duplicates are those
 * of the mapper for input ids of any kind.
 */
package org.neo4j.internal.batchimport.cache.idmapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.collections.api.set.primitive.LongSet;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.ReadableGroups;
import org.neo4j.internal.batchimport.cache.MemoryStatsVisitor;
import org.neo4j.internal.batchimport.cache.idmapping.string.EncodingIdMapper;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.api.index.IndexAccessor;
import org.neo4j.kernel.api.index.IndexEntriesReader;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate;
import org.neo4j.token.TokenHolders;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

/**
 * For each named id group, builds a map from indexed value to node id by reading every entry of a
 * unique, non-lookup index on the group's label with one property key; the last such index found
 * wins, and the constructor throws when there is none. A put writes a new value through to that
 * index and reports an existing value as a duplicate. A remove deletes the index entry only when
 * the map held that exact pair. After the inherited checks, prepare drops the mappings of the
 * nodes in otherViolatingNodes and closes the accessors. indexDescriptors ignores its argument,
 * and memoryEstimation reports zero bytes.
 */
public class IndexIdMapper extends EncodingIdMapper {
    private final Map<Integer, IndexDescriptor> indexes = new HashMap<>();
    private final Map<Integer, Map<Value, Long>> mappings = new HashMap<>();
    private final IndexProviderMap indexProviders;

    public IndexIdMapper(
            ReadableGroups groups, SchemaCache schemaCache, TokenHolders tokenHolders, IndexProviderMap indexProviders) {
        this.indexProviders = indexProviders;
        for (int id = 0; id < groups.size(); id++) {
            Group group = groups.get(id);
            if (group.name() == null) {
                continue;
            }
            int label = tokenHolders.labelTokens().getIdByName(group.name());
            IndexDescriptor index = null;
            for (IndexDescriptor candidate : schemaCache.indexes()) {
                var schema = candidate.schema();
                if (candidate.isUnique()
                        && candidate.getIndexType() != IndexType.LOOKUP
                        && schema.getEntityTokenIds().length == 1
                        && schema.getEntityTokenIds()[0] == label
                        && schema.getPropertyIds().length == 1) {
                    index = candidate;
                }
            }
            if (index == null) {
                throw new IllegalStateException("The id group " + group.name()
                        + " names no label with a unique index of one property key to find its nodes by");
            }
            indexes.put(id, index);
            Map<Value, Long> ids = new ConcurrentHashMap<>();
            for (IndexEntriesReader reader : accessor(index).newAllEntriesValueReader(1, CursorContext.NULL_CONTEXT)) {
                try (reader) {
                    while (reader.hasNext()) {
                        long nodeId = reader.next();
                        ids.put(reader.values()[0], nodeId);
                    }
                }
            }
            mappings.put(id, ids);
        }
    }

    /** The indexes the mapper finds nodes by and writes the new mappings to. */
    public Collection<IndexDescriptor> indexDescriptors(boolean writtenTo) {
        return List.copyOf(indexes.values());
    }

    private IndexAccessor accessor(IndexDescriptor index) {
        return indexProviders.getOnlineAccessor(index);
    }

    private Map<Value, Long> ids(Group group) {
        Map<Value, Long> ids = mappings.get(group.id());
        if (ids == null) {
            throw new IllegalArgumentException("No index to find the nodes of id group " + group + " by");
        }
        return ids;
    }

    @Override
    protected void put(Object inputId, long nodeId, Group group) {
        Value value = Values.of(inputId);
        Long existing = ids(group).putIfAbsent(value, nodeId);
        if (existing != null) {
            duplicate(inputId, group, nodeId);
        } else {
            IndexDescriptor index = indexes.get(group.id());
            accessor(index).newUpdater().process(LazyValueIndexEntryUpdate.add(nodeId, index, supplier(value)));
        }
    }

    @Override
    protected long get(Object inputId, Group group) {
        Long nodeId = inputId == null ? null : ids(group).get(Values.of(inputId));
        return nodeId == null ? -1 : nodeId;
    }

    @Override
    protected void remove(Object inputId, long nodeId, Group group) {
        Value value = Values.of(inputId);
        if (ids(group).remove(value, nodeId)) {
            IndexDescriptor index = indexes.get(group.id());
            accessor(index).newUpdater().process(LazyValueIndexEntryUpdate.remove(nodeId, index, supplier(value)));
        }
    }

    private static LazyValueIndexEntryUpdate.ValueSupplier[] supplier(Value value) {
        return new LazyValueIndexEntryUpdate.ValueSupplier[] {new LazyValueIndexEntryUpdate.ValueSupplier(() -> value)};
    }

    @Override
    public void prepare(
            InputIdLookup inputIdLookup,
            Collector collector,
            ProgressMonitorFactory progressMonitorFactory,
            LongSet otherViolatingNodes) {
        super.prepare(inputIdLookup, collector, progressMonitorFactory, otherViolatingNodes);
        if (!otherViolatingNodes.isEmpty()) {
            mappings.forEach((groupId, ids) -> {
                List<Map.Entry<Value, Long>> violating = new ArrayList<>();
                ids.entrySet().stream().filter(e -> otherViolatingNodes.contains(e.getValue())).forEach(violating::add);
                violating.forEach(e -> remove(e.getKey().asObjectCopy(), e.getValue(), new Group(groupId, null)));
            });
        }
        indexes.values().forEach(index -> accessor(index).close());
    }

    @Override
    public MemoryStatsVisitor.Visitable memoryEstimation(long numberOfNodes) {
        return visitor -> visitor.offHeapUsage(0);
    }

    @Override
    public void close() {
        indexes.values().forEach(index -> accessor(index).close());
    }
}
