/*
 * Encodes property values into compact byte forms on a BlockWriter and decodes them from a
 * BlockReader. Each value starts with a type byte that combines the caller's typeBits with
 * per-type data in bits 4-6, or a header written through PropertyValueFormat, and a variable-size
 * payload follows. Every reader takes the type byte the caller already read (readShortStringCodec
 * reads its own) and must consume exactly what the matching writer produced, so each read/write
 * pair has to change together. Numbers are trimmed to few bytes, strings are bit-packed by a
 * short-string codec or stored as length-prefixed UTF-8, temporal values split into seconds plus
 * compact nanos, and points and durations pass through a shared Bits accumulator. Bad data goes to
 * handleException, giving NO_VALUE or an empty array if that returns, while some string length
 * checks throw.
 */
package org.neo4j.internal.blockformat;

import static org.neo4j.values.storable.Values.EMPTY_STRING;
import static org.neo4j.values.storable.Values.NO_VALUE;

import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.time.ZoneId;

import org.neo4j.internal.codec.ShortStringCodec;
import org.neo4j.internal.helpers.TimeUtil;
import org.neo4j.internal.helpers.VarHandleUtils;
import org.neo4j.string.UTF8;
import org.neo4j.util.VisibleForTesting;
import org.neo4j.values.storable.CoordinateReferenceSystem;
import org.neo4j.values.storable.DateTimeValue;
import org.neo4j.values.storable.DurationValue;
import org.neo4j.values.storable.LocalDateTimeValue;
import org.neo4j.values.storable.TimeZones;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;
import org.neo4j.values.storable.VectorValue;

/**
 * All methods are static and keep no state between calls; the reader, writer, Bits accumulator and
 * scratch array all come from the caller.
 */
public final class PropertyCodec {

    // [ sss,    ] bits 4-6 of the type header tell how many bytes a long value is stored with
    //               0 -> 0 bytes (all zeros)
    //               1 -> 1 byte
    //               2 -> 2 bytes
    //               3 -> 5 bytes
    //               4 -> 3 bytes
    //               5 -> 6 bytes
    //               6 -> 4 bytes
    //               7 -> 8 bytes
    private static final int NUM_TYPE_SHIFTS = 4;

    /**
     * Each constant holds its 3-bit size code already shifted into bits 4-6, so it is compared
     * with getCustom3bits directly without shifting; e.g. NUM_LONG_BYTES_3 is 64, code 4, and
     * means three payload bytes.
     */
    private static final byte NUM_LONG_BYTES_0 = 0;
    private static final byte NUM_LONG_BYTES_1 = 16;
    private static final byte NUM_LONG_BYTES_2 = 32;
    private static final byte NUM_LONG_BYTES_3 = 64;
    private static final byte NUM_LONG_BYTES_4 = 96;
    private static final byte NUM_LONG_BYTES_5 = 48;
    private static final byte NUM_LONG_BYTES_6 = 80;
    /**
     * All three size bits set (112, code 7) selects the full 8-byte form; this one is
     * package-visible.
     */
    static final byte NUM_LONG_BYTES_8 = 112;

    // Set when the string is stored with a short-string codec
    private static final byte STRING_CODEC_FLAG = 0b0100_0000;

    /**
     * Without the codec flag, bits 4-6 tell how many bytes hold the UTF-8 byte length: 0, 1, 2 or
     * 4. Bit 6 is the codec flag itself, so these codes only ever use bits 4 and 5.
     */
    private static final byte STRING_LENGTH_0 = 0; // String is empty ("")
    private static final byte STRING_LENGTH_1 = 16; // 2B size, because of header
    private static final byte STRING_LENGTH_2 = 32;
    static final byte STRING_LENGTH_4 = 48;

    /**
     * One bit of 4-6 per duration field: seconds bit 4, days bit 5, months bit 6. A field that is
     * zero gets no bit and no payload.
     */
    private static final byte DURATION_HAS_SECONDS = NUM_LONG_BYTES_1;
    private static final byte DURATION_HAS_DAYS = NUM_LONG_BYTES_1 << 1;
    private static final byte DURATION_HAS_MONTHS = NUM_LONG_BYTES_1 << 2;

    /**
     * Date-time type-byte flags: bit 4 means the seconds take 8 bytes instead of 4, bit 5 means
     * Integer.MAX_VALUE was subtracted from them, bit 6 means there is no sub-second part. The
     * PRECISION codes are 2-bit controls in the top of the first nanos short; code 0b00 is the
     * four-byte form, and DATETIME_PRECISION_HIGH_BITS masks the 14 data bits below them.
     */
    private static final byte DATETIME_SECONDS_8 = NUM_LONG_BYTES_1;
    private static final byte DATETIME_BLOCK_EPOCH = NUM_LONG_BYTES_1 << 1;
    private static final byte DATETIME_PRECISION_SEC = NUM_LONG_BYTES_1 << 2;
    private static final byte DATETIME_PRECISION_MSEC = 0b11;
    private static final byte DATETIME_PRECISION_NSEC_2 = 0b01;
    private static final byte DATETIME_PRECISION_NSEC_3 = 0b10;
    private static final int DATETIME_PRECISION_HIGH_BITS = 0b0011_1111_1111_1111;

    /**
     * Layout of the byte that follows seconds and nanos in a zoned date-time. Bit 7 set means a
     * zone id; then bit 6 marks a cached zone, bit 5 a second byte, and the low 5 bits hold the id
     * or its high part. Bit 7 clear means an offset: exactly 64 means an int of seconds follows,
     * otherwise the low 6 bits are hours and bit 6 is the sign.
     */
    private static final byte DATETIME_OFFSET_IN_SECONDS = NUM_LONG_BYTES_1 << 2;
    private static final byte DATETIME_OFFSET_HOURS_MASK = 0b0011_1111;
    private static final byte DATETIME_OFFSET_HOURS_SIGN = NUM_LONG_BYTES_1 << 2;
    private static final byte DATETIME_HAS_ZONE = (byte) (NUM_LONG_BYTES_1 << 3);
    private static final byte DATETIME_ZONE_CACHED = NUM_LONG_BYTES_1 << 2;
    private static final byte DATETIME_ZONE_MORE = NUM_LONG_BYTES_1 << 1;
    private static final byte DATETIME_ZONE_ZID_MASK = 0b0001_1111;
    private static final byte DATETIME_ZONE_ZID_SIZE_EXT = 7;

