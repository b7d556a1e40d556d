/*
 * Stand-in for the host kernel's vector value: a coordinate type and one coordinate per
 * dimension, held in a primitive array of the coordinate's width. Also maps coordinate types to
 * the one-byte codes that stores and logs keep.
 */
package org.neo4j.values.storable;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.IntConsumer;
import org.neo4j.graphdb.Vector;
import org.neo4j.memory.HeapEstimator;

public final class VectorValue extends Value {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(VectorValue.class);
    private static final Vector.CoordinateType[] BY_CODE = {
        Vector.CoordinateType.INTEGER8,
        Vector.CoordinateType.INTEGER16,
        Vector.CoordinateType.INTEGER32,
        Vector.CoordinateType.INTEGER64,
        Vector.CoordinateType.FLOAT32,
        Vector.CoordinateType.FLOAT64,
        Vector.CoordinateType.FLOAT16,
        Vector.CoordinateType.BFLOAT16
    };

    private final Vector.CoordinateType coordinateType;
    private final Object coordinates;

    VectorValue(Vector.CoordinateType coordinateType, Object coordinates) {
        this.coordinateType = coordinateType;
        this.coordinates = coordinates;
    }

    public Vector.CoordinateType coordinateType() {
        return coordinateType;
    }

    public int dimensions() {
        return Array.getLength(coordinates);
    }

    public static byte vectorCoordinateTypeCode(Vector.CoordinateType coordinateType) {
        for (byte code = 0; code < BY_CODE.length; code++) {
            if (BY_CODE[code] == coordinateType) {
                return code;
            }
        }
        throw new IllegalArgumentException("Unknown coordinate type " + coordinateType);
    }

    /** Hands an unknown code to onBadCode and then gives null. */
    public static Vector.CoordinateType vectorCoordinateType(IntConsumer onBadCode, byte code) {
        if (code < 0 || code >= BY_CODE.length) {
            onBadCode.accept(code);
            return null;
        }
        return BY_CODE[code];
    }

    public static Vector.CoordinateType vectorCoordinateType(byte code) {
        return vectorCoordinateType(
                bad -> {
                    throw new IllegalArgumentException("Unknown vector coordinate type code " + bad);
                },
                code);
    }

    public static int bytesPerDimension(Vector.CoordinateType coordinateType) {
        return switch (coordinateType) {
            case INTEGER8 -> Byte.BYTES;
            case INTEGER16, FLOAT16, BFLOAT16 -> Short.BYTES;
            case INTEGER32, FLOAT32 -> Integer.BYTES;
            case INTEGER64, FLOAT64 -> Long.BYTES;
        };
    }

    @Override
    public boolean equals(Value other) {
        return other instanceof VectorValue that
                && coordinateType == that.coordinateType
                && Objects.deepEquals(coordinates, that.coordinates);
    }

    @Override
    protected int computeHash() {
        return 31 * coordinateType.hashCode() + Arrays.deepHashCode(new Object[] {coordinates});
    }

    @Override
    protected int unsafeCompareTo(Value other) {
        VectorValue that = (VectorValue) other;
        int c = coordinateType.compareTo(that.coordinateType);
        if (c != 0) {
            return c;
        }
        int length = Math.min(dimensions(), that.dimensions());
        for (int i = 0; i < length; i++) {
            c = Double.compare(coordinate(i), that.coordinate(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(dimensions(), that.dimensions());
    }

    private double coordinate(int i) {
        return ((Number) Array.get(coordinates, i)).doubleValue();
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        switch (coordinateType) {
            case INTEGER8 -> writer.writeInt8Vector((byte[]) coordinates);
            case INTEGER16 -> writer.writeInt16Vector((short[]) coordinates);
            case INTEGER32 -> writer.writeInt32Vector((int[]) coordinates);
            case INTEGER64 -> writer.writeInt64Vector((long[]) coordinates);
            case FLOAT16 -> writer.writeFloat16Vector(Float16Format.FLOAT16, (short[]) coordinates);
            case BFLOAT16 -> writer.writeFloat16Vector(Float16Format.BFLOAT16, (short[]) coordinates);
            case FLOAT32 -> writer.writeFloat32Vector((float[]) coordinates);
            case FLOAT64 -> writer.writeFloat64Vector((double[]) coordinates);
        }
    }

    @Override
    public Object asObjectCopy() {
        int length = dimensions();
        Object copy = Array.newInstance(coordinates.getClass().getComponentType(), length);
        System.arraycopy(coordinates, 0, copy, 0, length);
        return copy;
    }

    @Override
    public String prettyPrint() {
        StringBuilder sb = new StringBuilder(coordinateType.name()).append('[');
        for (int i = 0; i < dimensions(); i++) {
            sb.append(i == 0 ? "" : ", ").append(Array.get(coordinates, i));
        }
        return sb.append(']').toString();
    }

    @Override
    public String getTypeName() {
        return "Vector";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.VECTOR;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE
                + HeapEstimator.alignObjectSize(
                        HeapEstimator.ARRAY_HEADER_BYTES + (long) dimensions() * bytesPerDimension(coordinateType));
    }
}
