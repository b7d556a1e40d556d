/*
 * Stand-in for the host kernel's file magic: recognises compressed input (GZIP, ZIP) and a UTF-8
 * byte order mark by the first bytes of a file; NONE for anything else.
 */
package org.neo4j.csv.reader;

import java.util.Arrays;
import java.util.List;

public final class Magic {
    public static final Magic NONE = new Magic(new byte[0]);
    public static final Magic GZIP = new Magic(new byte[] {0x1f, (byte) 0x8b});
    public static final Magic ZIP = new Magic(new byte[] {'P', 'K', 0x03, 0x04});
    public static final Magic BOM_UTF8 = new Magic(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});

    private static final List<Magic> KNOWN = List.of(GZIP, ZIP, BOM_UTF8);

    private final byte[] bytes;

    private Magic(byte[] bytes) {
        this.bytes = bytes;
    }

    public int length() {
        return bytes.length;
    }

    /** The magic the given first bytes of a file start with; fewer bytes than a magic never match it. */
    public static Magic of(byte[] firstBytes) {
        for (Magic magic : KNOWN) {
            if (firstBytes.length >= magic.bytes.length
                    && Arrays.equals(firstBytes, 0, magic.bytes.length, magic.bytes, 0, magic.bytes.length)) {
                return magic;
            }
        }
        return NONE;
    }

    public static int longest() {
        return KNOWN.stream().mapToInt(Magic::length).max().orElse(0);
    }
}