    /**
     * In a zone's second byte bit 7 must be clear and the low 7 bits hold the low part of the id.
     * The first byte's 5 bits are shifted left by DATETIME_ZONE_ZID_SIZE_EXT (7), so the two bytes
     * give 12 bits in all.
     */
    private static final byte DATETIME_ZONE_MORE_EXT = (byte) (NUM_LONG_BYTES_1 << 3);
    private static final byte DATETIME_ZONE_ZID_MASK_EXT = 0b0111_1111;

    private static final int SECONDS_PER_HOUR = 60 * 60;

    /**
     * A boolean lives only in bit 4 of the type byte and has no payload.
     */
    private static final byte BOOL_TRUE = 0x10;

    /**
     * 63 is the largest value of the 6-bit length field in a codec string's second byte.
     * MAX_SHORTSTRING_BYTES is twice that and bounds the UTF-8 byte length that may still try a
     * codec.
     */
    public static final int MAX_SHORTSTRING_LENGTH = 0x3F;
    private static final int MAX_SHORTSTRING_BYTES = 0x7E;

    /**
     * Views 8 bytes of an array as one long in native order. It is only used to count high bits,
     * where byte order does not matter.
     */
    private static final VarHandle BYTES_AS_LONG =
            VarHandleUtils.byteArrayViewVarHandle(long[].class, ByteOrder.nativeOrder());
    /**
     * Selects bit 7 of every byte, which is set exactly for the bytes that are negative as Java
     * bytes, i.e. every non-ASCII byte of UTF-8.
     */
    private static final long HIGH_BIT_PER_BYTE = 0x80_80_80_80_80_80_80_80L;

    /**
     * Keeps bits 4-6 in place without shifting them down; e.g. 0x5A gives 0x50.
     */
    private static byte getCustom3bits(byte type) {
        return (byte) (type & 0x0000_0070);
    }

    static boolean readTypedBoolean(byte typeBits) {
        return (typeBits & BOOL_TRUE) != 0;
    }

    static void writeTypedBoolean(byte typeBits, boolean b, BlockWriter buffer) {
        if (b) {
            buffer.put((byte) (typeBits | BOOL_TRUE));
        } else {
            buffer.put(typeBits);
        }
    }

    /**
     * Takes the low 32 bits of the decoded long. The writer stores floatToIntBits widened with
     * sign, so the payload goes through the same signed widths as an int.
     */
    static float readTypedFloat(byte typeBits, BlockReader buffer) {
        return Float.intBitsToFloat((int) internalReadTypedLong(typeBits, buffer));
    }

    /**
     * Float.floatToIntBits folds every NaN into one canonical pattern, whereas writeTypedDouble
     * keeps the raw bits of a double.
     */
    static void writeTypedFloat(byte typeBits, float v, BlockWriter buffer) {
        writeLong(typeBits, Float.floatToIntBits(v), buffer);
    }

    static double readTypedDouble(byte typeBits, BlockReader buffer) {
        return Double.longBitsToDouble(internalReadTypedLong(typeBits, buffer));
    }

    static void writeTypedDouble(byte typeBits, double v, BlockWriter buffer) {
        writeLong(typeBits, Double.doubleToRawLongBits(v), buffer);
    }

    /**
     * The cast truncates the sign-extended long; a value written as a short comes back unchanged
     * because it was widened on the way in.
     */
    static short readTypedShort(byte typeBits, BlockReader buffer) {
        return (short) internalReadTypedLong(typeBits, buffer);
    }

    static void writeTypedShort(byte typeBits, short v, BlockWriter buffer) {
        writeLong(typeBits, v, buffer);
    }

    static int readTypedInteger(byte typeBits, BlockReader buffer) {
        return (int) internalReadTypedLong(typeBits, buffer);
    }

    static void writeTypedInteger(byte typeBits, int v, BlockWriter buffer) {
        writeLong(typeBits, v, buffer);
    }

    public static long readTypedLong(byte typeBits, BlockReader buffer) {
        return internalReadTypedLong(typeBits, buffer);
    }

    public static void writeTypedLong(byte typeBits, long v, BlockWriter buffer) {
        writeLong(typeBits, v, buffer);
    }

    /**
     * The size code in bits 4-6 picks the payload width. Every width is sign-extended, the 1, 2, 4
     * and 8 byte forms by the signed getters and the 3, 5 and 6 byte forms by hand. A value
     * therefore round-trips only when it fits in that many signed bytes. All eight possible codes
     * have a case.
     */
    private static long internalReadTypedLong(byte typeBits, BlockReader buffer) {
        switch (getCustom3bits(typeBits)) {
            // Code 0 has no payload at all; the value is zero.
            case NUM_LONG_BYTES_0 -> {
                return 0L;
            }
            case NUM_LONG_BYTES_1 -> {
                return buffer.get();
            }
            case NUM_LONG_BYTES_2 -> {
                return buffer.getShort();
            }
            // Five bytes: the int carries bits 8-39 and the trailing byte bits 0-7. They are
            // assembled into 40 bits, then shifted left 24 and arithmetically right 24 to copy bit
            // 39 into the upper bits.
            case NUM_LONG_BYTES_5 -> {
                long a = buffer.getInt() & 0xFFFF_FFFFL;
                long b = buffer.get() & 0x0000_00FF;
                long v = (a << Byte.SIZE) | b;
                v = (v << 24) >> 24; // sign extend
                return v;
            }
            // Three bytes: the short carries bits 8-23 and the byte bits 0-7, sign-extended from
            // bit 23 inside an int. E.g. -100000 is stored as 0xFE79 then 0x60; 0xFE7960 << 8 >> 8
            // gives 0xFFFE7960, which is -100000.
            case NUM_LONG_BYTES_3 -> {
                int a = buffer.getShort() & 0x0000_FFFF;
                int b = buffer.get() & 0x0000_00FF;
                int v = (a << Byte.SIZE) | b;
                v = (v << 8) >> 8; // sign extend
                return v;
            }
            // Six bytes: the int carries bits 16-47 and the short bits 0-15, sign-extended from
            // bit 47 with a 16-bit shift pair.
            case NUM_LONG_BYTES_6 -> {
                long a = buffer.getInt() & 0xFFFF_FFFFL;
                long b = buffer.getShort() & 0x0000_FFFF;
                long v = (a << Short.SIZE) | b;
                v = (v << 16) >> 16; // sign extend
                return v;
            }
            case NUM_LONG_BYTES_4 -> {
                return buffer.getInt();
            }
            case NUM_LONG_BYTES_8 -> {
                return buffer.getLong();
            }
            default -> throw new IllegalArgumentException("" + getCustom3bits(typeBits));
        }
    }

