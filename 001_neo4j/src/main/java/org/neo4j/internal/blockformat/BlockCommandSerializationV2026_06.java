/*
 * Writes and reads schema rule values as a one-byte type tag followed by the value's bytes, and
 * inherits the node command layout unchanged. writeSchemaRuleValue dispatches on the Value's
 * runtime type. readSchemaRuleValue reads the tag and rebuilds the matching value through Values,
 * so each tag's write and read arms must keep the same byte layout. Array and string lengths are
 * written as ints, and on read they are checked against Short.MAX_VALUE before any allocation.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.string.UTF8;
import org.neo4j.values.storable.BooleanValue;
import org.neo4j.values.storable.ByteArray;
import org.neo4j.values.storable.DoubleArray;
import org.neo4j.values.storable.DoubleValue;
import org.neo4j.values.storable.IntArray;
import org.neo4j.values.storable.IntValue;
import org.neo4j.values.storable.LongValue;
import org.neo4j.values.storable.StringArray;
import org.neo4j.values.storable.TextValue;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

/**
 * Same as {@link BlockCommandSerializationV2026_01} except:
 * <ul>
 *     <li>Schema rule values are written as a type byte followed by the value</li>
 * </ul>
 */
public class BlockCommandSerializationV2026_06 extends BlockCommandSerializationV2026_01 {
    /**
     * Two shared instances use this schema value layout for different kernel versions.
     */
    static final BlockCommandSerializationV2026_06 V2026_06_INSTANCE =
            new BlockCommandSerializationV2026_06(KernelVersion.V2026_06);
    static final BlockCommandSerializationV2026_06 V2026_07_INSTANCE =
            new BlockCommandSerializationV2026_06(KernelVersion.V2026_07);

    /**
     * These tags are stored with the data, so changing or reusing a number would misread values
     * already written.
     */
    private static final byte TYPE_STRING = 0;
    private static final byte TYPE_BOOLEAN = 1;
    private static final byte TYPE_INT = 2;
    private static final byte TYPE_LONG = 3;
    private static final byte TYPE_INT_ARRAY = 4;
    private static final byte TYPE_DOUBLE_ARRAY = 5;
    private static final byte TYPE_STRING_ARRAY = 6;
    private static final byte TYPE_BYTE_ARRAY = 7;
    private static final byte TYPE_DOUBLE = 8;

    /**
     * Only the reader checks lengths against this bound. For example, a length of 40000 read back
     * is rejected.
     */
    private static final int ARRAY_LENGTH_MAX_LENGTH = Short.MAX_VALUE;

    protected BlockCommandSerializationV2026_06(KernelVersion kernelVersion) {
        super(kernelVersion);
    }

    @Override
    protected void writeSchemaRuleValue(WritableChannel channel, Value value) throws IOException {
        // Any Value not matched by one of these cases throws UnsupportedOperationException, so no
        // tag is written for it.
        switch (value) {
            case TextValue textValue -> {
                channel.put(TYPE_STRING);
                // readString below expects an int byte count followed by UTF-8 bytes, so
                // serializeString's output has to match that layout.
                serializeString(channel, textValue.stringValue());
            }
            case BooleanValue booleanValue -> {
                channel.put(TYPE_BOOLEAN);
                // Written as exactly 1 or 0, the only two bytes the reader accepts.
                channel.put(booleanValue.booleanValue() ? (byte) 1 : (byte) 0);
            }
            case IntValue intValue -> {
                channel.put(TYPE_INT);
                channel.putInt(intValue.value());
            }
            case LongValue longValue -> {
                channel.put(TYPE_LONG);
                channel.putLong(longValue.value());
            }
            case DoubleValue doubleValue -> {
                channel.put(TYPE_DOUBLE);
                // Stored as the 8-byte doubleToLongBits pattern, and longBitsToDouble restores it.
                // doubleToLongBits maps every NaN to a single canonical pattern.
                channel.putLong(Double.doubleToLongBits(doubleValue.value()));
            }
            case IntArray intArray -> {
                // The element count is written as an int before the elements, so the reader can
                // size its array first.
                int length = intArray.intSize();
                channel.put(TYPE_INT_ARRAY);
                channel.putInt(length);
                for (int i = 0; i < length; i++) {
                    channel.putInt(intArray.intValue(i));
                }
            }
            case DoubleArray doubleArray -> {
                int length = doubleArray.intSize();
                channel.put(TYPE_DOUBLE_ARRAY);
                channel.putInt(length);
                for (int i = 0; i < length; i++) {
                    // Each element uses the same 8-byte bit pattern as a single double.
                    channel.putLong(Double.doubleToLongBits(doubleArray.doubleValue(i)));
                }
            }
            case StringArray stringArray -> {
                int length = stringArray.intSize();
                channel.put(TYPE_STRING_ARRAY);
                channel.putInt(length);
                for (int i = 0; i < length; i++) {
                    // Each element carries its own length prefix, which readString reads back one
                    // at a time.
                    serializeString(channel, stringArray.stringValue(i).stringValue());
                }
            }
            case ByteArray byteArray -> {
                int length = byteArray.intSize();
                channel.put(TYPE_BYTE_ARRAY);
                channel.putInt(length);
                // The raw bytes are written in full right after the count, so the byte count
                // equals the length written.
                var bytes = byteArray.asObject();
                channel.put(bytes, bytes.length);
            }
            default -> throw new UnsupportedOperationException(
                    "Unsupported value type " + value + " " + value.getClass());
        }
    }

