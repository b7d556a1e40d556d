/*
 * Stand-in for the host kernel's id mapper for input ids of any kind: here a concurrent hash map
 * per id group on the heap, from input id to node id. Duplicates are kept aside until prepare
 * reports them, but for the nodes already reported as violating a constraint. A mapper that keeps
 * its mappings elsewhere overrides put, get and remove of one id.
 */
package org.neo4j.internal.batchimport.cache.idmapping.string;

import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.LongPredicate;

import org.eclipse.collections.api.factory.primitive.LongLists;
import org.eclipse.collections.api.factory.primitive.LongSets;
import org.eclipse.collections.api.iterator.LongIterator;
import org.eclipse.collections.api.set.primitive.LongSet;
import org.eclipse.collections.api.set.primitive.MutableLongSet;
import org.neo4j.batchimport.api.input.Collector;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.internal.batchimport.cache.MemoryStatsVisitor;
import org.neo4j.internal.batchimport.cache.idmapping.IdMapper;
import org.neo4j.internal.batchimport.cache.idmapping.InputIdLookup;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;

public class EncodingIdMapper implements IdMapper {
    /** Rough heap bytes of one mapping: map node, key and boxed node id. */
    private static final long BYTES_PER_MAPPING = 96;

    private final Map<Integer, Map<Object, Long>> mappings = new ConcurrentHashMap<>();
    private final Queue<Duplicate> duplicates = new ConcurrentLinkedQueue<>();
    private volatile long[] duplicateNodeIds = new long[0];

    private record Duplicate(Object inputId, Group group, long nodeId) {}

    /** The off-heap bytes the mapper needs for this many nodes: none, it keeps its mappings on the heap. */
    public static long estimateMemory(long numberOfNodes, int numberOfGroups) {
        // In this stub the estimate is 0 for any number of nodes and groups, because the mappings
        // live in heap maps; Neo4j's encoding id mapper gives a non-zero estimate for the number
        // arrays it keeps per node.
        return 0;
    }

    private Map<Object, Long> group(Group group) {
        return mappings.computeIfAbsent(group.id(), id -> new ConcurrentHashMap<>());
    }

    protected void put(Object inputId, long nodeId, Group group) {
        group(group).merge(inputId, nodeId, (existing, added) -> {
            duplicate(inputId, group, Math.max(existing, added));
            return Math.min(existing, added);
        });
    }

    /** Keeps the node of an input id that was put again aside, for prepare to report. */
    protected void duplicate(Object inputId, Group group, long nodeId) {
        duplicates.add(new Duplicate(inputId, group, nodeId));
    }

    protected long get(Object inputId, Group group) {
        Map<Object, Long> ids = mappings.get(group.id());
        Long nodeId = ids == null || inputId == null ? null : ids.get(inputId);
        return nodeId == null ? -1 : nodeId;
    }

    protected void remove(Object inputId, long nodeId, Group group) {
        Map<Object, Long> ids = mappings.get(group.id());
        if (ids != null && inputId != null) {
            ids.remove(inputId, nodeId);
        }
    }

    @Override
    public Setter newSetter(int workerId) {
        return new Setter() {
            @Override
            public void put(Object inputId, long nodeId, Group group) {
                EncodingIdMapper.this.put(inputId, nodeId, group);
            }

            @Override
            public boolean[] put(Object[] inputIds, long[] nodeIds, Group[] groups) {
                boolean[] result = new boolean[inputIds.length];
                for (int i = 0; i < inputIds.length; i++) {
                    EncodingIdMapper.this.put(inputIds[i], nodeIds[i], groups[i]);
                    result[i] = true;
                }
                return result;
            }
        };
    }

    @Override
    public Getter newGetter() {
        return new Getter() {
            @Override
            public long get(Object inputId, Group group) {
                return EncodingIdMapper.this.get(inputId, group);
            }

            @Override
            public long[] get(Object[] inputIds, Group[] groups) {
                long[] result = new long[inputIds.length];
                for (int i = 0; i < inputIds.length; i++) {
                    result[i] = EncodingIdMapper.this.get(inputIds[i], groups[i]);
                }
                return result;
            }
        };
    }

    @Override
    public Getter newGetter(int workerId) {
        return newGetter();
    }

    @Override
    public void remove(Object[] inputIds, long[] nodeIds, Group[] groups) {
        for (int i = 0; i < inputIds.length; i++) {
            remove(inputIds[i], nodeIds[i], groups[i]);
        }
    }

    @Override
    public void prepare(
            InputIdLookup inputIdLookup,
            Collector collector,
            ProgressMonitorFactory progressMonitorFactory,
            LongSet otherViolatingNodes) {
        MutableLongSet duplicateIds = LongSets.mutable.empty();
        Duplicate duplicate;
        while ((duplicate = duplicates.poll()) != null) {
            if (!otherViolatingNodes.contains(duplicate.nodeId())) {
                collector.collectDuplicateNode(duplicate.inputId(), duplicate.nodeId(), duplicate.group(), null, -1);
            }
            duplicateIds.add(duplicate.nodeId());
        }
        duplicateIds.addAll(duplicateNodeIds);
        duplicateNodeIds = duplicateIds.toSortedArray();
        if (!otherViolatingNodes.isEmpty()) {
            for (Map<Object, Long> ids : mappings.values()) {
                ids.values().removeIf(otherViolatingNodes::contains);
            }
        }
    }

    @Override
    public LongIterator leftOverDuplicateNodesIds() {
        return LongLists.immutable.of(duplicateNodeIds).longIterator();
    }

    @Override
    public LongPredicate leftOverDuplicateNodesIdsPredicate() {
        long[] ids = duplicateNodeIds;
        return ids.length == 0 ? null : nodeId -> Arrays.binarySearch(ids, nodeId) >= 0;
    }

    @Override
    public MemoryStatsVisitor.Visitable memoryEstimation(long numberOfNodes) {
        return visitor -> {
            visitor.heapUsage(numberOfNodes * BYTES_PER_MAPPING);
            visitor.offHeapUsage(0);
        };
    }

    @Override
    public void close() {
        mappings.clear();
        duplicates.clear();
    }
}
