/*
 * Stand-in for the host import tool's index importer factory, over the index providers of the
 * database directory. A lookup index importer fills a new index as the import writes, or updates
 * an existing one; closing it stores the index. The lifecycle manager fills each index it creates
 * from the entities already stored (all their tokens for a lookup index, the values of the
 * index's keys for a value index) and fails a unique index whose stored values repeat; dropping
 * an index deletes its file.
 */
package org.neo4j.internal.batchimport;

import java.nio.file.OpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ObjLongConsumer;

import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.neo4j.batchimport.api.IndexImporter;
import org.neo4j.batchimport.api.IndexImporterFactory;
import org.neo4j.batchimport.api.IndexesLifecycleManager;
import org.neo4j.common.EntityType;
import org.neo4j.common.TokenNameLookup;
import org.neo4j.exceptions.KernelException;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.StorageEngineIndexingBehaviour;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.layout.DatabaseLayout;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.api.index.IndexAccessor;
import org.neo4j.kernel.api.index.IndexPopulator;
import org.neo4j.kernel.api.index.KernelSchemaLifecycleContext;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.storageengine.api.IndexEntryUpdate;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageEntityCursor;
import org.neo4j.storageengine.api.StorageNodeCursor;
import org.neo4j.storageengine.api.StoragePropertyCursor;
import org.neo4j.storageengine.api.StorageReader;
import org.neo4j.storageengine.api.StorageRelationshipTraversalCursor;
import org.neo4j.storageengine.api.TokenIndexEntryUpdate;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.values.storable.Value;

public class IndexImporterFactoryImpl implements IndexImporterFactory {
    @Override
    public IndexImporter getImporter(
            IndexDescriptor index,
            DatabaseLayout layout,
            FileSystemAbstraction fileSystem,
            PageCache pageCache,
            CursorContextFactory contextFactory,
            PageCacheTracer pageCacheTracer,
            ImmutableSet<OpenOption> openOptions,
            StorageEngineIndexingBehaviour indexingBehaviour) {
        IndexProviderMap providers = new IndexProviderMap(layout.databaseDirectory());
        if (providers.isOnline(index)) {
            IndexAccessor accessor = providers.getOnlineAccessor(index);
            return importer(update -> accessor.newUpdater().process(update), providers::close);
        }
        IndexPopulator populator = providers.getPopulator(index);
        return importer(update -> populator.add(List.of(update)), () -> {
            populator.close(true);
            providers.close();
        });
    }

    private static IndexImporter importer(IndexImporter.Writer writer, Runnable close) {
        return new IndexImporter() {
            @Override
            public Writer writer(boolean parallel) {
                return writer;
            }

            @Override
            public void close() {
                close.run();
            }
        };
    }

    @Override
    public IndexesLifecycleManager getLifecycleManager(KernelSchemaLifecycleContext context) {
        return new LifecycleManager(context);
    }

    private static final class LifecycleManager implements IndexesLifecycleManager {
        private final KernelSchemaLifecycleContext context;
        private final IndexProviderMap providers;

        LifecycleManager(KernelSchemaLifecycleContext context) {
            this.context = context;
            this.providers = new IndexProviderMap(context.databaseLayout().databaseDirectory());
        }

        @Override
        public void create(CreationListener listener, List<IndexDescriptor> indexes) {
            boolean success = true;
            for (IndexDescriptor index : indexes) {
                IndexPopulator populator = providers.getPopulator(index);
                KernelException failure;
                try {
                    List<IndexEntryUpdate> entries = storedEntries(index);
                    failure = index.isUnique() ? conflict(index, entries) : null;
                    if (failure == null) {
                        populator.add(entries);
                    }
                } catch (RuntimeException e) {
                    failure = new PopulationFailure(index, e.getMessage(), e);
                }
                populator.close(failure == null);
                listener.onUpdate(index, 1f);
                if (failure != null) {
                    providers.drop(index);
                    listener.onFailure(index, failure);
                    success = false;
                }
            }
            listener.onCreationCompleted(success);
            listener.onCheckpointingCompleted();
        }

