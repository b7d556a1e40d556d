/*
 * Stand-in for the host kernel's property types that a type constraint can name, each allowing
 * the values of some value groups or representations.
 */
package org.neo4j.internal.schema.constraints;

import java.util.Set;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.ValueGroup;
import org.neo4j.values.storable.ValueRepresentation;

/**
 * Property types that a type constraint can name in this stub; unlike the kernel's enum, it has no
 * BOOLEAN, INTEGER, FLOAT or single date and time types, so such types cannot be named.
 */
public enum SchemaValueType implements TypeRepresentation {
    STRING(Set.of(ValueGroup.TEXT), Set.of()),
    DURATION(Set.of(ValueGroup.DURATION), Set.of()),
    POINT(Set.of(ValueGroup.GEOMETRY), Set.of()),
    LIST_INTEGER(
            Set.of(),
            Set.of(
                    ValueRepresentation.INT8_ARRAY,
                    ValueRepresentation.INT16_ARRAY,
                    ValueRepresentation.INT32_ARRAY,
                    ValueRepresentation.INT64_ARRAY)),
    LIST_FLOAT(Set.of(), Set.of(ValueRepresentation.FLOAT32_ARRAY, ValueRepresentation.FLOAT64_ARRAY)),
    LIST_BOOLEAN(Set.of(ValueGroup.BOOLEAN_ARRAY), Set.of()),
    LIST_STRING(Set.of(ValueGroup.TEXT_ARRAY), Set.of()),
    LIST_POINT(Set.of(ValueGroup.GEOMETRY_ARRAY), Set.of()),
    LIST_ZONED_DATETIME(Set.of(ValueGroup.ZONED_DATE_TIME_ARRAY), Set.of()),
    LIST_LOCAL_DATETIME(Set.of(ValueGroup.LOCAL_DATE_TIME_ARRAY), Set.of()),
    LIST_DATE(Set.of(ValueGroup.DATE_ARRAY), Set.of()),
    LIST_ZONED_TIME(Set.of(ValueGroup.ZONED_TIME_ARRAY), Set.of()),
    LIST_LOCAL_TIME(Set.of(ValueGroup.LOCAL_TIME_ARRAY), Set.of()),
    LIST_DURATION(Set.of(ValueGroup.DURATION_ARRAY), Set.of()),
    LIST_UUID(Set.of(ValueGroup.UUID_ARRAY), Set.of());

    private final Set<ValueGroup> groups;
    private final Set<ValueRepresentation> representations;

    SchemaValueType(Set<ValueGroup> groups, Set<ValueRepresentation> representations) {
        this.groups = groups;
        this.representations = representations;
    }

    @Override
    public boolean allows(Value value) {
        return groups.contains(value.valueGroup()) || representations.contains(value.valueRepresentation());
    }
}
