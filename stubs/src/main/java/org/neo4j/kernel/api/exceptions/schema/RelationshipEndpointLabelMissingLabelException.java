/*
 * Stand-in for the host kernel's exception for a relationship whose endpoint lacks the label its
 * endpoint label constraint requires.
 */
package org.neo4j.kernel.api.exceptions.schema;

import org.neo4j.common.TokenNameLookup;
import org.neo4j.internal.kernel.api.exceptions.schema.ConstraintValidationException;
import org.neo4j.internal.schema.EndpointType;
import org.neo4j.internal.schema.constraints.RelationshipEndpointLabelConstraintDescriptor;

public class RelationshipEndpointLabelMissingLabelException extends ConstraintValidationException {
    private RelationshipEndpointLabelMissingLabelException(
            RelationshipEndpointLabelConstraintDescriptor constraint, Phase phase, String message) {
        super(constraint, phase, message);
    }

    public static RelationshipEndpointLabelMissingLabelException endpointLabelPresenceVerificationFailed(
            RelationshipEndpointLabelConstraintDescriptor constraint,
            Phase phase,
            long relationshipId,
            long nodeId,
            TokenNameLookup lookup) {
        return new RelationshipEndpointLabelMissingLabelException(constraint, phase, String.format(
                "Relationship(%d) with type `%s` requires its %s node(%d) to have label `%s`",
                relationshipId,
                lookup.relationshipTypeGetName(constraint.schema().getRelTypeId()),
                constraint.endpointType() == EndpointType.START ? "start" : "end",
                nodeId,
                lookup.labelGetName(constraint.endpointLabelId())));
    }
}
