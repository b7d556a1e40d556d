/*
 * Stand-in for the host kernel's index key layout: turns the values of an index entry into bytes
 * and back. Equal values give equal bytes whatever their representation (5, 5L and 5.0 alike), so
 * entries kept in byte order have equal values next to each other.
 */
package org.neo4j.kernel.impl.index.schema;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import org.neo4j.values.storable.CoordinateReferenceSystem;
import org.neo4j.values.storable.DateTimeValue;
import org.neo4j.values.storable.DateValue;
import org.neo4j.values.storable.DurationValue;
import org.neo4j.values.storable.Float16Format;
import org.neo4j.values.storable.LocalDateTimeValue;
import org.neo4j.values.storable.LocalTimeValue;
import org.neo4j.values.storable.TimeValue;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.ValueCategory;
import org.neo4j.values.storable.ValueWriter;
import org.neo4j.values.storable.Values;

final class IndexValueCodec {
    private static final byte NULL = 0;
    private static final byte BOOLEAN = 1;
    private static final byte INTEGRAL = 2;
    private static final byte FLOATING = 3;
    private static final byte TEXT = 4;
    private static final byte ARRAY = 5;
    private static final byte POINT = 6;
    private static final byte DURATION = 7;
    private static final byte DATE = 8;
    private static final byte LOCAL_TIME = 9;
    private static final byte TIME = 10;
    private static final byte LOCAL_DATE_TIME = 11;
    private static final byte DATE_TIME = 12;
    private static final byte UUID = 13;
    private static final long NANOS_PER_DAY = 86_400_000_000_000L;

    private IndexValueCodec() {}

    /** Whether the values can be kept in an index: vectors cannot. */
    static boolean canEncode(Value... values) {
        for (Value value : values) {
            ValueCategory category = value.valueGroup().category();
            if (category == ValueCategory.VECTOR || category == ValueCategory.VECTOR_ARRAY) {
                return false;
            }
        }
        return true;
    }

