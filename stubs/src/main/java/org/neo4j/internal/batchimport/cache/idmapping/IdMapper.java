/*
 * Stand-in for the host kernel's id mapper: maps input ids (strings or numbers, each in an id
 * group) to the node ids they were given. Setters put mappings and getters look them up (-1 for an
 * unknown id), from several threads at once. An id put more than once is a duplicate: prepare
 * reports the duplicates and leaves their node ids to be deleted, while lookups give the first
 * node. prepare also drops the mappings of nodes that other checks found violating.
 */
package org.neo4j.internal.batchimport.cache.idmapping;

import java.util.function.LongPredicate;

import org.eclipse.collections.api.iterator.LongIterator;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.internal.batchimport.cache.MemoryStatsVisitor;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;

public interface IdMapper extends AutoCloseable {
    Setter newSetter(int workerId);

    Getter newGetter();

    Getter newGetter(int workerId);

    /** Removes the mappings of these ids to these nodes. */
    void remove(Object[] inputIds, long[] nodeIds, Group[] groups);

    void prepare(
            InputIdLookup inputIdLookup,
            Collector collector,
            ProgressMonitorFactory progressMonitorFactory,
            LongSet otherViolatingNodes);

    /** The node ids of duplicates found by prepare, ascending. */
    LongIterator leftOverDuplicateNodesIds();

    /** Whether a node id is such a duplicate; null when there are none. */
    LongPredicate leftOverDuplicateNodesIdsPredicate();

    MemoryStatsVisitor.Visitable memoryEstimation(long numberOfNodes);

    @Override
    void close();

    interface Setter extends AutoCloseable {
        void put(Object inputId, long nodeId, Group group);

        /** Puts each mapping; an entry is false where its mapping was not taken. */
        boolean[] put(Object[] inputIds, long[] nodeIds, Group[] groups);

        @Override
        default void close() {}
    }

    interface Getter extends AutoCloseable {
        long get(Object inputId, Group group);

        long[] get(Object[] inputIds, Group[] groups);

        @Override
        default void close() {}
    }
}