    /**
     * BitStream.numberOfBytesForLong chooses the width. Its size code is ORed into the header and
     * the payload is written high part first, as internalReadTypedLong reads it back. Only the
     * counts 0-6 and 8 have a layout; any other count throws.
     */
    private static void writeLong(byte typeBits, long v, BlockWriter buffer) {
        switch (BitStream.numberOfBytesForLong(v)) {
            case 0 -> {
                buffer.put((byte) (typeBits | NUM_LONG_BYTES_0));
            }
            case 1 -> {
                buffer.put((byte) (typeBits | NUM_LONG_BYTES_1));
                buffer.put((byte) v);
            }
            case 2 -> {
                buffer.put((byte) (typeBits | NUM_LONG_BYTES_2));
                buffer.putShort((short) v);
            }
            // Writes bits 8-23 as a short, then the lowest byte, matching the three-byte read.
            case 3 -> {
                buffer.put((byte) (typeBits | NUM_LONG_BYTES_3));
                buffer.putShort((short) ((v >> Byte.SIZE) & 0x0000_FFFFL));
                buffer.put((byte) (v & 0x0000_00FFL));
            }
            case 4 -> {
                buffer.put((byte) (typeBits | NUM_LONG_BYTES_4));
                buffer.putInt((int) v);
            }
            // Writes bits 8-39 as an int, then the lowest byte.
            case 5 -> {
                buffer.put((byte) (typeBits | NUM_LONG_BYTES_5));
                buffer.putInt((int) ((v >> Byte.SIZE) & 0xFFFF_FFFFL));
                buffer.put((byte) (v & 0x0000_00FFL));
            }
            // Writes bits 16-47 as an int, then the low 16 bits as a short.
            case 6 -> {
                buffer.put((byte) (typeBits | NUM_LONG_BYTES_6));
                buffer.putInt((int) ((v >> Short.SIZE) & 0xFFFF_FFFFL));
                buffer.putShort((short) (v & 0x0000_FFFFL));
            }
            case 8 -> {
                buffer.put((byte) (typeBits | NUM_LONG_BYTES_8));
                buffer.putLong(v);
            }
            default -> throw new IllegalArgumentException("" + BitStream.numberOfBytesForLong(v));
        }
    }

    /**
     * Unlike readString, this reads the type byte itself. For a codec string it also consumes the
     * length byte and returns the codec named by the 4-bit id. For a plain string it returns null
     * after consuming only the type byte.
     */
    @VisibleForTesting
    static ShortStringCodec readShortStringCodec(BlockReader buffer) {
        var typeBits = buffer.get();

        if ((typeBits & STRING_CODEC_FLAG) != 0) {
            // The codec id is split in two: its low 2 bits sit in bits 4-5 of the type byte and
            // its high 2 bits in bits 6-7 of the length byte, moved down to bits 2-3. E.g. type
            // bits 0b10 and length-byte top bits 0b01 give 2 | 4 = 6.
            int codecId = (typeBits >> 4) & 0b11;
            var packedLength = buffer.get();
            codecId |= (packedLength & 0b1100_0000) >>> 4;
            return ShortStringCodec.codecById(codecId);
        } else {
            return null;
        }
    }

