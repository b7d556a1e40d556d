/*
 * Stand-in for the host kernel's pretty printer: writes a value as readable text, strings within
 * the given quote mark, cut to the given length.
 */
package org.neo4j.values.utils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.UUID;
import org.neo4j.values.AnyValueWriter;
import org.neo4j.values.storable.CoordinateReferenceSystem;
import org.neo4j.values.storable.Float16Format;

public class PrettyPrinter implements AnyValueWriter<RuntimeException> {
    private final String quoteMark;
    private final int maxLength;
    private final StringBuilder text = new StringBuilder();
    private boolean firstInArray;
    private boolean inArray;

    /**
     * entityMode is ignored in this stub, unlike the kernel's printer, which uses it to choose
     * whether nodes and relationships print in full or as references.
     */
    public PrettyPrinter(String quoteMark, EntityMode entityMode, int maxLength) {
        this.quoteMark = quoteMark;
        this.maxLength = maxLength;
    }

    public String value() {
        return text.length() <= maxLength ? text.toString() : text.substring(0, maxLength) + "...";
    }

    private void append(String part) {
        if (inArray) {
            text.append(firstInArray ? "" : ", ");
            firstInArray = false;
        }
        text.append(part);
    }

    @Override
    public void writeNull() {
        append("null");
    }

    @Override
    public void writeBoolean(boolean value) {
        append(Boolean.toString(value));
    }

    @Override
    public void writeInteger(byte value) {
        append(Byte.toString(value));
    }

    @Override
    public void writeInteger(short value) {
        append(Short.toString(value));
    }

    @Override
    public void writeInteger(int value) {
        append(Integer.toString(value));
    }

    @Override
    public void writeInteger(long value) {
        append(Long.toString(value));
    }

    @Override
    public void writeFloatingPoint(float value) {
        append(Float.toString(value));
    }

    @Override
    public void writeFloatingPoint(double value) {
        append(Double.toString(value));
    }

    @Override
    public void writeString(String value) {
        append(quoteMark + value + quoteMark);
    }

    @Override
    public void writeUTF8(byte[] bytes, int offset, int length) {
        writeString(new String(bytes, offset, length, StandardCharsets.UTF_8));
    }

    @Override
    public void writeString(char value) {
        writeString(String.valueOf(value));
    }

    @Override
    public void beginArray(int size, ArrayType arrayType) {
        append("[");
        inArray = true;
        firstInArray = true;
    }

    @Override
    public void endArray() {
        inArray = false;
        text.append(']');
    }

    @Override
    public void writeByteArray(byte[] value) {
        append(Arrays.toString(value));
    }

    @Override
    public void writePoint(CoordinateReferenceSystem crs, double[] coordinate) {
        append("point(" + crs + ", " + Arrays.toString(coordinate) + ")");
    }

    @Override
    public void writeDuration(long months, long days, long seconds, int nanos) {
        append("P" + months + "M" + days + "DT" + seconds + "." + String.format("%09d", nanos) + "S");
    }

    @Override
    public void writeDate(LocalDate localDate) {
        append(localDate.toString());
    }

    @Override
    public void writeLocalTime(LocalTime localTime) {
        append(localTime.toString());
    }

    @Override
    public void writeTime(OffsetTime offsetTime) {
        append(offsetTime.toString());
    }

    @Override
    public void writeLocalDateTime(LocalDateTime localDateTime) {
        append(localDateTime.toString());
    }

    @Override
    public void writeDateTime(ZonedDateTime zonedDateTime) {
        append(zonedDateTime.toString());
    }

    @Override
    public void writeUUID(long msb, long lsb) {
        append(new UUID(msb, lsb).toString());
    }

    @Override
    public void writeInt8Vector(byte[] values) {
        append("vector" + Arrays.toString(values));
    }

    @Override
    public void writeInt16Vector(short[] values) {
        append("vector" + Arrays.toString(values));
    }

    @Override
    public void writeInt32Vector(int[] values) {
        append("vector" + Arrays.toString(values));
    }

    @Override
    public void writeInt64Vector(long[] values) {
        append("vector" + Arrays.toString(values));
    }

    @Override
    public void writeFloat16Vector(Float16Format format, short[] values) {
        append(format + " vector" + Arrays.toString(values));
    }

    @Override
    public void writeFloat32Vector(float[] values) {
        append("vector" + Arrays.toString(values));
    }

    @Override
    public void writeFloat64Vector(double[] values) {
        append("vector" + Arrays.toString(values));
    }
}