    static byte[] encode(Value[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Encoder encoder = new Encoder(new DataOutputStream(bytes));
        try {
            encoder.out.writeByte(values.length);
            for (Value value : values) {
                value.writeTo(encoder);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    static Value[] decode(byte[] key) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(key));
            Value[] values = new Value[in.readUnsignedByte()];
            for (int i = 0; i < values.length; i++) {
                values[i] = read(in, in.readByte());
            }
            if (in.available() > 0) {
                throw new IOException("Bytes left over after the values of an index key");
            }
            return values;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Value read(DataInputStream in, byte type) throws IOException {
        return switch (type) {
            case NULL -> Values.NO_VALUE;
            case BOOLEAN -> Values.booleanValue(in.readBoolean());
            case INTEGRAL -> Values.longValue(in.readLong());
            case FLOATING -> Values.doubleValue(in.readDouble());
            case TEXT -> Values.stringValue(new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8));
            case ARRAY -> readArray(in);
            case POINT -> {
                CoordinateReferenceSystem crs = CoordinateReferenceSystem.get(in.readInt(), in.readInt());
                double[] coordinate = new double[in.readInt()];
                for (int i = 0; i < coordinate.length; i++) {
                    coordinate[i] = in.readDouble();
                }
                yield Values.pointValue(crs, coordinate);
            }
            case DURATION -> DurationValue.duration(in.readLong(), in.readLong(), in.readLong(), in.readInt());
            case DATE -> DateValue.epochDate(in.readLong());
            case LOCAL_TIME -> LocalTimeValue.localTime(in.readLong());
            case TIME -> TimeValue.time(in.readLong(), ZoneOffset.ofTotalSeconds(in.readInt()));
            case LOCAL_DATE_TIME -> LocalDateTimeValue.localDateTime(in.readLong(), in.readInt());
            case DATE_TIME -> DateTimeValue.datetime(in.readLong(), in.readInt(), ZoneId.of(in.readUTF()));
            case UUID -> Values.uuidValue(in.readLong(), in.readLong());
            default -> throw new IOException("Unknown value type " + type + " in an index key");
        };
    }

    private static Value readArray(DataInputStream in) throws IOException {
        ValueWriter.ArrayType arrayType = ValueWriter.ArrayType.values()[in.readUnsignedByte()];
        Value[] elements = new Value[in.readInt()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = read(in, in.readByte());
        }
        if (elements.length == 0) {
            return switch (arrayType) {
                case LONG -> Values.of(new long[0]);
                case BOOLEAN -> Values.of(new boolean[0]);
                default -> Values.storableArray(elements);
            };
        }
        return Values.storableArray(elements);
    }

    private static final class Encoder implements ValueWriter<IOException> {
        private final DataOutputStream out;

        Encoder(DataOutputStream out) {
            this.out = out;
        }

        @Override
        public void writeNull() throws IOException {
            out.writeByte(NULL);
        }

        @Override
        public void writeBoolean(boolean value) throws IOException {
            out.writeByte(BOOLEAN);
            out.writeBoolean(value);
        }

        @Override
        public void writeInteger(byte value) throws IOException {
            writeInteger((long) value);
        }

        @Override
        public void writeInteger(short value) throws IOException {
            writeInteger((long) value);
        }

        @Override
        public void writeInteger(int value) throws IOException {
            writeInteger((long) value);
        }

        @Override
        public void writeInteger(long value) throws IOException {
            out.writeByte(INTEGRAL);
            out.writeLong(value);
        }

        @Override
        public void writeFloatingPoint(float value) throws IOException {
            writeFloatingPoint((double) value);
        }

        /** A whole number is written as an integer, since it equals the integer. */
        @Override
        public void writeFloatingPoint(double value) throws IOException {
            long asLong = (long) value;
            if (asLong == value) {
                writeInteger(asLong);
            } else {
                out.writeByte(FLOATING);
                out.writeDouble(value);
            }
        }

        @Override
        public void writeString(String value) throws IOException {
            writeUTF8(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void writeUTF8(byte[] bytes, int offset, int length) throws IOException {
            out.writeByte(TEXT);
            out.writeInt(length);
            out.write(bytes, offset, length);
        }

        private void writeUTF8(byte[] bytes) throws IOException {
            writeUTF8(bytes, 0, bytes.length);
        }

        @Override
        public void writeString(char value) throws IOException {
            writeString(String.valueOf(value));
        }

        @Override
        public void beginArray(int size, ArrayType arrayType) throws IOException {
            out.writeByte(ARRAY);
            out.writeByte(canonical(arrayType).ordinal());
            out.writeInt(size);
        }

        /** Number arrays of any width are equal, and so are char and string arrays. */
        private static ArrayType canonical(ArrayType arrayType) {
            return switch (arrayType) {
                case BYTE, SHORT, INT, LONG, FLOAT, DOUBLE -> ArrayType.LONG;
                case CHAR -> ArrayType.STRING;
                default -> arrayType;
            };
        }

        @Override
        public void endArray() {}

        @Override
        public void writeByteArray(byte[] value) throws IOException {
            beginArray(value.length, ArrayType.BYTE);
            for (byte b : value) {
                writeInteger(b);
            }
            endArray();
        }

        @Override
        public void writePoint(CoordinateReferenceSystem crs, double[] coordinate) throws IOException {
            out.writeByte(POINT);
            out.writeInt(crs.getTable().getTableId());
            out.writeInt(crs.getCode());
            out.writeInt(coordinate.length);
            for (double c : coordinate) {
                out.writeDouble(c);
            }
        }

        @Override
        public void writeDuration(long months, long days, long seconds, int nanos) throws IOException {
            out.writeByte(DURATION);
            out.writeLong(months);
            out.writeLong(days);
            out.writeLong(seconds);
            out.writeInt(nanos);
        }

        @Override
        public void writeDate(LocalDate localDate) throws IOException {
            out.writeByte(DATE);
            out.writeLong(localDate.toEpochDay());
        }

        @Override
        public void writeLocalTime(LocalTime localTime) throws IOException {
            out.writeByte(LOCAL_TIME);
            out.writeLong(localTime.toNanoOfDay());
        }

        @Override
        public void writeTime(OffsetTime offsetTime) throws IOException {
            int offsetSeconds = offsetTime.getOffset().getTotalSeconds();
            long utcNanos = offsetTime.toLocalTime().toNanoOfDay() - offsetSeconds * 1_000_000_000L;
            out.writeByte(TIME);
            out.writeLong(Math.floorMod(utcNanos, NANOS_PER_DAY));
            out.writeInt(offsetSeconds);
        }

        @Override
        public void writeLocalDateTime(LocalDateTime localDateTime) throws IOException {
            out.writeByte(LOCAL_DATE_TIME);
            out.writeLong(localDateTime.toEpochSecond(ZoneOffset.UTC));
            out.writeInt(localDateTime.getNano());
        }

        @Override
        public void writeDateTime(ZonedDateTime zonedDateTime) throws IOException {
            out.writeByte(DATE_TIME);
            out.writeLong(zonedDateTime.toEpochSecond());
            out.writeInt(zonedDateTime.getNano());
            out.writeUTF(zonedDateTime.getZone().getId());
        }

        @Override
        public void writeUUID(long msb, long lsb) throws IOException {
            out.writeByte(UUID);
            out.writeLong(msb);
            out.writeLong(lsb);
        }

        @Override
        public void writeInt8Vector(byte[] values) {
            throw noVectors();
        }

        @Override
        public void writeInt16Vector(short[] values) {
            throw noVectors();
        }

        @Override
        public void writeInt32Vector(int[] values) {
            throw noVectors();
        }

        @Override
        public void writeInt64Vector(long[] values) {
            throw noVectors();
        }

        @Override
        public void writeFloat16Vector(Float16Format format, short[] values) {
            throw noVectors();
        }

        @Override
        public void writeFloat32Vector(float[] values) {
            throw noVectors();
        }

        @Override
        public void writeFloat64Vector(double[] values) {
            throw noVectors();
        }

        private static UnsupportedOperationException noVectors() {
            return new UnsupportedOperationException("Vectors are not kept in indexes");
        }
    }
}