    /**
     * The caller has already read typeBits, and bit 6 picks between a codec-packed string and a
     * length-prefixed UTF-8 string. The inlined flag only matters for plain strings longer than
     * 8192 bytes.
     */
    public static Value readString(byte typeBits, BlockReader buffer, boolean inlined) {
        if ((typeBits & STRING_CODEC_FLAG) != 0) {
            int codecId = (typeBits >> 4) & 0b11;
            int parts = buffer.get();
            codecId |= (parts & 0b1100_0000) >>> 4;

            // The low 6 bits are the number of characters, 0 to 63, not a byte count.
            int length = parts & 0b0011_1111;
            // Empty strings shouldn't be attempted to encode with any codec, since it can't be.
            if (length == 0) {
                return EMPTY_STRING;
            }
            // handleException may not throw; if it returns, the string reads as NO_VALUE.
            var codec = ShortStringCodec.codecById(codecId);
            if (codec == null) {
                buffer.handleException(String.format("Invalid short-string coded %d", codecId));
                return NO_VALUE;
            }
            if (buffer.isUnsafe() && length > 16382) {
                buffer.handleException("Invalid sting length: " + length);
                return NO_VALUE;
            }

            // numBytes is the total payload size, ceil(length * bitsPerCharacter / 8); e.g. 13
            // characters of 5 bits are 65 bits, so 9 bytes. Characters are taken lowest bits first
            // from a 64-bit vehicle that is refilled as the bits run out.
            int bitsPerCharacter = codec.bitsPerCharacter();
            long mask = (1L << bitsPerCharacter) - 1;
            int numBytes = Math.ceilDiv(length * bitsPerCharacter, Byte.SIZE);
            int shift = 0;

            // With needsChars each decoded value is masked to 0-255 and used as a char. Otherwise
            // the decoded bytes are handed over as UTF-8.
            if (codec.needsChars()) {
                char[] characters = new char[length];
                // numBytes counts what is still unread and can go to zero or below;
                // readMoreShortStringBytes then returns 0 without consuming anything.
                long vehicle = readMoreShortStringBytes(buffer, numBytes);
                numBytes -= 8;
                for (int i = 0; i < length; i++) {
                    var character = (byte) ((vehicle >>> shift) & mask);
                    shift += bitsPerCharacter;
                    // A character that crosses the word boundary is joined from both words. E.g.
                    // with 5 bits, the 13th character reads bits 60-63, shift becomes 65 and then
                    // 1, and bit 0 of the next word becomes its bit 4. When shift lands on exactly
                    // 64, the next word is loaded early and nothing is ORed in.
                    if (shift >= Long.SIZE) {
                        vehicle = readMoreShortStringBytes(buffer, numBytes);
                        numBytes -= 8;
                        shift -= Long.SIZE;
                        character |= (vehicle & ((1L << shift) - 1)) << (bitsPerCharacter - shift);
                    }
                    characters[i] = (char) (codec.decTranslate(character) & 0x00_00_00_FFL);
                }
                return Values.stringValue(new String(characters));
            } else {
                byte[] characters = new byte[length];
                long vehicle = readMoreShortStringBytes(buffer, numBytes);
                numBytes -= 8;
                for (int i = 0; i < length; i++) {
                    var character = (byte) ((vehicle >>> shift) & mask);
                    shift += bitsPerCharacter;
                    if (shift >= Long.SIZE) {
                        vehicle = readMoreShortStringBytes(buffer, numBytes);
                        numBytes -= 8;
                        shift -= Long.SIZE;
                        character |= (vehicle & ((1L << shift) - 1)) << (bitsPerCharacter - shift);
                    }
                    characters[i] = codec.decTranslate(character);
                }
                return Values.utf8Value(characters);
            }
        } else {
            // With bit 6 clear, bits 4-6 can only be 0, 16, 32 or 48, so the switch covers every
            // case. The length field is read signed.
            var lengthFlags = PropertyCodec.getCustom3bits(typeBits);
            int length = 0;
            switch (lengthFlags) {
                case STRING_LENGTH_0 -> {
                    return EMPTY_STRING;
                }
                case STRING_LENGTH_1 -> length = buffer.get();
                case STRING_LENGTH_2 -> length = buffer.getShort();
                case STRING_LENGTH_4 -> length = buffer.getInt();
            }

            // A negative value from the signed length field means the data cannot be a valid
            // length.
            if (length < 0) {
                buffer.handleException("Negative length string:" + length);
                return NO_VALUE;
            }

            // Lengths up to 8192 skip these checks. Longer ones are rejected softly on unsafe
            // page-cache reads, always throw for inlined strings, and otherwise throw only when
            // the reader cannot supply that many bytes.
            if (length > 8192) {
                if (buffer.isUnsafe()) {
                    buffer.handleException(
                            "Too long string for unsafe read (page cache), likely garbage read:" + length);
                    return NO_VALUE;
                }

                if (inlined) {
                    throw new IllegalStateException("Too long inlined string of length:" + length);
                } else // It wasn't inlined
                if (!buffer.canRead(length)) {
                    throw new IllegalStateException("Too long string of length:" + length);
                }
            }

            // The bytes are kept as UTF-8 and are not decoded here.
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            return Values.utf8Value(bytes);
        }
    }

    /**
     * The short form is tried only for at most 63 UTF-16 characters. prepareEncode's result is
     * treated as a set of candidate codecs, where non-positive means none, and lowestCodec picks
     * one of them. encodeShortString then reads the first stringLength bytes of scratch as the
     * characters to encode. When no codec fits, the string is stored as UTF-8 with a length
     * prefix.
     */
    public static void writeString(byte typeBits, String value, byte[] scratch, BlockWriter buffer) {
        assert scratch.length >= MAX_SHORTSTRING_LENGTH : scratch.length;
        int stringLength = value.length();

        // Check if the string should be encoded as a shortstring. To be eligible, the string must be less or equal to
        // MAX_SHORTSTRING_LENGTH, and also possible to encode with an encoder.
        if (stringLength <= MAX_SHORTSTRING_LENGTH) {
            int compatibleCodecs = ShortStringCodec.prepareEncode(value, scratch, stringLength, true);
            if (compatibleCodecs > 0) {
                var codec = ShortStringCodec.lowestCodec(compatibleCodecs);
                if (codec != null) {
                    // Found a codec that could be encoded into the inlined array. Now write it.
                    writeShortStringHeaderAndBody(typeBits, codec, stringLength, scratch, buffer);
                    return; // Done!
                }
            }
        }

        // If we got here shortstring write wasn't possible, so write as normal array.
        byte[] utf8 = UTF8.encode(value);
        writeUtf8String(typeBits, utf8, 0, utf8.length, buffer);
    }

    /**
     * Here length counts bytes, and a cheap precheck runs first. prepareEncodeUtf8 returns either
     * Integer.MIN_VALUE for no codec or a packed value that codecsOf and charsOf split into a
     * codec set and a character count. The character count, not the byte length, goes into the
     * length field.
     */
    public static void writeString(
            byte typeBits, byte[] utf8, int offset, int length, byte[] scratch, BlockWriter buffer) {
        assert scratch.length >= MAX_SHORTSTRING_LENGTH : scratch.length;
        if (length <= MAX_SHORTSTRING_BYTES && couldHoldFewEnoughCharacters(utf8, offset, length)) {
            int compatibleCodecs = ShortStringCodec.prepareEncodeUtf8(
                    utf8, offset, length, scratch, MAX_SHORTSTRING_LENGTH, true);
            if (compatibleCodecs != Integer.MIN_VALUE) {
                var codec = ShortStringCodec.lowestCodec(ShortStringCodec.codecsOf(compatibleCodecs));
                if (codec != null) {
                    writeShortStringHeaderAndBody(
                            typeBits,
                            codec,
                            ShortStringCodec.charsOf(compatibleCodecs),
                            scratch,
                            buffer);
                    return;
                }
            }
        }
        writeUtf8String(typeBits, utf8, offset, length, buffer);
    }

    /**
     * BitStream.numberOfBytesForLong sizes the length field. A count of 3 is rounded up to a
     * 4-byte int, and an empty string is the header alone with no bytes after it.
     */
    static void writeUtf8String(byte typeBits, byte[] bytes, int offset, int length, BlockWriter buffer) {
        // Use variable size for length: the header tells whether 0, 1, 2 or 4 bytes of length follow.
        int numBytes = BitStream.numberOfBytesForLong(length);
        assert numBytes <= 4 : numBytes;

        switch (numBytes) {
            case 0 -> {
                buffer.put((byte) (typeBits | STRING_LENGTH_0));
                return;
            }
            case 1 -> {
                buffer.put((byte) (typeBits | STRING_LENGTH_1));
                buffer.put((byte) length);
            }
            case 2 -> {
                buffer.put((byte) (typeBits | STRING_LENGTH_2));
                buffer.putShort((short) length);
            }
            case 3, 4 -> {
                buffer.put((byte) (typeBits | STRING_LENGTH_4));
                buffer.putInt(length);
            }
        }
        buffer.put(bytes, offset, length);
    }

