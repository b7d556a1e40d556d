/*
 * Lays out the root keys of the multi-root huge entity tree: a type byte and an 8-byte entity id,
 * ordered by type and then by entity id. Roots carry no value.
 */
package org.neo4j.internal.blockformat.huge;

import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.kernel.impl.index.schema.NullValue;

/**
 * Serves as the tree layout for the root keys, each 9 bytes with no value bytes stored, so an
 * entry's presence is all it records. Keys are written and read type byte first, and the two
 * orders must match for a stored key to read back.
 */
class HugeEntityRootLayout extends Layout.Adapter<HugeEntityRootKey, NullValue> {
    private static final int KEY_SIZE = Byte.BYTES + Long.BYTES;

    HugeEntityRootLayout() {
        // True marks every entry as fixed in size, which holds since keys are always 9 bytes and
        // values 0.
        super(true, Layout.namedIdentifier("hugR", KEY_SIZE), 1, 1);
    }

    @Override
    public HugeEntityRootKey newKey() {
        return new HugeEntityRootKey((byte) 0, 0);
    }

    @Override
    public HugeEntityRootKey copyKey(HugeEntityRootKey key, HugeEntityRootKey into) {
        into.type = key.type;
        into.entityId = key.entityId;
        return into;
    }

    @Override
    public NullValue newValue() {
        // Hands out the one shared NullValue rather than a new object, since readValue puts
        // nothing into it.
        return NullValue.INSTANCE;
    }

    @Override
    public int keySize(HugeEntityRootKey key) {
        return KEY_SIZE;
    }

    @Override
    public int valueSize(NullValue value) {
        return 0;
    }

    @Override
    public void writeKey(PageCursor cursor, HugeEntityRootKey key) {
        cursor.putByte(key.type);
        cursor.putLong(key.entityId);
    }

    @Override
    public void writeValue(PageCursor cursor, NullValue value) {}

    @Override
    public void readKey(PageCursor cursor, HugeEntityRootKey into, int keySize) {
        // Any size but 9 leaves into unchanged and flags the read as failed through the cursor
        // exception.
        if (keySize != KEY_SIZE) {
            cursor.setCursorException("Unexpected root key size " + keySize);
            return;
        }
        into.type = cursor.getByte();
        into.entityId = cursor.getLong();
    }

    @Override
    public void readValue(PageCursor cursor, NullValue into, int valueSize) {}

    @Override
    public void initializeAsLowest(HugeEntityRootKey key) {
        key.type = 0;
        key.entityId = Long.MIN_VALUE;
    }

    @Override
    public void initializeAsHighest(HugeEntityRootKey key) {
        // Type -1 is 0xFF, the highest byte under the unsigned compare, so with Long.MAX_VALUE it
        // bounds every key from above; the lowest pairs type 0 with Long.MIN_VALUE.
        key.type = -1;
        key.entityId = Long.MAX_VALUE;
    }

    @Override
    public int compare(HugeEntityRootKey o1, HugeEntityRootKey o2) {
        // The type is compared unsigned and the entity id signed: type 1 with id 900 sorts before
        // type 2 with id 5.
        int c = Byte.compareUnsigned(o1.type, o2.type);
        return c != 0 ? c : Long.compare(o1.entityId, o2.entityId);
    }
}
