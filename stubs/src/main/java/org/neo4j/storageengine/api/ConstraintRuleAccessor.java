/*
 * Stand-in for the host kernel's reader of the constraint that a stored constraint rule holds.
 */
package org.neo4j.storageengine.api;

import org.neo4j.internal.schema.ConstraintDescriptor;

public interface ConstraintRuleAccessor {
    ConstraintDescriptor readConstraint(ConstraintDescriptor rule);
}