    /**
     * Gives only the size of the type byte plus the length field, not of the string bytes; e.g.
     * 200 gives 3 and 40000 gives 5. The limits are signed maxima, so readString's signed getters
     * see a non-negative length.
     */
    static int stringHeaderAndLengthSize(long length) {
        assert length >= 0;
        if (length == 0) {
            return 1;
        } else if (length <= Byte.MAX_VALUE) {
            return 2;
        } else if (length <= Short.MAX_VALUE) {
            return 3;
        } else {
            return 5;
        }
    }

    /**
     * With 8 or more bytes left it reads one long. Otherwise it builds the long from single bytes,
     * lowest first, matching how encodeShortString writes its tail. With zero or fewer left it
     * reads nothing and returns 0.
     */
    private static long readMoreShortStringBytes(BlockReader buffer, int numBytesLeft) {
        if (numBytesLeft >= 8) {
            return buffer.getLong();
        }

        long vehicle = 0L;
        int readShift = 0;
        while (numBytesLeft-- > 0) {
            vehicle |= (buffer.get() & 0xFFL) << readShift;
            readShift += 8;
        }
        return vehicle;
    }

    /**
     * Header: typeBits, the codec flag and the id's low 2 bits in bits 4-5. Second byte: the
     * length, with the id's high 2 bits on top. E.g. codec 6 and length 10 give typeBits | 0x60,
     * then 0x4A.
     */
    private static void writeShortStringHeaderAndBody(
            byte typeBits, ShortStringCodec codec, int stringLength, byte[] data, BlockWriter buffer) {
        int codecId = codec.id();
        assert (codecId & 0xF) == codecId;

        // Type header
        buffer.put((byte) (typeBits | STRING_CODEC_FLAG | ((codecId & 0x3) << 4)));

        // Length in the low 6 bits, the high 2 bits of the codec id in the top 2 bits
        assert (stringLength & 0x3F) == stringLength : stringLength;
        buffer.put((byte) (stringLength | ((codecId & 0xC) << 4)));

        // Body: aligned array of compressed bits
        encodeShortString(data, stringLength, codec, buffer);
    }

    /**
     * The cheap test only rules strings out. In UTF-8 every continuation byte is non-ASCII, and
     * each multi-byte character also has a non-ASCII lead byte, so continuation bytes number at
     * most nonAscii - 1. Staying within 63 characters needs at least length - 63 continuation
     * bytes, so nonAscii must reach length - 62. E.g. 100 bytes with only 30 high-bit bytes hold
     * at least 71 characters and skip the codecs.
     */
    private static boolean couldHoldFewEnoughCharacters(byte[] utf8, int offset, int length) {
        if (length <= MAX_SHORTSTRING_LENGTH) {
            return true;
        }

        // Instead of an exact check for a UTF-8 string, count how many bytes *could* be part of a character of more
        // than one byte (byte b < 0) and see if that number is high enough.
        int needed = length - MAX_SHORTSTRING_LENGTH + 1;
        int nonAscii = 0;
        int i;
        // Counts eight bytes per step through the long view and returns as soon as the threshold
        // is reached; the loop below counts the leftover bytes one at a time.
        for (i = 0; i + 8 <= length; i += 8) {
            long word = (long) BYTES_AS_LONG.get(utf8, offset + i);
            nonAscii += Long.bitCount(word & HIGH_BIT_PER_BYTE);
            if (nonAscii >= needed) {
                return true;
            }
        }
        for (; i < length; i++) {
            nonAscii += (utf8[offset + i] < 0) ? 1 : 0;
        }
        return nonAscii >= needed;
    }

    /**
     * This is the inverse of the codec read loop in readString. Codes from encTable are packed
     * lowest bits first into a 64-bit vehicle, and each full word is written with putLong.
     */
    private static void encodeShortString(byte[] data, int stringLength, ShortStringCodec codec, BlockWriter buffer) {
        assert stringLength <= MAX_SHORTSTRING_LENGTH : stringLength;
        assert stringLength <= data.length : stringLength + " > " + data.length;

        long vehicle = 0L;
        int shift = 0;
        int bitsPerCharacter = codec.bitsPerCharacter();
        int[] encode = codec.encTable();
        for (int i = 0; i < stringLength; i++) {
            long encodedCharacter = encode[data[i] & 0x000000FF];
            assert encodedCharacter != Integer.MIN_VALUE : "codec " + codec + " cannot encode " + data[i];
            vehicle |= encodedCharacter << shift;
            shift += bitsPerCharacter;
            // After a word is flushed, the bits of the current code that did not fit carry into
            // the next word. E.g. at 5 bits the 13th code leaves shift at 1, and code >>> 4 keeps
            // its top bit. When shift lands on exactly 64, the carry is code >>> bitsPerCharacter,
            // which is 0 for a code that fits in bitsPerCharacter bits.
            if (shift >= Long.SIZE) {
                buffer.putLong(vehicle);
                shift -= Long.SIZE;
                vehicle = encodedCharacter >>> (bitsPerCharacter - shift);
            }
        }

        // The tail is ceil(shift / 8) bytes, lowest first. The total written is therefore
        // ceil(length * bitsPerCharacter / 8), the same numBytes the reader computes.
        if (shift > 0) {
            int bytesToWrite = Math.ceilDiv(shift, Byte.SIZE);
            if (bytesToWrite == 8) {
                buffer.putLong(vehicle);
            } else {
                int i = 0;
                int writeShift = 0;
                while (i < bytesToWrite) {
                    buffer.put((byte) (vehicle >>> writeShift));
                    i++;
                    writeShift += Byte.SIZE;
                }
            }
        }
    }

