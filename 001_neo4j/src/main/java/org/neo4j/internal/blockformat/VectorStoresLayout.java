/*
 * Layout of the tree that lists a database's vector stores: one key per store, its coordinate type
 * (one byte, the type's ordinal) and dimension count (four bytes), ordered by type and then by
 * dimensions, with no value.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.graphdb.Vector;
import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.kernel.impl.index.schema.NullValue;

/**
 * Keys have a fixed size and values are empty, so every entry in the tree takes the same five key
 * bytes and no value bytes.
 */
public final class VectorStoresLayout extends Layout.Adapter<VectorStoresLayout.Key, NullValue> {
    /**
     * The constructor is private, so this shared instance is the only one of this layout.
     */
    public static final VectorStoresLayout VECTOR_STORES_LAYOUT = new VectorStoresLayout();

    /**
     * Cached once because values() returns a fresh copy of the array on each call, and readKey
     * maps each stored ordinal back through this array.
     */
    private static final Vector.CoordinateType[] COORDINATE_TYPES = Vector.CoordinateType.values();
    /**
     * One byte for the coordinate type's ordinal plus four for the dimension count, so five in
     * total.
     */
    private static final int KEY_SIZE = Byte.BYTES + Integer.BYTES;

    private VectorStoresLayout() {
        super(true, Layout.namedIdentifier("vecS", 1), 0, 1);
    }

    @Override
    public Key newKey() {
        return new Key();
    }

    @Override
    public Key copyKey(Key key, Key into) {
        into.coordinateType = key.coordinateType;
        into.dimensions = key.dimensions;
        return into;
    }

    @Override
    public NullValue newValue() {
        return NullValue.INSTANCE;
    }

    @Override
    public int keySize(Key key) {
        return KEY_SIZE;
    }

    @Override
    public int valueSize(NullValue value) {
        return 0;
    }

    @Override
    public void writeKey(PageCursor cursor, Key key) {
        // The ordinal is narrowed to a byte, so a key round-trips only while the ordinal fits in
        // 0..127.
        cursor.putByte((byte) key.coordinateType.ordinal());
        cursor.putInt(key.dimensions);
    }

    @Override
    public void writeValue(PageCursor cursor, NullValue value) {}

    @Override
    public void readKey(PageCursor cursor, Key into, int keySize) {
        // A key of any other size cannot have come from writeKey. The error is recorded on the
        // cursor rather than thrown, and into is left unchanged.
        if (keySize != KEY_SIZE) {
            cursor.setCursorException("Invalid vector stores key size " + keySize);
            return;
        }
        // getByte is signed, so a stored byte above 127 reads back negative and fails the range
        // check below. For example, 3 maps to COORDINATE_TYPES[3] only when the enum has at least
        // four constants.
        int ordinal = cursor.getByte();
        if (ordinal < 0 || ordinal >= COORDINATE_TYPES.length) {
            cursor.setCursorException("Invalid coordinate type " + ordinal);
            return;
        }
        into.coordinateType = COORDINATE_TYPES[ordinal];
        into.dimensions = cursor.getInt();
    }

    @Override
    public void readValue(PageCursor cursor, NullValue into, int valueSize) {}

    @Override
    public void initializeAsLowest(Key key) {
        // The first type with Integer.MIN_VALUE dimensions is not above any key compare can see,
        // and the last type with Integer.MAX_VALUE is not below any.
        key.coordinateType = COORDINATE_TYPES[0];
        key.dimensions = Integer.MIN_VALUE;
    }

    @Override
    public void initializeAsHighest(Key key) {
        key.coordinateType = COORDINATE_TYPES[COORDINATE_TYPES.length - 1];
        key.dimensions = Integer.MAX_VALUE;
    }

    @Override
    public int compare(Key o1, Key o2) {
        // The coordinate type decides first. For example, (ordinal 0, 4096) sorts before (ordinal
        // 1, 2), and equal types fall back to a signed comparison of dimensions.
        int byType = Integer.compare(o1.coordinateType.ordinal(), o2.coordinateType.ordinal());
        return byType != 0 ? byType : Integer.compare(o1.dimensions, o2.dimensions);
    }

    /**
     * Mutable, so copyKey and readKey can fill one instance again and again; a key made with the
     * no-argument constructor gets its fields from readKey, copyKey or an initializeAs method.
     */
    public static final class Key {
        Vector.CoordinateType coordinateType;
        int dimensions;

        Key() {}

        Key(Vector.CoordinateType coordinateType, int dimensions) {
            this.coordinateType = coordinateType;
            this.dimensions = dimensions;
        }

        @Override
        public String toString() {
            return "Key[" + coordinateType + ", " + dimensions + "]";
        }
    }
}
