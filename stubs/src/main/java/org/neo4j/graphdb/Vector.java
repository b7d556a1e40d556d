/*
 * Stand-in for the host kernel's vector: only its coordinate types are used here.
 */
package org.neo4j.graphdb;

public interface Vector {
    /** The type of every coordinate of a vector. */
    enum CoordinateType {
        INTEGER8,
        INTEGER16,
        INTEGER32,
        INTEGER64,
        FLOAT16,
        BFLOAT16,
        FLOAT32,
        FLOAT64
    }
}