    /**
     * The CRS table id comes from bits 4-6 of the type byte. The CRS code and then one raw double
     * per CRS dimension are read through Bits. A geographic point whose first coordinate exceeds
     * 100000 in absolute value is reported as bad. bits.reset() clears the accumulator for the
     * next value.
     */
    static Value readPoint(byte typeBits, Bits bits, BlockReader buffer) {
        int tableId = (getCustom3bits(typeBits) >>> 4);
        int code = BitStream.readInteger(bits, buffer);
        CoordinateReferenceSystem crs = CoordinateReferenceSystem.get(tableId, code);
        double[] dimensions = new double[crs.getDimension()];

        for (int i = 0; i < dimensions.length; i++) {
            dimensions[i] = Double.longBitsToDouble(BitStream.readLong(bits, buffer));
        }
        if (crs.isGeographic()) {
            if (Math.abs(dimensions[0]) > 100_000) {
                buffer.handleException(dimensions[0] + " is not a valid geographic coordinate");
                return NO_VALUE;
            }
        }
        bits.reset();
        return Values.pointValue(crs, dimensions);
    }

    /**
     * The table id must fit in 3 bits. No coordinate count is written, because the reader takes it
     * from crs.getDimension(), so coordinate.length has to equal that. flush writes out any bits
     * still pending in the accumulator.
     */
    static void writePoint(byte typeBits, CoordinateReferenceSystem crs, double[] coordinate, Bits bits, BlockWriter buffer) {
        assert bits.isReset();
        int tableId = crs.getTable().getTableId();
        assert tableId >= 0 && tableId <= 7;
        PropertyValueFormat.writeOneOrTwoByteHeader(buffer, typeBits, (tableId << 4));

        BitStream.writeInteger(crs.getCode(), bits, buffer);
        for (double coord : coordinate) {
            BitStream.writeLong(Double.doubleToRawLongBits(coord), bits, buffer);
        }
        bits.flush(buffer);
    }

    /**
     * Fields that have no flag stay 0. Nanos are always present, and the read order of months,
     * days, seconds, nanos must match writeDuration.
     */
    static DurationValue readDuration(byte typeBits, Bits bits, BlockReader buffer) {
        assert bits.isReset();
        long months = 0L;
        long days = 0L;
        long seconds = 0L;
        if ((typeBits & DURATION_HAS_MONTHS) != 0) {
            months = BitStream.readLong(bits, buffer);
        }

        if ((typeBits & DURATION_HAS_DAYS) != 0) {
            days = BitStream.readLong(bits, buffer);
        }

        if ((typeBits & DURATION_HAS_SECONDS) != 0) {
            seconds = BitStream.readLong(bits, buffer);
        }

        int nanos = BitStream.readInteger(bits, buffer);
        bits.reset();
        return DurationValue.duration(months, days, seconds, nanos);
    }

    /**
     * The flags go into the local copy of typeBits before the type byte is written. E.g. 0 months,
     * 3 days, 0 seconds and 0 nanos set only DURATION_HAS_DAYS, then write days and nanos.
     */
    static void writeDuration(
            byte typeBits, long months, long days, long seconds, int nanos, Bits bits, BlockWriter buffer) {
        assert bits.isReset();
        // Set type bits to indicate which fields has any data
        if (months != 0) {
            typeBits |= DURATION_HAS_MONTHS;
        }
        if (days != 0) {
            typeBits |= DURATION_HAS_DAYS;
        }
        if (seconds != 0) {
            typeBits |= DURATION_HAS_SECONDS;
        }
        buffer.put(typeBits);

        if (months != 0) {
            BitStream.writeLong(months, bits, buffer);
        }
        if (days != 0) {
            BitStream.writeLong(days, bits, buffer);
        }
        if (seconds != 0) {
            BitStream.writeLong(seconds, bits, buffer);
        }
        BitStream.writeInteger(nanos, bits, buffer);
        bits.flush(buffer);
    }

    /**
     * Uses the same seconds and nanos encoding with no trailing zone byte, so the creator ignores
     * the reader.
     */
    static LocalDateTimeValue readLocalDateTime(byte typeBits, BlockReader buffer) {
        return readDateTimeInternal(typeBits, buffer, (ignored, seconds, nanos) -> LocalDateTimeValue.localDateTime(seconds, nanos));
    }

    static void writeLocalDateTime(byte typeBits, long epochSeconds, int nanos, BlockWriter buffer) {
        writeDateTimeInternal(typeBits, epochSeconds, nanos, buffer);
    }

    /**
     * After seconds and nanos comes one zone/offset byte, plus one more byte for a long zone id or
     * four bytes for a seconds offset. Bit 7 of that byte chooses a zone id or an offset.
     */
    static Value readDateTime(byte typeBits, BlockReader buf) {
        return readDateTimeInternal(typeBits, buf, (buffer, seconds, nanos) -> {
            byte header = buffer.get();
            if ((header & DATETIME_HAS_ZONE) != 0) {
                // High bit set: a zone id follows instead of an offset.
                if ((header & DATETIME_ZONE_CACHED) != 0) {
                    buffer.handleException("Cached zones not used yet");
                    return NO_VALUE;
                }

                // The zone id is 5 bits in the first byte, or 12 bits when a second byte follows.
                short zoneId;
                // A short id uses only the low 5 bits. The long form joins those 5 bits, shifted
                // left by 7, with the next byte; e.g. 0xA2 then 0x2C gives 2 << 7 | 44 = 300.
                if ((header & DATETIME_ZONE_MORE) == 0) {
                    zoneId = (short) (header & DATETIME_ZONE_ZID_MASK);
                } else {
                    int high = ((header & DATETIME_ZONE_ZID_MASK) << DATETIME_ZONE_ZID_SIZE_EXT);
                    byte low = buffer.get();
                    if ((low & DATETIME_ZONE_MORE_EXT) != 0) {
                        // Zone ids span at most two bytes
                        buffer.handleException("More data set on second byte");
                        return NO_VALUE;
                    }
                    zoneId = (short) (high | low);
                }

                var zoneName = TimeZones.map(zoneId);
                return DateTimeValue.datetime(seconds, nanos, ZoneId.of(zoneName));
            }

            int offsetSeconds;
            // In the hours form bit 6 is only ever set together with at least one hour bit, so the
            // bare value 64 is free to mark an int offset.
            if (header == DATETIME_OFFSET_IN_SECONDS) {
                // Explicit zone as int
                offsetSeconds = buffer.getInt();
            } else {
                // Offset in whole hours, 6 bits plus sign
                int offsetHours = header & DATETIME_OFFSET_HOURS_MASK;
                offsetSeconds = offsetHours * SECONDS_PER_HOUR;

                // Check sign
                boolean isNegative = (header & DATETIME_OFFSET_HOURS_SIGN) != 0;
                offsetSeconds *= (isNegative ? -1 : 1);
            }

            return DateTimeValue.datetime(seconds, nanos, TimeUtil.zoneOffsetOfTotalSeconds(offsetSeconds));
        });
    }

