/*
 * Stand-in for the host kernel's tree layout: how a tree's keys are ordered, made, copied and
 * written to and read from a page, and how its values are written and read.
 */
package org.neo4j.index.internal.gbptree;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import org.neo4j.io.pagecache.PageCursor;

public interface Layout<KEY, VALUE> extends Comparator<KEY> {
    KEY newKey();

    KEY copyKey(KEY key, KEY into);

    VALUE newValue();

    int keySize(KEY key);

    int valueSize(VALUE value);

    void writeKey(PageCursor cursor, KEY key);

    void writeValue(PageCursor cursor, VALUE value);

    /** Reads a key of keySize bytes; an impossible size is reported with setCursorException. */
    void readKey(PageCursor cursor, KEY into, int keySize);

    void readValue(PageCursor cursor, VALUE into, int valueSize);

    void initializeAsLowest(KEY key);

    void initializeAsHighest(KEY key);

    /** A key between left (exclusive) and right (inclusive); right itself by default. */
    default void minimalSplitter(KEY left, KEY right, KEY into) {
        copyKey(right, into);
    }

    /** Identifies the layout in the tree's file; a file is only opened with the layout it was made with. */
    long identifier();

    int majorVersion();

    int minorVersion();

    /**
     * An identifier made of a name of up to four ASCII characters, in the high four bytes, and a
     * checksum, in the low four.
     */
    static long namedIdentifier(String name, int checksum) {
        byte[] chars = name.getBytes(StandardCharsets.US_ASCII);
        if (chars.length > 4) {
            throw new IllegalArgumentException("Layout name '" + name + "' is longer than 4 characters");
        }
        long upper = 0;
        for (byte c : chars) {
            upper = (upper << Byte.SIZE) | (c & 0xFF);
        }
        return (upper << Integer.SIZE) | (checksum & 0xFFFFFFFFL);
    }

    abstract class Adapter<KEY, VALUE> implements Layout<KEY, VALUE> {
        private final boolean fixedSize;
        private final long identifier;
        private final int majorVersion;
        private final int minorVersion;

        protected Adapter(boolean fixedSize, long identifier, int majorVersion, int minorVersion) {
            this.fixedSize = fixedSize;
            this.identifier = identifier;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }

        @Override
        public long identifier() {
            return identifier;
        }

        @Override
        public int majorVersion() {
            return majorVersion;
        }

        @Override
        public int minorVersion() {
            return minorVersion;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[identifier:" + identifier + ", version:" + majorVersion + "."
                    + minorVersion + ", fixedSize:" + fixedSize + "]";
        }
    }
}
