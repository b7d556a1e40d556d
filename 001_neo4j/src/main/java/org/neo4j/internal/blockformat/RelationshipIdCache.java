/*
 * Hands out per-node local relationship ids, keyed by (node, type) in a heap-tracked map. Each map
 * value holds a window offset in its low 4 bits and a 60-bit bitmap of taken ids, so local id =
 * bit index + offset × 60. reserve works only from the cached bitmap. readAndReserve moves on to a
 * later window, reading the node's relationships and tombstones from the store unless the node was
 * created in this transaction. Either method marks the key full when ids run out or exceed the
 * scheme limit. initialize must run before any other call.
 */
package org.neo4j.internal.blockformat;

import java.util.Arrays;

import org.neo4j.collection.trackable.HeapTrackingLongLongHashMap;
import org.neo4j.graphdb.Direction;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.cursor.StoreCursors;

/**
 * Keeps track of reserved local ids per (node, type) key.
 * For a given (node, type) it stores an offset and a long holding {@link #NUM_IDS_PER_OFFSET} ids,
 * one bit per id, where local id = index + offset * {@link #NUM_IDS_PER_OFFSET}.
 * One of the key design point of the cache is to avoid to read the node record and the relationships of this node
 * if the number of reserved ids in the cache is high enough.
 */
class RelationshipIdCache implements AutoCloseable {

    private static final int NUM_BITS_FOR_OFFSET = 4;
    static final int NUM_IDS_PER_OFFSET = Long.SIZE - NUM_BITS_FOR_OFFSET;
    static final int MAX_OFFSET = (1 << NUM_BITS_FOR_OFFSET) - 1;
    private static final long FULL_IDS = (1L << NUM_IDS_PER_OFFSET) - 1L;
    /**
     * Offset 15 with all 60 id bits set, so every bit of the long is 1. isFull passes its
     * complement as the default, so that an absent key never reads as full.
     */
    private static final long FULL_MARKER = offsetAndIds( MAX_OFFSET, FULL_IDS );
    static final int NO_ID = -1;
    /**
     * Costs are ordered so they can be compared: free for a node created in this transaction, then
     * X1 only, then X1 plus XD. Dense and unknown are both treated by the caller as not worth
     * reading for local ids.
     */
    static final int READ_COST_FREE = 0;
    static final int READ_COST_X1 = 1;
    static final int READ_COST_XD = 2;
    static final int READ_COST_DENSE = 3;
    static final int READ_COST_UNKNOWN = 4;

    private HeapTrackingLongLongHashMap idsMap;
    /**
     * Buffer used in {@link #readAndReserve(long, int, int, boolean)} to collect the ids in use, one long per offset.
     */
    private final long[] idsBuffer = new long[MAX_OFFSET + 1];
    private final Stores stores;
    private final CursorAccessPatternTracer accessPatternTracer;
    private final MemoryTracker memoryTracker;
    private final X1Record x1RelsRecord;
    private RelationshipTypeBloomFilter filter;
    private final Tombstones.Reader tombstoneReader;
    private StoreCursors storeCursors;
    private BlockRelationshipTraversalCursor relationshipCursor;
    private CursorContext cursorContext;

    RelationshipIdCache( Stores stores,
                         CursorAccessPatternTracer accessPatternTracer,
                         Tombstones tombstones,
                         MemoryTracker memoryTracker )
    {
        this.stores = stores;
        this.accessPatternTracer = accessPatternTracer;
        this.memoryTracker = memoryTracker;
        this.x1RelsRecord = stores.x1Store.relationships.newRecord();
        this.tombstoneReader = tombstones.newReader();
    }

    /**
     * The map only exists after this call, so reserve, readAndReserve and reset depend on it.
     */
    void initialize( CursorContext cursorContext, StoreCursors storeCursors )
    {
        this.cursorContext = cursorContext;
        this.idsMap = HeapTrackingLongLongHashMap.createLongLongHashMap( memoryTracker );
        this.storeCursors = storeCursors;
    }

    void reset() {
        idsMap.close();
        idsMap = null;
        idsMap = HeapTrackingLongLongHashMap.createLongLongHashMap( memoryTracker );
    }

    /**
     * The key always uses the outgoing encoding with local id 0. A node's outgoing and incoming
     * ids of one type therefore share one bitmap, matching readAndReserve, which counts the ids
     * the node owns in both directions.
     */
    private static long makeKey(long nodeId, int type) {
        // TODO make type part of key to avoid having to check type for correctness later on?
        return RelationshipId.LocalScheme.get( nodeId, type, true ).encode( nodeId, type, 0 );
    }

    private static int offset(long offsetAndIds) {
        return (int)(offsetAndIds & MAX_OFFSET);
    }

