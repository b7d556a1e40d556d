/*
 * Stand-in for the host kernel's endpoint label constraint: one endpoint of every relationship of
 * the schema type must have the label.
 */
package org.neo4j.internal.schema.constraints;

import org.neo4j.internal.schema.ConstraintDescriptor;
import org.neo4j.internal.schema.EndpointType;

public interface RelationshipEndpointLabelConstraintDescriptor extends ConstraintDescriptor {
    EndpointType endpointType();

    int endpointLabelId();
}
