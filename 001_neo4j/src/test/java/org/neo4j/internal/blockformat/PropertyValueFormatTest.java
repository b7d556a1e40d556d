/*
 * Checks that every value type the property format stores reads back equal, inline and
 * standalone, and the format's rules on sizes, versions and full buffers.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.neo4j.common.EntityType;
import org.neo4j.values.storable.CoordinateReferenceSystem;
import org.neo4j.values.storable.DateTimeValue;
import org.neo4j.values.storable.DateValue;
import org.neo4j.values.storable.DurationValue;
import org.neo4j.values.storable.Float16Format;
import org.neo4j.values.storable.LocalDateTimeValue;
import org.neo4j.values.storable.LocalTimeValue;
import org.neo4j.values.storable.TimeValue;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;
import org.neo4j.values.storable.VectorValue;
import org.neo4j.values.virtual.ListValueBuilder;

class PropertyValueFormatTest {
    /**
     * Every version-gated value type is enabled, so nothing is refused outside the version test.
     */
    private static final GraphUpdates.VersionCustomizations ALL = GraphUpdates.VersionCustomizations.SUPPORT_EVERYTHING;

    @Test
    void everyInlineValueTypeReadsBackEqual() {
        for (Value value : inlineValues()) {
            // A new format and buffer are made for each value, so nothing from the previous write
            // is carried over.
            PropertyValueFormat format = new PropertyValueFormat(7, EntityType.NODE, ALL);
            BlockByteBuffer buffer = BlockByteBuffer.allocate(1 << 16);
            // prepare binds the buffer, and value.writeTo then calls back into the format to write
            // itself.
            format.prepare(buffer);
            value.writeTo(format);
            // The written size is taken before flip, because flip resets the position to 0.
            int written = buffer.position();
            buffer.flip();
            // read is given null for its four other arguments, so every value here must decode
            // from the buffer alone. The message supplier names the failing value.
            assertEquals(value, PropertyValueFormat.read(buffer, null, null, null, null), value::toString);
            // read must consume exactly the bytes that were written, no more and no fewer.
            assertEquals(written, buffer.position(), value::toString);
            // The two size estimates must bracket the real size: the worst case at or above it,
            // the best case at or below it.
            assertTrue(format.worstCaseSize(value) >= written, value::toString);
            assertTrue(format.bestCaseSize(value) <= written, value::toString);
        }
    }

    @Test
    void everyValueTypeReadsBackEqualStandalone() {
        // The standalone path also covers what the inline test leaves out: each vector and an
        // array of vectors.
        List<Value> values = new ArrayList<>(inlineValues());
        values.addAll(vectors());
        values.add(Values.vectorArray(vectors().toArray(VectorValue[]::new)));
        for (Value value : values) {
            PropertyValueFormat format = PropertyValueFormat.standaloneFormat(ALL);
            BlockByteBuffer buffer = BlockByteBuffer.allocate(1 << 16);
            format.prepare(buffer);
            value.writeTo(format);
            // Checked before flip, while the position still equals the bytes written.
            assertTrue(format.worstCaseSize(value) >= buffer.position(), value::toString);
            buffer.flip();
            assertEquals(value, PropertyValueFormat.readStandalone(buffer), value::toString);
            // readStandalone must stop exactly at the end of the written bytes.
            assertEquals(buffer.limit(), buffer.position(), value::toString);
        }
    }

    @Test
    void vectorsAreNeverInlinedAndGoRawToTheirStore() {
        PropertyValueFormat format = new PropertyValueFormat(7, EntityType.NODE, ALL);
        // A string may be inlined, which contrasts with every vector below.
        assertFalse(format.neverInline(Values.stringValue("v")));
        for (VectorValue vector : vectors()) {
            assertTrue(format.neverInline(vector));
            BlockByteBuffer buffer = BlockByteBuffer.allocate(1 << 16);
            format.prepare(buffer);
            vector.writeTo(format);
            // The raw form of a vector takes exactly the size VectorFormatSizes gives for its
            // coordinate type and dimension count.
            assertEquals(VectorFormatSizes.sizeOfVector(vector.coordinateType(), vector.dimensions()), buffer.position());
            buffer.flip();
            // readRawVector is told the coordinate type and the dimensions through the id type
            // instead of reading them from the buffer.
            VectorStoreIdType idType = new VectorStoreIdType(vector.coordinateType(), vector.dimensions());
            assertEquals(vector, PropertyValueFormat.readRawVector(idType, buffer));
        }
    }

    @Test
    void aValueTooLargeForItsBufferRaisesBufferFull() {
        PropertyValueFormat format = new PropertyValueFormat(7, EntityType.NODE, ALL);
        // Only 31 bytes are available, and the string below is 56 characters long.
        format.prepare(BlockByteBuffer.allocate(31));
        Value value = Values.stringValue("a string of more than thirty-one bytes, which cannot fit");
        // The write fails with BufferFullException rather than writing a partial value.
        assertThrows(BufferFullException.class, () -> value.writeTo(format));
    }

    @Test
    void valueTypesNewerThanTheVersionAreRefused() {
        // Every override answers false, so UUIDs, float16 vectors and vector arrays are all
        // switched off.
        GraphUpdates.VersionCustomizations none = new GraphUpdates.VersionCustomizations() {
            @Override
            public boolean supportsRelationshipPropertiesDataOffload() {
                return false;
            }

            @Override
            public boolean supportsIdenticalPropertyValueTracking() {
                return false;
            }

            @Override
            public boolean supportsUUIDValueType() {
                return false;
            }

            @Override
            public boolean supportsVectorArrayValueType() {
                return false;
            }

            @Override
            public boolean supportsFloat16VectorValueType() {
                return false;
            }
        };
        PropertyValueFormat format = PropertyValueFormat.standaloneFormat(none);
        format.prepare(BlockByteBuffer.allocate(1024));
        // Each gated type throws UnsupportedOperationException when written.
        assertThrows(UnsupportedOperationException.class, () -> Values.uuidValue(1, 2).writeTo(format));
        assertThrows(UnsupportedOperationException.class,
                () -> Values.uncheckedFloat16Vector(Float16Format.BFLOAT16, new short[] {1}).writeTo(format));
        // An empty pointer array is refused too, so the check depends on the call and not on its
        // contents.
        assertThrows(UnsupportedOperationException.class,
                () -> format.writeVectorPointerArray(new VectorPropertyValueRecord.VectorRecordId[0]));
    }

    private static List<Value> inlineValues() {
        CoordinateReferenceSystem cartesian = CoordinateReferenceSystem.get(1, 7203);
        CoordinateReferenceSystem wgs84_3d = CoordinateReferenceSystem.get(2, 4979);
        // The values reach edge cases: Long.MIN_VALUE, longs beyond 32 bits, an empty string,
        // strings in upper, lower and mixed case, strings with digits, symbols, accented and CJK
        // text, a 200-character string, raw UTF-8 bytes, 2D and 3D points, negative and zoned
        // temporals, a zero duration, and arrays of each primitive kind.
        List<Value> values = new ArrayList<>(List.of(
                Values.booleanValue(true),
                Values.booleanValue(false),
                Values.byteValue((byte) -7),
                Values.shortValue((short) -30000),
                Values.intValue(0),
                Values.intValue(-100000),
                Values.longValue(1L << 39),
                Values.longValue(-(1L << 46)),
                Values.longValue(Long.MIN_VALUE),
                Values.floatValue(-1.5f),
                Values.doubleValue(Math.PI),
                Values.charValue('\u00e9'),
                Values.EMPTY_STRING,
                Values.stringValue("0123 456-789"),
                Values.stringValue("HELLO WORLD"),
                Values.stringValue("hello world"),
                Values.stringValue("Mixed Case 42"),
                Values.stringValue("symbols: {}[]!?"),
                Values.stringValue("caf\u00e9 cr\u00e8me"),
                Values.stringValue("\u65e5\u672c\u8a9e"),
                Values.stringValue("x".repeat(200)),
                Values.utf8Value("utf-8 bytes \u00e5\u00e4\u00f6".getBytes(java.nio.charset.StandardCharsets.UTF_8)),
                Values.pointValue(cartesian, 1.5, -2.25),
                Values.pointValue(wgs84_3d, 12.5, 56.0, 100.0),
                DateValue.epochDate(-1000),
                LocalTimeValue.localTime(86_399_999_999_999L),
                TimeValue.time(3_600_000_000_123L, ZoneOffset.ofHoursMinutes(5, 30)),
                LocalDateTimeValue.localDateTime(3_000_000_000L, 500_001),
                DateTimeValue.datetime(1_700_000_000L, 123_456_789, ZoneId.of("Europe/Stockholm")),
                DateTimeValue.datetime(-5_000_000_000L, 5_000_000, ZoneOffset.ofHours(-5)),
                DateTimeValue.datetime(0, 12345, ZoneOffset.ofTotalSeconds(19800)),
                DurationValue.duration(14, 3, 7200, 5),
                DurationValue.duration(0, 0, 0, 0),
                Values.uuidValue(0x0123456789abcdefL, 0xfedcba9876543210L),
                Values.byteArray(new byte[] {1, -2, 3}),
                Values.shortArray(new short[] {1, -300, Short.MAX_VALUE}),
                Values.intArray(new int[] {0, -1, Integer.MAX_VALUE, 77}),
                Values.longArray(new long[] {Long.MIN_VALUE, 5, 1L << 40}),
                Values.doubleArray(new double[] {0.5, -1e300}),
                Values.charArray(new char[] {'a', '\u00f6'}),
                Values.stringArray("a", "", "HELLO", "\u65e5\u672c")));
        // The remaining arrays are built from lists of single values, covering element types with
        // no direct array factory used here.
        values.add(listOf(Values.floatValue(1.25f), Values.floatValue(-2f)));
        values.add(listOf(Values.booleanValue(true), Values.booleanValue(false)));
        values.add(listOf(Values.pointValue(cartesian, 1, 2), Values.pointValue(cartesian, -3, 4)));
        values.add(listOf(DateValue.epochDate(1), DateValue.epochDate(20000)));
        values.add(listOf(LocalTimeValue.localTime(1), LocalTimeValue.localTime(2)));
        values.add(listOf(TimeValue.time(5, ZoneOffset.UTC), TimeValue.time(6, ZoneOffset.ofHours(2))));
        values.add(listOf(LocalDateTimeValue.localDateTime(1, 0), LocalDateTimeValue.localDateTime(2, 3)));
        values.add(listOf(
                DateTimeValue.datetime(1, 0, ZoneId.of("Asia/Tokyo")), DateTimeValue.datetime(2, 0, ZoneOffset.UTC)));
        values.add(listOf(DurationValue.duration(1, 0, 0, 0), DurationValue.duration(0, 0, -1, 0)));
        values.add(listOf(Values.uuidValue(1, 2), Values.uuidValue(3, 4)));
        return values;
    }

    private static List<VectorValue> vectors() {
        // Every coordinate type is covered, including both float16 formats and a 4096-dimension
        // float64 vector of zeros.
        return List.of(
                Values.int8Vector(new byte[] {1, -1}),
                Values.int16Vector(new short[] {300, -300, 1}),
                Values.int32Vector(new int[] {1 << 20}),
                Values.int64Vector(new long[] {Long.MAX_VALUE, 0}),
                Values.uncheckedFloat16Vector(Float16Format.FLOAT16, new short[] {0x3c00}),
                Values.uncheckedFloat16Vector(Float16Format.BFLOAT16, new short[] {0x3f80, 0}),
                Values.uncheckedFloat32Vector(new float[] {0.25f, 1e-3f}),
                Values.uncheckedFloat64Vector(new double[4096]));
    }

    private static Value listOf(Value... elements) {
        // The builder is sized to the element count. toStorableArray turns the list into an array
        // value of the elements' type.
        ListValueBuilder builder = ListValueBuilder.newListBuilder(elements.length);
        for (Value element : elements) {
            builder.add(element);
        }
        return builder.build().toStorableArray();
    }
}
