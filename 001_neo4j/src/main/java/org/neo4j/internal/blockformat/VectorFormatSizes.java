/*
 * Computes the byte size of a stored vector as the per-coordinate width times the dimension count;
 * for example, FLOAT32 with 128 dimensions gives 4 * 128 = 512 bytes.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.graphdb.Vector;

final class VectorFormatSizes {
    private static final int SIZE_OF_INT8_IN_VECTOR = 1;
    private static final int SIZE_OF_INT16_IN_VECTOR = 2;
    private static final int SIZE_OF_INT32_IN_VECTOR = 4;
    private static final int SIZE_OF_INT64_IN_VECTOR = 8;
    private static final int SIZE_OF_FLOAT16_IN_VECTOR = 2;
    private static final int SIZE_OF_FLOAT32_IN_VECTOR = 4;
    private static final int SIZE_OF_FLOAT64_IN_VECTOR = 8;

    private VectorFormatSizes() {}

    /**
     * The switch covers every coordinate type, so it needs no default branch.
     */
    public static int sizeOfVector(Vector.CoordinateType coordinateType, int dimension) {
        return switch (coordinateType) {
            case INTEGER8 -> sizeOfInt8Vector(dimension);
            case INTEGER16 -> sizeOfInt16Vector(dimension);
            case INTEGER32 -> sizeOfInt32Vector(dimension);
            case INTEGER64 -> sizeOfInt64Vector(dimension);
            // FLOAT16 and BFLOAT16 both use two bytes per coordinate, so they share one size
            // calculation.
            case FLOAT16, BFLOAT16 -> sizeOfFloat16Vector(dimension);
            case FLOAT32 -> sizeOfFloat32Vector(dimension);
            case FLOAT64 -> sizeOfFloat64Vector(dimension);
        };
    }

    static int sizeOfInt8Vector(int dimensions) {
        return (SIZE_OF_INT8_IN_VECTOR * dimensions);
    }

    static int sizeOfInt16Vector(int dimensions) {
        return (SIZE_OF_INT16_IN_VECTOR * dimensions);
    }

    static int sizeOfInt32Vector(int dimensions) {
        return (SIZE_OF_INT32_IN_VECTOR * dimensions);
    }

    static int sizeOfInt64Vector(int dimensions) {
        return (SIZE_OF_INT64_IN_VECTOR * dimensions);
    }

    static int sizeOfFloat16Vector(int dimensions) {
        return (SIZE_OF_FLOAT16_IN_VECTOR * dimensions);
    }

    static int sizeOfFloat32Vector(int dimensions) {
        return (SIZE_OF_FLOAT32_IN_VECTOR * dimensions);
    }

    static int sizeOfFloat64Vector(int dimensions) {
        return (SIZE_OF_FLOAT64_IN_VECTOR * dimensions);
    }
}
