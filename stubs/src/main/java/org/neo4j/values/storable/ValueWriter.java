/*
 * Stand-in for the host kernel's value writer: the callbacks through which Value.writeTo hands
 * a value's parts to a serializer. An array arrives as beginArray, one callback per element and
 * endArray; a byte array arrives whole through writeByteArray.
 */
package org.neo4j.values.storable;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZonedDateTime;

public interface ValueWriter<E extends Exception> {
    enum ArrayType {
        BYTE,
        SHORT,
        INT,
        LONG,
        FLOAT,
        DOUBLE,
        BOOLEAN,
        STRING,
        CHAR,
        POINT,
        ZONED_DATE_TIME,
        LOCAL_DATE_TIME,
        DATE,
        ZONED_TIME,
        LOCAL_TIME,
        DURATION,
        UUID,
        VECTOR
    }

    void writeNull() throws E;

    void writeBoolean(boolean value) throws E;

    void writeInteger(byte value) throws E;

    void writeInteger(short value) throws E;

    void writeInteger(int value) throws E;

    void writeInteger(long value) throws E;

    void writeFloatingPoint(float value) throws E;

    void writeFloatingPoint(double value) throws E;

    void writeString(String value) throws E;

    /**
     * This stub leaves writeUTF8 abstract, so each writer must decode the bytes itself. In the
     * host kernel's interface, the default decodes them as UTF-8 and passes the text to
     * writeString.
     */
    void writeUTF8(byte[] bytes, int offset, int length) throws E;

    void writeString(char value) throws E;

    void beginArray(int size, ArrayType arrayType) throws E;

    void endArray() throws E;

    /**
     * This stub leaves writeByteArray abstract. In the host kernel's interface, the default writes
     * the bytes as beginArray with BYTE, one writeInteger per byte, then endArray.
     */
    void writeByteArray(byte[] value) throws E;

    void writePoint(CoordinateReferenceSystem crs, double[] coordinate) throws E;

    void writeDuration(long months, long days, long seconds, int nanos) throws E;

    void writeDate(LocalDate localDate) throws E;

    void writeLocalTime(LocalTime localTime) throws E;

    void writeTime(OffsetTime offsetTime) throws E;

    void writeLocalDateTime(LocalDateTime localDateTime) throws E;

    void writeDateTime(ZonedDateTime zonedDateTime) throws E;

    void writeUUID(long msb, long lsb) throws E;

    void writeInt8Vector(byte[] values) throws E;

    void writeInt16Vector(short[] values) throws E;

    void writeInt32Vector(int[] values) throws E;

    void writeInt64Vector(long[] values) throws E;

    void writeFloat16Vector(Float16Format format, short[] values) throws E;

    void writeFloat32Vector(float[] values) throws E;

    void writeFloat64Vector(double[] values) throws E;
}