    private static long ids(long offsetAndIds) {
        return offsetAndIds >>> NUM_BITS_FOR_OFFSET;
    }

    /**
     * For example, offset 2 with ids 0b101 packs to 0b1010010.
     */
    private static long offsetAndIds(int offset, long ids) {
        return (ids << NUM_BITS_FOR_OFFSET) | offset;
    }

    /**
     * In the case of a full relationship chain, set
     * - the offset to the maximum offset, i.e. {@value #MAX_OFFSET} (no more offset is to be read)
     * - all ids in the long to 1 (no more id is available)
     * @param key the node and type key in the cache
     */
    private void markAsFull(long key) {
        idsMap.put( key, FULL_MARKER );
    }

    boolean isFull(long nodeId, int type) {
        long key = makeKey( nodeId, type );
        return idsMap.getIfAbsent( key, ~FULL_MARKER ) == FULL_MARKER;
    }

    /**
     * Reserves a free id at the cached offset of (node, type) without reading the store.
     * If the free id is above localIdMax the key is marked as full.
     * @return the reserved local id, or {@link #NO_ID} if none could be reserved from the cache
     */
    int reserve(long nodeId, int type, int localIdMax) {
        long key = makeKey( nodeId, type );
        if ( !idsMap.containsKey( key ) )
        {
            return NO_ID;
        }
        long offsetAndIds = idsMap.get( key );
        int offset = offset( offsetAndIds );
        long ids = ids( offsetAndIds );
        // Only the cached window is searched. When it is fully used, reserve returns NO_ID without
        // marking the key full, which leaves readAndReserve to try later windows.
        int index = indexOfFreeId( ids );
        if ( index != NO_ID )
        {
            int id = index + offset * NUM_IDS_PER_OFFSET;
            // For example, offset 1 with bits 0 to 2 taken gives index 3 and id 63. Under a 5-bit
            // scheme with maximum 31 this is too large, and every later window gives larger ids
            // still, so the key is marked full.
            if ( id > localIdMax )
            {
                markAsFull( key );
                return NO_ID;
            }
            ids = ids | (1L << index); // claim the new id
            idsMap.put( key, offsetAndIds( offset, ids ) );
            return id;
        }
        // offset is full in the cache, the impl do not step in the chain
        return NO_ID;
    }

    private boolean readX1Record(long nodeId) {
        return stores.x1Store.relationships.read( storeCursors, x1RelsRecord, nodeId) && x1RelsRecord.inUse();
    }

    /**
     * Reads the relationships of the node, if needed, to find and reserve a free id at the next offset
     */
    int readAndReserve(long nodeId, int type, int localIdMax, boolean nodeAddedInTx) {
        long key = makeKey( nodeId, type );
        // An absent key starts at -1, so the increment below lands on window 0.
        int offset = -1;
        if ( idsMap.containsKey( key ) )
        {
            long offsetAndIds = idsMap.get( key );
            offset = offset( offsetAndIds );
            assert Long.bitCount( ids( offsetAndIds ) ) == NUM_IDS_PER_OFFSET;
        }
        // Past window 15 no offset is left; the key is not marked full on this path.
        if ( ++offset > MAX_OFFSET )
        {
            return NO_ID; // no more offsets to look at
        }
        long ids = 0L;
        // A node created in this transaction has nothing in the store, so ids stays 0 and the
        // whole window is free.
        if ( !nodeAddedInTx && initRelationshipsReading( nodeId, type ) ) // the node exists in the store
        {
            // The buffer is shared between calls and must hold only this node's used ids.
            Arrays.fill( idsBuffer, 0L ); // reset the ids buffer
            // read the relationship data into the idsBuffer
            readUsedIdsIntoIdsBuffer( nodeId, type );
            ids = idsBuffer[offset];
            // Skips fully used windows but stops at window 15 even if it is full. The free-id
            // check below then fails and the key is marked full.
            while ( indexOfFreeId( ids ) == -1 && offset < MAX_OFFSET )
            {
                offset++;
                ids = idsBuffer[offset];
            }
        }
        int index = indexOfFreeId( ids );
        if ( index != NO_ID )
        {
            int id = index + offset * NUM_IDS_PER_OFFSET;
            ids = ids | (1L << index); // claim the new id
            if ( id <= localIdMax )
            {
                idsMap.put( key, offsetAndIds( offset, ids ) );
                return id;
            }
        }
        // Reached when no free bit was found or the free id exceeded localIdMax.
        markAsFull( key );
        return NO_ID;
    }

