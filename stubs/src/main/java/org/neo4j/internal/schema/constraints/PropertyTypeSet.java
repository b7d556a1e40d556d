/*
 * Stand-in for the host kernel's union of property types: a value is allowed when any of the types
 * allows it.
 */
package org.neo4j.internal.schema.constraints;

import java.util.List;
import org.neo4j.values.storable.Value;

public record PropertyTypeSet(List<TypeRepresentation> types) implements TypeRepresentation {
    public PropertyTypeSet {
        types = List.copyOf(types);
    }

    @Override
    public boolean allows(Value value) {
        for (TypeRepresentation type : types) {
            if (type.allows(value)) {
                return true;
            }
        }
        return false;
    }
}
