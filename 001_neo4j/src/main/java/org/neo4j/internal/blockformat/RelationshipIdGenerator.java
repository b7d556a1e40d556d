/*
 * Turns a (source, target, type) triple into either a local id, encoded with the owning node's
 * scheme, or a mapped id from the id map store. Source ownership uses an outgoing scheme and
 * target ownership an incoming one. A self-loop only considers the source. Each stage falls
 * through to the next only when it produced nothing. A node's NODE_LOCAL_IDS lock is kept once an
 * id is reserved from it and released when reading it gave none.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.internal.id.IdSequence;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.lock.LockTracer;
import org.neo4j.lock.ResourceLocker;
import org.neo4j.lock.ResourceType;

/**
 * Reserves relationship ids, preferring local ids owned by the source or target node.
 * It first asks the {@link RelationshipIdCache} for an id without reading the store. If that fails, it picks the node
 * that is cheapest to read and tries to lock it without blocking, so that the cache can read its relationships.
 * If the lock is not acquired immediately, the other node is tried, and then both are retried with a blocking lock.
 * If no local id can be reserved, a mapped id is allocated.
 */
class RelationshipIdGenerator {
    /** indicates node has no more local ids. can not reserve locally anymore */
    private static final int LOCAL_NODE_FULL = -1;
    /** the lock could not be acquired immediately, it will be retried after trying the other node, if possible */
    private static final int LOCAL_NODE_SHOULD_RETRY = -2;

    private final RelationshipIdMapStore idStore;

    RelationshipIdGenerator(RelationshipIdMapStore idStore) {
        this.idStore = idStore;
    }

    /**
     *
     * @param sourceNode              The node id of one side of the relationship
     * @param targetNode              The node id of the other side of the relationship
     * @param type                    The relationship type
     * @param locks                   Used to acquire x-lock the nodes
     * @param tracer                  used for locks
     * @param idCache                 Holds relationship id hints
     * @param sourceNodeAddedInTx     true if the source node exists in the commands
     * @param targetNodeAddedInTx     true if the target node exists in the commands
     * @param cursorContext           used in the case of fall back to the default ID generator
     * @return a CompactRelationshipId in the block format or a mapped ID
     */
    long reserveId(long sourceNode, long targetNode, int type, ResourceLocker locks, LockTracer tracer,
            RelationshipIdCache idCache,
            boolean sourceNodeAddedInTx, boolean targetNodeAddedInTx, CursorContext cursorContext) {
        // Falls back to the id map store's own id generator.
        return reserveId( sourceNode, targetNode, type, locks, tracer, idCache, sourceNodeAddedInTx,
                targetNodeAddedInTx, cursorContext, idStore.idGenerator() );
    }

