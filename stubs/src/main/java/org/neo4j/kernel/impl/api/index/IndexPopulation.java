/*
 * Stand-in for the host kernel's population of the indexes that transactions create, from the
 * entities already stored: reads every node, and every relationship from its start node, through a
 * storage reader and fills each index with the entities it covers; a relationship type lookup
 * index holds node ids when the engine's indexing behaviour says so. A unique index in which two
 * entities have equal values fails. The listener hears the progress of each index, as fractions
 * adding up to one, and its failure; an index that did not fail is online.
 */
package org.neo4j.kernel.impl.api.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.collections.api.factory.primitive.IntSets;
import org.eclipse.collections.api.set.primitive.MutableIntSet;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Direction;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.SchemaDescriptor;
import org.neo4j.internal.schema.SchemaPatternMatchingType;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.kernel.api.index.IndexEntriesReader;
import org.neo4j.kernel.api.index.IndexPopulator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate.ValueSupplier;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.ReadableStorageEngine;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageEntityCursor;
import org.neo4j.storageengine.api.StorageNodeCursor;
import org.neo4j.storageengine.api.StoragePropertyCursor;
import org.neo4j.storageengine.api.StorageReader;
import org.neo4j.storageengine.api.StorageRelationshipTraversalCursor;
import org.neo4j.storageengine.api.TokenIndexEntryUpdate;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

public class IndexPopulation {
    private final IndexProviderMap providers;
    private final ReadableStorageEngine storageEngine;
    private final MemoryTracker memoryTracker;

    public IndexPopulation(IndexProviderMap providers, ReadableStorageEngine storageEngine, MemoryTracker memoryTracker) {
        this.providers = providers;
        this.storageEngine = storageEngine;
        this.memoryTracker = memoryTracker;
    }

    public interface Listener {
        void progress(IndexDescriptor index, float delta);

        void failed(IndexDescriptor index, String reason);
    }

    /** Populates the indexes and writes them; true when none failed. */
    public boolean populate(List<IndexDescriptor> indexes, CursorContext cursorContext, Listener listener) {
        Map<IndexDescriptor, IndexPopulator> populators = new HashMap<>();
        for (IndexDescriptor index : indexes) {
            populators.put(index, providers.getPopulator(index));
        }
        try {
            scan(populators, cursorContext, listener);
        } catch (RuntimeException e) {
            populators.forEach((index, populator) -> {
                populator.close(false);
                listener.failed(index, "Population failed: " + e);
            });
            return false;
        }
        boolean success = true;
        for (IndexDescriptor index : indexes) {
            String duplicate = index.isUnique() ? findDuplicate(index) : null;
            populators.get(index).close(duplicate == null);
            if (duplicate != null) {
                listener.failed(index, duplicate);
                success = false;
            }
        }
        return success;
    }

