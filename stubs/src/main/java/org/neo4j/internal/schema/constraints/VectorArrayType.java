/*
 * Stand-in for the host kernel's vector array property type, which allows any array of vectors.
 */
package org.neo4j.internal.schema.constraints;

import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.VectorArray;

public final class VectorArrayType implements TypeRepresentation {
    public static final VectorArrayType INSTANCE = new VectorArrayType();

    private VectorArrayType() {}

    @Override
    public boolean allows(Value value) {
        return value instanceof VectorArray;
    }
}
