/*
 * Encodes property values into a compact tagged byte layout and decodes them back, acting as a
 * ValueWriter that Value.writeTo drives one value at a time. Each value starts with a header byte.
 * Its low nibble holds a type code, or the marker 15 followed by a full type byte. Its high nibble
 * holds flags for special values: arrays, and pointers to values kept outside the record in a
 * big-value store or a vector store. A writer instance is stateful: prepare binds a BlockWriter
 * and clears per-value state, then the write methods append bytes while tracking array element
 * counts and a shared bit buffer for packed integer arrays. The static read methods parse a header
 * with readTypeBits and dispatch to scalar, array or pointer decoding, and pointers become lazy
 * ReadPointerValue objects; two nested estimators replay the same writer callbacks to bound the
 * encoded size without producing bytes.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.ArrayUtils;
import org.neo4j.common.EntityType;
import org.neo4j.graphdb.Vector;
import org.neo4j.hashing.HashFunction;
import org.neo4j.internal.helpers.TimeUtil;
import org.neo4j.internal.schema.constraints.SchemaValueType;
import org.neo4j.internal.schema.constraints.TypeRepresentation;
import org.neo4j.internal.schema.constraints.VectorArrayType;
import org.neo4j.internal.schema.constraints.VectorType;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.EmptyMemoryTracker;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.string.UTF8;
import org.neo4j.util.Preconditions;
import org.neo4j.util.VisibleForTesting;
import org.neo4j.values.ValueMapper;
import org.neo4j.values.storable.CoordinateReferenceSystem;
import org.neo4j.values.storable.DateValue;
import org.neo4j.values.storable.Float16Format;
import org.neo4j.values.storable.LocalTimeValue;
import org.neo4j.values.storable.TimeValue;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.ValueCategory;
import org.neo4j.values.storable.ValueRepresentation;
import org.neo4j.values.storable.ValueWriter;
import org.neo4j.values.storable.Values;
import org.neo4j.values.storable.VectorValue;
import org.neo4j.values.utils.TemporalValueWriterAdapter;
import org.neo4j.values.virtual.ListValueBuilder;

/**
 * One instance is reused across many values, so callers must call prepare before each top-level
 * value: isArray and arrayExternalType are cleared only there. After an array has been written,
 * any further write before the next prepare is still treated as an element, and with the count
 * already at zero it fails with IndexOutOfBoundsException. The owner id and type are never written
 * into the bytes; they are only copied into pointer values built by the create methods.
 */
public class PropertyValueFormat extends TemporalValueWriterAdapter<RuntimeException> implements InternalTypesValueWriter {
    /**
     * Codes 0 to 14 fit in the header's low nibble and take a one-byte header. Codes from 16
     * upward need the reserved marker plus a second byte. All of these numbers are part of the
     * stored format and are compared directly on read, so renumbering one would misread existing
     * data.
     */
    private static final byte EXTERNAL_TYPE_BOOL = 0;
    private static final byte EXTERNAL_TYPE_BYTE = 1;
    private static final byte EXTERNAL_TYPE_SHORT = 2;
    private static final byte EXTERNAL_TYPE_INT = 3;
    private static final byte EXTERNAL_TYPE_LONG = 4;
    private static final byte EXTERNAL_TYPE_FLOAT = 5;
    private static final byte EXTERNAL_TYPE_DOUBLE = 6;
    private static final byte EXTERNAL_TYPE_STRING = 7;
    private static final byte EXTERNAL_TYPE_CHAR = 8;
    private static final byte EXTERNAL_TYPE_ZONED_DATE_TIME = 9;
    private static final byte EXTERNAL_TYPE_LOCAL_DATE_TIME = 10;
    private static final byte EXTERNAL_TYPE_DATE = 11;
    private static final byte EXTERNAL_TYPE_ZONED_TIME = 12;
    private static final byte EXTERNAL_TYPE_LOCAL_TIME = 13;
    private static final byte EXTERNAL_TYPE_DURATION = 14;
    // Note: when limited to four bits only 15 types are possible
    @VisibleForTesting
    static final byte EXTERNAL_TYPE_RESERVED = 15; // used to indicate that type is stored in second byte
    /**
     * When written through writeOneOrTwoByteHeader, any code of 16 or more becomes the byte 15
     * (plus flags) followed by the code itself. For example, EXTERNAL_TYPE_NULL with no flags is
     * written as 0x0F then 0x11.
     */
    private static final byte EXTERNAL_TYPE_POINT = 16;
    private static final byte EXTERNAL_TYPE_NULL = 17;
    private static final byte EXTERNAL_TYPE_INT8_VECTOR = 18;
    private static final byte EXTERNAL_TYPE_INT16_VECTOR = 19;
    private static final byte EXTERNAL_TYPE_INT32_VECTOR = 20;
    private static final byte EXTERNAL_TYPE_INT64_VECTOR = 21;
    private static final byte EXTERNAL_TYPE_FLOAT32_VECTOR = 22;
    private static final byte EXTERNAL_TYPE_FLOAT64_VECTOR = 23;
    private static final byte EXTERNAL_TYPE_UUID = 24;
    static final byte EXTERNAL_TYPE_VECTOR_ARRAY = 25;
    private static final byte EXTERNAL_TYPE_FLOAT16_VECTOR = 26;
    private static final byte EXTERNAL_TYPE_BFLOAT16_VECTOR = 27;

    /**
     * These flags live in the header's high nibble. SPECIAL_TYPE (0x80) marks an array or a
     * pointer, and POINTER (0x20) and ARRAY (0x10) are only read when it is set. A pointer to an
     * array sets all three, giving 0xB0. readTypeBits moves the nibble up to bits 12 to 15 of the
     * expanded int, and internalTypeBits moves it back down.
     */
    private static final short SPECIAL_TYPE = 1 << 7; // 128
    private static final short SPECIAL_TYPE_POINTER = 1 << 5; // 32
    private static final short SPECIAL_TYPE_ARRAY = 1 << 4; // 16
    public static final String POINTER_VALUE_TYPE = "Pointer";
    /**
     * These are bit flags combined into the constructor's flags argument. Passing 3 turns on both
     * standalone mode and raw UTF-8 strings, and passing 0 turns on neither.
     */
    public static final int FORMAT_FLAG_STANDALONE = 1;
    public static final int FORMAT_FLAG_SKIP_SHORT_STRING_ENCODING = 1 << 1;

    /**
     * A bit buffer shared by all packed short, int and long elements of one array. beginArray
     * resets it and endArray flushes it to the writer. Point and duration writes also reset it
     * because their codec uses it too.
     */
    private final Bits bits;
    private final long ownerId;
    private final EntityType ownerType;
    private final GraphUpdates.VersionCustomizations versionCustomizations;
    private final boolean standaloneMode;
    private final boolean skipShortStringEncoding;
    /**
     * This stays null until prepare is called, and every write method dereferences it.
     */
    private BlockWriter writer;
    /**
     * This counts down once per top-level element while inside an array and is -1 outside one.
     * endArray requires it to be exactly 0, and beginWriteProperty throws once it would go below
     * 0.
     */
    private int currentArrayElementsLeft = -1;
    /**
     * This is the depth of open beginWriteProperty calls. Only a write at depth 0 is checked
     * against the array's element type and counted, so a write made while another is still open
     * does not use up an element.
     */
    private int nestedPropertyCount;
    /**
     * A scratch buffer handed to PropertyCodec.writeString on every string write. It is reused
     * across calls instead of being allocated per string.
     */
    private final byte[] shortStringScratch = new byte[63];
    private final WorstCaseSizeEstimator worstCaseSizeEstimator;
    private final BestCaseSizeEstimator bestCaseSizeEstimator;

    /**
     * These hold the shape of the last value written since prepare. For an array, externalType
     * ends up as the type of the last element written, or the array's element type if the array
     * was empty.
     */
    boolean isArray;
    byte externalType = -1;
    byte arrayExternalType = -1;

    /**
     * With flags 0, the writer is not in standalone mode and short-string encoding stays on.
     */
    public PropertyValueFormat(
            long ownerId, EntityType ownerType, GraphUpdates.VersionCustomizations versionCustomizations) {
        this(ownerId, ownerType, versionCustomizations, 0);
    }

    public PropertyValueFormat(
            long ownerId, EntityType ownerType, GraphUpdates.VersionCustomizations versionCustomizations, int flags) {
        this.ownerId = ownerId;
        this.ownerType = ownerType;
        this.versionCustomizations = versionCustomizations;
        // Each mode is derived from one bit of flags. For example, flags = 2 gives standaloneMode
        // false and skipShortStringEncoding true.
        this.standaloneMode = (flags & FORMAT_FLAG_STANDALONE) != 0;
        this.skipShortStringEncoding = (flags & FORMAT_FLAG_SKIP_SHORT_STRING_ENCODING) != 0;
        this.bits = new Bits();
        // The estimators get the same mode flags, so the vector header size and the short-string
        // packing they assume match what this writer emits.
        this.worstCaseSizeEstimator = new WorstCaseSizeEstimator(standaloneMode);
        this.bestCaseSizeEstimator = new BestCaseSizeEstimator(standaloneMode, skipShortStringEncoding);
    }

    /**
     * Standalone instances have no owner (-1 and null). In standalone mode vectors carry their own
     * type header and dimension count, which readStandalone expects.
     */
    public static PropertyValueFormat standaloneFormat(GraphUpdates.VersionCustomizations versionCustomizations) {
        return new PropertyValueFormat(-1, null, versionCustomizations, FORMAT_FLAG_STANDALONE);
    }

    /**
     * This returns -1 when nothing has been written since prepare. After an array it reports the
     * element type, not an array marker.
     */
    public byte lastExternalType() {
        return externalType;
    }

    public boolean lastWasArray() {
        return isArray;
    }

    /**
     * This reads externalType, so after a beginArray of vectors it reports the last element's
     * vector type. After writeVectorPointerArray it holds EXTERNAL_TYPE_VECTOR_ARRAY, for which
     * isAnyVectorType is false.
     */
    public boolean lastWasVector() {
        return isAnyVectorType(externalType);
    }

    /**
     * The value is replayed into a separate estimator, so this never touches the writer or the
     * per-value state and may be called before prepare. The reset first keeps sizes from earlier
     * calls from adding up.
     */
    public long worstCaseSize(Value v) {
        worstCaseSizeEstimator.reset();
        v.writeTo(worstCaseSizeEstimator);
        return worstCaseSizeEstimator.size;
    }

    /**
     * This is the lower-bound counterpart of worstCaseSize and works the same way, through its own
     * reusable estimator that is reset on each call.
     */
    long bestCaseSize(Value v) {
        bestCaseSizeEstimator.reset();
        v.writeTo(bestCaseSizeEstimator);
        return bestCaseSizeEstimator.size;
    }

    /**
     * This is decided by value category, not by size. It has to stay in step with readSingleValue,
     * which throws when it meets a vector in inlined data.
     */
    boolean neverInline(Value v) {
        return v.valueGroup().category() == ValueCategory.VECTOR;
    }

    /**
     * This binds the output and clears the per-value state. It leaves currentArrayElementsLeft and
     * the bit buffer alone because beginArray sets both before they are used.
     */
    public void prepare(BlockWriter writer) {
        this.writer = writer;
        isArray = false;
        externalType = -1;
        arrayExternalType = -1;
        nestedPropertyCount = 0;
    }

    /**
     * This keeps the low 8 bits of the expanded type bits. For example, 0x9003 gives 3
     * (EXTERNAL_TYPE_INT).
     */
    static byte externalType(int expandedTypeBits) {
        return (byte) (expandedTypeBits & 0xFF);
    }

    /**
     * Null has a header and no payload. Since 17 is above 15, this emits two bytes, 0x0F then
     * 0x11. readSingleValue turns them into NO_VALUE, and isNoValue detects them without consuming
     * anything.
     */
    public void writeNull() throws IllegalArgumentException {
        beginWriteProperty(EXTERNAL_TYPE_NULL);
        writeOneOrTwoByteHeader(writer, EXTERNAL_TYPE_NULL, 0);
        endWriteProperty();
    }

    /**
     * Only the outermost write is checked against an open array. For example, beginArray(2, INT)
     * followed by three writeInteger(int) calls counts down 2 to 1 to 0, and the third call takes
     * it to -1 and throws. Writing a long into an int array throws UnsupportedOperationException
     * instead. externalType is updated even for nested writes.
     */
    protected void beginWriteProperty(byte externalType) {
        if (nestedPropertyCount++ == 0) {
            if (isArray) {
                if (arrayTypeMatches(externalType)) {
                    if (--currentArrayElementsLeft < 0) {
                        throw new IndexOutOfBoundsException("Too many elements in array");
                    }
                } else {
                    throw new UnsupportedOperationException(
                            "Array type mismatch. Got " + externalType + " want " + this.externalType);
                }
            }
        }
        this.externalType = externalType;
    }

    /**
     * An array of vectors accepts any mix of single-vector element types, such as int8 and float32
     * in the same array. Every other array needs an exact code match.
     */
    private boolean arrayTypeMatches(byte externalType) {
        return this.arrayExternalType == externalType
                || (this.arrayExternalType == EXTERNAL_TYPE_VECTOR_ARRAY && isAnyVectorType(externalType));
    }

