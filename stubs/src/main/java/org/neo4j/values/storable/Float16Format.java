/*
 * Stand-in for the host kernel's 16-bit floating point formats of vector coordinates.
 */
package org.neo4j.values.storable;

public enum Float16Format {
    FLOAT16,
    BFLOAT16
}
