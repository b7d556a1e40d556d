/*
 * Stand-in for the host kernel's exception for two property type constraints that would give the
 * same missing property of one entity different default values.
 */
package org.neo4j.kernel.api.exceptions.schema;

import org.neo4j.common.TokenNameLookup;
import org.neo4j.internal.kernel.api.exceptions.schema.ConstraintValidationException;
import org.neo4j.internal.schema.constraints.TypeConstraintDescriptor;

public class ConflictingDefaultValuesException extends ConstraintValidationException {
    private ConflictingDefaultValuesException(TypeConstraintDescriptor constraint, String message) {
        super(constraint, Phase.VALIDATION, message);
    }

    public static ConflictingDefaultValuesException conflictingDefaultValues(
            TypeConstraintDescriptor constraint,
            TypeConstraintDescriptor conflicting,
            long entityId,
            TokenNameLookup lookup) {
        return new ConflictingDefaultValuesException(constraint, String.format(
                "Entity(%d) would get property `%s` defaulted by both %s and %s",
                entityId,
                lookup.propertyKeyGetName(constraint.schema().getPropertyId()),
                constraint.userDescription(lookup),
                conflicting.userDescription(lookup)));
    }
}