    /**
     * This covers only the eight single-vector codes. EXTERNAL_TYPE_VECTOR_ARRAY is not among
     * them.
     */
    public static boolean isAnyVectorType(byte externalType) {
        return externalType == EXTERNAL_TYPE_INT8_VECTOR
                || externalType == EXTERNAL_TYPE_INT16_VECTOR
                || externalType == EXTERNAL_TYPE_INT32_VECTOR
                || externalType == EXTERNAL_TYPE_INT64_VECTOR
                || externalType == EXTERNAL_TYPE_FLOAT16_VECTOR
                || externalType == EXTERNAL_TYPE_BFLOAT16_VECTOR
                || externalType == EXTERNAL_TYPE_FLOAT32_VECTOR
                || externalType == EXTERNAL_TYPE_FLOAT64_VECTOR;
    }

    /**
     * The assertion catches an end call with no matching begin.
     */
    private void endWriteProperty() {
        nestedPropertyCount--;
        assert nestedPropertyCount >= 0;
    }

    /**
     * This writes a header with SPECIAL and ARRAY set, then the length as a typed int, which
     * readArray insists on. For an int array the first byte is 0x93, followed by the length.
     * Nothing here or in endArray clears isArray afterwards, so only prepare ends array mode.
     */
    public void beginArray(int size, ValueWriter.ArrayType arrayType) {
        // Arrays of arrays are not supported
        assert !isArray;

        arrayExternalType = getExternalType(arrayType);
        externalType = arrayExternalType;
        isArray = true;
        currentArrayElementsLeft = size;

        bits.reset();
        writeOneOrTwoByteHeader(writer, externalType, SPECIAL_TYPE | SPECIAL_TYPE_ARRAY);
        PropertyCodec.writeTypedInteger(EXTERNAL_TYPE_INT, size, writer);
    }

    /**
     * The flags go into the first byte in both cases, so readTypeBits always finds them in the
     * high nibble. For example, type 3 with array flags gives the single byte 0x93. Type 25 with
     * pointer flags gives 0xAF then 0x19. The reserved code itself can never be a type, because it
     * is the marker that announces a second byte.
     */
    static void writeOneOrTwoByteHeader(BlockWriter writer, byte externalType, int additionalFirstHeaderByteFlags) {
        assert externalType != EXTERNAL_TYPE_RESERVED;
        if ((externalType & 0xFF) < EXTERNAL_TYPE_RESERVED) {
            writer.put((byte) (externalType | additionalFirstHeaderByteFlags));
        } else {
            writer.put((byte) (EXTERNAL_TYPE_RESERVED | additionalFirstHeaderByteFlags));
            writer.put(externalType);
        }
    }

    /**
     * Flushing writes out any partially filled bit buffer left by packed short, int or long
     * elements. Writing fewer elements than declared throws IllegalStateException here, while
     * writing too many already threw in beginWriteProperty.
     */
    public void endArray() {
        assert isArray;
        if (currentArrayElementsLeft != 0) {
            throw new IllegalStateException("Did not fill array with data");
        }

        bits.flush(writer);
        currentArrayElementsLeft = -1;
    }

    /**
     * The bytes are copied in bulk without per-element calls, so the count is forced to 0 to pass
     * endArray's check. readArray reads exactly length raw bytes for this type.
     */
    @Override
    public void writeByteArray(byte[] value) {
        beginArray(value.length, ValueWriter.ArrayType.BYTE);
        writer.put(value);
        currentArrayElementsLeft = 0;
        endArray();
    }

    /**
     * Floats always go through the typed codec with their own header, even inside an array.
     * readArray's generic branch reads each such element with its own readTypeBits.
     */
    @Override
    public void writeFloatingPoint(float value) {
        beginWriteProperty(EXTERNAL_TYPE_FLOAT);
        PropertyCodec.writeTypedFloat(EXTERNAL_TYPE_FLOAT, value, writer);
        endWriteProperty();
    }

    /**
     * Doubles are encoded like floats, each with its own header, including as array elements.
     */
    @Override
    public void writeFloatingPoint(double value) {
        beginWriteProperty(EXTERNAL_TYPE_DOUBLE);
        PropertyCodec.writeTypedDouble(EXTERNAL_TYPE_DOUBLE, value, writer);
        endWriteProperty();
    }

    /**
     * Each point starts on an empty bit buffer. readSingleValue likewise hands readPoint a fresh
     * Bits, so both sides stay aligned.
     */
    @Override
    public void writePoint(CoordinateReferenceSystem crs, double[] coordinate) {
        beginWriteProperty(EXTERNAL_TYPE_POINT);
        bits.reset();
        PropertyCodec.writePoint(EXTERNAL_TYPE_POINT, crs, coordinate, bits, writer);
        endWriteProperty();
    }

    /**
     * Durations reset the bit buffer for the same reason as points, and readSingleValue passes a
     * fresh Bits to readDuration.
     */
    @Override
    public void writeDuration(long months, long days, long seconds, int nanos) {
        beginWriteProperty(EXTERNAL_TYPE_DURATION);
        bits.reset();
        PropertyCodec.writeDuration(EXTERNAL_TYPE_DURATION, months, days, seconds, nanos, bits, writer);
        endWriteProperty();
    }

    /**
     * The day count since the epoch is stored as a typed long, and readSingleValue rebuilds it
     * with DateValue.epochDate.
     */
    @Override
    protected void writeDate(long epochDay) {
        beginWriteProperty(EXTERNAL_TYPE_DATE);
        assert BitStream.numberOfBytesForLong(epochDay) <= 5
                : "Largest epocDay is 365241780471 (or -365243219162)";
        PropertyCodec.writeTypedLong(EXTERNAL_TYPE_DATE, epochDay, writer);
        endWriteProperty();
    }

    /**
     * The nanosecond of the day is stored as a typed long, and readSingleValue rebuilds it with
     * LocalTimeValue.localTime.
     */
    @Override
    protected void writeLocalTime(long nanoOfDay) {
        beginWriteProperty(EXTERNAL_TYPE_LOCAL_TIME);
        assert BitStream.numberOfBytesForLong(nanoOfDay) <= 6 : "Largest nanoOfDay is 86399999999999";
        PropertyCodec.writeTypedLong(EXTERNAL_TYPE_LOCAL_TIME, nanoOfDay, writer);
        endWriteProperty();
    }

    /**
     * Two typed values follow each other: the UTC nanos under the zoned-time code, then the offset
     * under its own int header. readZonedTime reads them in the same order and checks for that
     * second header.
     */
    @Override
    protected void writeTime(long nanosOfDayUTC, int offsetSeconds) {
        beginWriteProperty(EXTERNAL_TYPE_ZONED_TIME);
        assert BitStream.numberOfBytesForLong(offsetSeconds) <= 3 : "Largest possible offset is ±18h (±64800s)";
        PropertyCodec.writeTypedLong(EXTERNAL_TYPE_ZONED_TIME, nanosOfDayUTC, writer);
        PropertyCodec.writeTypedInteger(EXTERNAL_TYPE_INT, offsetSeconds, writer);
        endWriteProperty();
    }

    /**
     * The 4 bytes are a two-byte type header (every vector code is 16 or more) plus the two-byte
     * dimension count written by maybeWriteVectorTypeHeader.
     */
    private static int vectorHeaderSize(boolean standaloneMode) {
        return standaloneMode // type header and dimensions are only written in standalone mode
                ? 4
                : 0;
    }

    /**
     * This reads this.externalType, so it must run right after beginWriteProperty has set it.
     * Dimensions are stored minus one: 4096 is stored as 4095 and 1 as 0. Readers mask the short
     * with 0xFFFF and add 1 back.
     */
    private void maybeWriteVectorTypeHeader(int dimensions) {
        if (standaloneMode) {
            writeOneOrTwoByteHeader(writer, externalType, 0);
            writer.putShort((short) (dimensions - 1)); // a stored value of `0` means dimension `1`
        }
    }

    /**
     * Validation runs before beginWriteProperty, so a rejected vector neither uses up an array
     * element nor changes externalType. Outside standalone mode only the raw coordinates are
     * written, and the type and dimensions travel in the vector pointer's metadata instead.
     */
    @Override
    public void writeInt8Vector(byte[] values) throws RuntimeException {
        validateVectorDimensions(values.length);
        beginWriteProperty(EXTERNAL_TYPE_INT8_VECTOR);
        maybeWriteVectorTypeHeader(values.length);
        writer.put(values);
        endWriteProperty();
    }

    /**
     * The dimension count comes from the caller, taken either from pointer metadata or from a
     * standalone header. If the reader's handleException returns, the result is NO_VALUE and the
     * coordinates are left unread.
     */
    private static Value readInt8Vector(BlockReader reader, int dimensions) {
        if (!validateVectorDimensions(dimensions, reader)) return Values.NO_VALUE;
        byte[] coordinates = new byte[dimensions];
        reader.get(coordinates);
        return Values.int8Vector(coordinates);
    }

    /**
     * Each coordinate takes two bytes via putShort, so the payload is 2 × dimensions bytes, for
     * example 256 bytes for 128 dimensions.
     */
    @Override
    public void writeInt16Vector(short[] values) throws RuntimeException {
        validateVectorDimensions(values.length);
        beginWriteProperty(EXTERNAL_TYPE_INT16_VECTOR);
        maybeWriteVectorTypeHeader(values.length);
        for (short s : values) {
            writer.putShort(s);
        }
        endWriteProperty();
    }

    /**
     * This is the mirror of writeInt16Vector and reads exactly dimensions shorts.
     */
    private static Value readInt16Vector(BlockReader reader, int dimensions) {
        if (!validateVectorDimensions(dimensions, reader)) return Values.NO_VALUE;
        short[] coordinates = new short[dimensions];
        for (int i = 0; i < dimensions; i++) {
            coordinates[i] = reader.getShort();
        }
        return Values.int16Vector(coordinates);
    }

    /**
     * Each coordinate takes four bytes, for example 512 bytes for 128 dimensions.
     */
    @Override
    public void writeInt32Vector(int[] values) throws RuntimeException {
        validateVectorDimensions(values.length);
        beginWriteProperty(EXTERNAL_TYPE_INT32_VECTOR);
        maybeWriteVectorTypeHeader(values.length);
        for (int i : values) {
            writer.putInt(i);
        }
        endWriteProperty();
    }

    /**
     * This is the mirror of writeInt32Vector.
     */
    private static Value readInt32Vector(BlockReader reader, int dimensions) {
        if (!validateVectorDimensions(dimensions, reader)) return Values.NO_VALUE;
        int[] coordinates = new int[dimensions];
        for (int i = 0; i < dimensions; i++) {
            coordinates[i] = reader.getInt();
        }
        return Values.int32Vector(coordinates);
    }

    /**
     * Each coordinate takes eight bytes, for example 1024 bytes for 128 dimensions.
     */
    @Override
    public void writeInt64Vector(long[] values) throws RuntimeException {
        validateVectorDimensions(values.length);
        beginWriteProperty(EXTERNAL_TYPE_INT64_VECTOR);
        maybeWriteVectorTypeHeader(values.length);
        for (long l : values) {
            writer.putLong(l);
        }
        endWriteProperty();
    }

    /**
     * This is the mirror of writeInt64Vector.
     */
    private static Value readInt64Vector(BlockReader reader, int dimensions) {
        if (!validateVectorDimensions(dimensions, reader)) return Values.NO_VALUE;
        long[] coordinates = new long[dimensions];
        for (int i = 0; i < dimensions; i++) {
            coordinates[i] = reader.getLong();
        }
        return Values.int64Vector(coordinates);
    }

    /**
     * The version gate runs before anything is written or counted. FLOAT16 and BFLOAT16 share an
     * identical 16-bit payload; only the external type code tells them apart, and coordinateType
     * maps it back on read.
     */
    @Override
    public void writeFloat16Vector(Float16Format format, short[] values) throws RuntimeException {
        if (!versionCustomizations.supportsFloat16VectorValueType()) {
            throw new UnsupportedOperationException(
                    "Cannot write %s value type in current version. Required version for operation is %s."
                            .formatted(
                                    "Float16Vector",
                                    KernelVersion.VERSION_FLOAT16_VECTOR_VALUE_INTRODUCED));
        }
        validateVectorDimensions(values.length);
        byte externalType =
                switch (format) {
                    case FLOAT16 -> EXTERNAL_TYPE_FLOAT16_VECTOR;
                    case BFLOAT16 -> EXTERNAL_TYPE_BFLOAT16_VECTOR;
                };
        beginWriteProperty(externalType);
        maybeWriteVectorTypeHeader(values.length);
        for (var v : values) {
            writer.putShort(v);
        }
        endWriteProperty();
    }

    /**
     * Floats are stored as their IEEE bit patterns. Float.floatToIntBits maps every NaN to one
     * canonical pattern, so distinct NaN payloads do not survive a round trip.
     */
    @Override
    public void writeFloat32Vector(float[] values) throws RuntimeException {
        validateVectorDimensions(values.length);
        beginWriteProperty(EXTERNAL_TYPE_FLOAT32_VECTOR);
        maybeWriteVectorTypeHeader(values.length);
        for (float f : values) {
            writer.putInt(Float.floatToIntBits(f));
        }
        endWriteProperty();
    }