    /**
     * An offset of whole hours within ±63 takes one byte with the sign in bit 6; anything else
     * writes the marker 64 and then an int of seconds. E.g. -5h gives 69, while +5:30 gives 64
     * followed by 19800.
     */
    static void writeDateTime(byte typeBits, long epochSeconds, int nanos, int offsetSeconds, BlockWriter buffer) {
        writeDateTimeInternal(typeBits, epochSeconds, nanos, buffer);

        // Check if zone offset should be an hour byte, or full seconds
        int offsetHours = offsetSeconds / SECONDS_PER_HOUR;
        if (offsetHours <= DATETIME_OFFSET_HOURS_MASK && offsetHours >= -DATETIME_OFFSET_HOURS_MASK
                && (offsetSeconds % SECONDS_PER_HOUR) == 0) {
            if (offsetHours < 0) {
                offsetHours = DATETIME_OFFSET_HOURS_SIGN | -offsetHours;
            }
            buffer.put((byte) offsetHours);
        } else {
            buffer.put(DATETIME_OFFSET_IN_SECONDS);
            buffer.putInt(offsetSeconds);
        }
    }

    /**
     * Ids up to 31 take one byte, 0x80 | id. Ids up to 4095 take two: first 0x80 | 0x20 | id >>>
     * 7, then the low 7 bits. E.g. 300 gives 0xA2, 0x2C.
     */
    static void writeDateTime(byte typeBits, long epochSeconds, int nanos, String zoneName, BlockWriter buffer) {
        writeDateTimeInternal(typeBits, epochSeconds, nanos, buffer);
        short zoneId = TimeZones.map(zoneName);
        assert zoneId >= 0;
        if (zoneId <= DATETIME_ZONE_ZID_MASK) {
            // 5 bits for zone id
            buffer.put((byte) (DATETIME_ZONE_MORE_EXT | zoneId));
        } else if (zoneId <= 0b0000_1111_1111_1111) {
            // 12 bits for zone id
            buffer.put((byte) ((DATETIME_ZONE_MORE_EXT | DATETIME_ZONE_MORE | (zoneId >>> DATETIME_ZONE_ZID_SIZE_EXT)) & 0xFF));
            buffer.put((byte) (zoneId & DATETIME_ZONE_ZID_MASK_EXT));
        } else {
            // Zone ids needing more than 12 bits are not supported
            assert false;
        }
    }

    /**
     * Writes the header and then 16 payload bytes, msb first. readUUID expects the header to have
     * been consumed already and reads only those 16 bytes.
     */
    static void writeUUID(byte typeBits, long msb, long lsb, BlockWriter buffer) {
        PropertyValueFormat.writeOneOrTwoByteHeader(buffer, typeBits, 0);
        buffer.putLong(msb);
        buffer.putLong(lsb);
    }

    static Value readUUID(BlockReader reader) {
        var msb = reader.getLong();
        var lsb = reader.getLong();
        return Values.uuidValue(msb, lsb);
    }

    /**
     * Write a <i>vector pointer array</i> (array of {@link VectorStoreIdType} and unformatted record id pointers).
     * <p>
     * The array header byte holds the length in its upper 5 bits, with bit {@code 0b100} set, when the length is at
     * most 31. Otherwise it holds the size code of the length, and the length follows as a variable-sized int.
     * <p>
     * Each entry starts with a byte holding the size code of the id, with bit {@code 0b100} set when the entry has the
     * same type as the previous one. Otherwise the coordinate type code (1 byte) and the dimensions (2 bytes) follow.
     * The id comes last.
     */
    static void writeVectorPointerArray(byte typeBits, VectorPropertyValueRecord.VectorRecordId[] ids, BlockWriter writer) {
        // The array header byte follows the one or two byte type header.
        PropertyValueFormat.writeOneOrTwoByteHeader(writer, typeBits, 0);
        if (ids.length <= 0x1F) {
            writer.put((byte) ((ids.length << 3) | 0b100));
        } else {
            // For lengths above 31, bit 2 of the array header is clear and its low 2 bits carry
            // the size code of the following VByte length.
            byte lengthSizeCode = VByte.intValueSizeCode(ids.length);
            writer.put(lengthSizeCode);
            VByte.encodeIntValue(ids.length, lengthSizeCode, writer);
        }
        VectorStoreIdType prevType = null;
        for (var id : ids) {
            var type = id.idType();
            // prevType starts as null, so the first entry never matches and always carries its
            // full type. E.g. three ids of one type write the coordinate code and dimensions once,
            // and the other two entries are just a size byte and the id.
            boolean sameAsPrev = type.equals(prevType);
            byte idSizeCode = VByte.longValueSizeCode(id.id());
            writer.put((byte) (idSizeCode | (sameAsPrev ? 0b100 : 0b000)));
            if (!sameAsPrev) {
                writer.put(VectorValue.vectorCoordinateTypeCode(type.coordinate()));
                writer.putShort((short) type.dimensions());
                // All subsequent values that are of the same type inherit this value.
                prevType = type;
            }
            VByte.encodeLongValue(id.id(), idSizeCode, writer);
        }
    }

