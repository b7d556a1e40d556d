/*
 * Stand-in for the host kernel's property type of a type constraint: tells which values it allows.
 */
package org.neo4j.internal.schema.constraints;

import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

public interface TypeRepresentation {
    boolean allows(Value value);

    /** A missing value is never disallowed. */
    static boolean disallows(TypeRepresentation type, Value value) {
        return value != Values.NO_VALUE && !type.allows(value);
    }
}