    /**
     * The cursor is created on first use and reused afterwards. It selects the type in both
     * directions because the node may own ids on either side. A false result is handled like a new
     * node, leaving every id free.
     */
    private boolean initRelationshipsReading(long nodeId, int type) {
        if ( relationshipCursor == null )
        {
            relationshipCursor = new BlockRelationshipTraversalCursor( stores, accessPatternTracer, cursorContext, storeCursors, memoryTracker );
        }
        return relationshipCursor.init( nodeId, RelationshipSelection.selection( type, Direction.BOTH), -1L, -1L, true );
    }

    int estimateFutureCostOfReading(long nodeId, int type, boolean nodeAddedInTx) {
        if ( nodeAddedInTx )
        {
            return READ_COST_FREE;
        }
        // check if the node exists
        boolean exists = readX1Record( nodeId );
        assert exists : nodeId + " should exist";

        boolean hasXd = x1RelsRecord.hasXd();
        BlockByteBuffer buffer = x1RelsRecord.data();
        byte x1Header = NodeRelsFormat.readRelationshipX1DataHeader( buffer );

        // Only a header that may have dense data leads to reading the bloom filter.
        if (NodeRelsFormat.relationshipX1DataHeaderMayHaveDense(x1Header)) {
            int relationshipsSize = NodeRelsFormat.relationshipX1HeaderRelationshipsSize(x1Header);
            // A bloom filter match can be a false positive; the type is then still treated as
            // dense, and this node gets no local ids for it.
            if (readAndEvaluateDense(buffer, relationshipsSize, type)) {
                long key = makeKey( nodeId, type );
                markAsFull( key ); // mark as full so that later reservations for this (node, type) skip it
                return READ_COST_DENSE;
            }
        }
        return hasXd ? READ_COST_XD : READ_COST_X1;
    }

    /**
     * The filter sits after relationshipsSize bytes of relationship data. The position is restored
     * afterwards so the record buffer reads as before. The filter object is allocated once and
     * reused.
     */
    private boolean readAndEvaluateDense(BlockByteBuffer buffer, int relationshipsSize, int type) {
        int currentPosition = buffer.position();
        buffer.position( currentPosition + relationshipsSize );
        if (filter == null) {
            filter = RelationshipTypeBloomFilter.empty( stores.recordSizes.relationshipTypeBloomFilterNumLongs );
        }
        filter.deserialize( buffer );
        boolean isDense = filter.mayHaveType( type );
        buffer.position( currentPosition );
        return isDense;
    }

    private void readUsedIdsIntoIdsBuffer( long nodeId, int type )
    {
        // A dense type makes every window look fully used, so readAndReserve finds nothing free
        // and marks the key full.
        if ( relationshipCursor.typeInDense( type ) )
        {
            Arrays.fill( idsBuffer, FULL_IDS);
            return;
        }
        reserveVisibleIdsInBuffer( nodeId );

        // Go through tombstones as well
        if ( relationshipCursor.initializeTombstoneReading( tombstoneReader) )
        {
            while ( tombstoneReader.next( type ) )
            {
                reserveIdInIdsBuffer( tombstoneReader.localId() );
            }
        }
    }

    private void reserveVisibleIdsInBuffer(long nodeId) {
        while ( relationshipCursor.next() )
        {
            long relationshipId = relationshipCursor.relationshipId;
            if ( !RelationshipId.isMapped( relationshipId ) )
            {
                RelationshipId.LocalScheme scheme = RelationshipId.LocalScheme.decode( relationshipId );
                // A relationship owned by the other endpoint stores that node in the clear and
                // uses its id space, so it is skipped.
                if ( scheme.nodeId( relationshipId ) == nodeId )
                {
                    reserveIdInIdsBuffer( scheme.localId( relationshipId ) );
                }
            }
        }
    }

    /**
     * For example, local id 125 lands in window 2 at bit 5, since 125 = 2 × 60 + 5.
     */
    private void reserveIdInIdsBuffer(int localId) {
        int offset = localId / NUM_IDS_PER_OFFSET;
        int index = localId % NUM_IDS_PER_OFFSET;
        idsBuffer[offset] = idsBuffer[offset] | (1L << index);
    }

    private static int indexOfFreeId(long ids) {
        // The lowest zero bit of ids is the lowest set bit of ~ids, so ids 0b0111 gives 3. Since
        // ids never uses its top 4 bits, a fully used window gives 60, which maps to NO_ID.
        int index = Long.numberOfTrailingZeros( ~ids );
        if ( index >= NUM_IDS_PER_OFFSET )
        {
            return NO_ID;
        }
        return index;
    }

    @Override
    public void close() {
        // try-with-resources skips a null resource, so close also works when no cursor was ever
        // created. The captured cursor and map are closed on exit after the fields are cleared.
        try ( var cursor = relationshipCursor; var map = idsMap )
        {
            idsMap = null;
            relationshipCursor = null;
        }
    }
}
