/*
 * Encodes and decodes huge entity values on a page cursor: one version byte, then the data bytes.
 * A label has no data, so its value is the version byte alone. A read leaves the data at position
 * 0 with its limit at the data size, reusing the value's buffer when it is large enough.
 */
package org.neo4j.internal.blockformat.huge;

import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.blockformat.BlockLayoutVersion;
import org.neo4j.io.pagecache.PageCursor;

final class HugeEntityStoreUtil {
    private static final int VERSION_BYTES = 1;

    private HugeEntityStoreUtil() {}

    static int valueSize(HugeEntityValue value) {
        return VERSION_BYTES + (value.data != null ? value.data.limit() : 0);
    }

    static void writeValue(PageCursor cursor, HugeEntityValue value) {
        cursor.putByte(value.version.versionByte);
        if (value.data != null) {
            cursor.putBytes(value.data.array(), value.data.arrayOffset(), value.data.limit());
        }
    }

    /**
     * A size without room for the version byte, or a version this layout does not know, is
     * reported through the cursor exception.
     */
    static void readValue(PageCursor cursor, HugeEntityValue into, int valueSize, BlockLayoutVersion blockLayoutVersion) {
        if (valueSize < VERSION_BYTES) {
            cursor.setCursorException("Unexpected value size " + valueSize);
            return;
        }
        into.version = blockLayoutVersion.versionOrUnknown(cursor.getByte());
        if (!blockLayoutVersion.validVersion(into.version)) {
            cursor.setCursorException(into.version + " is not a valid version.");
            return;
        }
        int dataSize = valueSize - VERSION_BYTES;
        if (into.data == null || into.data.capacity() < dataSize) {
            into.data = BlockByteBuffer.wrap(new byte[dataSize]);
        }
        cursor.getBytes(into.data.array(), into.data.arrayOffset(), dataSize);
        into.data.clear().limit(dataSize);
    }
}