        /** The entries of every stored entity that the index covers. */
        private List<IndexEntryUpdate> storedEntries(IndexDescriptor index) {
            List<IndexEntryUpdate> entries = new ArrayList<>();
            int[] tokens = index.schema().getEntityTokenIds();
            int[] keys = index.schema().getPropertyIds();
            boolean lookup = index.getIndexType() == IndexType.LOOKUP;
            boolean nodes = index.schema().entityType() == EntityType.NODE;
            ObjLongConsumer<int[]> tokenEntry = (entityTokens, entityId) ->
                    entries.add(TokenIndexEntryUpdate.tokenChange(entityId, index, new int[0], entityTokens));
            try (CursorContext cursorContext = context.contextFactory().create("index population");
                    StoreCursors storeCursors = context.storageEngine().createStorageCursors(cursorContext);
                    StorageReader reader = context.storageEngine().newReader();
                    StorageNodeCursor node = reader.allocateNodeCursor(cursorContext, storeCursors, context.memoryTracker());
                    StorageRelationshipTraversalCursor relationship = reader.allocateRelationshipTraversalCursor(
                            cursorContext, storeCursors, context.memoryTracker());
                    StoragePropertyCursor property =
                            reader.allocatePropertyCursor(cursorContext, storeCursors, context.memoryTracker())) {
                MutableLongSet seenRelationships = LongSets.mutable.empty();
                node.scan();
                while (node.next()) {
                    if (nodes) {
                        int[] labels = node.labels();
                        if (lookup && labels.length > 0) {
                            tokenEntry.accept(labels, node.entityReference());
                        } else if (!lookup && Arrays.stream(tokens).anyMatch(node::hasLabel)) {
                            valueEntry(index, node, property, keys, entries);
                        }
                        continue;
                    }
                    node.relationships(relationship, RelationshipSelection.ALL_RELATIONSHIPS);
                    while (relationship.next()) {
                        if (!seenRelationships.add(relationship.entityReference())) {
                            continue;
                        }
                        if (lookup) {
                            tokenEntry.accept(new int[] {relationship.type()}, relationship.entityReference());
                        } else if (Arrays.stream(tokens).anyMatch(type -> type == relationship.type())) {
                            valueEntry(index, relationship, property, keys, entries);
                        }
                    }
                }
            }
            return entries;
        }

        /** The entry of an entity that has every key of the index. */
        private static void valueEntry(
                IndexDescriptor index,
                StorageEntityCursor entity,
                StoragePropertyCursor property,
                int[] keys,
                List<IndexEntryUpdate> entries) {
            Map<Integer, Value> values = new HashMap<>();
            entity.properties(property, PropertySelection.selection(keys));
            while (property.next()) {
                values.put(property.propertyKey(), property.propertyValue());
            }
            if (values.size() == keys.length) {
                LazyValueIndexEntryUpdate.ValueSupplier[] suppliers = Arrays.stream(keys)
                        .mapToObj(key -> new LazyValueIndexEntryUpdate.ValueSupplier(() -> values.get(key)))
                        .toArray(LazyValueIndexEntryUpdate.ValueSupplier[]::new);
                entries.add(LazyValueIndexEntryUpdate.add(entity.entityReference(), index, suppliers));
            }
        }

        /** The first pair of entities with equal values, or null. */
        private static KernelException conflict(IndexDescriptor index, List<IndexEntryUpdate> entries) {
            Map<List<Value>, Long> owners = new HashMap<>();
            for (IndexEntryUpdate entry : entries) {
                List<Value> values = List.of(((LazyValueIndexEntryUpdate) entry).values());
                Long other = owners.putIfAbsent(values, entry.getEntityId());
                if (other != null) {
                    return new PopulationFailure(
                            index,
                            String.format(
                                    "both %d and %d have the values %s", other, entry.getEntityId(), values),
                            null);
                }
            }
            return null;
        }

        @Override
        public void drop(DropListener listener, List<IndexDescriptor> indexes) {
            int dropped = 0;
            int failed = 0;
            for (IndexDescriptor index : indexes) {
                try {
                    if (listener.onDrop(index)) {
                        providers.drop(index);
                        dropped++;
                    } else {
                        failed++;
                    }
                } catch (RuntimeException e) {
                    listener.onDropFailed(index, e);
                    failed++;
                }
            }
            listener.onDropCompleted(dropped, failed);
        }

        @Override
        public IndexDescriptor completeConfiguration(IndexDescriptor index) {
            return providers.completeConfiguration(index, context.storageEngine().indexingBehaviour());
        }

        @Override
        public void close() {
            providers.close();
        }
    }

    /** An index that could not be filled from the stored entities. */
    private static final class PopulationFailure extends KernelException {
        private final IndexDescriptor index;

        PopulationFailure(IndexDescriptor index, String reason, Throwable cause) {
            super("Failed to populate index " + index.getName() + ": " + reason, cause);
            this.index = index;
        }

        @Override
        public String getUserMessage(TokenNameLookup tokenNameLookup) {
            return "Failed to populate index " + index.userDescription(tokenNameLookup) + ": "
                    + getMessage().substring(getMessage().indexOf(": ") + 2);
        }
    }
}