    /**
     * The caller picks the format from the external type, because the stored shorts alone cannot
     * tell FLOAT16 from BFLOAT16.
     */
    private static Value readFloat16Vector(BlockReader reader, int dimensions, Float16Format format) {
        if (!validateVectorDimensions(dimensions, reader)) return Values.NO_VALUE;
        var coordinates = new short[dimensions];
        for (int i = 0; i < dimensions; i++) {
            coordinates[i] = reader.getShort();
        }
        return Values.uncheckedFloat16Vector(format, coordinates);
    }

    /**
     * intBitsToFloat reverses the floatToIntBits encoding used by writeFloat32Vector.
     */
    private static Value readFloat32Vector(BlockReader reader, int dimensions) {
        if (!validateVectorDimensions(dimensions, reader)) return Values.NO_VALUE;
        float[] coordinates = new float[dimensions];
        for (int i = 0; i < dimensions; i++) {
            coordinates[i] = Float.intBitsToFloat(reader.getInt());
        }
        return Values.uncheckedFloat32Vector(coordinates);
    }

    /**
     * Doubles are stored as their IEEE bit patterns, and Double.doubleToLongBits also collapses
     * all NaNs to one canonical pattern.
     */
    @Override
    public void writeFloat64Vector(double[] values) throws RuntimeException {
        validateVectorDimensions(values.length);
        beginWriteProperty(EXTERNAL_TYPE_FLOAT64_VECTOR);
        maybeWriteVectorTypeHeader(values.length);
        for (double d : values) {
            writer.putLong(Double.doubleToLongBits(d));
        }
        endWriteProperty();
    }

    /**
     * longBitsToDouble reverses the doubleToLongBits encoding used by writeFloat64Vector.
     */
    private static Value readFloat64Vector(BlockReader reader, int dimensions) {
        if (!validateVectorDimensions(dimensions, reader)) return Values.NO_VALUE;
        double[] coordinates = new double[dimensions];
        for (int i = 0; i < dimensions; i++) {
            coordinates[i] = Double.longBitsToDouble(reader.getLong());
        }
        return Values.uncheckedFloat64Vector(coordinates);
    }

    /**
     * This is the read-side check. Errors are reported through the reader rather than thrown here,
     * and false tells the caller to yield NO_VALUE. For example, a stored short of 0xFFFF decodes
     * to 65536 dimensions and is rejected.
     */
    static boolean validateVectorDimensions(int dimensions, BlockReader reader) {
        if (dimensions < 1 || dimensions > 4096) {
            reader.handleException("Invalid vector dimensions: " + dimensions);
            return false;
        }
        return true;
    }

    /**
     * This is the write-side check, which throws. For example, an empty array (0 dimensions) or
     * one with 4097 coordinates is refused before any byte is written.
     */
    private static void validateVectorDimensions(int dimensions) {
        if (dimensions < 1 || dimensions > 4096) {
            throw new IllegalArgumentException("Invalid vector dimensions: " + dimensions);
        }
    }

    /**
     * The offset was written as a separate typed int, so its header is read and its internal bits
     * passed on. Only the UTC nanos share the zoned-time header already read by the caller.
     */
    private static TimeValue readZonedTime(BlockReader reader, byte typeBits) {
        long nanosOfDayUTC = PropertyCodec.readTypedLong(typeBits, reader);
        int offsetSeconds = PropertyCodec.readTypedInteger(internalTypeBits(readTypeBits(reader)), reader);
        return TimeValue.time(nanosOfDayUTC, TimeUtil.zoneOffsetOfTotalSeconds(offsetSeconds));
    }

    /**
     * This consumes one byte, or two when the low nibble is the reserved marker. For example, 0x93
     * gives 0x9003, and 0xAF followed by 0x19 gives 0xA019. Masking the second byte with 0xFF
     * keeps codes above 127 from turning negative.
     */
    static int readTypeBits(BlockReader reader) {
        byte firstByte = reader.get();
        int firstByteExternalType = firstByte & 0xF;
        int internalTypeBits = (firstByte & 0xF0) << 8;
        int externalTypeBits = firstByteExternalType == EXTERNAL_TYPE_RESERVED
                ? (((int) reader.get()) & 0xFF) // Only view this byte as non-negative
                : firstByte & 0xF;
        return internalTypeBits | externalTypeBits;
    }

    /**
     * Seconds and nanos are handed to the codec together, and readLocalDateTime decodes them from
     * the internal bits and the following bytes.
     */
    @Override
    protected void writeLocalDateTime(long epochSeconds, int nano) {
        beginWriteProperty(EXTERNAL_TYPE_LOCAL_DATE_TIME);
        PropertyCodec.writeLocalDateTime(EXTERNAL_TYPE_LOCAL_DATE_TIME, epochSeconds, nano, writer);
        endWriteProperty();
    }

    // Date time with a defined offset
    @Override
    protected void writeDateTime(long epochSecondUTC, int nano, int offsetSeconds) {
        // This shares EXTERNAL_TYPE_ZONED_DATE_TIME with the named-zone overload below, so
        // PropertyCodec must tell offset and zone name apart within the bytes it writes.
        beginWriteProperty(EXTERNAL_TYPE_ZONED_DATE_TIME);
        PropertyCodec.writeDateTime(EXTERNAL_TYPE_ZONED_DATE_TIME, epochSecondUTC, nano, offsetSeconds, writer);
        endWriteProperty();
    }

    // Date time with a named timezone
    @Override
    protected void writeDateTime(long epochSecondUTC, int nano, String zoneName) {
        // This writes the same external type as the offset overload; only the codec's encoding of
        // the zone name differs.
        beginWriteProperty(EXTERNAL_TYPE_ZONED_DATE_TIME);
        PropertyCodec.writeDateTime(EXTERNAL_TYPE_ZONED_DATE_TIME, epochSecondUTC, nano, zoneName, writer);
        endWriteProperty();
    }

    /**
     * readSingleValue rebuilds a boolean from the header's internal bits alone and reads no
     * payload byte.
     */
    @Override
    public void writeBoolean(boolean value) throws RuntimeException {
        beginWriteProperty(EXTERNAL_TYPE_BOOL);
        PropertyCodec.writeTypedBoolean(EXTERNAL_TYPE_BOOL, value, writer);
        endWriteProperty();
    }

    /**
     * As a scalar this writes a bare one-byte header (type 1, no flags) and then the value, two
     * bytes in all. Inside an array only the raw byte is written, because readArray reads byte
     * arrays in bulk.
     */
    @Override
    public void writeInteger(byte value) throws RuntimeException {
        beginWriteProperty(EXTERNAL_TYPE_BYTE);
        if (!isArray) {
            writer.put(EXTERNAL_TYPE_BYTE);
        }
        writer.put(value);
        endWriteProperty();
    }

    /**
     * Array elements are bit-packed into the shared buffer, which is flushed once by endArray.
     * readArray unpacks them with a fresh Bits in the same order.
     */
    @Override
    public void writeInteger(short value) throws RuntimeException {
        beginWriteProperty(EXTERNAL_TYPE_SHORT);
        if (isArray) {
            BitStream.writeShort(value, bits, writer);
        } else {
            PropertyCodec.writeTypedShort(EXTERNAL_TYPE_SHORT, value, writer);
        }
        endWriteProperty();
    }

    /**
     * Array elements share the bit buffer exactly as shorts do, while a scalar gets its own typed
     * header.
     */
    @Override
    public void writeInteger(int value) {
        beginWriteProperty(EXTERNAL_TYPE_INT);
        if (isArray) {
            BitStream.writeInteger(value, bits, writer);
        } else {
            PropertyCodec.writeTypedInteger(EXTERNAL_TYPE_INT, value, writer);
        }
        endWriteProperty();
    }

    /**
     * This follows the same split as the int variant: packed through BitStream inside arrays,
     * typed with a header otherwise.
     */
    @Override
    public void writeInteger(long value) {
        beginWriteProperty(EXTERNAL_TYPE_LONG);
        if (isArray) {
            BitStream.writeLong(value, bits, writer);
        } else {
            PropertyCodec.writeTypedLong(EXTERNAL_TYPE_LONG, value, writer);
        }
        endWriteProperty();
    }

    @Override
    public void writeString(String value) {
        encodeString(value);
    }

    @Override
    public void writeUTF8(byte[] utf8, int offset, int length) throws RuntimeException {
        encodeString(utf8, offset, length);
    }

    /**
     * With skipShortStringEncoding the raw UTF-8 form is always written. Otherwise PropertyCodec
     * may choose a packed short-string form, using the shared scratch buffer. readString is told
     * whether the data is inlined.
     */
    protected void encodeString(String value) {
        beginWriteProperty(EXTERNAL_TYPE_STRING);
        if (skipShortStringEncoding) {
            byte[] bytes = UTF8.encode(value);
            PropertyCodec.writeUtf8String(EXTERNAL_TYPE_STRING, bytes, 0, bytes.length, writer);
        } else {
            PropertyCodec.writeString(EXTERNAL_TYPE_STRING, value, shortStringScratch, writer);
        }

        endWriteProperty();
    }

    /**
     * This is the byte-level twin of the String overload, taking the caller's UTF-8 slice without
     * re-encoding it.
     */
    protected void encodeString(byte[] utf8, int offset, int length) {
        beginWriteProperty(EXTERNAL_TYPE_STRING);
        if (skipShortStringEncoding) {
            PropertyCodec.writeUtf8String(EXTERNAL_TYPE_STRING, utf8, offset, length, writer);
        } else {
            PropertyCodec.writeString(EXTERNAL_TYPE_STRING, utf8, offset, length, shortStringScratch, writer);
        }
        endWriteProperty();
    }

    /**
     * This skips beginWriteProperty, so it neither counts as an array element nor changes
     * externalType. The type and array flag written are the caller's, not this instance's state.
     */
    @Override
    public void writePointer(byte externalType, boolean isArray, long pointer, byte... metadata) {
        writePointer(externalType, isArray, pointer, writer, metadata);
    }

    /**
     * The layout is a header with SPECIAL and POINTER set (plus ARRAY for arrays) carrying the
     * pointed-to type, then any metadata, then the pointer as a typed long. readPointer parses
     * these in the same order. For example, a pointer to an int array starts 0xB3.
     */
    private static void writePointer(
            byte externalType, boolean isArray, long pointer, BlockWriter writer, byte... metadata) {
        int additionalFirstHeaderByteFlags = SPECIAL_TYPE | SPECIAL_TYPE_POINTER;
        if (isArray) {
            additionalFirstHeaderByteFlags |= SPECIAL_TYPE_ARRAY;
        }
        writeOneOrTwoByteHeader(writer, externalType, additionalFirstHeaderByteFlags);
        if (metadata != null && metadata.length > 0) {
            writer.put(metadata);
        }
        PropertyCodec.writeTypedLong(EXTERNAL_TYPE_LONG, pointer, writer);
    }

    /**
     * The metadata is the two-byte dimension count minus one, which VectorReadPointerValue.from
     * reads before the pointer.
     */
    public void writeVectorPointer(byte externalType, int dimensions, long id) {
        if (!isAnyVectorType(externalType)) {
            throw new IllegalArgumentException("Not a vector type: " + externalType);
        }
        writePointer(
                externalType,
                false, // Vectors do not support arrays
                id,
                writer,
                VectorWritePointerValue.getMetadataArray(dimensions));
    }

    /**
     * The version gate throws before anything is written.
     */
    @Override
    public void writeUUID(long msb, long lsb) throws RuntimeException {
        if (!versionCustomizations.supportsUUIDValueType()) {
            throw new UnsupportedOperationException("Cannot write %s value type in current version. Required version for operation is %s."
                    .formatted("UUID", KernelVersion.VERSION_UUID_VALUE_INTRODUCED));
        }
        beginWriteProperty(EXTERNAL_TYPE_UUID);
        PropertyCodec.writeUUID(EXTERNAL_TYPE_UUID, msb, lsb, writer);
        endWriteProperty();
    }

    /**
     * The version gate comes first. The header is written without pointer flags, as plain type 25,
     * which is why isReadPointerValue also checks for this type code.
     */
    @Override
    public void writeVectorPointerArray(VectorPropertyValueRecord.VectorRecordId[] ids) {
        if (!versionCustomizations.supportsVectorArrayValueType()) {
            throw new UnsupportedOperationException("Cannot write %s value type in current version. Required version for operation is %s."
                    .formatted("VectorArray", KernelVersion.VERSION_VECTOR_ARRAY_VALUE_INTRODUCED));
        }
        beginWriteProperty(EXTERNAL_TYPE_VECTOR_ARRAY);
        PropertyCodec.writeVectorPointerArray(EXTERNAL_TYPE_VECTOR_ARRAY, ids, writer);
        endWriteProperty();
    }

    @VisibleForTesting
    BigPropertyWritePointerValue createBigPropertyPointer(long pointer) {
        return BigPropertyWritePointerValue.from(ownerId, ownerType, externalType, isArray, pointer);
    }

    @VisibleForTesting
    VectorWritePointerValue createVectorPropertyPointer(long pointer, int dimensions) {
        return VectorWritePointerValue.from(ownerId, ownerType, externalType, dimensions, pointer);
    }

