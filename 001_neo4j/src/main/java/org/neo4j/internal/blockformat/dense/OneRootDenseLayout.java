/*
 * Defines how relationship keys and dense values are stored in one GBPTree. Keys are written in a
 * compact variable-length form whose first byte records the widths of the fields after it. Keys
 * are ordered by node id, then type id, direction, neighbour node id and compact relationship id.
 * A key can also hold only a node id; such a key sorts before every full key of that node and
 * serves as a range bound and a splitter. Value encoding is handed to DenseStoreUtil, and reads
 * also pass the block layout version.
 */
package org.neo4j.internal.blockformat.dense;

import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.internal.blockformat.BlockLayoutVersion;
import org.neo4j.internal.blockformat.VByte;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PageCursorUtil;

public class OneRootDenseLayout extends Layout.Adapter<NodeRelationshipKey, DenseValue> {
    /**
     * Node ids always take at least three bytes, so the header stores only the bytes above three;
     * two bits allow 3 to 6 bytes, which matches the 48-bit bound asserted in nodeIdBytes.
     */
    private static final int MIN_NODE_ID_BYTES = 3;
    private static final int HEADER_BYTES = 1;
    /**
     * Each header field is two bits wide, and the shifts place the fields at bits 0-1, 2-3, 4-5
     * and 6-7.
     */
    private static final int HEADER_FIELD_MASK = 3;
    private static final int TYPE_ID_SIZE_CODE_SHIFT = 2;
    private static final int NEIGHBOUR_NODE_ID_SIZE_SHIFT = 4;
    private static final int DIRECTION_BITS_SHIFT = 6;

    private final BlockLayoutVersion blockLayoutVersion;

    public OneRootDenseLayout(BlockLayoutVersion blockLayoutVersion) {
        super(false, 910430L, 0, 4);
        this.blockLayoutVersion = blockLayoutVersion;
    }

    @Override
    public NodeRelationshipKey newKey() {
        return new NodeRelationshipKey();
    }

    @Override
    public NodeRelationshipKey copyKey(NodeRelationshipKey key, NodeRelationshipKey into) {
        into.nodeId = key.nodeId;
        into.nodeIdOnly = key.nodeIdOnly;
        into.typeId = key.typeId;
        into.directionBits = key.directionBits;
        into.compactRelationshipId = key.compactRelationshipId;
        into.neighbourNodeId = key.neighbourNodeId;
        into.cachedKeySize = key.cachedKeySize;
        return into;
    }

    @Override
    public void minimalSplitter(
            NodeRelationshipKey left,
            NodeRelationshipKey right,
            NodeRelationshipKey into) {
        // When the node ids differ, a node-id-only key for the right node is enough: it sorts
        // after every key of the left node and at or before every full key of the right node, and
        // it is shorter than a full key.
        if (left.nodeId != right.nodeId) {
            into.initializeNodeIdOnly(right.nodeId);
        } else {
            copyKey(right, into);
        }
    }

    @Override
    public DenseValue newValue() {
        return new DenseValue();
    }

    @Override
    public int keySize(NodeRelationshipKey key) {
        // Zero means not yet computed; no real key is smaller than the header plus three node id
        // bytes, so zero is never a valid size.
        if (key.cachedKeySize == 0) {
            key.cachedKeySize = calculateKeySize(key);
        }

        return key.cachedKeySize;
    }

    private static int calculateKeySize(NodeRelationshipKey key) {
        // Example: with node 100 and neighbour 200, each id takes the three-byte minimum, so a
        // full key is 1 + 3 + type id bytes + 3 + compact id bytes, and a node-id-only key is 4
        // bytes.
        int keySize = HEADER_BYTES + nodeIdBytes(key.nodeId);
        if (!key.nodeIdOnly) {
            keySize += VByte.sizeOfIntSizeIndex(VByte.intValueSizeCode(key.typeId))
                    + nodeIdBytes(key.neighbourNodeId)
                    + PageCursorUtil.byteCount(key.compactRelationshipId);
        }
        return keySize;
    }

    @Override
    public int valueSize(DenseValue value) {
        return DenseStoreUtil.valueSize(value);
    }

    @Override
    public void writeKey(PageCursor cursor, NodeRelationshipKey key) {
        // Header: four fields (f2-f4 only for non nodeIdOnly)
        // f1: 2 bits for node id bytes not incl the 3 fixed node id bytes
        // f2: 2 bits for type id byte length code
        // f3: 2 bits for neighbour node id bytes not incl the 3 fixed node id bytes
        // f4: 2 bits non-null directionBits (00 means nodeIdOnly)

        int nodeIdBytes = nodeIdBytes(key.nodeId);
        if (key.nodeIdOnly) {
            // Only the node id width field is set and the direction bits stay 00, which is how
            // readKey recognises a node-id-only key.
            cursor.putByte((byte) (nodeIdBytes - MIN_NODE_ID_BYTES));
            PageCursorUtil.putBytes(cursor, key.nodeId, nodeIdBytes);
        } else {
            // If a full key had direction bits 00, readKey would take it as node-id-only and skip
            // the rest of the key.
            assert key.directionBits != 0 : "Direction bits 00 mark a node id only key";
            byte typeIdSizeCode = VByte.intValueSizeCode(key.typeId);
            int neighbourNodeIdBytes = nodeIdBytes(key.neighbourNodeId);
            // Example: node id 0x1234567 needs 4 bytes (field 1) and a neighbour below 2^24 needs
            // 3 (field 0), so the header is 1 | code << 2 | 0 << 4 | bits << 6.
            cursor.putByte((byte) ((nodeIdBytes - MIN_NODE_ID_BYTES)
                    | (typeIdSizeCode << TYPE_ID_SIZE_CODE_SHIFT)
                    | ((neighbourNodeIdBytes - MIN_NODE_ID_BYTES) << NEIGHBOUR_NODE_ID_SIZE_SHIFT)
                    | (key.directionBits << DIRECTION_BITS_SHIFT)));
            // The fields are written in the order readKey reads them. The compact relationship id
            // comes last because its length is not in the header; it is derived from the total key
            // size.
            PageCursorUtil.putBytes(cursor, key.nodeId, nodeIdBytes);
            VByte.encodeIntValue(key.typeId, cursor);
            PageCursorUtil.putBytes(cursor, key.neighbourNodeId, neighbourNodeIdBytes);
            // Members after this can safely be written directly, no more variable size of key fields
            PageCursorUtil.putBytes(cursor, key.compactRelationshipId, PageCursorUtil.byteCount(key.compactRelationshipId));
        }
    }

