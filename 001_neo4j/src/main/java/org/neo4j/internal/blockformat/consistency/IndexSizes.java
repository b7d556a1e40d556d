/*
 * Sorts the online value indexes of a consistency check into large and small ones. An index is
 * large when it holds at least a twentieth as many entries as there are entities of its kind: the
 * node high id for node indexes, the number of relationships for relationship indexes. Entries are
 * counted only up to that bound.
 */
package org.neo4j.internal.blockformat.consistency;

import java.util.HashSet;
import java.util.Set;

import org.neo4j.common.EntityType;
import org.neo4j.consistency.checking.index.IndexAccessors;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.io.pagecache.context.CursorContextFactory;

class IndexSizes {
    private static final double LARGE_INDEX_SHARE = 0.05;

    private final IndexAccessors accessors;
    private final long highNodeId;
    private final long numberOfRelationships;
    private final CursorContextFactory contextFactory;
    private final Set<Long> largeIndexes = new HashSet<>();

    IndexSizes(
            IndexAccessors accessors,
            long highNodeId,
            long numberOfRelationships,
            CursorContextFactory contextFactory) {
        this.accessors = accessors;
        this.highNodeId = highNodeId;
        this.numberOfRelationships = numberOfRelationships;
        this.contextFactory = contextFactory;
    }

    void initialize() {
        try (var cursorContext = contextFactory.create("IndexSizes")) {
            for (IndexDescriptor index : accessors.onlineRules()) {
                long entities = index.schema().entityType() == EntityType.NODE ? highNodeId : numberOfRelationships;
                long largeFrom = Math.max(1, (long) (entities * LARGE_INDEX_SHARE));
                long entries = 0;
                try (var reader = accessors.accessorFor(index).newAllEntriesValueReader(1, cursorContext)[0]) {
                    while (entries < largeFrom && reader.hasNext()) {
                        reader.next();
                        entries++;
                    }
                }
                if (entries >= largeFrom) {
                    largeIndexes.add(index.getId());
                }
            }
        }
    }

    boolean isIndexLarge(IndexDescriptor index) {
        return largeIndexes.contains(index.getId());
    }
}