    /**
     * The switch covers each store kind. A vector store supplies the dimensions from its id type,
     * while the big-value store needs none.
     */
    WritePointerValue createPointerForStore(NonInlineStorageContext.NonInlineValueStore store, long pointer) {
        return switch (store) {
            case VectorStore vectorStore -> createVectorPropertyPointer(pointer, vectorStore.idType().dimensions());
            case BigPropertyValueStore ignored -> createBigPropertyPointer(pointer);
        };
    }

    /**
     * A scalar is a one-byte header plus the two-byte char, three bytes in all, matching the
     * worst-case estimate. Inside an array only the raw char is written, and readArray reads them
     * with getChar.
     */
    @Override
    public void writeString(char value) {
        beginWriteProperty(EXTERNAL_TYPE_CHAR);
        if (!isArray) {
            writer.put(EXTERNAL_TYPE_CHAR);
        }
        writer.putChar(value);
        endWriteProperty();
    }

    /**
     * Only the 0x80 flag decides whether the other two flags mean anything.
     */
    private static boolean isSpecialType(int expandedTypeBits) {
        return (internalTypeBits(expandedTypeBits) & SPECIAL_TYPE) != 0;
    }

    /**
     * For example, 0x9003 is an array and 0xB019 is both an array and a pointer.
     */
    static boolean isArrayType(int expandedTypeBits) {
        return isSpecialType(expandedTypeBits) && (internalTypeBits(expandedTypeBits) & SPECIAL_TYPE_ARRAY) != 0;
    }

    /**
     * For example, 0xA019 is a pointer but not an array.
     */
    static boolean isPointerType(int expandedTypeBits) {
        return isSpecialType(expandedTypeBits) && (internalTypeBits(expandedTypeBits) & SPECIAL_TYPE_POINTER) != 0;
    }

    public static Value read(
            BlockReader reader,
            BigPropertyValueReader bigValueReader,
            VectorValueReaders vectorValueReaders,
            StoreCursors storeCursors,
            TrackedReusableBlockByteBuffer reusedBuffer) {
        // This reads in normal mode with no owner: inlined data cannot hold vectors, and any
        // pointer found carries owner -1.
        return read(-1, null, reader, bigValueReader, vectorValueReaders, storeCursors, reusedBuffer, false);
    }

    public static Value read(
            long ownerId,
            EntityType ownerType,
            BlockReader reader,
            BigPropertyValueReader bigValueReader,
            VectorValueReaders vectorValueReaders,
            StoreCursors storeCursors,
            TrackedReusableBlockByteBuffer reusedBuffer) {
        // This is the owner-aware entry point. The owner is only handed down to the pointer and
        // vector-array values it creates.
        return read(ownerId, ownerType, reader, bigValueReader, vectorValueReaders, storeCursors, reusedBuffer, false);
    }

    public static Value readStandalone(BlockReader reader) {
        // There are no readers or buffer, and inlined is false, so vectors are decoded from their
        // own header and dimension count. A pointer found this way gets null readers and fails its
        // checkState on first access.
        return read(-1, null, reader, null, null, null, null, true);
    }

    private static Value read(
            long ownerId,
            EntityType ownerType,
            BlockReader reader,
            BigPropertyValueReader bigValueReader,
            VectorValueReaders vectorValueReaders,
            StoreCursors storeCursors,
            TrackedReusableBlockByteBuffer reusedBuffer,
            boolean standaloneMode) {
        // Pointers are tested before arrays because a pointer to an array carries both flags and
        // must not be decoded as inline array data.
        int expandedTypeBits = readTypeBits(reader);
        if (!isSpecialType(expandedTypeBits)) {
            return readSingleValue(
                    ownerId,
                    ownerType,
                    expandedTypeBits,
                    reader,
                    !standaloneMode,
                    vectorValueReaders,
                    storeCursors);
        } else {
            if (isPointerType(expandedTypeBits)) {
                return readPointer(
                        ownerId,
                        ownerType,
                        expandedTypeBits,
                        reader,
                        bigValueReader,
                        vectorValueReaders,
                        storeCursors,
                        reusedBuffer);
            }
            if (isArrayType(expandedTypeBits)) {
                return readArray(
                        ownerId,
                        ownerType,
                        externalType(expandedTypeBits),
                        reader,
                        !standaloneMode,
                        vectorValueReaders,
                        storeCursors);
            }
            throw new IllegalArgumentException("Unknown special type");
        }
    }

    /**
     * This peeks at a value. The position is restored in finally, even when decoding throws. It
     * returns null both for non-pointer values and when decoding produces something other than a
     * pointer, such as NO_VALUE from a rejected pointer header.
     */
    public static ValidityCheckPointer getPointer(
            long ownerId,
            EntityType ownerType,
            ReadBuffer reader,
            BigPropertyValueReader bigValueReader,
            VectorValueReaders vectorValueReaders,
            StoreCursors storeCursors,
            TrackedReusableBlockByteBuffer reusedBuffer) {
        int pos = reader.position();
        try {
            if (!isReadPointerValue(reader)) {
                return null;
            }
            var pointer =
                    read(ownerId, ownerType, reader, bigValueReader, vectorValueReaders, storeCursors, reusedBuffer);
            if (!(pointer instanceof ReadPointerValue p)) {
                return null;
            }
            return p;
        } finally {
            reader.position(pos);
        }
    }

    /**
     * This resolves up to two levels. A big-property pointer whose stored value is a vector array
     * yields a VectorPointerArrayReadValue, which is itself a ReadPointerValue and is resolved
     * once more.
     */
    public static Value ensureEagerlyRead(Value value, MemoryTracker memoryTracker) {
        if (value instanceof ReadPointerValue pointer) {
            var rv = pointer.value(memoryTracker);
            if (rv instanceof ReadPointerValue readPointerValue) {
                return readPointerValue.value(memoryTracker);
            }
            return rv;
        }
        return value;
    }

    private static Value readPointer(
            long ownerId,
            EntityType ownerType,
            int pointedExpandedTypeBits,
            BlockReader reader,
            BigPropertyValueReader bigValueReader,
            VectorValueReaders vectorValueReaders,
            StoreCursors storeCursors,
            TrackedReusableBlockByteBuffer reusedBuffer) {
        Value value;
        // Vector codes get a vector pointer, which reads dimension metadata first. Every other
        // code, including EXTERNAL_TYPE_VECTOR_ARRAY, goes to the big-value store with no
        // metadata.
        byte externalType = externalType(pointedExpandedTypeBits);
        switch (externalType) {
            case EXTERNAL_TYPE_INT8_VECTOR,
                    EXTERNAL_TYPE_INT16_VECTOR,
                    EXTERNAL_TYPE_INT32_VECTOR,
                    EXTERNAL_TYPE_INT64_VECTOR,
                    EXTERNAL_TYPE_FLOAT16_VECTOR,
                    EXTERNAL_TYPE_BFLOAT16_VECTOR,
                    EXTERNAL_TYPE_FLOAT32_VECTOR,
                    EXTERNAL_TYPE_FLOAT64_VECTOR -> value = VectorReadPointerValue.from(
                    ownerId, ownerType, externalType, reader, vectorValueReaders, storeCursors);
            default -> value = BigPropertyReadPointerValue.from(
                    ownerId,
                    ownerType,
                    externalType,
                    isArrayType(pointedExpandedTypeBits),
                    reader,
                    bigValueReader,
                    vectorValueReaders,
                    storeCursors,
                    reusedBuffer);
        }
        return value;
    }

    /**
     * The pointer payload must be a plain typed long with no special flags, as writePointer emits.
     */
    private static boolean validateRawReadPointer(int expandedTypeBits, BlockReader reader) {
        if (isSpecialType(expandedTypeBits) || externalType(expandedTypeBits) != EXTERNAL_TYPE_LONG) {
            reader.handleException("Should be a pointer(long)");
            return false;
        }
        return true;
    }

    /**
     * The internal bits of the header already read are passed along because readTypedLong needs
     * them to decode the following bytes.
     */
    private static long rawReadPointer(int expandedTypeBits, BlockReader reader) {
        return PropertyCodec.readTypedLong(internalTypeBits(expandedTypeBits), reader);
    }

