/*
 * Stand-in for the host kernel's label existence constraint: a node with the schema label must
 * also have the required label.
 */
package org.neo4j.internal.schema.constraints;

import org.neo4j.internal.schema.ConstraintDescriptor;

public interface NodeLabelExistenceConstraintDescriptor extends ConstraintDescriptor {
    int schemaLabelId();

    int requiredLabelId();
}
