/*
 * Stand-in for the host kernel's short-string codecs: small alphabets whose characters are packed
 * into fewer than eight bits each. A codec has an id of four bits; the fewer bits per character,
 * the lower its id. Codecs that only hold ASCII decode to UTF-8 bytes; the last one holds every
 * character up to 0xFF and decodes to chars.
 */
package org.neo4j.internal.codec;

import java.util.Arrays;

public final class ShortStringCodec {
    private static final ShortStringCodec[] CODECS = {
        new ShortStringCodec(0, 4, false, "0123456789 +-.,:"),
        new ShortStringCodec(1, 5, false, "ABCDEFGHIJKLMNOPQRSTUVWXYZ _-.,'"),
        new ShortStringCodec(2, 5, false, "abcdefghijklmnopqrstuvwxyz _-.,'"),
        new ShortStringCodec(3, 6, false, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 _"),
        new ShortStringCodec(4, 7, false, range(0x80)),
        new ShortStringCodec(5, 8, true, range(0x100))
    };

    private final int id;
    private final int bitsPerCharacter;
    private final boolean needsChars;
    private final int[] encTable = new int[0x100];
    private final byte[] decTable;

    private ShortStringCodec(int id, int bitsPerCharacter, boolean needsChars, String alphabet) {
        this.id = id;
        this.bitsPerCharacter = bitsPerCharacter;
        this.needsChars = needsChars;
        this.decTable = new byte[1 << bitsPerCharacter];
        Arrays.fill(encTable, Integer.MIN_VALUE);
        for (int code = 0; code < alphabet.length(); code++) {
            char c = alphabet.charAt(code);
            encTable[c] = code;
            decTable[code] = (byte) c;
        }
    }

    private static String range(int size) {
        char[] chars = new char[size];
        for (int i = 0; i < size; i++) {
            chars[i] = (char) i;
        }
        return new String(chars);
    }

    public int id() {
        return id;
    }

    public int bitsPerCharacter() {
        return bitsPerCharacter;
    }

    /** True when the decoded characters are chars up to 0xFF rather than UTF-8 bytes. */
    public boolean needsChars() {
        return needsChars;
    }

    /** The code of each character 0..0xFF, or Integer.MIN_VALUE where the codec has none. */
    public int[] encTable() {
        return encTable;
    }

    public byte decTranslate(byte code) {
        return decTable[code & (decTable.length - 1)];
    }

    public static ShortStringCodec codecById(int id) {
        return id >= 0 && id < CODECS.length ? CODECS[id] : null;
    }

    /** The codec with the fewest bits per character among the set, or null for an empty set. */
    public static ShortStringCodec lowestCodec(int codecs) {
        return codecs == 0 ? null : codecById(Integer.numberOfTrailingZeros(codecs));
    }

    /**
     * Puts the first length characters of the string into scratch, one byte each, and gives the
     * set (one bit per id) of codecs that hold them all; 0 when none does or the string is empty.
     * Without includeCharCodecs only the codecs that decode to UTF-8 bytes count.
     */
    public static int prepareEncode(String string, byte[] scratch, int length, boolean includeCharCodecs) {
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            if (c > 0xFF) {
                return 0;
            }
            scratch[i] = (byte) c;
        }
        return compatibleCodecs(scratch, length, includeCharCodecs);
    }

    /**
     * Decodes the UTF-8 bytes into scratch as characters up to 0xFF, one byte each, and gives the
     * set of codecs that hold them together with the number of characters (see codecsOf and
     * charsOf), or Integer.MIN_VALUE when no codec fits or there are more than maxChars characters.
     */
    public static int prepareEncodeUtf8(
            byte[] utf8, int offset, int length, byte[] scratch, int maxChars, boolean includeCharCodecs) {
        int chars = 0;
        int i = offset;
        int end = offset + length;
        while (i < end) {
            int b = utf8[i] & 0xFF;
            int c;
            if (b < 0x80) {
                c = b;
                i++;
            } else if ((b & 0xE0) == 0xC0 && i + 1 < end && (utf8[i + 1] & 0xC0) == 0x80) {
                c = ((b & 0x1F) << 6) | (utf8[i + 1] & 0x3F);
                i += 2;
            } else {
                return Integer.MIN_VALUE;
            }
            if (c > 0xFF || c < 0x80 && b >= 0x80 || chars == maxChars) {
                return Integer.MIN_VALUE;
            }
            scratch[chars++] = (byte) c;
        }
        int codecs = compatibleCodecs(scratch, chars, includeCharCodecs);
        return codecs == 0 ? Integer.MIN_VALUE : codecs << 16 | chars;
    }

    public static int codecsOf(int prepared) {
        return prepared >>> 16;
    }

    public static int charsOf(int prepared) {
        return prepared & 0xFFFF;
    }

    private static int compatibleCodecs(byte[] scratch, int length, boolean includeCharCodecs) {
        if (length == 0) {
            return 0;
        }
        int codecs = 0;
        for (ShortStringCodec codec : CODECS) {
            if (!codec.needsChars || includeCharCodecs) {
                codecs |= 1 << codec.id;
            }
        }
        for (int i = 0; i < length && codecs != 0; i++) {
            int c = scratch[i] & 0xFF;
            for (ShortStringCodec codec : CODECS) {
                if (codec.encTable[c] == Integer.MIN_VALUE) {
                    codecs &= ~(1 << codec.id);
                }
            }
        }
        return codecs;
    }

    @Override
    public String toString() {
        return "ShortStringCodec[" + id + ", " + bitsPerCharacter + " bits]";
    }
}