    @Override
    public void readKey(PageCursor cursor, NodeRelationshipKey into, int keySize) {
        byte header = cursor.getByte();
        into.nodeId = PageCursorUtil.getBytes(cursor, decodeNodeIdBytes(header));
        // The top two bits are the direction bits, and 00 means the key holds only a node id.
        into.directionBits = (header >>> DIRECTION_BITS_SHIFT) & HEADER_FIELD_MASK;
        into.nodeIdOnly = into.directionBits == 0;
        if (!into.nodeIdOnly) {
            into.typeId = VByte.decodeIntValue((byte) typeIdSizeCode(header), cursor);
            into.neighbourNodeId = PageCursorUtil.getBytes(cursor, decodeNodeIdBytes(header >>> NEIGHBOUR_NODE_ID_SIZE_SHIFT));
            // The compact id length is whatever is left of keySize after the header and the fields
            // whose widths the header gives.
            int compactRelationshipIdBytes = compactRelationshipIdBytes(keySize, header);
            // A negative remainder, or one larger than eight bytes, means keySize and the header
            // disagree. The error is recorded on the cursor and the read stops, so into is left
            // partly filled and its cached size is not updated.
            if (compactRelationshipIdBytes < 0 || compactRelationshipIdBytes > Long.BYTES) {
                cursor.setCursorException("Unexpected key size " + keySize + " for header " + header);
                return;
            }
            into.compactRelationshipId = PageCursorUtil.getBytes(cursor, compactRelationshipIdBytes);
        }
        // Storing the on-page size here means keySize will not recompute it.
        into.cachedKeySize = keySize;
    }

    private static int compactRelationshipIdBytes(int keySize, byte header) {
        // Example: keySize 12, with 3-byte node and neighbour ids and a type id that takes one
        // byte, leaves 12 - 1 - 3 - 1 - 3 = 4 bytes.
        return keySize - HEADER_BYTES - decodeNodeIdBytes(header)
                - VByte.sizeOfIntSizeIndex(typeIdSizeCode(header))
                - decodeNodeIdBytes(header >>> NEIGHBOUR_NODE_ID_SIZE_SHIFT);
    }

    private static int typeIdSizeCode(byte header) {
        return (header >>> TYPE_ID_SIZE_CODE_SHIFT) & HEADER_FIELD_MASK;
    }

    private static int nodeIdBytes(long nodeId) {
        // A node id must fit in six bytes, because that is the most the two-bit width field can
        // describe.
        assert nodeId >= 0 && nodeId <= 0xFFFFFFFFFFFFL : nodeId;
        return Math.max(PageCursorUtil.byteCount(nodeId), MIN_NODE_ID_BYTES);
    }

    private static int decodeNodeIdBytes(int sizeBits) {
        // The mask is applied first, so callers can pass a shifted header without clearing the
        // higher bits.
        return (sizeBits & HEADER_FIELD_MASK) + MIN_NODE_ID_BYTES;
    }

    @Override
    public void writeValue(PageCursor cursor, DenseValue value) {
        DenseStoreUtil.writeValue(cursor, value);
    }

    @Override
    public void readValue(
            PageCursor cursor,
            DenseValue into,
            int valueSize) {
        DenseStoreUtil.readValue(cursor, into, valueSize, blockLayoutVersion);
    }

    @Override
    public void initializeAsLowest(NodeRelationshipKey key) {
        // compare checks the node id first, so node-id-only keys at the extreme long values bound
        // every stored key.
        key.initializeNodeIdOnly(Long.MIN_VALUE);
    }

    @Override
    public void initializeAsHighest(NodeRelationshipKey key) {
        key.initializeNodeIdOnly(Long.MAX_VALUE);
    }

    @Override
    public int compare(NodeRelationshipKey o1, NodeRelationshipKey o2) {
        int c = Long.compare(o1.nodeId, o2.nodeId);
        if (c != 0) {
            return c;
        }
        // Two node-id-only keys of the same node compare as equal.
        if (o1.nodeIdOnly || o2.nodeIdOnly) {
            /*
             * Order nodeIdOnly keys before actual keys with the same node id.
             */
            return Boolean.compare(o2.nodeIdOnly, o1.nodeIdOnly);
        }
        c = Integer.compare(o1.typeId, o2.typeId);
        if (c != 0) {
            return c;
        }
        c = DenseStoreUtil.compareDirectionBits(o1.directionBits,o2.directionBits);
        if (c != 0) {
            return c;
        }
        c = Long.compare(o1.neighbourNodeId, o2.neighbourNodeId);
        if (c != 0) {
            return c;
        }
        return Long.compare(o1.compactRelationshipId, o2.compactRelationshipId);
    }
}
