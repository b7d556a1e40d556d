/*
 * Lays out the entries under each root of the multi-root huge entity tree: a 4-byte property key
 * or label id, ordered unsigned so that an exclusive bound one above Integer.MAX_VALUE still lies
 * above every key, and values through HugeEntityStoreUtil.
 */
package org.neo4j.internal.blockformat.huge;

import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.internal.blockformat.BlockLayoutVersion;
import org.neo4j.io.pagecache.PageCursor;

/**
 * Serves as the tree layout for the entries below each root: a fixed 4-byte int key, and a value
 * sized, written and read by HugeEntityStoreUtil. The block layout version kept here checks each
 * value's version byte as it is read.
 */
class HugeEntityDataLayout extends Layout.Adapter<HugeEntityDataKey, HugeEntityValue> {
    /**
     * Decides which version bytes a value read from this tree may carry; readValue reports any
     * other through the cursor exception.
     */
    private final BlockLayoutVersion blockLayoutVersion;

    HugeEntityDataLayout(BlockLayoutVersion blockLayoutVersion) {
        // False marks entries as not fixed in size, since value sizes vary with the data; the
        // identifier is built from the name and the 4-byte key size.
        super(false, Layout.namedIdentifier("hugD", Integer.BYTES), 1, 1);
        this.blockLayoutVersion = blockLayoutVersion;
    }

    @Override
    public HugeEntityDataKey newKey() {
        return new HugeEntityDataKey();
    }

    @Override
    public HugeEntityDataKey copyKey(HugeEntityDataKey key, HugeEntityDataKey into) {
        into.key = key.key;
        return into;
    }

    @Override
    public HugeEntityValue newValue() {
        return new HugeEntityValue();
    }

    @Override
    public int keySize(HugeEntityDataKey key) {
        return Integer.BYTES;
    }

    @Override
    public int valueSize(HugeEntityValue value) {
        return HugeEntityStoreUtil.valueSize(value);
    }

    @Override
    public void writeKey(PageCursor cursor, HugeEntityDataKey key) {
        cursor.putInt(key.key);
    }

    @Override
    public void writeValue(PageCursor cursor, HugeEntityValue value) {
        HugeEntityStoreUtil.writeValue(cursor, value);
    }

    @Override
    public void readKey(PageCursor cursor, HugeEntityDataKey into, int keySize) {
        // A stored key of any other size leaves into unchanged and flags the read as failed
        // through the cursor exception.
        if (keySize != Integer.BYTES) {
            cursor.setCursorException("Unexpected key size " + keySize);
            return;
        }
        into.key = cursor.getInt();
    }

    @Override
    public void readValue(PageCursor cursor, HugeEntityValue into, int valueSize) {
        HugeEntityStoreUtil.readValue(cursor, into, valueSize, blockLayoutVersion);
    }

    @Override
    public void initializeAsLowest(HugeEntityDataKey key) {
        key.key = 0;
    }

    @Override
    public void initializeAsHighest(HugeEntityDataKey key) {
        // -1 is 0xFFFFFFFF, the largest value under the unsigned compare, so with the lowest at 0
        // every key lies between the two bounds.
        key.key = -1;
    }

    @Override
    public int compare(HugeEntityDataKey o1, HugeEntityDataKey o2) {
        // Unsigned order: -1 sorts above 7, and Integer.MIN_VALUE, which is Integer.MAX_VALUE + 1
        // wrapped around, sorts above Integer.MAX_VALUE.
        return Integer.compareUnsigned(o1.key, o2.key);
    }
}