    @SuppressWarnings("SameParameterValue")
    static boolean valuesAreEqual(BlockReader reader, int size, BlockReader otherReader, int otherSize) {
        if (size != otherSize) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (reader.get() != otherReader.get()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This peeks without consuming. Unlike isReadPointerValue it does not count vector arrays,
     * whose header has no pointer flag.
     */
    public static boolean isPointerValue(ReadBuffer buffer) {
        int pos = buffer.position();
        try {
            return isPointerType(readTypeBits(buffer));
        } finally {
            buffer.position(pos);
        }
    }

    /**
     * This also reports EXTERNAL_TYPE_VECTOR_ARRAY as a pointer, because decoding it yields a
     * VectorPointerArrayReadValue that resolves its vectors lazily like other pointers.
     */
    public static boolean isReadPointerValue(ReadBuffer buffer) {
        int pos = buffer.position();
        try {
            int expandedTypeBits = readTypeBits(buffer);
            return isPointerType(expandedTypeBits) || (externalType(expandedTypeBits) == EXTERNAL_TYPE_VECTOR_ARRAY);
        } finally {
            buffer.position(pos);
        }
    }

    private static Value readArray(
            long ownerId,
            EntityType ownerType,
            byte externalType,
            BlockReader reader,
            boolean inlined,
            VectorValueReaders vectorValueReaders,
            StoreCursors storeCursors) {
        // The length must be a typed int, matching what beginArray writes.
        int lengthExpandedTypeBits = readTypeBits(reader);
        if (externalType(lengthExpandedTypeBits) != EXTERNAL_TYPE_INT) {
            reader.handleException("Array length should be an int");
            return Values.NO_VALUE;
        } else {
            int length = PropertyCodec.readTypedInteger(internalTypeBits(lengthExpandedTypeBits), reader);

            if (length < 0) {
                reader.handleException("Negative array length:" + length);
                return Values.NO_VALUE;
            } else {
                // Lengths up to 1000 are trusted. Above that, an unsafe reader reports the error,
                // inlined data throws, and otherwise at least length / 8 bytes must be readable.
                // For example, a length of 8000 needs 1000 readable bytes before any array is
                // allocated.
                if (length > 1000) {
                    if (reader.isUnsafe()) {
                        reader.handleException("Invalid size for array: " + length);
                        return Values.NO_VALUE;
                    }

                    if (inlined) {
                        // This is the case when the pointer has got corrupted and that made us
                        // treat an inlined array as if it were a block store array.
                        // It's a very special case where we cannot trust any of the lengths
                        // expressed in the record anymore, so the most prudent thing to do
                        // here is to throw an exception, instead of relying on canRead
                        // reasoning below.
                        throw new IllegalStateException("Unreasonable inlined array length " + length);
                    }

                    if (!reader.canRead(length / 8)) {
                        // there is no way these bytes would fit in memory
                        throw new IllegalStateException("Too long array of length:" + length);
                    }
                }
                // Byte, char and packed integer arrays carry no per-element headers, so their
                // payload is read straight off, mirroring the writer.
                if (externalType == EXTERNAL_TYPE_BYTE) {
                    byte[] data = new byte[length];
                    reader.get(data);
                    return Values.byteArray(data);
                } else if (externalType == EXTERNAL_TYPE_CHAR) {
                    char[] data = new char[length];
                    for (int i = 0; i < length; i++) {
                        data[i] = reader.getChar();
                    }
                    return Values.charArray(data);
                } else if (externalType == EXTERNAL_TYPE_SHORT) {
                    short[] data = new short[length];
                    // A fresh Bits per array mirrors the writer's reset in beginArray, so
                    // unpacking starts at the same bit boundary.
                    Bits bits = new Bits();
                    for (int i = 0; i < length; i++) {
                        data[i] = BitStream.readShort(bits, reader);
                    }
                    return Values.shortArray(data);
                } else if (externalType == EXTERNAL_TYPE_INT) {
                    int[] data = new int[length];
                    Bits bits = new Bits();
                    for (int i = 0; i < length; i++) {
                        data[i] = BitStream.readInteger(bits, reader);
                    }
                    return Values.intArray(data);
                } else if (externalType == EXTERNAL_TYPE_LONG) {
                    long[] data = new long[length];
                    Bits bits = new Bits();
                    for (int i = 0; i < length; i++) {
                        data[i] = BitStream.readLong(bits, reader);
                    }
                    return Values.longArray(data);
                } else {
                    // Each remaining element type carries its own header, so elements are decoded
                    // one by one and the list is turned into a storable array.
                    ListValueBuilder builder = ListValueBuilder.newListBuilder(length);
                    for (int i = 0; i < length; i++) {
                        int expandedTypeBits = readTypeBits(reader);
                        builder.add(readSingleValue(
                                ownerId,
                                ownerType,
                                expandedTypeBits,
                                reader,
                                inlined,
                                vectorValueReaders,
                                storeCursors));
                    }
                    return builder.build().toStorableArray();
                }
            }
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private static Value readSingleValue(
            long ownerId,
            EntityType ownerType,
            int expandedTypeBits,
            BlockReader reader,
            boolean inlined,
            VectorValueReaders vectorValueReaders,
            StoreCursors storeCursors) {
        // The external code picks the decoder, and the internal bits are passed on because several
        // codecs encode information, such as a boolean's value, in them.
        byte externalType = externalType(expandedTypeBits);
        byte internalTypeBits = internalTypeBits(expandedTypeBits);
        return switch (externalType) {
            case EXTERNAL_TYPE_BOOL -> Values.booleanValue(PropertyCodec.readTypedBoolean(internalTypeBits));
            case EXTERNAL_TYPE_BYTE -> Values.byteValue(reader.get());
            case EXTERNAL_TYPE_SHORT -> Values.shortValue(PropertyCodec.readTypedShort(internalTypeBits, reader));
            case EXTERNAL_TYPE_INT -> Values.intValue(PropertyCodec.readTypedInteger(internalTypeBits, reader));
            case EXTERNAL_TYPE_LONG -> Values.longValue(PropertyCodec.readTypedLong(internalTypeBits, reader));
            case EXTERNAL_TYPE_FLOAT -> Values.floatValue(PropertyCodec.readTypedFloat(internalTypeBits, reader));
            case EXTERNAL_TYPE_DOUBLE -> Values.doubleValue(PropertyCodec.readTypedDouble(internalTypeBits, reader));
            case EXTERNAL_TYPE_STRING -> PropertyCodec.readString(internalTypeBits, reader, inlined);
            case EXTERNAL_TYPE_CHAR -> Values.charValue(reader.getChar());
            case EXTERNAL_TYPE_ZONED_DATE_TIME -> PropertyCodec.readDateTime(internalTypeBits, reader);
            case EXTERNAL_TYPE_LOCAL_DATE_TIME -> PropertyCodec.readLocalDateTime(internalTypeBits, reader);
            case EXTERNAL_TYPE_DATE -> DateValue.epochDate(PropertyCodec.readTypedLong(internalTypeBits, reader));
            case EXTERNAL_TYPE_ZONED_TIME -> readZonedTime(reader, internalTypeBits);
            case EXTERNAL_TYPE_LOCAL_TIME -> LocalTimeValue.localTime(
                    PropertyCodec.readTypedLong(internalTypeBits, reader));
            case EXTERNAL_TYPE_DURATION -> PropertyCodec.readDuration(internalTypeBits, new Bits(), reader);
            case EXTERNAL_TYPE_POINT -> PropertyCodec.readPoint(internalTypeBits, new Bits(), reader);
            case EXTERNAL_TYPE_NULL -> Values.NO_VALUE;
            case EXTERNAL_TYPE_INT8_VECTOR,
                    EXTERNAL_TYPE_INT16_VECTOR,
                    EXTERNAL_TYPE_INT32_VECTOR,
                    EXTERNAL_TYPE_INT64_VECTOR,
                    EXTERNAL_TYPE_FLOAT16_VECTOR,
                    EXTERNAL_TYPE_BFLOAT16_VECTOR,
                    EXTERNAL_TYPE_FLOAT32_VECTOR,
                    EXTERNAL_TYPE_FLOAT64_VECTOR -> {
                // Vectors are only accepted in non-inlined data, such as a store buffer or
                // standalone data.
                if (inlined) {
                    // Vector values are not inlined in the property record
                    throw new IllegalStateException("Vector values (" + externalType + ") cannot be inlined.");
                } else {
                    // The dimension count is read as an unsigned short plus one, then the
                    // coordinates follow.
                    yield readRawVector(coordinateType(externalType), 1 + (reader.getShort() & 0xFFFF), reader);
                }
            }
            case EXTERNAL_TYPE_UUID -> PropertyCodec.readUUID(reader);
            case EXTERNAL_TYPE_VECTOR_ARRAY -> {
                // The ids are read eagerly, but the vectors themselves are fetched only when the
                // returned value is first resolved.
                var ids = PropertyCodec.readVectorPointerArray(reader);
                yield new VectorPointerArrayReadValue(
                        ids, ownerId, ownerType, vectorValueReaders, storeCursors);
            }
            // Codes outside the table, including the reserved marker, throw with both the code and
            // the full expanded bits.
            default -> throw new IllegalArgumentException(
                    "Unknown external type " + externalType + " from bits " + expandedTypeBits);
        };
    }

    /**
     * Reads a raw vector with the coordinate type and dimensions of the given id type.
     */
    static Value readRawVector(VectorStoreIdType idType, BlockReader reader) {
        return readRawVector(idType.coordinate(), idType.dimensions(), reader);
    }

    /**
     * Each branch validates the dimension count itself, so an out-of-range count yields NO_VALUE
     * rather than a partial read.
     */
    private static Value readRawVector(Vector.CoordinateType coordinateType, int dimensions, BlockReader reader) {
        return switch (coordinateType) {
            case INTEGER8 -> readInt8Vector(reader, dimensions);
            case INTEGER16 -> readInt16Vector(reader, dimensions);
            case INTEGER32 -> readInt32Vector(reader, dimensions);
            case INTEGER64 -> readInt64Vector(reader, dimensions);
            case FLOAT16 -> readFloat16Vector(reader, dimensions, Float16Format.FLOAT16);
            case BFLOAT16 -> readFloat16Vector(reader, dimensions, Float16Format.BFLOAT16);
            case FLOAT32 -> readFloat32Vector(reader, dimensions);
            case FLOAT64 -> readFloat64Vector(reader, dimensions);
        };
    }

    /**
     * This is the inverse of the writers' choice of external code. Anything else,
     * EXTERNAL_TYPE_VECTOR_ARRAY included, throws.
     */
    public static Vector.CoordinateType coordinateType(byte externalType) {
        return switch (externalType) {
            case PropertyValueFormat.EXTERNAL_TYPE_INT8_VECTOR -> Vector.CoordinateType.INTEGER8;
            case PropertyValueFormat.EXTERNAL_TYPE_INT16_VECTOR -> Vector.CoordinateType.INTEGER16;
            case PropertyValueFormat.EXTERNAL_TYPE_INT32_VECTOR -> Vector.CoordinateType.INTEGER32;
            case PropertyValueFormat.EXTERNAL_TYPE_INT64_VECTOR -> Vector.CoordinateType.INTEGER64;
            case PropertyValueFormat.EXTERNAL_TYPE_FLOAT16_VECTOR -> Vector.CoordinateType.FLOAT16;
            case PropertyValueFormat.EXTERNAL_TYPE_BFLOAT16_VECTOR -> Vector.CoordinateType.BFLOAT16;
            case PropertyValueFormat.EXTERNAL_TYPE_FLOAT32_VECTOR -> Vector.CoordinateType.FLOAT32;
            case PropertyValueFormat.EXTERNAL_TYPE_FLOAT64_VECTOR -> Vector.CoordinateType.FLOAT64;
            default -> throw new IllegalArgumentException("Unexpected external type: " + externalType);
        };
    }

    /**
     * This peeks at a value and restores the position before comparing, so the buffer is left
     * where it was.
     */
    public static boolean isNoValue(ReadBuffer buffer) {
        int initial = buffer.position();
        int expandedTypeBits = readTypeBits(buffer);
        buffer.position(initial);
        byte externalType = externalType(expandedTypeBits);
        return externalType == EXTERNAL_TYPE_NULL;
    }

    /**
     * For example, 0xA019 gives 0xA0. As a byte, values with the 0x80 flag set are negative, so
     * callers test them with masks rather than comparisons.
     */
    private static byte internalTypeBits(int expandedTypeBits) {
        return (byte) ((expandedTypeBits >> 8) & 0xF0);
    }

    /**
     * An array of vectors maps to EXTERNAL_TYPE_VECTOR_ARRAY, which arrayTypeMatches then widens
     * to accept any single-vector element.
     */
    private static byte getExternalType(ArrayType arrayType) {
        return switch (arrayType) {
            case BYTE -> EXTERNAL_TYPE_BYTE;
            case SHORT -> EXTERNAL_TYPE_SHORT;
            case INT -> EXTERNAL_TYPE_INT;
            case LONG -> EXTERNAL_TYPE_LONG;
            case FLOAT -> EXTERNAL_TYPE_FLOAT;
            case DOUBLE -> EXTERNAL_TYPE_DOUBLE;
            case BOOLEAN -> EXTERNAL_TYPE_BOOL;
            case STRING -> EXTERNAL_TYPE_STRING;
            case CHAR -> EXTERNAL_TYPE_CHAR;
            case POINT -> EXTERNAL_TYPE_POINT;
            case ZONED_DATE_TIME -> EXTERNAL_TYPE_ZONED_DATE_TIME;
            case LOCAL_DATE_TIME -> EXTERNAL_TYPE_LOCAL_DATE_TIME;
            case DATE -> EXTERNAL_TYPE_DATE;
            case ZONED_TIME -> EXTERNAL_TYPE_ZONED_TIME;
            case LOCAL_TIME -> EXTERNAL_TYPE_LOCAL_TIME;
            case DURATION -> EXTERNAL_TYPE_DURATION;
            case UUID -> EXTERNAL_TYPE_UUID;
            case VECTOR -> EXTERNAL_TYPE_VECTOR_ARRAY;
        };
    }

    /**
     * This gives an upper bound on encoded size by replaying writer callbacks. beginArray adds the
     * whole array's bound up front, so most element callbacks add nothing while isArray is set.
     * Strings, UTF-8, nulls and vector-pointer arrays still add per call.
     */
    public static class WorstCaseSizeEstimator implements ValueWriter<RuntimeException>, InternalTypesValueWriter {
        private static final long SIZE_OF_BOOL = 1;
        private static final long SIZE_OF_BYTE = 2;
        private static final long SIZE_OF_CHAR = 2;
        private static final long SIZE_OF_DOUBLE = 9;
        private static final long SIZE_OF_FLOAT = 5;
        private static final long SIZE_OF_INT = 5;
        private static final long SIZE_OF_LONG = 9;
        private static final long SIZE_OF_SHORT = 3;
        private static final long SIZE_OF_NULL = 2;
        private static final long SIZE_OF_DATE = 6;
        private static final long SIZE_OF_DURATION = 30;
        private static final long SIZE_OF_LOCAL_DATE_TIME = 13;
        private static final long SIZE_OF_LOCAL_TIME = 7;
        /**
         * Three 64-bit coordinates plus 24 bits make 216 bits, which is 27 bytes, so a point
         * counts 29 bytes.
         */
        private static final long SIZE_OF_POINT = 2 + numBytes(3 * Double.SIZE + 24); // three double coords plus extra bits
        private static final long SIZE_OF_ZONED_DATE_TIME = 18;
        private static final long SIZE_OF_ZONED_TIME = 13;
        private static final long SIZE_OF_UUID = 1 + 1 + 16; // header and length and uuid
        static final long SIZE_OF_RAW_POINTER =
                1 + 2 + 8; // PropertyHeader + pointer pointer type marker and long pointer
        private final boolean standaloneMode;

        private long size;
        boolean isArray;

        public WorstCaseSizeEstimator(boolean standaloneMode) {
            this.standaloneMode = standaloneMode;
        }

        /**
         * This rounds up. For example, 170 bits need 22 bytes.
         */
        private static long numBytes(long numBits) {
            return Math.ceilDiv(numBits, Byte.SIZE);
        }

        private static long getWorstCaseArraySize(int length, ValueWriter.ArrayType arrayType) {
            // Every array starts with 2 bytes plus the bytes for its length. For 10 elements:
            // shorts add ceil(10 × 17 / 8) = 22, ints add ceil(10 × 34 / 8) = 43, and longs add
            // ceil(10 × 66 / 8) = 83.
            long size = 2 + BitStream.numberOfBytesForLong(length);

            return switch (arrayType) {
                case BYTE -> size + length;
                case SHORT -> size + numBytes(length * (Short.SIZE + 1L));
                case INT -> size + numBytes(length * (Integer.SIZE + 2L));
                case LONG -> size + numBytes(length * (Long.SIZE + 2L));
                case FLOAT -> size + (length * SIZE_OF_FLOAT);
                case DOUBLE -> size + (length * SIZE_OF_DOUBLE);
                case BOOLEAN -> size + (length * SIZE_OF_BOOL);
                // Only the array header is counted here, because writeString ignores isArray and
                // adds each element's own size.
                case STRING -> size; // Empty string is handled here
                case CHAR -> size + (length * SIZE_OF_CHAR);
                case POINT -> 1 /*crs id (extra for length as an array*/ + size + (length * SIZE_OF_POINT);
                case ZONED_DATE_TIME -> size + (length * SIZE_OF_ZONED_DATE_TIME);
                case LOCAL_DATE_TIME -> size + (length * SIZE_OF_LOCAL_DATE_TIME);
                case DATE -> size + (length * SIZE_OF_DATE);
                case ZONED_TIME -> size + (length * SIZE_OF_ZONED_TIME);
                case LOCAL_TIME -> size + (length * SIZE_OF_LOCAL_TIME);
                case DURATION -> size + (length * SIZE_OF_DURATION);
                case UUID -> 1 /*uuid type shared for arrays*/ + size + length * SIZE_OF_UUID;
                // This assumes the largest accepted vector (4096 coordinates) of 8-byte values for
                // every element. For example, 2 elements add 65536 bytes plus the dimension byte.
                case VECTOR -> 1 // dimension
                        + size + (length * 4096L * Double.BYTES);
            };
        }

        @Override
        public void writeNull() {
            // This is counted even inside arrays, since no array bound covers nulls.
            size += SIZE_OF_NULL;
        }

        @Override
        public void writeBoolean(boolean value) {
            if (!isArray) {
                size += SIZE_OF_BOOL;
            }
        }

        @Override
        public void writeInteger(byte value) {
            if (!isArray) {
                size += SIZE_OF_BYTE;
            }
        }

        @Override
        public void writeInteger(short value) {
            if (!isArray) {
                size += SIZE_OF_SHORT;
            }
        }

        @Override
        public void writeInteger(int value) {
            if (!isArray) {
                size += SIZE_OF_INT;
            }
        }

        @Override
        public void writeInteger(long value) {
            if (!isArray) {
                size += SIZE_OF_LONG;
            }
        }

        @Override
        public void writeFloatingPoint(float value) {
            if (!isArray) {
                size += SIZE_OF_FLOAT;
            }
        }

        @Override
        public void writeFloatingPoint(double value) {
            if (!isArray) {
                size += SIZE_OF_DOUBLE;
            }
        }

        @Override
        public void writeString(String value) {
            // Each UTF-16 char encodes to at most 3 UTF-8 bytes, so a 10-char string counts 30
            // payload bytes plus its header and length.
            long worstCaseLength = value.length() * 3L; // Number of chars * 3 as the worst case
            size += PropertyCodec.stringHeaderAndLengthSize(worstCaseLength) + worstCaseLength;
        }

        @Override
        public void writeUTF8(byte[] bytes, int offset, int length) {
            // A UTF-8 length is already exact, so no multiplier is applied.
            size += PropertyCodec.stringHeaderAndLengthSize(length) + length;
        }

        @Override
        public void writeString(char value) {
            if (!isArray) {
                size += 1 + SIZE_OF_CHAR; // type header plus the char
            }
        }

        @Override
        public void beginArray(int size, ValueWriter.ArrayType arrayType) {
            // The parameter shadows the field, hence this.size. Unlike the outer writer, endArray
            // clears isArray here.
            isArray = true;
            this.size += getWorstCaseArraySize(size, arrayType);
        }

        @Override
        public void endArray() {
            isArray = false;
        }

        @Override
        public void writeByteArray(byte[] value) {
            // This does not set isArray because no element callbacks follow a byte array.
            size += getWorstCaseArraySize(value.length, ValueWriter.ArrayType.BYTE);
        }

        @Override
        public void writePoint(CoordinateReferenceSystem crs, double[] coordinate) {
            if (!isArray) {
                size += SIZE_OF_POINT; // SIZE_OF_POINT gives the maximum space we need here
            }
        }

        @Override
        public void writeDuration(long months, long days, long seconds, int nanos) {
            if (!isArray) {
                size += SIZE_OF_DURATION; // SIZE_OF_DURATION gives the maximum space we need here
            }
        }

        @Override
        public void writeDate(LocalDate localDate) {
            if (!isArray) {
                size += SIZE_OF_DATE;
            }
        }

        @Override
        public void writeLocalTime(LocalTime localTime) {
            if (!isArray) {
                size += SIZE_OF_LOCAL_TIME;
            }
        }

        @Override
        public void writeTime(OffsetTime offsetTime) {
            if (!isArray) {
                size += SIZE_OF_ZONED_TIME;
            }
        }

        @Override
        public void writeLocalDateTime(LocalDateTime localDateTime) {
            if (!isArray) {
                size += SIZE_OF_LOCAL_DATE_TIME;
            }
        }

        @Override
        public void writeDateTime(ZonedDateTime zonedDateTime) {
            if (!isArray) {
                size += SIZE_OF_ZONED_DATE_TIME;
            }
        }

        @Override
        public void writePointer(byte externalType, boolean isArray, long pointer, byte... metadata) {
            if (!this.isArray) {
                // The metadata array is counted as written, for example 2 bytes for a vector
                // pointer's dimensions.
                size += SIZE_OF_RAW_POINTER + metadata.length;
            }
        }

        @Override
        public void writeFloat16Vector(Float16Format format, short[] values) throws RuntimeException {
            if (!isArray) {
                // The header applies only in standalone mode, as in the writer, and the payload
                // size comes from the dimension count.
                size += vectorHeaderSize(standaloneMode) + VectorFormatSizes.sizeOfFloat16Vector(values.length);
            }
        }

        @Override
        public void writeInt8Vector(byte[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfInt8Vector(values.length);
            }
        }

        @Override
        public void writeInt16Vector(short[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfInt16Vector(values.length);
            }
        }

        @Override
        public void writeInt32Vector(int[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfInt32Vector(values.length);
            }
        }

        @Override
        public void writeInt64Vector(long[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfInt64Vector(values.length);
            }
        }

        @Override
        public void writeFloat32Vector(float[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfFloat32Vector(values.length);
            }
        }

        @Override
        public void writeFloat64Vector(double[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfFloat64Vector(values.length);
            }
        }

        @Override
        public void writeUUID(long msb, long lsb) throws RuntimeException {
            if (!isArray) {
                size += SIZE_OF_UUID;
            }
        }

        @Override
        public void writeVectorPointerArray(VectorPropertyValueRecord.VectorRecordId[] ids) {
            // This is counted regardless of isArray. Each id counts 4 bytes for the dimension plus
            // the largest long code size used here.
            size += 1 + 4 + 2 // property header + length + array entry count
                    + (long) ids.length * (4 + VByte.LONG_CODE_SIZES[3]); // VectorRecordId id[i] length * ( dimension int +
            // record id long size)
        }

        public long size() {
            return size;
        }

        /**
         * Both fields must be cleared before each estimate; worstCaseSize does so.
         */
        public void reset() {
            size = 0;
            isArray = false;
        }
    }

    /**
     * This gives a lower bound on encoded size, replaying callbacks the same way as the worst-case
     * estimator. Every constant is the fewest bytes the matching encoding could need.
     */
    public static class BestCaseSizeEstimator implements ValueWriter<RuntimeException>, InternalTypesValueWriter {
        private static final long SIZE_OF_BOOL = 1;
        private static final long SIZE_OF_BYTE = 2;
        private static final long SIZE_OF_CHAR = 2;
        private static final long SIZE_OF_DOUBLE = 1;
        private static final long SIZE_OF_FLOAT = 1;
        private static final long SIZE_OF_INT = 1;
        private static final long SIZE_OF_LONG = 1;
        private static final long SIZE_OF_SHORT = 1;
        private static final long SIZE_OF_NULL = 2;
        private static final long SIZE_OF_POINTER = 2; // Property header + external type
        private static final long SIZE_OF_DATE = 1;
        private static final long SIZE_OF_DURATION = 1 + 1; // Property header + bitstream
        private static final long SIZE_OF_LOCAL_DATE_TIME = 1 + 4;
        private static final long SIZE_OF_LOCAL_TIME = 1;
        private static final long SIZE_OF_POINT = 7;
        private static final long SIZE_OF_ZONED_DATE_TIME = 1 + 4 + 1;
        private static final long SIZE_OF_ZONED_TIME = 1 + 1;
        private static final long SIZE_OF_UUID = 1 + 1 + 16; // header and length and uuid
        private final boolean standaloneMode;
        private final boolean skipShortStringEncoding;

        private long size;
        boolean isArray;

        public BestCaseSizeEstimator(boolean standaloneMode, boolean skipShortStringEncoding) {
            this.standaloneMode = standaloneMode;
            this.skipShortStringEncoding = skipShortStringEncoding;
        }

        private static long numBytes(long numBits) {
            return Math.ceilDiv(numBits, Byte.SIZE);
        }

        private static long getBestCaseArraySize(int length, ArrayType arrayType) {
            // For 10 elements: shorts add ceil(90 / 8) = 12, ints add ceil(20 / 8) = 3, and longs
            // add ceil(100 / 8) = 13, on top of 2 bytes plus the length bytes.
            long size = 2 + BitStream.numberOfBytesForLong(length);

            return switch (arrayType) {
                case BYTE -> size + length;
                case SHORT -> size + numBytes(length * (1L + 8));
                case INT -> size + numBytes(length * (1L + 1));
                case LONG -> size + numBytes(length * (1L + 8 + 1));
                case FLOAT -> size + (length);
                case DOUBLE -> size + (length);
                case BOOLEAN -> size + (length * SIZE_OF_BOOL);
                case STRING -> size; // Empty string is handled here
                case CHAR -> size + (length * SIZE_OF_CHAR);
                case POINT -> 1 /*crs id (extra for length as an array*/ + size + (length * SIZE_OF_POINT);
                case ZONED_DATE_TIME -> size + (length * SIZE_OF_ZONED_DATE_TIME);
                case LOCAL_DATE_TIME -> size + (length * SIZE_OF_LOCAL_DATE_TIME);
                case DATE -> size + (length * SIZE_OF_DATE);
                case ZONED_TIME -> size + (length * SIZE_OF_ZONED_TIME);
                case LOCAL_TIME -> size + (length * SIZE_OF_LOCAL_TIME);
                case DURATION -> size + (length * SIZE_OF_DURATION);
                case UUID -> 1 /*uuid type shared for arrays*/ + size + length * SIZE_OF_UUID;
                // Each vector element counts as a single 8-byte coordinate, the smallest it could
                // be.
                case VECTOR -> 1 // dimension
                        + size + (length * 1L * Double.BYTES);
            };
        }

        @Override
        public void writeNull() {
            size += SIZE_OF_NULL;
        }

        @Override
        public void writeBoolean(boolean value) {
            if (!isArray) {
                size += SIZE_OF_BOOL;
            }
        }

        @Override
        public void writeInteger(byte value) {
            if (!isArray) {
                size += SIZE_OF_BYTE;
            }
        }

        @Override
        public void writeInteger(short value) {
            if (!isArray) {
                size += SIZE_OF_SHORT;
            }
        }

        @Override
        public void writeInteger(int value) {
            if (!isArray) {
                size += SIZE_OF_INT;
            }
        }

        @Override
        public void writeInteger(long value) {
            if (!isArray) {
                size += SIZE_OF_LONG;
            }
        }

        @Override
        public void writeFloatingPoint(float value) {
            if (!isArray) {
                size += SIZE_OF_FLOAT;
            }
        }

        @Override
        public void writeFloatingPoint(double value) {
            if (!isArray) {
                size += SIZE_OF_DOUBLE;
            }
        }

        @Override
        public void writeString(String value) {
            estimateStringOfLength(value.length());
        }

        @Override
        public void writeUTF8(byte[] bytes, int offset, int length) {
            estimateStringOfLength(length);
        }

        /**
         * Strings of 1 to 58 chars, with packing allowed, count 2 bytes plus ceil(length / 2). For
         * example, 5 chars gives 2 + 3 = 5 and 58 chars gives 2 + 29 = 31. Empty or longer
         * strings, or strings when packing is off, count header, length and one byte per char.
         */
        private void estimateStringOfLength(int length) {
            if (length <= 58 && !skipShortStringEncoding && length != 0) {
                // Short strings may be packed, at best two characters per byte
                size += 2 + ((length - 1) / 2 + 1);
            } else {
                size += PropertyCodec.stringHeaderAndLengthSize(length) + length;
            }
        }

        @Override
        public void writeString(char value) {
            if (!isArray) {
                size += 1 + SIZE_OF_CHAR; // type header plus the char
            }
        }

        @Override
        public void beginArray(int size, ValueWriter.ArrayType arrayType) {
            isArray = true;
            this.size += getBestCaseArraySize(size, arrayType);
        }

        @Override
        public void endArray() {
            isArray = false;
        }

        @Override
        public void writeByteArray(byte[] value) {
            size += getBestCaseArraySize(value.length, ValueWriter.ArrayType.BYTE);
        }

        @Override
        public void writePoint(CoordinateReferenceSystem crs, double[] coordinate) {
            if (!isArray) {
                size += SIZE_OF_POINT;
            }
        }

        @Override
        public void writeDuration(long months, long days, long seconds, int nanos) {
            if (!isArray) {
                size += SIZE_OF_DURATION;
            }
        }

        @Override
        public void writeDate(LocalDate localDate) {
            if (!isArray) {
                size += SIZE_OF_DATE;
            }
        }

        @Override
        public void writeLocalTime(LocalTime localTime) {
            if (!isArray) {
                size += SIZE_OF_LOCAL_TIME;
            }
        }

        @Override
        public void writeTime(OffsetTime offsetTime) {
            if (!isArray) {
                size += SIZE_OF_ZONED_TIME;
            }
        }

        @Override
        public void writeLocalDateTime(LocalDateTime localDateTime) {
            if (!isArray) {
                size += SIZE_OF_LOCAL_DATE_TIME;
            }
        }

        @Override
        public void writeDateTime(ZonedDateTime zonedDateTime) {
            if (!isArray) {
                size += SIZE_OF_ZONED_DATE_TIME;
            }
        }

        @Override
        public void writePointer(byte externalType, boolean isArray, long pointer, byte... metadata) {
            if (!this.isArray) {
                // This counts the metadata too, so a vector pointer counts 2 + 2 bytes.
                size += SIZE_OF_POINTER + metadata.length;
            }
        }

        @Override
        public void writeUUID(long msb, long lsb) throws RuntimeException {
            if (!isArray) {
                size += SIZE_OF_UUID;
            }
        }

        @Override
        public void writeVectorPointerArray(VectorPropertyValueRecord.VectorRecordId[] ids) {
            // This is counted regardless of isArray, with each id at its smallest: one dimension
            // byte plus the shortest long code.
            size += 1 + 4 + 1 // property header + length + array entry count
                    + (long) ids.length
                            * (1 + VByte.LONG_CODE_SIZES[0]); // VectorRecordId id[i] length * ( dimension 1 byte +
            // record id long size)
        }

        @Override
        public void writeFloat16Vector(Float16Format format, short[] values) throws RuntimeException {
            if (!isArray) {
                size += vectorHeaderSize(standaloneMode) + VectorFormatSizes.sizeOfFloat16Vector(values.length);
            }
        }

        @Override
        public void writeInt8Vector(byte[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfInt8Vector(values.length);
            }
        }

        @Override
        public void writeInt16Vector(short[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfInt16Vector(values.length);
            }
        }

        @Override
        public void writeInt32Vector(int[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfInt32Vector(values.length);
            }
        }

        @Override
        public void writeInt64Vector(long[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfInt64Vector(values.length);
            }
        }

        @Override
        public void writeFloat32Vector(float[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfFloat32Vector(values.length);
            }
        }

        @Override
        public void writeFloat64Vector(double[] values) throws RuntimeException {
            if (!isArray) {
                size += PropertyValueFormat.vectorHeaderSize(standaloneMode)
                        + VectorFormatSizes.sizeOfFloat64Vector(values.length);
            }
        }

        public long size() {
            return size;
        }

        public void reset() {
            size = 0;
            isArray = false;
        }
    }

    /**
     * This is the shared base for values that stand for data stored elsewhere. Operations needing
     * the real data, such as printing, hashing, comparison and mapping, throw here; read-side
     * subclasses supply the data by resolving it.
     */
    abstract static sealed class PointerValue extends Value permits WritePointerValue, ReadPointerValue {
        protected final long ownerId;
        protected final EntityType ownerType;
        protected final byte externalType;
        protected final boolean isArray;
        protected final long pointer;

        protected PointerValue(
                long ownerId, EntityType ownerType, byte externalType, boolean isArray, long pointer) {
            this.ownerId = ownerId;
            this.ownerType = ownerType;
            this.externalType = externalType;
            this.isArray = isArray;
            this.pointer = pointer;
        }

        public long pointer() {
            return pointer;
        }

        public byte getExternalType() {
            return externalType;
        }

        public boolean isArray() {
            return isArray;
        }

        @Override
        public String getTypeName() {
            return POINTER_VALUE_TYPE;
        }

        @Override
        public boolean equals(Value other) {
            // Two pointers are equal when their class, pointed-to type, pointer and array flag
            // match. The owner is not compared.
            if (this.getClass() != other.getClass()) {
                return false;
            }

            PointerValue that = (PointerValue) other;
            return that.externalType == externalType && that.pointer == pointer && that.isArray == isArray;
        }

        @Override
        public String prettyPrint() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ValueRepresentation valueRepresentation() {
            throw new UnsupportedOperationException();
        }

        @Override
        public long updateHash(HashFunction hashFunction, long hash) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T map(ValueMapper<T> mapper) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int unsafeCompareTo(Value other) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * This is the write-side pointer, carrying extra metadata bytes written between the header and
     * the pointer.
     */
    abstract static sealed class WritePointerValue extends PointerValue
            permits BigPropertyWritePointerValue, VectorWritePointerValue {
        private final byte[] metadata;

        protected WritePointerValue(
                long ownerId,
                EntityType ownerType,
                byte externalType,
                boolean isArray,
                long pointer,
                byte... metadata) {
            super(ownerId, ownerType, externalType, isArray, pointer);
            this.metadata = metadata;
        }

        @Override
        public <E extends Exception> void writeTo(ValueWriter<E> writer) {
            ((InternalTypesValueWriter) writer).writePointer(externalType, isArray, pointer, metadata);
        }

        @Override
        public Object asObjectCopy() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int computeHash() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * The owner token is derived per store kind: big values use the store's own token of owner and
     * type, while vectors use the raw owner id.
     */
    public enum PointerType {
        BIG_PROPERTY,
        VECTOR;

        public long toOwnerToken(long ownerId, EntityType ownerType) {
            return switch (this) {
                case BIG_PROPERTY -> BigPropertyValueStore.toOwnerToken(ownerId, ownerType);
                case VECTOR -> ownerId; // vectors have same token independent of owner type
            };
        }
    }

    /**
     * This is the read-side pointer, which loads its target lazily and caches it. value resolves
     * at most once per instance, and writeTo always throws, so a read pointer cannot be re-encoded
     * without resolving it first.
     */
    public abstract static sealed class ReadPointerValue extends PointerValue
            implements PropertyValueFormat.ValidityCheckPointer
            permits BigPropertyReadPointerValue, VectorReadPointerValue, VectorPointerArrayReadValue {
        protected final StoreCursors storeCursors;
        protected Value cachedValue;

        protected ReadPointerValue(
                long ownerId,
                EntityType ownerType,
                byte externalType,
                boolean isArray,
                long pointer,
                StoreCursors storeCursors) {
            super(ownerId, ownerType, externalType, isArray, pointer);
            this.storeCursors = storeCursors;
        }

        protected abstract ReadBuffer read(MemoryTracker memoryTracker);

        protected abstract void cacheValue(MemoryTracker memoryTracker);

        public abstract byte[] metadata();

        /**
         * The memory tracker is only used on the first call, which fills the cache. Later calls
         * return the cached value whatever tracker is passed.
         */
        Value value(MemoryTracker memoryTracker) {
            if (cachedValue == null) {
                cacheValue(memoryTracker);
                assert cachedValue != null;
            }
            return cachedValue;
        }

        @Override
        public Object asObjectCopy() {
            // This resolves with EmptyMemoryTracker, so loading through this path is not tracked.
            return value(EmptyMemoryTracker.INSTANCE).asObjectCopy();
        }

        @Override
        protected int computeHash() {
            return value(EmptyMemoryTracker.INSTANCE).hashCode();
        }

        int valueSizeInBytes() {
            // This re-reads the stored buffer on every call rather than using the cache, and
            // reports the buffer's limit.
            return read(EmptyMemoryTracker.INSTANCE).limit();
        }

        /**
         * Before resolution this counts 0, so heap estimates grow once the value is loaded.
         */
        protected long cachedValueEstimatedHeapUsage() {
            return cachedValue != null ? cachedValue.estimatedHeapUsage() : 0;
        }

        @Override
        public <E extends Exception> void writeTo(ValueWriter<E> writer) {
            throw new UnsupportedOperationException();
        }

        public abstract TypeRepresentation typeRepresentation();

        public ReadPointerValue nextIndirection() {
            return null; // Override when needed
        }
    }

    /**
     * This is a write-side pointer into the big-value store, with no metadata.
     */
    static final class BigPropertyWritePointerValue extends WritePointerValue {
        private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(BigPropertyWritePointerValue.class);

        private BigPropertyWritePointerValue(
                long ownerId, EntityType ownerType, byte externalType, boolean isArray, long pointer) {
            super(ownerId, ownerType, externalType, isArray, pointer);
        }

        public static BigPropertyWritePointerValue from(
                long ownerId, EntityType ownerType, byte externalType, boolean isArray, long pointer) {
            return new BigPropertyWritePointerValue(ownerId, ownerType, externalType, isArray, pointer);
        }

        @Override
        public long estimatedHeapUsage() {
            return SHALLOW_SIZE;
        }
    }

    /**
     * A pointer that can be checked against its store. The default owner token is the owner id
     * itself.
     */
    public interface ValidityCheckPointer {
        boolean isValid() throws IOException;

        PointerType getPointerType();

        default long ownerToken(long owner, EntityType entityType) {
            return owner;
        }
    }

    /**
     * This is the read-side pointer into the big-value store. It holds the readers and the
     * reusable buffer needed to load the target later.
     */
    static final class BigPropertyReadPointerValue extends ReadPointerValue {
        private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(BigPropertyReadPointerValue.class);
        private final BigPropertyValueReader bigPropertyValueReader;
        private final VectorValueReaders vectorValueReaders;
        private final TrackedReusableBlockByteBuffer reusedBuffer;

        private BigPropertyReadPointerValue(
                long ownerId,
                EntityType ownerType,
                byte externalType,
                boolean isArray,
                long pointer,
                BigPropertyValueReader bigPropertyValueReader,
                VectorValueReaders vectorValueReaders,
                StoreCursors storeCursors,
                TrackedReusableBlockByteBuffer reusedBuffer) {
            super(ownerId, ownerType, externalType, isArray, pointer, storeCursors);
            this.bigPropertyValueReader = bigPropertyValueReader;
            this.vectorValueReaders = vectorValueReaders;
            this.reusedBuffer = reusedBuffer;
        }

        static Value from(
                long ownerId,
                EntityType ownerType,
                byte externalType,
                boolean isArray,
                BlockReader reader,
                BigPropertyValueReader bigPropertyValueReader,
                VectorValueReaders vectorValueReaders,
                StoreCursors storeCursors,
                TrackedReusableBlockByteBuffer reusedBuffer) {
            // The pointed-to type and array flag came from the outer header, and here only the
            // typed long pointer follows.
            int expandedTypeBits = readTypeBits(reader);
            if (!validateRawReadPointer(expandedTypeBits, reader)) {
                return Values.NO_VALUE;
            }
            long pointer = rawReadPointer(expandedTypeBits, reader);
            return new BigPropertyReadPointerValue(
                    ownerId,
                    ownerType,
                    externalType,
                    isArray,
                    pointer,
                    bigPropertyValueReader,
                    vectorValueReaders,
                    storeCursors,
                    reusedBuffer);
        }

        @Override
        public byte[] metadata() {
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }

        @Override
        public PointerType getPointerType() {
            return PointerType.BIG_PROPERTY;
        }

        @Override
        public boolean isValid() throws IOException {
            Preconditions.checkState(bigPropertyValueReader != null, "No big value store present");
            // For arrays the stored header must have SPECIAL and ARRAY set (mask and expected both
            // 0x90). For scalars SPECIAL must be clear (mask 0x80, expected 0).
            byte typeMask = (byte) (isArray ? SPECIAL_TYPE | SPECIAL_TYPE_ARRAY : SPECIAL_TYPE);
            byte typeExpect = isArray ? typeMask : (byte) 0;
            return bigPropertyValueReader.validate(ownerId, ownerType, storeCursors, pointer, typeMask, typeExpect);
        }

        @Override
        protected void cacheValue(MemoryTracker memoryTracker) {
            // A missing record resolves to NO_VALUE rather than throwing.
            ReadBuffer buffer = read(memoryTracker);
            if (buffer == null) {
                cachedValue = Values.NO_VALUE;
                return;
            }

            int expandedTypeBits = readTypeBits(buffer);
            // The stored header must repeat the pointer's type and array flags; a mismatch throws
            // IllegalStateException instead of decoding the wrong type.
            if (externalType(expandedTypeBits) != externalType) {
                throw new IllegalStateException("Type in pointer does not match type in big store");
            }
            if (isArray) {
                if ((internalTypeBits(expandedTypeBits) & (SPECIAL_TYPE | SPECIAL_TYPE_ARRAY))
                        != (SPECIAL_TYPE | SPECIAL_TYPE_ARRAY)) {
                    throw new IllegalStateException("Flags in pointer does not match type in big store");
                }
                // This decodes with inlined false, so array lengths above 1000 are accepted if the
                // buffer can hold them.
                cachedValue = readArray(
                        ownerId, ownerType, externalType, buffer, false, vectorValueReaders, storeCursors);
            } else {
                if (isSpecialType(expandedTypeBits)) {
                    throw new IllegalStateException("Flags in pointer does not match type in big store");
                }
                cachedValue = readSingleValue(
                        ownerId, ownerType, expandedTypeBits, buffer, false, vectorValueReaders, storeCursors);
            }
        }

        @Override
        protected ReadBuffer read(MemoryTracker memoryTracker) {
            Preconditions.checkState(bigPropertyValueReader != null, "No big value store or no chain");
            try {
                return bigPropertyValueReader.read(reusedBuffer, ownerId, ownerType, storeCursors, pointer);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public ReadPointerValue nextIndirection() {
            // A stored vector array decodes to a VectorPointerArrayReadValue, which is a further
            // pointer; this resolves to it and casts.
            if (externalType == EXTERNAL_TYPE_VECTOR_ARRAY) {
                return (ReadPointerValue) value(EmptyMemoryTracker.INSTANCE);
            }
            return null;
        }

        @Override
        public long estimatedHeapUsage() {
            return SHALLOW_SIZE + cachedValueEstimatedHeapUsage();
        }

        @Override
        public TypeRepresentation typeRepresentation() {
            // Arrays map to list schema types, and byte, short, int and long all become
            // LIST_INTEGER. Among non-arrays only string, duration, point and vector array are
            // mapped, and any other code throws.
            if (isArray) {
                return switch (externalType) {
                    case EXTERNAL_TYPE_INT,
                            EXTERNAL_TYPE_BYTE,
                            EXTERNAL_TYPE_LONG,
                            EXTERNAL_TYPE_SHORT -> SchemaValueType.LIST_INTEGER;
                    case EXTERNAL_TYPE_FLOAT, EXTERNAL_TYPE_DOUBLE -> SchemaValueType.LIST_FLOAT;
                    case EXTERNAL_TYPE_BOOL -> SchemaValueType.LIST_BOOLEAN;
                    case EXTERNAL_TYPE_STRING, EXTERNAL_TYPE_CHAR -> SchemaValueType.LIST_STRING;
                    case EXTERNAL_TYPE_POINT -> SchemaValueType.LIST_POINT;
                    case EXTERNAL_TYPE_ZONED_DATE_TIME -> SchemaValueType.LIST_ZONED_DATETIME;
                    case EXTERNAL_TYPE_LOCAL_DATE_TIME -> SchemaValueType.LIST_LOCAL_DATETIME;
                    case EXTERNAL_TYPE_DATE -> SchemaValueType.LIST_DATE;
                    case EXTERNAL_TYPE_ZONED_TIME -> SchemaValueType.LIST_ZONED_TIME;
                    case EXTERNAL_TYPE_LOCAL_TIME -> SchemaValueType.LIST_LOCAL_TIME;
                    case EXTERNAL_TYPE_DURATION -> SchemaValueType.LIST_DURATION;
                    case EXTERNAL_TYPE_UUID -> SchemaValueType.LIST_UUID;
                    default -> throw new IllegalArgumentException(
                            "Unknown or unexpected external type: " + externalType);
                };
            } else {
                return switch (externalType) {
                    case EXTERNAL_TYPE_STRING -> SchemaValueType.STRING;
                    case EXTERNAL_TYPE_DURATION -> SchemaValueType.DURATION;
                    case EXTERNAL_TYPE_POINT -> SchemaValueType.POINT;
                    case EXTERNAL_TYPE_VECTOR_ARRAY -> VectorArrayType.INSTANCE;
                    default -> throw new IllegalArgumentException(
                            "Unknown or unexpected external type: " + externalType);
                };
            }
        }

        @Override
        public long ownerToken(long owner, EntityType entityType) {
            return BigPropertyValueStore.toOwnerToken(owner, entityType);
        }
    }

    /**
     * This is a write-side vector pointer. It is never an array, and its metadata is the dimension
     * count.
     */
    static final class VectorWritePointerValue extends WritePointerValue {
        private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(VectorWritePointerValue.class);

        private VectorWritePointerValue(
                long ownerId, EntityType ownerType, byte externalType, long pointer, byte... metadata) {
            super(ownerId, ownerType, externalType, false, pointer, metadata);
        }

        static VectorWritePointerValue from(
                long ownerId, EntityType ownerType, byte externalType, int dimensions, long pointer) {
            byte[] metadataArray = getMetadataArray(dimensions);
            return new VectorWritePointerValue(ownerId, ownerType, externalType, pointer, metadataArray);
        }

        static byte[] getMetadataArray(int dimensions) {
            // For example, 768 dimensions are stored as the short 767 in a two-byte buffer.
            BlockByteBuffer metadata = BlockByteBuffer.allocate(Short.BYTES);
            metadata.putShort((short) (dimensions - 1));
            return metadata.array();
        }

        @Override
        public long estimatedHeapUsage() {
            return SHALLOW_SIZE;
        }
    }

    /**
     * This is the read-side pointer to one vector record, carrying the coordinate type and
     * dimensions needed to decode the raw payload.
     */
    public static final class VectorReadPointerValue extends ReadPointerValue {
        private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(VectorReadPointerValue.class);
        private final VectorStoreIdType idType;
        private final VectorValueReaders.VectorValueReader vectorValueReader;

        private VectorReadPointerValue(
                long ownerId,
                EntityType ownerType,
                byte externalType,
                long pointer,
                VectorStoreIdType idType,
                VectorValueReaders.VectorValueReader vectorValueReader,
                StoreCursors storeCursors) {
            super(ownerId, ownerType, externalType, false, pointer, storeCursors);
            this.idType = idType;
            this.vectorValueReader = vectorValueReader;
        }

        private static Value from(
                long ownerId,
                EntityType ownerType,
                byte externalType,
                BlockReader reader,
                VectorValueReaders vectorValueReaders,
                StoreCursors storeCursors) {
            // The metadata comes before the pointer header, matching writePointer. Both are read
            // before validation, so the reader has advanced past them even when NO_VALUE is
            // returned.
            int dimensions = 1 + (reader.getShort() & 0xFFFF);
            int expandedTypeBits = readTypeBits(reader);
            if (!validateVectorDimensions(dimensions, reader) || !validateRawReadPointer(expandedTypeBits, reader)) {
                return Values.NO_VALUE;
            }
            long pointer = rawReadPointer(expandedTypeBits, reader);
            var idType = new VectorStoreIdType(coordinateType(externalType), dimensions);
            // With no readers, as from readStandalone, the reader stays null and isValid or read
            // fail their checkState.
            var vectorValueReader = vectorValueReaders != null ? vectorValueReaders.readerFor(idType) : null;
            return new VectorReadPointerValue(
                    ownerId, ownerType, externalType, pointer, idType, vectorValueReader, storeCursors);
        }

        @Override
        public byte[] metadata() {
            // This is rebuilt from the dimensions, so the write side gets identical bytes back.
            return VectorWritePointerValue.getMetadataArray(idType.dimensions());
        }

        @Override
        public PointerType getPointerType() {
            return PointerType.VECTOR;
        }

        @Override
        public boolean isValid() throws IOException {
            Preconditions.checkState(vectorValueReader != null, "No vector store present");
            return vectorValueReader.validate(pointer, ownerId, ownerType, storeCursors);
        }

        @Override
        protected void cacheValue(MemoryTracker memoryTracker) {
            ReadBuffer buffer = read(memoryTracker);
            // A missing record resolves to NO_VALUE. Otherwise the raw coordinates are decoded
            // with this pointer's id type.
            cachedValue = buffer != null ? readRawVector(idType, buffer) : Values.NO_VALUE;
        }

        @Override
        protected ReadBuffer read(MemoryTracker memoryTracker) {
            Preconditions.checkState(vectorValueReader != null, "No vector store present");
            try {
                // A null record means nothing was found, which cacheValue turns into NO_VALUE.
                final var record = vectorValueReader.read(pointer, ownerId, ownerType, memoryTracker, storeCursors);
                return record != null ? record.buffer() : null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public long estimatedHeapUsage() {
            return SHALLOW_SIZE + cachedValueEstimatedHeapUsage();
        }

        public VectorPropertyValueRecord.VectorRecordId id() {
            // This builds a new id object on each call from the id type and pointer.
            return new VectorPropertyValueRecord.VectorRecordId(idType, pointer);
        }

        public VectorStoreIdType idType() {
            return idType;
        }

        /**
         * The dimension count is carried into the schema vector type, so constraints can check it
         * without loading the vector.
         */
        @Override
        public TypeRepresentation typeRepresentation() {
            assert !isArray;
            return switch (externalType) {
                case EXTERNAL_TYPE_INT8_VECTOR -> VectorType.int8Vector(idType.dimensions());
                case EXTERNAL_TYPE_INT16_VECTOR -> VectorType.int16Vector(idType.dimensions());
                case EXTERNAL_TYPE_INT32_VECTOR -> VectorType.int32Vector(idType.dimensions());
                case EXTERNAL_TYPE_INT64_VECTOR -> VectorType.int64Vector(idType.dimensions());
                case EXTERNAL_TYPE_FLOAT32_VECTOR -> VectorType.float32Vector(idType.dimensions());
                case EXTERNAL_TYPE_FLOAT64_VECTOR -> VectorType.float64Vector(idType.dimensions());
                case EXTERNAL_TYPE_FLOAT16_VECTOR -> VectorType.float16Vector(Float16Format.FLOAT16, idType.dimensions());
                case EXTERNAL_TYPE_BFLOAT16_VECTOR -> VectorType.float16Vector(Float16Format.BFLOAT16, idType.dimensions());
                default -> throw new IllegalArgumentException("Unknown or unexpected external type: " + externalType);
            };
        }
    }

    /**
     * This is the read-side value for a list of vector ids. Each vector is loaded from its own
     * store record when the value is resolved.
     */
    public static final class VectorPointerArrayReadValue extends ReadPointerValue {
        private static final long SHALLOW_SIZE =
                HeapEstimator.shallowSizeOfInstance(VectorPointerArrayReadValue.class);
        private final VectorPropertyValueRecord.VectorRecordId[] ids;
        private final VectorValueReaders vectorValueReaders;

        VectorPointerArrayReadValue(
                VectorPropertyValueRecord.VectorRecordId[] ids,
                long ownerId,
                EntityType ownerType,
                VectorValueReaders vectorValueReaders,
                StoreCursors storeCursors) {
            // There is no single pointer, so the base fields get type 0, no array flag and pointer
            // -1.
            super(ownerId, ownerType, (byte) 0, false, -1, storeCursors);
            this.ids = ids;
            this.vectorValueReaders = vectorValueReaders;
        }

        @Override
        protected ReadBuffer read(MemoryTracker memoryTracker) {
            // There is no single buffer, so valueSizeInBytes cannot be used on this type.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void cacheValue(MemoryTracker memoryTracker) {
            try {
                VectorStoreIdType currentType = null;
                VectorValueReaders.VectorValueReader currentReader = null;
                var vectors = new VectorValue[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    VectorStoreIdType type = ids[i].idType();
                    // Consecutive ids with the same id type reuse one reader, so a uniform list
                    // does one lookup.
                    if (currentReader == null || !type.equals(currentType)) {
                        currentReader = vectorValueReaders.readerFor(type);
                        currentType = type;
                    }
                    final var record = currentReader.read(ids[i].id(), ownerId, ownerType, memoryTracker, storeCursors);
                    var candidateVectorValue = readRawVector(type, record.buffer());
                    // readRawVector returns NO_VALUE for an invalid dimension count; that, or any
                    // other non-vector result, aborts the whole list.
                    if (candidateVectorValue instanceof VectorValue vectorValue) {
                        vectors[i] = vectorValue;
                    } else {
                        throw new IllegalStateException("Expected a vector value, got " + candidateVectorValue);
                    }
                }
                cachedValue = Values.vectorArray(vectors);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public byte[] metadata() {
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }

        @Override
        public boolean isValid() throws IOException {
            VectorStoreIdType currentType = null;
            VectorValueReaders.VectorValueReader currentReader = null;
            for (VectorPropertyValueRecord.VectorRecordId id : ids) {
                VectorStoreIdType type = id.idType();
                // This uses the same reader reuse as cacheValue. It stops at the first invalid
                // record, and an empty list counts as valid.
                if (currentReader == null || !type.equals(currentType)) {
                    currentReader = vectorValueReaders.readerFor(type);
                    currentType = type;
                }
                if (!currentReader.validate(id.id(), ownerId, ownerType, storeCursors)) {
                    return false;
                }
            }
            return true; // all valid
        }

        @Override
        public PointerType getPointerType() {
            return PointerType.VECTOR;
        }

        @Override
        public long estimatedHeapUsage() {
            return SHALLOW_SIZE + cachedValueEstimatedHeapUsage();
        }

        public VectorPropertyValueRecord.VectorRecordId[] vectorIds() {
            return ids;
        }

        @Override
        public TypeRepresentation typeRepresentation() {
            return VectorArrayType.INSTANCE;
        }
    }

    /**
     * This is the write-side form of a vector id list, which only knows how to emit itself through
     * writeVectorPointerArray. Value operations other than writing, heap size and representation
     * throw.
     */
    static class VectorPointerArrayWriteValue extends Value {
        private static final long SHALLOW_SIZE =
                HeapEstimator.shallowSizeOfInstance(VectorPointerArrayWriteValue.class);
        private final VectorPropertyValueRecord.VectorRecordId[] ids;

        VectorPointerArrayWriteValue(VectorPropertyValueRecord.VectorRecordId[] ids) {
            this.ids = ids;
        }

        @Override
        public boolean equals(Value other) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int unsafeCompareTo(Value value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
            // Writers that are not InternalTypesValueWriter get UnsupportedOperationException,
            // naming the writer class.
            if (writer instanceof InternalTypesValueWriter internalTypesValueWriter) {
                internalTypesValueWriter.writeVectorPointerArray(ids);
                return;
            }
            throw new UnsupportedOperationException("Unsupported writer type: " + writer.getClass().getName());
        }

        @Override
        public Object asObjectCopy() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String prettyPrint() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int computeHash() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T map(ValueMapper<T> mapper) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getTypeName() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ValueRepresentation valueRepresentation() {
            // This is the one descriptive call that works, reporting VECTOR_ARRAY so callers can
            // route the value without resolving it.
            return ValueRepresentation.VECTOR_ARRAY;
        }

        @Override
        public long updateHash(HashFunction hashFunction, long hash) {
            throw new UnsupportedOperationException();
        }

        @Override
        public long estimatedHeapUsage() {
            // This adds HeapEstimator's estimate for an array of ids.length entries, each sized as
            // a shallow VectorRecordId, to this object's shallow size.
            return SHALLOW_SIZE
                    + HeapEstimator.sizeOfObjectArray(
                            HeapEstimator.shallowSizeOfInstance(
                                    VectorPropertyValueRecord.VectorRecordId.class),
                            ids.length);
        }

        VectorPropertyValueRecord.VectorRecordId[] vectorIds() {
            // This returns the held array itself, so changes to it show through this value.
            return ids;
        }
    }
}