    /**
     * Expects the type header to have been consumed already. When bit 2 is set, the top 5 bits
     * give a length of up to 31.
     */
    static VectorPropertyValueRecord.VectorRecordId[] readVectorPointerArray(BlockReader reader) {
        // Read header
        byte header = reader.get();
        boolean lengthInlined = (header & 0b100) != 0;
        int length;
        if (lengthInlined) {
            length = (header & 0xFF) >>> 3;
        } else {
            length = VByte.decodeIntValue((byte) (header & 0b11), reader);
        }

        // On unsafe reads an implausible length is reported, and if handleException returns the
        // result is an empty array.
        if (reader.isUnsafe() && length > 8191) {
            reader.handleException("Unreasonable vector array length " + length);
            return new VectorPropertyValueRecord.VectorRecordId[0];
        }

        // Read entries
        var ids = new VectorPropertyValueRecord.VectorRecordId[length];
        VectorStoreIdType currentType = null;
        for (int i = 0; i < length; i++) {
            byte itemHeader = reader.get();
            boolean sameAsPrev = (itemHeader & 0b100) != 0;
            if (!sameAsPrev) {
                var coordType = VectorValue.vectorCoordinateType(
                        badCoordinateType -> reader.handleException("Unknown coordinate type: " + badCoordinateType),
                        reader.get());
                // Dimensions are read unsigned, 0 to 65535, which undoes the short cast on write.
                var dimensions = reader.getShort() & 0xFFFF;
                currentType = new VectorStoreIdType(coordType, dimensions);
            }
            // The id's size code is in the low 2 bits of the entry header; bit 2 only marks the
            // repeated type.
            long pointer = VByte.decodeLongValue((byte) (itemHeader & 0b11), reader);
            ids[i] = new VectorPropertyValueRecord.VectorRecordId(currentType, pointer);
        }
        return ids;
    }

    /**
     * The flags are added to an int copy of the header, which equals setting those bits only when
     * bits 4-6 of typeBits are clear. Seconds beyond the int range are first moved down by
     * Integer.MAX_VALUE; e.g. 3000000000 becomes 852516353, which fits in 4 bytes with the epoch
     * flag set. Only values still outside the int range after that use 8 bytes.
     */
    private static void writeDateTimeInternal(byte typeBits, long epochSeconds, int nanos, BlockWriter buffer) {
        assert nanos >= 0 && nanos < 1_000_000_000; // no overflow

        int typeHeader = typeBits;
        if (epochSeconds > Integer.MAX_VALUE) {
            typeHeader += DATETIME_BLOCK_EPOCH;
            epochSeconds -= Integer.MAX_VALUE;
        }
        boolean use8Bytes = epochSeconds < Integer.MIN_VALUE || epochSeconds > Integer.MAX_VALUE;
        if (use8Bytes) {
            typeHeader += DATETIME_SECONDS_8;
        }

        if (nanos == 0) {
            typeHeader += DATETIME_PRECISION_SEC;
        }
        buffer.put((byte) typeHeader);

        // Write seconds
        if (use8Bytes) {
            buffer.putLong(epochSeconds);
        } else {
            buffer.putInt((int) epochSeconds);
        }

        // Write nanos
        if (nanos != 0) {
            // Nanos take the smallest form: 5000000 becomes the millis form with 5, 12345 takes
            // two bytes, 500001 takes three bytes (1953 << 8 | 33), and 123456789 takes four
            // bytes. Since nanos is below 2^30, the four-byte form's first short has its top two
            // bits clear, which is control 0b00.
            if (nanos % 1_000_000 == 0) {
                // Is expressable as millis, i.e. 2 control bits, followed by the millis
                int millis = nanos / 1_000_000;
                short high = (short) (((short) DATETIME_PRECISION_MSEC << 14) | (short) millis);
                buffer.putShort(high);
            } else if (nanos <= DATETIME_PRECISION_HIGH_BITS) {
                // Is expressable with only 2 bytes, and nanos is 14 bits
                short high = (short) (((short) DATETIME_PRECISION_NSEC_2 << 14) | (short) nanos);
                buffer.putShort(high);
            } else {
                // Add one full byte
                if (nanos <= 0b11_1111_1111_1111_1111_1111) { // 22 bits used for sub second values
                    // 9..22 bits of nanos
                    short high = (short) (((short) DATETIME_PRECISION_NSEC_3 << 14) | (short) (nanos >>> 8));
                    buffer.putShort(high);
                    // 1..8 bits of nanos
                    byte low = (byte) (nanos & 0b1111_1111);
                    buffer.put(low);
                } else {
                    // All bits of nanos in 4 bytes
                    buffer.putShort((short) (nanos >>> 16));
                    buffer.putShort((short) (nanos & 0b11111111_11111111));
                }
            }
        }
    }

    /**
     * Mirrors writeDateTimeInternal. 4-byte seconds are sign-extended and then shifted back up by
     * Integer.MAX_VALUE when the epoch flag is set. The creator gets the reader positioned just
     * after the nanos, so a zoned reader can go on to the offset/zone byte.
     */
    private static <T> T readDateTimeInternal(byte typeBits, BlockReader buffer, DateTimeCreator<T> creator) {
        long seconds = (typeBits & DATETIME_SECONDS_8) != 0 ? buffer.getLong() : buffer.getInt();
        if ((typeBits & DATETIME_BLOCK_EPOCH) != 0) {
            seconds += Integer.MAX_VALUE;
        }

        // Check if only seconds precision is stored
        if ((typeBits & DATETIME_PRECISION_SEC) != 0) {
            // Seconds precision only
            return creator.create(buffer, seconds, 0);
        } else {
            // Nano/Milli precision
            short controlAndData = buffer.getShort();
            // The short is sign-extended on promotion, but masking with 0b11 keeps only its top
            // two bits as the control code.
            byte control = (byte) (controlAndData >>> 14 & 0b11);
            int dataHigh = controlAndData & DATETIME_PRECISION_HIGH_BITS;
            int nanos =
                    switch (control) {
                        case DATETIME_PRECISION_NSEC_2 -> dataHigh;
                        case DATETIME_PRECISION_NSEC_3 -> dataHigh << 8 | (buffer.get() & 0xFF);
                        case DATETIME_PRECISION_MSEC -> dataHigh * 1_000_000;
                        // Control 0b00 is the four-byte form, where the 14 data bits are bits
                        // 16-29 of nanos and the next short holds bits 0-15.
                        default -> dataHigh << 16 | (buffer.getShort() & 0xFFFF);
                    };
            return creator.create(buffer, seconds, nanos);
        }
    }

    /**
     * Lets local and zoned date-times share the seconds and nanos decoding. It receives the reader
     * so that the zoned variant can read its trailing bytes.
     */
    @FunctionalInterface
    private interface DateTimeCreator<T> {
        T create(BlockReader buffer, long seconds, int nanos);
    }
}