    private void scan(Map<IndexDescriptor, IndexPopulator> populators, CursorContext cursorContext, Listener listener) {
        boolean nodeIdsForRelationshipTypes = storageEngine.indexingBehaviour().useNodeIdsInRelationshipTokenIndex();
        try (StorageReader reader = storageEngine.newReader();
                StoreCursors storeCursors = storageEngine.createStorageCursors(cursorContext);
                StorageNodeCursor nodes = reader.allocateNodeCursor(cursorContext, storeCursors, memoryTracker);
                StorageRelationshipTraversalCursor relationships =
                        reader.allocateRelationshipTraversalCursor(cursorContext, storeCursors, memoryTracker);
                StoragePropertyCursor properties = reader.allocatePropertyCursor(cursorContext, storeCursors, memoryTracker)) {
            long total = Math.max(1, reader.countsForNode(-1, cursorContext));
            long done = 0;
            float reported = 0;
            nodes.scan();
            while (nodes.next()) {
                long nodeId = nodes.entityReference();
                int[] labels = nodes.labels();
                MutableIntSet outgoingTypes = IntSets.mutable.empty();
                nodes.relationships(relationships, RelationshipSelection.selection(Direction.OUTGOING));
                while (relationships.next()) {
                    int type = relationships.type();
                    outgoingTypes.add(type);
                    populators.forEach((index, populator) -> {
                        if (index.schema().entityType() == EntityType.RELATIONSHIP) {
                            if (index.getIndexType() == IndexType.LOOKUP) {
                                if (!nodeIdsForRelationshipTypes) {
                                    populator.add(List.of(TokenIndexEntryUpdate.tokenChange(
                                            relationships.entityReference(), index, new int[0], new int[] {type})));
                                }
                            } else {
                                addValues(populator, index, relationships, new int[] {type}, properties);
                            }
                        }
                    });
                }
                populators.forEach((index, populator) -> {
                    if (index.schema().entityType() == EntityType.NODE) {
                        if (index.getIndexType() == IndexType.LOOKUP) {
                            if (labels.length > 0) {
                                populator.add(List.of(TokenIndexEntryUpdate.tokenChange(nodeId, index, new int[0], labels)));
                            }
                        } else {
                            addValues(populator, index, nodes, labels, properties);
                        }
                    } else if (index.getIndexType() == IndexType.LOOKUP
                            && nodeIdsForRelationshipTypes
                            && !outgoingTypes.isEmpty()) {
                        populator.add(List.of(TokenIndexEntryUpdate.tokenChange(
                                nodeId, index, new int[0], outgoingTypes.toSortedArray())));
                    }
                });
                float progress = (float) Math.min(1.0, (double) ++done / total);
                if (progress - reported >= 0.01f) {
                    report(populators, listener, progress - reported);
                    reported = progress;
                }
            }
            report(populators, listener, 1 - reported);
        }
    }

    private static void report(Map<IndexDescriptor, IndexPopulator> populators, Listener listener, float delta) {
        if (delta > 0) {
            populators.keySet().forEach(index -> listener.progress(index, delta));
        }
    }

    /**
     * Adds the entity when it has a value for each property of the index, or for some of them
     * when the index takes entities with any of its properties.
     */
    private static void addValues(
            IndexPopulator populator,
            IndexDescriptor index,
            StorageEntityCursor entity,
            int[] tokens,
            StoragePropertyCursor properties) {
        SchemaDescriptor schema = index.schema();
        if (!schema.isAffected(tokens)) {
            return;
        }
        int[] keys = schema.getPropertyIds();
        Map<Integer, Value> found = new HashMap<>();
        entity.properties(properties, PropertySelection.selection(keys));
        while (properties.next()) {
            found.put(properties.propertyKey(), properties.propertyValue());
        }
        boolean partial = schema.schemaPatternMatchingType() == SchemaPatternMatchingType.PARTIAL_ANY_TOKEN;
        if (found.size() < keys.length && !(partial && !found.isEmpty())) {
            return;
        }
        List<ValueSupplier> values = new ArrayList<>();
        for (int key : keys) {
            Value value = found.getOrDefault(key, Values.NO_VALUE);
            values.add(new ValueSupplier(() -> value));
        }
        List<IndexEntryUpdate> update = List.of(LazyValueIndexEntryUpdate.add(
                entity.entityReference(), index, values.toArray(new ValueSupplier[0])));
        populator.add(update);
    }

    /** The first two entities with equal values, told as a reason, or null when there are none. */
    private String findDuplicate(IndexDescriptor index) {
        try (IndexEntriesReader entries =
                providers.getOnlineAccessor(index).newAllEntriesValueReader(1, CursorContext.NULL_CONTEXT)[0]) {
            long previousEntity = -1;
            Value[] previous = null;
            while (entries.hasNext()) {
                long entity = entries.next();
                Value[] values = entries.values();
                if (previous != null && Arrays.equals(previous, values)) {
                    return String.format(
                            "Both %s %d and %s %d have the values %s, which the unique index '%s' allows once",
                            index.schema().entityType(), previousEntity, index.schema().entityType(), entity,
                            Arrays.toString(values), index.getName());
                }
                previousEntity = entity;
                previous = values;
            }
        }
        return null;
    }
}
