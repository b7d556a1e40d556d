/*
 * Stand-in for the host kernel's exception for a property value of a type its constraint does not
 * allow.
 */
package org.neo4j.kernel.api.exceptions.schema;

import org.neo4j.common.EntityType;
import org.neo4j.common.TokenNameLookup;
import org.neo4j.internal.kernel.api.exceptions.schema.ConstraintValidationException;
import org.neo4j.internal.schema.SchemaDescriptor;
import org.neo4j.internal.schema.constraints.TypeConstraintDescriptor;
import org.neo4j.values.storable.Value;

public class PropertyTypeException extends ConstraintValidationException {
    private PropertyTypeException(TypeConstraintDescriptor constraint, String message) {
        super(constraint, Phase.VERIFICATION, message);
    }

    public static PropertyTypeException propertyTypeVerificationFailed(
            TypeConstraintDescriptor constraint, long entityId, TokenNameLookup lookup, Value value) {
        SchemaDescriptor schema = constraint.schema();
        boolean node = schema.entityType() == EntityType.NODE;
        return new PropertyTypeException(constraint, String.format(
                "%s(%d) with %s `%s` has property `%s` of type %s, which the constraint %s does not allow",
                node ? "Node" : "Relationship",
                entityId,
                node ? "label" : "type",
                node ? lookup.labelGetName(schema.getLabelId()) : lookup.relationshipTypeGetName(schema.getRelTypeId()),
                lookup.propertyKeyGetName(schema.getPropertyId()),
                value.getTypeName(),
                constraint.getName()));
    }
}
