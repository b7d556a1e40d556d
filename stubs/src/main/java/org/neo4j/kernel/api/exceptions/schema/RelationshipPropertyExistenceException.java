/*
 * Stand-in for the host kernel's exception for a relationship that lacks a property its constraint
 * requires.
 */
package org.neo4j.kernel.api.exceptions.schema;

import java.util.Arrays;
import java.util.stream.Collectors;
import org.neo4j.common.TokenNameLookup;
import org.neo4j.internal.kernel.api.exceptions.schema.ConstraintValidationException;
import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.SchemaDescriptor;

public class RelationshipPropertyExistenceException extends ConstraintValidationException {
    private RelationshipPropertyExistenceException(ConstraintDescriptor constraint, Phase phase, String message) {
        super(constraint, phase, message);
    }

    public static RelationshipPropertyExistenceException propertyPresenceViolation(
            SchemaDescriptor schema,
            TokenNameLookup lookup,
            ConstraintDescriptor constraint,
            Phase phase,
            long relationshipId) {
        return new RelationshipPropertyExistenceException(constraint, phase, String.format(
                "Relationship(%d) with type `%s` must have the propert%s %s",
                relationshipId,
                lookup.relationshipTypeGetName(schema.getRelTypeId()),
                schema.getPropertyIds().length == 1 ? "y" : "ies",
                Arrays.stream(schema.getPropertyIds())
                        .mapToObj(key -> "`" + lookup.propertyKeyGetName(key) + "`")
                        .collect(Collectors.joining(", "))));
    }
}
