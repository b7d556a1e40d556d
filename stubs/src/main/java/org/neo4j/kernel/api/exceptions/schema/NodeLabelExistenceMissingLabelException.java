/*
 * Stand-in for the host kernel's exception for a node with a label that lacks the label its label
 * existence constraint requires.
 */
package org.neo4j.kernel.api.exceptions.schema;

import org.neo4j.common.TokenNameLookup;
import org.neo4j.internal.kernel.api.exceptions.schema.ConstraintValidationException;
import org.neo4j.internal.schema.constraints.NodeLabelExistenceConstraintDescriptor;

public class NodeLabelExistenceMissingLabelException extends ConstraintValidationException {
    private NodeLabelExistenceMissingLabelException(
            NodeLabelExistenceConstraintDescriptor constraint, Phase phase, String message) {
        super(constraint, phase, message);
    }

    public static NodeLabelExistenceMissingLabelException tokenPresenceVerificationFailed(
            NodeLabelExistenceConstraintDescriptor constraint, Phase phase, long nodeId, TokenNameLookup lookup) {
        return new NodeLabelExistenceMissingLabelException(constraint, phase, String.format(
                "Node(%d) with label `%s` must also have label `%s`",
                nodeId,
                lookup.labelGetName(constraint.schemaLabelId()),
                lookup.labelGetName(constraint.requiredLabelId())));
    }
}
