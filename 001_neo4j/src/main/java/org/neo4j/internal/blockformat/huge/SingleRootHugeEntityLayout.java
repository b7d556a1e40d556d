/*
 * Lays out keys for one shared GBPTree in which type, entity id and element key are ordered
 * together, so data for many entities sorts into separate runs of a single tree. A key starts with
 * one header byte, followed by the entity id and the element key, each written with as few bytes
 * as its value needs. The header records the entity id's byte length, so the element key's length
 * can be worked out from the total key size on read. Value size and encoding are delegated to
 * HugeEntityStoreUtil, with the block layout version passed in for reads.
 */
package org.neo4j.internal.blockformat.huge;

import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.internal.blockformat.BlockLayoutVersion;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PageCursorUtil;

/**
 * Layout for a single tree where the root key (type and entity id) is encoded as a part of the keys. This lets the data be
 * rooted to different entities (e.g. nodes and relationships) and different purposes (e.g. properties, labels).
 */
class SingleRootHugeEntityLayout extends Layout.Adapter<HugeEntityKey, HugeEntityValue> {

    private static final int HEADER_BYTES = 1;
    private static final int MIN_ENTITY_ID_BYTES = 1;
    /**
     * The header's low three bits hold the entity id byte count minus one, which covers 1 to 8
     * bytes. TYPE_SHIFT is the number of trailing zeros in 8, which is 3, so the type sits in the
     * two bits above them.
     */
    private static final int ENTITY_ID_SIZE_MASK = 7;
    private static final int TYPE_SHIFT = Integer.numberOfTrailingZeros(ENTITY_ID_SIZE_MASK + 1);
    private static final int TYPE_MASK = 0x3;
    private final BlockLayoutVersion blockLayoutVersion;

    SingleRootHugeEntityLayout(BlockLayoutVersion blockLayoutVersion) {
        super(false, Layout.namedIdentifier("hugS", -1319063190), 1, 1);
        this.blockLayoutVersion = blockLayoutVersion;
    }

    @Override
    public HugeEntityKey newKey() {
        return new HugeEntityKey();
    }

    @Override
    public HugeEntityKey copyKey(HugeEntityKey key, HugeEntityKey into) {
        into.type = key.type;
        into.entityId = key.entityId;
        into.elementKey = key.elementKey;
        return into;
    }

    @Override
    public void minimalSplitter(HugeEntityKey left, HugeEntityKey right, HugeEntityKey into) {
        // If the two neighbours belong to different type/entity runs, the splitter keeps right's
        // type and entity with element key 0. That key is still greater than left, since its
        // type/entity prefix is larger, and no greater than right, while it is shorter to store.
        copyKey(right, into);
        if (left.type != right.type || left.entityId != right.entityId) {
            into.elementKey = 0;
        }
    }

    @Override
    public int keySize(HugeEntityKey key) {
        return HEADER_BYTES + entityIdBytes(key.entityId) + elementKeyBytes(key.elementKey);
    }

    @Override
    public void writeKey(PageCursor cursor, HugeEntityKey key) {
        assert (key.type & ~TYPE_MASK) == 0 : "Type " + key.type + " does not fit the header";
        int entityIdBytes = entityIdBytes(key.entityId);
        // Example: type 2 with entity id 300 needs two id bytes, so the header is 2 << 3 | 1 = 17.
        cursor.putByte((byte) (key.type << TYPE_SHIFT | entityIdBytes - 1));
        PageCursorUtil.putBytes(cursor, key.entityId, entityIdBytes);
        PageCursorUtil.putBytes(cursor, Integer.toUnsignedLong(key.elementKey), elementKeyBytes(key.elementKey));
    }

    @Override
    public void readKey(PageCursor cursor, HugeEntityKey into, int keySize) {
        var header = cursor.getByte();
        int entityIdBytes = (header & ENTITY_ID_SIZE_MASK) + 1;
        // No length is stored for the element key; whatever remains of keySize after the header
        // and the entity id is its length, and it must fall between 0 and 4 bytes.
        int elementKeyBytes = keySize - HEADER_BYTES - entityIdBytes;
        if (elementKeyBytes < 0 || elementKeyBytes > Integer.BYTES) {
            // A size that cannot fit is reported through the cursor exception and the key is left
            // unread, so a retry of the read can surface it.
            cursor.setCursorException("Unexpected key size " + keySize + " for header " + header);
            return;
        }
        into.type = (byte) (header >>> TYPE_SHIFT & TYPE_MASK);
        into.entityId = PageCursorUtil.getBytes(cursor, entityIdBytes);
        into.elementKey = (int) PageCursorUtil.getBytes(cursor, elementKeyBytes);
    }

    private static int entityIdBytes(long entityId) {
        return Math.max(PageCursorUtil.byteCount(entityId), MIN_ENTITY_ID_BYTES);
    }

    private static int elementKeyBytes(int elementKey) {
        return PageCursorUtil.byteCount(Integer.toUnsignedLong(elementKey));
    }

    @Override
    public void initializeAsLowest(HugeEntityKey key) {
        key.type = 0;
        key.entityId = 0;
        key.elementKey = 0;
    }

    @Override
    public void initializeAsHighest(HugeEntityKey key) {
        key.type = 127;
        key.entityId = Long.MAX_VALUE;
        key.elementKey = Integer.MIN_VALUE;
    }

    @Override
    public int compare(HugeEntityKey o1, HugeEntityKey o2) {
        // Keys order first by unsigned type, then by signed entity id, then by unsigned element
        // key, which is the same grouping that writeKey's byte layout follows.
        int typeComparison = Byte.compareUnsigned(o1.type, o2.type);
        if (typeComparison != 0) {
            return typeComparison;
        }
        int entityIdComparison = Long.compare(o1.entityId, o2.entityId);
        if (entityIdComparison != 0) {
            return entityIdComparison;
        }
        return Integer.compareUnsigned(o1.elementKey, o2.elementKey);
    }

    @Override
    public HugeEntityValue newValue() {
        return new HugeEntityValue();
    }

    @Override
    public int valueSize(HugeEntityValue value) {
        return HugeEntityStoreUtil.valueSize(value);
    }

    @Override
    public void writeValue(PageCursor cursor, HugeEntityValue value) {
        HugeEntityStoreUtil.writeValue(cursor, value);
    }

    @Override
    public void readValue(PageCursor cursor, HugeEntityValue into, int valueSize) {
        HugeEntityStoreUtil.readValue(cursor, into, valueSize, blockLayoutVersion);
    }
}
