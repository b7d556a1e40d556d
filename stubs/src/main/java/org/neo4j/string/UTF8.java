/*
 * Stand-in for the host kernel's UTF-8 helpers.
 */
package org.neo4j.string;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class UTF8 {
    private UTF8() {}

    public static byte[] encode(String string) {
        return string.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }

    /** The first offset in [offsetStart, offsetEnd) whose byte is not whitespace, or offsetEnd. */
    public static int ltrim(ByteBuffer buffer, int offsetStart, int offsetEnd) {
        int offset = offsetStart;
        while (offset < offsetEnd && isWhitespace(buffer.get(offset))) {
            offset++;
        }
        return offset;
    }

    /** The end offset after dropping trailing whitespace of [offsetStart, offsetEnd). */
    public static int rtrim(ByteBuffer buffer, int offsetStart, int offsetEnd) {
        int offset = offsetEnd;
        while (offset > offsetStart && isWhitespace(buffer.get(offset - 1))) {
            offset--;
        }
        return offset;
    }

    private static boolean isWhitespace(byte b) {
        return b == ' ' || b == '\t' || b == '\n' || b == '\r' || b == '\f' || b == 0x0B;
    }
}
