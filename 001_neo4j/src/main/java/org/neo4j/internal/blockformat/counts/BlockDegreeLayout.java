/*
 * Lays out the degrees tree: fixed 13-byte keys of node id, relationship type id and direction id,
 * ordered in that sequence, and values that are the serialized degree bytes of a TreeDegreeValue.
 */
package org.neo4j.internal.blockformat.counts;

import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.storageengine.api.RelationshipDirection;

class BlockDegreeLayout extends Layout.Adapter<BlockDegreeKey, TreeDegreeValue> {
    /**
     * Cached once, because each call to values() returns a fresh array; it bounds the direction
     * ids that readKey accepts and gives the highest direction for initializeAsHighest.
     */
    private static final RelationshipDirection[] DIRECTIONS = RelationshipDirection.values();

    BlockDegreeLayout() {
        super(false, Layout.namedIdentifier("bdeg", BlockDegreeKey.SIZE), 0, 1);
    }

    @Override
    public BlockDegreeKey newKey() {
        return new BlockDegreeKey();
    }

    @Override
    public BlockDegreeKey copyKey(BlockDegreeKey key, BlockDegreeKey into) {
        return into.initialize(key.nodeId, key.relationshipTypeId, key.direction);
    }

    @Override
    public TreeDegreeValue newValue() {
        return new TreeDegreeValue();
    }

    @Override
    public int keySize(BlockDegreeKey key) {
        return BlockDegreeKey.SIZE;
    }

    @Override
    public int valueSize(TreeDegreeValue value) {
        // The value's bytes run from index 0 up to the buffer's limit, which readValue sets and
        // writeValue copies from the backing array.
        return value.data.limit();
    }

    @Override
    public void writeKey(PageCursor cursor, BlockDegreeKey key) {
        cursor.putLong(key.nodeId);
        cursor.putInt(key.relationshipTypeId);
        // The direction takes a single byte holding its id, which readKey checks against
        // DIRECTIONS.
        cursor.putByte((byte) key.direction.id());
    }

    @Override
    public void writeValue(PageCursor cursor, TreeDegreeValue value) {
        cursor.putBytes(value.data.array(), value.data.arrayOffset(), value.data.limit());
    }

    @Override
    public void readKey(PageCursor cursor, BlockDegreeKey into, int keySize) {
        long nodeId = cursor.getLong();
        int relationshipTypeId = cursor.getInt();
        int directionId = cursor.getByte();
        // All fields are read before the check so the cursor always advances by the full key.
        // getByte is signed, so a stored 0xFF arrives as -1 and fails here. A bad size or id is
        // recorded on the cursor instead of thrown, and into keeps its previous contents.
        if (keySize != BlockDegreeKey.SIZE || directionId < 0 || directionId >= DIRECTIONS.length) {
            cursor.setCursorException("Unexpected degree key of size " + keySize + " with direction " + directionId);
            return;
        }
        into.initialize(nodeId, relationshipTypeId, RelationshipDirection.ofId(directionId));
    }

    @Override
    public void readValue(PageCursor cursor, TreeDegreeValue into, int valueSize) {
        // The size is checked before ensureCapacity, so a bad length cannot force a buffer larger
        // than the largest inlined degree.
        if (valueSize < 0 || valueSize > DegreeSerialization.MAX_INLINED_FULL_DEGREE_SIZE) {
            cursor.setCursorException("Unexpected degree value size " + valueSize);
            return;
        }
        into.ensureCapacity(valueSize);
        cursor.getBytes(into.data.array(), into.data.arrayOffset(), valueSize);
        // Resets position and limit so that valueSize and writeValue see exactly the bytes just
        // read.
        into.data.position(0).limit(valueSize);
    }

    @Override
    public void initializeAsLowest(BlockDegreeKey key) {
        key.initialize(Long.MIN_VALUE, Integer.MIN_VALUE, RelationshipDirection.MIN_VALUE);
    }

    @Override
    public void initializeAsHighest(BlockDegreeKey key) {
        key.initialize(Long.MAX_VALUE, Integer.MAX_VALUE, DIRECTIONS[DIRECTIONS.length - 1]);
    }

    /**
     * Node id decides first, then type, then direction id; for example (node 5, type 2, any
     * direction) sorts before (node 5, type 3, any direction).
     */
    @Override
    public int compare(BlockDegreeKey o1, BlockDegreeKey o2) {
        int c = Long.compare(o1.nodeId, o2.nodeId);
        if (c != 0) {
            return c;
        }
        c = Integer.compare(o1.relationshipTypeId, o2.relationshipTypeId);
        if (c != 0) {
            return c;
        }
        return Integer.compare(o1.direction.id(), o2.direction.id());
    }
}