    @Override
    protected Value readSchemaRuleValue(ReadableChannel channel) throws IOException {
        // The tag is read first, and an unknown tag throws instead of guessing a layout.
        byte type = channel.get();
        Value result;
        switch (type) {
            case TYPE_STRING -> {
                var string = readString(channel);
                result = Values.stringValue(string);
            }
            case TYPE_BOOLEAN -> {
                byte value = channel.get();
                // Any byte other than 0 or 1 is treated as corrupt and throws.
                if (value == 0 || value == 1) {
                    result = Values.booleanValue(value == (byte) 1);
                } else {
                    throw new UnsupportedOperationException("Unexpected boolean value " + value);
                }
            }
            case TYPE_INT -> result = Values.intValue(channel.getInt());
            case TYPE_LONG -> result = Values.longValue(channel.getLong());
            case TYPE_INT_ARRAY -> {
                var length = channel.getInt();
                // Checked before allocating, so a negative or oversized length read from the
                // channel never reaches new int[].
                assertArrayLengthSanity(length);
                var array = new int[length];
                for (int i = 0; i < length; i++) {
                    array[i] = channel.getInt();
                }
                result = Values.intArray(array);
            }
            case TYPE_DOUBLE_ARRAY -> {
                var length = channel.getInt();
                assertArrayLengthSanity(length);
                var array = new double[length];
                for (int i = 0; i < length; i++) {
                    array[i] = Double.longBitsToDouble(channel.getLong());
                }
                result = Values.doubleArray(array);
            }
            case TYPE_STRING_ARRAY -> {
                var length = channel.getInt();
                assertArrayLengthSanity(length);
                var array = new String[length];
                for (int i = 0; i < length; i++) {
                    String item = readString(channel);
                    array[i] = item;
                }
                result = Values.stringArray(array);
            }
            case TYPE_BYTE_ARRAY -> {
                var length = channel.getInt();
                assertArrayLengthSanity(length);
                var array = new byte[length];
                // Fills the whole array with exactly length bytes.
                channel.get(array, array.length);
                result = Values.byteArray(array);
            }
            case TYPE_DOUBLE -> result = Values.doubleValue(Double.longBitsToDouble(channel.getLong()));
            default -> throw new UnsupportedOperationException("Unknown type " + type);
        }
        return result;
    }

    /**
     * Reads an int byte count, checks it, reads that many bytes and decodes them as UTF-8. The
     * bound applies to encoded bytes, so 20000 two-byte characters (40000 bytes) exceed it.
     */
    private static String readString(ReadableChannel channel) throws IOException {
        var stringLength = channel.getInt();
        assertArrayLengthSanity(stringLength);
        var stringBytes = new byte[stringLength];
        channel.get(stringBytes, stringBytes.length);
        return UTF8.decode(stringBytes);
    }

    private static void assertArrayLengthSanity(int length) {
        // Zero passes and yields an empty array or string. Any negative value, or any value above
        // 32767, throws.
        if (length < 0 || length > ARRAY_LENGTH_MAX_LENGTH) {
            throw new UnsupportedOperationException("Unreasonable length " + length);
        }
    }
}
