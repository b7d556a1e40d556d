/*
 * Stand-in for the host kernel's vector property type: a coordinate type and a dimension count.
 */
package org.neo4j.internal.schema.constraints;

import org.neo4j.graphdb.Vector;
import org.neo4j.values.storable.Float16Format;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.VectorValue;

public record VectorType(Vector.CoordinateType coordinateType, int dimensions) implements TypeRepresentation {
    public static TypeRepresentation int8Vector(int dimensions) {
        return new VectorType(Vector.CoordinateType.INTEGER8, dimensions);
    }

    public static TypeRepresentation int16Vector(int dimensions) {
        return new VectorType(Vector.CoordinateType.INTEGER16, dimensions);
    }

    public static TypeRepresentation int32Vector(int dimensions) {
        return new VectorType(Vector.CoordinateType.INTEGER32, dimensions);
    }

    public static TypeRepresentation int64Vector(int dimensions) {
        return new VectorType(Vector.CoordinateType.INTEGER64, dimensions);
    }

    public static TypeRepresentation float16Vector(Float16Format format, int dimensions) {
        return new VectorType(
                format == Float16Format.FLOAT16 ? Vector.CoordinateType.FLOAT16 : Vector.CoordinateType.BFLOAT16,
                dimensions);
    }

    public static TypeRepresentation float32Vector(int dimensions) {
        return new VectorType(Vector.CoordinateType.FLOAT32, dimensions);
    }

    public static TypeRepresentation float64Vector(int dimensions) {
        return new VectorType(Vector.CoordinateType.FLOAT64, dimensions);
    }

    @Override
    public boolean allows(Value value) {
        return value instanceof VectorValue vector
                && vector.coordinateType() == coordinateType
                && vector.dimensions() == dimensions;
    }
}
