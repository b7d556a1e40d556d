/*
 * The scratch records and buffers that the command builders of one thread reuse from node to
 * node, sized from the stores' records. Each buffer accessor hands its buffer back cleared
 * (position 0, limit at capacity), ready to be written; the records are read into again and
 * again.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.memory.EmptyMemoryTracker;

public class CommitSerializationBuffers {
    /**
     * The owner id that follows the data header in every XD payload.
     */
    private static final int XD_OWNER_ID_SIZE = 6;
    /**
     * Labels that take more bytes than this are kept in the huge store, so a bigger labels buffer
     * is never needed.
     */
    private static final int MAX_INLINE_LABELS_SIZE = 2048;

    private final X1Record nodeX1;
    private final X1Record relationshipsX1;
    private final DynamicRecord nodeDynamicRecord;
    private final DynamicRecord relationshipDynamicRecord;
    private final BlockByteBuffer nodeLabelsBuffer;
    private final BlockByteBuffer propertiesBuffer;
    private final BlockByteBuffer nodeMaxBuffer;
    private final BlockByteBuffer relationshipsBuffer;
    private final BlockByteBuffer relationshipSmallBuffer;
    private final BlockByteBuffer relationshipMaxBuffer;
    private final int xdNodeMaxEffectiveSize;

    public CommitSerializationBuffers(Stores stores) {
        this.nodeX1 = stores.x1Store.node.newRecord();
        this.relationshipsX1 = stores.x1Store.relationships.newRecord();
        this.nodeDynamicRecord = stores.dynamicNodeStore.newRecord();
        this.relationshipDynamicRecord = stores.dynamicRelationshipStore.newRecord();
        int xdNodeBufferSize = xdNodeBufferSize(stores);
        this.xdNodeMaxEffectiveSize = xdNodeBufferSize - NodeFormat.XD_NODE_DATA_HEADER_SIZE - XD_OWNER_ID_SIZE;
        this.nodeLabelsBuffer = BlockByteBuffer.allocate(MAX_INLINE_LABELS_SIZE);
        this.propertiesBuffer = BlockByteBuffer.allocate(xdNodeMaxEffectiveSize);
        this.nodeMaxBuffer = BlockByteBuffer.allocate(xdNodeBufferSize);
        this.relationshipMaxBuffer =
                stores.dynamicRelationshipStore.allocateConfiguredMaxSizeReadBuffer(EmptyMemoryTracker.INSTANCE);
        this.relationshipsBuffer = BlockByteBuffer.allocate(relationshipMaxBuffer.capacity()
                - NodeRelsFormat.XD_RELATIONSHIP_DATA_HEADER_SIZE
                - XD_OWNER_ID_SIZE);
        this.relationshipSmallBuffer =
                BlockByteBuffer.allocate(stores.recordSizes.x1RelationshipsRecordUnitSize - X1Record.HEADER_SIZE);
    }

    /**
     * The largest payload of a node's XD record: data header, owner id, labels and properties.
     */
    public static int xdNodeBufferSize(Stores stores) {
        return stores.dynamicNodeStore.getMaxDynamicRecordCapacity();
    }

    public X1Record nodeX1() {
        return nodeX1;
    }

    public X1Record relationshipsX1() {
        return relationshipsX1;
    }

    public DynamicRecord nodeDynamicRecord() {
        return nodeDynamicRecord;
    }

    public DynamicRecord relationshipDynamicRecord() {
        return relationshipDynamicRecord;
    }

    public BlockByteBuffer nodeLabelsBuffer() {
        return nodeLabelsBuffer.clear();
    }

    /**
     * Properties of one entity as laid out inline; room for all that a node's XD can hold.
     */
    public BlockByteBuffer propertiesBuffer() {
        return propertiesBuffer.clear();
    }

    /**
     * Room for a whole node XD payload; also the target of a node's relationship tombstones.
     */
    public BlockByteBuffer nodeMaxBuffer() {
        return nodeMaxBuffer.clear();
    }

    /**
     * The sparse relationships and tombstones of a node: what its relationships XD can hold after
     * its data header and owner id.
     */
    public BlockByteBuffer relationshipsBuffer() {
        return relationshipsBuffer.clear();
    }

    /**
     * The data of a relationships X1 record.
     */
    public BlockByteBuffer relationshipSmallBuffer() {
        return relationshipSmallBuffer.clear();
    }

    /**
     * A whole relationships XD payload.
     */
    public BlockByteBuffer relationshipMaxBuffer() {
        return relationshipMaxBuffer.clear();
    }

    /**
     * The most label and property bytes one node can keep in its records.
     */
    public int xdNodeMaxEffectiveSize() {
        return xdNodeMaxEffectiveSize;
    }
}
