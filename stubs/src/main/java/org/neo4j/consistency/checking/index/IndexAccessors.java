/*
 * Stand-in for the host kernel's accessors of the indexes that a consistency check reads: of each
 * online index rule that the provider gives, completed by the index providers, the value indexes
 * by rule and the node label and relationship type lookup indexes apart. Rules of indexes that are
 * not online are left out.
 */
package org.neo4j.consistency.checking.index;

import java.nio.file.OpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.ResourceIterator;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.IndexType;
import org.neo4j.internal.schema.StorageEngineIndexingBehaviour;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.kernel.api.index.IndexAccessor;
import org.neo4j.kernel.impl.api.index.IndexProviderMap;
import org.neo4j.kernel.impl.api.index.IndexSamplingConfig;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.token.TokenHolders;
import org.neo4j.values.ElementIdMapper;

public class IndexAccessors implements AutoCloseable {
    private final List<IndexDescriptor> onlineRules = new ArrayList<>();
    private final Map<Long, IndexAccessor> accessors = new HashMap<>();
    private IndexAccessor nodeLabelIndex;
    private IndexAccessor relationshipTypeIndex;

    public IndexAccessors(
            IndexProviderMap providers,
            IndexDescriptorProvider descriptorProvider,
            IndexSamplingConfig samplingConfig,
            TokenHolders tokenHolders,
            ElementIdMapper elementIdMapper,
            CursorContextFactory contextFactory,
            ImmutableSet<OpenOption> openOptions,
            StorageEngineIndexingBehaviour indexingBehaviour,
            MemoryTracker memoryTracker) {
        try (CursorContext cursorContext = contextFactory.create("consistencyIndexAccessors");
                ResourceIterator<IndexDescriptor> descriptors =
                        descriptorProvider.indexDescriptors(cursorContext, memoryTracker)) {
            while (descriptors.hasNext()) {
                IndexDescriptor index = providers.completeConfiguration(descriptors.next(), indexingBehaviour);
                if (!providers.isOnline(index)) {
                    continue;
                }
                IndexAccessor accessor = providers.getOnlineAccessor(index);
                if (index.getIndexType() != IndexType.LOOKUP) {
                    onlineRules.add(index);
                    accessors.put(index.getId(), accessor);
                } else if (index.schema().entityType() == EntityType.NODE) {
                    nodeLabelIndex = accessor;
                } else {
                    relationshipTypeIndex = accessor;
                }
            }
        }
    }

    /** The online value indexes. */
    public List<IndexDescriptor> onlineRules() {
        return onlineRules;
    }

    public IndexAccessor accessorFor(IndexDescriptor index) {
        return accessors.get(index.getId());
    }

    /** The node label lookup index, null when there is none online. */
    public IndexAccessor nodeLabelIndex() {
        return nodeLabelIndex;
    }

    /** The relationship type lookup index, null when there is none online. */
    public IndexAccessor relationshipTypeIndex() {
        return relationshipTypeIndex;
    }

    @Override
    public void close() {
        List<AutoCloseable> all = new ArrayList<>(accessors.values());
        all.add(nodeLabelIndex);
        all.add(relationshipTypeIndex);
        all.removeIf(accessor -> accessor == null);
        IOUtils.closeAllUnchecked(all);
    }
}
