/*
 * Stand-in for the host kernel's constraint rule accessor for engines whose stored rules are the
 * constraint descriptors themselves.
 */
package org.neo4j.storageengine.api;

import org.neo4j.internal.schema.ConstraintDescriptor;

public class StandardConstraintRuleAccessor implements ConstraintRuleAccessor {
    @Override
    public ConstraintDescriptor readConstraint(ConstraintDescriptor rule) {
        return rule;
    }
}