    /**
     * @param sourceNode              The node id of one side of the relationship
     * @param targetNode              The node id of the other side of the relationship
     * @param type                    The relationship type
     * @param locks                   Used to acquire x-lock the nodes
     * @param tracer                  used for locks
     * @param idCache                 Holds relationship id hints
     * @param sourceNodeAddedInTx     true if the source node exists in the commands
     * @param targetNodeAddedInTx     true if the target node exists in the commands
     * @param cursorContext           used in the case of fall back to the default ID generator
     * @param idGenerator             The default id generator to fall back to
     * @return a CompactRelationshipId in the block format or a mapped ID
     */
    long reserveId(long sourceNode, long targetNode, int type, ResourceLocker locks, LockTracer tracer,
            RelationshipIdCache idCache,
            boolean sourceNodeAddedInTx, boolean targetNodeAddedInTx, CursorContext cursorContext, IdSequence idGenerator) {
        boolean loop = sourceNode == targetNode;
        // A null scheme means the node id or type is too wide for every local layout of that
        // direction.
        RelationshipId.LocalScheme sourceScheme = RelationshipId.LocalScheme.get(sourceNode, type, true);
        boolean sourceUsable = sourceScheme != null;
        if (sourceUsable) {
            int localId = idCache.reserve(sourceNode, type, sourceScheme.maxLocalId());
            if (localId >= 0) {
                return sourceScheme.encode( sourceNode, type, localId );
            }
            // After a cache miss the source stays usable unless the cache has recorded it as full.
            sourceUsable = !idCache.isFull( sourceNode, type );
        }

        RelationshipId.LocalScheme targetScheme = loop ? null : RelationshipId.LocalScheme.get(targetNode, type,false);
        boolean targetUsable = targetScheme != null;
        if (targetUsable) {
            int localId = idCache.reserve(targetNode, type, targetScheme.maxLocalId());
            if (localId >= 0) {
                return targetScheme.encode( targetNode, type, localId );
            }
            targetUsable = !idCache.isFull( targetNode, type );
        }

        // Neither node can own a local id, so no locks are taken and no store reads are made.
        if (!sourceUsable && !targetUsable) {
            return idStore.allocate( cursorContext, idGenerator );
        }

        // UNKNOWN is kept for a node that was not estimated; since it is above DENSE, that node
        // becomes unusable below. This includes the target whenever the source cost is free.
        int sourceCost = RelationshipIdCache.READ_COST_UNKNOWN;
        int targetCost = RelationshipIdCache.READ_COST_UNKNOWN;
        if (sourceUsable) {
            sourceCost = idCache.estimateFutureCostOfReading( sourceNode, type, sourceNodeAddedInTx );
        }
        if (targetUsable && sourceCost > RelationshipIdCache.READ_COST_FREE) {
            // if the source is free to read, the target cost is not needed
            targetCost = idCache.estimateFutureCostOfReading( targetNode, type, targetNodeAddedInTx );
        }

        sourceUsable = sourceCost < RelationshipIdCache.READ_COST_DENSE; // dense nodes are not read for local ids
        targetUsable = targetCost < RelationshipIdCache.READ_COST_DENSE;
        if (!sourceUsable && !targetUsable) {
            return idStore.allocate( cursorContext, idGenerator );
        }

        // pick one of them with the smallest cost
        long fOwningNode = (sourceCost <= targetCost) ? sourceNode : targetNode; // the first we try
        // fOutgoing selects the scheme of the matching direction, so encode stores the owning node
        // in the clear.
        boolean fOutgoing = fOwningNode == sourceNode;
        RelationshipId.LocalScheme fScheme = fOutgoing ? sourceScheme : targetScheme;
        boolean fAddedInTx = fOutgoing ? sourceNodeAddedInTx : targetNodeAddedInTx;

        // consider the other node
        boolean sOutgoing = !fOutgoing;
        long sOwningNode = sOutgoing ? sourceNode : targetNode; // the other one
        RelationshipId.LocalScheme sScheme = sOutgoing ? sourceScheme : targetScheme;
        boolean sAddedInTx = sOutgoing ? sourceNodeAddedInTx : targetNodeAddedInTx;
        // Starts as FULL so that the blocking retry of the other node is skipped when it was never
        // tried.
        int sLocalId = LOCAL_NODE_FULL;

        // try first node non-blocking
        int fLocalId = tryLocalReserve( fScheme, fOwningNode, type, idCache, locks, tracer, fAddedInTx, false );
        if (fLocalId >= 0) {
            return fScheme.encode( fOwningNode, type, fLocalId );
        }

        // A node created in this transaction is read as entirely free, so the first attempt on it
        // is expected to fail only through lock contention.
        assert  !fAddedInTx ||  fLocalId ==  LOCAL_NODE_SHOULD_RETRY : "Should never reach here for node added in this tx. ID cache should deal with that case " +
                "sourceNodeAddedInTx:" + sourceNodeAddedInTx +
                " targetNodeAddedInTx:" + targetNodeAddedInTx +
                " sourceUsable:" + sourceUsable +
                " targetUsable:" + targetUsable +
                " sourceCost:" + sourceCost +
                " targetCost:" + targetCost +
                " loop:" + loop +
                " fOutgoing:" + fOutgoing +
                " fLocalId:" + fLocalId +
                " fScheme:" + fScheme +
                " fAddedInTx:" + fAddedInTx;
        // The other node is tried only if it was estimated usable and is a different node.
        boolean tryOtherSide = !loop && sourceUsable && targetUsable;

        // try other node non-blocking
        if (tryOtherSide) {
            sLocalId = tryLocalReserve( sScheme, sOwningNode, type, idCache, locks, tracer, sAddedInTx, false );
            if (sLocalId >= 0) {
                return sScheme.encode( sOwningNode, type, sLocalId );
            }
        }

        // try first node blocking
        if (fLocalId == LOCAL_NODE_SHOULD_RETRY) {
            fLocalId = tryLocalReserve( fScheme, fOwningNode, type, idCache, locks, tracer, fAddedInTx, true );
            if (fLocalId >= 0) {
                return fScheme.encode( fOwningNode, type, fLocalId );
            }
        }
        // try blocking other node
        if (sLocalId == LOCAL_NODE_SHOULD_RETRY) {
            sLocalId = tryLocalReserve( sScheme, sOwningNode, type, idCache, locks, tracer, sAddedInTx, true );
            if (sLocalId >= 0) {
                return sScheme.encode( sOwningNode, type, sLocalId );
            }
        }
        // none was good: get a mapped id
        return idStore.allocate( cursorContext, idGenerator );
    }

    /**
     * @return a local id or (negative) hints on next action
     */
    private int tryLocalReserve( RelationshipId.LocalScheme scheme, long nodeId, int relationshipType, RelationshipIdCache idCache,
            ResourceLocker locks, LockTracer lockTracer, boolean nodeAddedInTx, boolean blocking ) {
        // Non-blocking mode gives up at once if the node's lock is held elsewhere; blocking mode
        // waits for it. The lock covers readAndReserve's view of the node's used ids and is not
        // released here after a successful reservation.
        if ( blocking )
        {
            locks.acquireExclusive( lockTracer, ResourceType.NODE_LOCAL_IDS, nodeId );
        }
        else if ( !locks.tryExclusiveLock( ResourceType.NODE_LOCAL_IDS, nodeId ) )
        {
            return LOCAL_NODE_SHOULD_RETRY; // the lock could not be acquired, it will be retried later, after trying the other side
        }
        int localId = idCache.readAndReserve( nodeId, relationshipType, scheme.maxLocalId(), nodeAddedInTx );
        if ( localId == RelationshipIdCache.NO_ID )
        {
            // Nothing was reserved, so the lock is given back immediately before the caller tries
            // another option.
            locks.releaseExclusive( ResourceType.NODE_LOCAL_IDS, nodeId );
            return LOCAL_NODE_FULL;
        }
        assert localId >= 0;
        return localId;
    }
}
