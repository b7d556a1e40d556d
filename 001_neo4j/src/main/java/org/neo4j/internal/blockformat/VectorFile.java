/*
 * Names a database file that holds vectors of one coordinate type and dimension count, and reports
 * that such a file has an id file and is a vector file.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.graphdb.Vector;
import org.neo4j.io.layout.DatabaseFile;

public record VectorFile(Vector.CoordinateType coordinateType, int dimensions, String prefix) implements DatabaseFile {

    public VectorFile(Vector.CoordinateType coordinateType, int dimensions) {
        this(coordinateType, dimensions, "block.");
    }

    private static String coordinateTypeToString(Vector.CoordinateType coordinateType) {
        return switch (coordinateType) {
            case INTEGER8 -> "int8";
            case INTEGER16 -> "int16";
            case INTEGER32 -> "int32";
            case INTEGER64 -> "int64";
            case FLOAT16 -> "float16";
            case BFLOAT16 -> "bfloat16";
            case FLOAT32 -> "float32";
            case FLOAT64 -> "float64";
        };
    }

    @Override
    public String getName() {
        // Joins the prefix, vector_, the coordinate name, the dimension count and .db, so FLOAT32
        // with 128 dimensions and the default prefix gives block.vector_float32_128.db.
        return String.format(
                "%svector_%s_%d%s",
                prefix, coordinateTypeToString(coordinateType), dimensions, ".db");
    }

    @Override
    public boolean hasIdFile() {
        return true;
    }

    @Override
    public boolean isVector() {
        return true;
    }
}
