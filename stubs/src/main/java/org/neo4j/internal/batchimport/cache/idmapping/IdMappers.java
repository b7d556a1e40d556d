/*
 * Stand-in for the host kernel's id mapper factory: the id mapper for an input's id type, and a
 * merge of two sets of node ids into one ascending stream.
 */
package org.neo4j.internal.batchimport.cache.idmapping;

import org.eclipse.collections.api.factory.primitive.LongLists;
import org.eclipse.collections.api.iterator.LongIterator;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.eclipse.collections.api.factory.primitive.LongSets;
import org.neo4j.batchimport.api.input.IdType;
import org.neo4j.batchimport.api.input.ReadableGroups;
import org.neo4j.internal.batchimport.cache.NumberArrayFactory;
import org.neo4j.internal.batchimport.cache.idmapping.string.EncodingIdMapper;
import org.neo4j.memory.MemoryTracker;

public final class IdMappers {
    /** Whether the cuckoo mapper, which rejects a duplicate as it is put, is used; it is not. */
    public static final boolean USE_CUCKOO_MAPPER = false;

    private IdMappers() {}

    /**
     * A mapper for input ids of the given type. With actual ids the input names the node ids and
     * nothing is mapped through it.
     */
    public static IdMapper idMapper(
            IdType idType,
            NumberArrayFactory numberArrayFactory,
            ReadableGroups groups,
            boolean strictNodeCheck,
            MemoryTracker memoryTracker,
            long estimatedNumberOfNodes,
            InputIdLookup inputIdLookup) {
        return new EncodingIdMapper();
    }

    /** The distinct node ids of an ascending iterator and a set, ascending. */
    public static LongIterator combineSkipListSorted(LongIterator sorted, LongSet other) {
        MutableLongSet all = LongSets.mutable.withAll(other);
        while (sorted.hasNext()) {
            all.add(sorted.next());
        }
        return LongLists.immutable.of(all.toSortedArray()).longIterator();
    }
}
