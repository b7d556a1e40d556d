/*
 * Compares the id generators of the record stores with the records that the store scan found in
 * use: the x1 records, the dynamic node and relationship records, the relationship id map and the
 * vector stores. The scan marks each id in a bit set per store, from the visits of the store reader
 * and, for the vector stores, from header visitors that the non-inline value check hands out. An id
 * in use that its generator has as free is an error, since it would be handed out again; an id not
 * in use that its generator does not have as free is a warning, a lost id. A store whose bit set
 * does not fit in the memory left to this checker is left out.
 */
package org.neo4j.internal.blockformat.consistency;

import static org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.InconsistencyType.ID_GENERATOR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;

import org.neo4j.common.EntityType;
import org.neo4j.internal.blockformat.BlockFormatVersion;
import org.neo4j.internal.blockformat.VectorStore;
import org.neo4j.internal.blockformat.VectorStoreIdType;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.Context;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.ContextTag;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.SimpleStatistics;
import org.neo4j.internal.blockformat.consistency.BlockConsistencyChecker.StoreType;
import org.neo4j.internal.helpers.progress.ProgressListener;
import org.neo4j.internal.id.IdGenerator;

class IdGeneratorConsistencyChecker implements StoreReader.Visitor {
    private static final ContextTag TAG = ContextTag.ID_CHECKER;
    private final Context context;
    private long memoryLeft;
    private final List<String> leftOut = new ArrayList<>();
    /**
     * For the x1 records the ids found not in use are marked, since the scan visits only those;
     * for the other stores the ids in use.
     */
    private final IdBits x1NotInUse;
    private final IdBits xdNodesInUse;
    private final IdBits xdRelationshipsInUse;
    private final IdBits mappedRelationshipsInUse;
    private final Map<VectorStoreIdType, IdBits> vectorsInUse = new ConcurrentHashMap<>();

    IdGeneratorConsistencyChecker(Context context, long maxMemoryPerChecker) {
        this.context = context;
        this.memoryLeft = maxMemoryPerChecker;
        var stores = context.stores;
        x1NotInUse = idBits(StoreType.NODE.store(), stores.x1Store.idGenerator(), false);
        xdNodesInUse = idBits(StoreType.DYNAMIC_NODE.store(), stores.dynamicNodeStore.idGenerator(), true);
        xdRelationshipsInUse =
                idBits(StoreType.DYNAMIC_RELATIONSHIP.store(), stores.dynamicRelationshipStore.idGenerator(), true);
        mappedRelationshipsInUse =
                idBits("RELATIONSHIP ID MAP store", stores.relationshipIdMapStore.idGenerator(), true);
        stores.vectorStores.visitAllStores(store -> {
            IdBits bits = idBits(StoreType.VECTOR.store() + " " + store.idType(), store.idGenerator(), true);
            if (bits != null) {
                vectorsInUse.put(store.idType(), bits);
            }
        });
    }

    /**
     * Bits for the ids below the highest written one, or null when they do not fit.
     */
    private IdBits idBits(String storeName, IdGenerator idGenerator, boolean marksInUse) {
        long highId = idGenerator.getHighestWritten() + 1;
        long bytes = Math.ceilDiv(highId, Long.SIZE) * Long.BYTES;
        if (bytes > memoryLeft) {
            leftOut.add(storeName);
            return null;
        }
        memoryLeft -= bytes;
        return new IdBits(
                storeName,
                idGenerator,
                highId,
                new AtomicLongArray(Math.toIntExact(Math.ceilDiv(highId, Long.SIZE))),
                marksInUse);
    }

    @Override
    public void visitUnusedX1(long id, StoreReader.VisitorContext visitorContext) {
        mark(x1NotInUse, id, 1);
    }

    @Override
    public void visitInUseNodeXD(long id, int numIds, StoreReader.VisitorContext visitorContext) {
        mark(xdNodesInUse, id, numIds);
    }

    @Override
    public void visitInUseRelationshipsXD(long id, int numIds, StoreReader.VisitorContext visitorContext) {
        mark(xdRelationshipsInUse, id, numIds);
    }

    @Override
    public void visitMappedRelationship(
            long relationshipId, int type, long sourceNode, long targetNode, StoreReader.VisitorContext visitorContext) {
        mark(mappedRelationshipsInUse, relationshipId, 1);
    }

    /**
     * A visitor of the headers of one part of a vector store, marking the records in use.
     */
    VectorStore.VectorStoreHeaderVisitor newVisitor() {
        return new VectorStore.VectorStoreHeaderVisitor() {
            @Override
            public void visit(
                    VectorStoreIdType type,
                    long id,
                    long ownerId,
                    BlockFormatVersion version,
                    EntityType entityType,
                    boolean inUse) {
                if (inUse) {
                    mark(vectorsInUse.get(type), id, 1);
                }
            }
        };
    }

    private static void mark(IdBits bits, long id, int numIds) {
        if (bits != null) {
            for (long i = Math.max(0, id); i < id + numIds && i < bits.highId; i++) {
                long bit = 1L << i;
                bits.words.getAndAccumulate((int) (i >>> 6), bit, (word, b) -> word | b);
            }
        }
    }

    void check() {
        List<IdBits> all = new ArrayList<>(
                Arrays.asList(x1NotInUse, xdNodesInUse, xdRelationshipsInUse, mappedRelationshipsInUse));
        all.addAll(vectorsInUse.values());
        all.removeIf(Objects::isNull);
        try (SimpleStatistics.Map inconsistencies = context.inconsistencies();
                var progress = context.createProgressMonitorFor(
                        TAG, all.stream().mapToLong(IdBits::highId).sum())) {
            if (!leftOut.isEmpty()) {
                context.log.info("Not enough memory to check the id generators of %s", leftOut);
            }
            for (IdBits bits : all) {
                check(bits, inconsistencies.get(ID_GENERATOR), progress);
            }
        }
    }

    /**
     * Walks the ids below the bound together with the ids the generator has as not in use.
     */
    private void check(IdBits bits, SimpleStatistics statistics, ProgressListener progress) {
        try (var notInUse = bits.idGenerator.notUsedIdsIterator(0, bits.highId)) {
            long nextFree = notInUse.hasNext() ? notInUse.next() : Long.MAX_VALUE;
            for (long id = 0; id < bits.highId && !context.cancelled(); id++) {
                boolean free = id == nextFree;
                if (free) {
                    nextFree = notInUse.hasNext() ? notInUse.next() : Long.MAX_VALUE;
                }
                boolean inUse = bits.isSet(id) == bits.marksInUse;
                if (inUse && free) {
                    context.logError(
                            statistics,
                            "Id %d of the %s is in use, but its id generator has it as free",
                            id,
                            bits.storeName);
                } else if (!inUse && !free) {
                    context.logWarning(
                            statistics,
                            "Id %d of the %s is not in use, but its id generator does not have it as free",
                            id,
                            bits.storeName);
                }
            }
        }
        progress.add(bits.highId);
    }

    private record IdBits(
            String storeName, IdGenerator idGenerator, long highId, AtomicLongArray words, boolean marksInUse) {
        boolean isSet(long id) {
            return (words.get((int) (id >>> 6)) & (1L << id)) != 0;
        }
    }
}
