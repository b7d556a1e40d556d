/*
 * Stand-in for the host kernel's constraint descriptor: a stored constraint rule of one of the
 * kinds (uniqueness, existence, key, property type, label existence, endpoint label), with
 * accessors that narrow it to its kind.
 */
package org.neo4j.internal.schema;

import org.neo4j.internal.schema.constraints.IndexBackedConstraintDescriptor;
import org.neo4j.internal.schema.constraints.NodeLabelExistenceConstraintDescriptor;
import org.neo4j.internal.schema.constraints.RelationshipEndpointLabelConstraintDescriptor;
import org.neo4j.internal.schema.constraints.TypeConstraintDescriptor;

public interface ConstraintDescriptor extends SchemaRule {
    boolean enforcesUniqueness();

    GraphTypeDependence graphTypeDependence();

    boolean isIndexBackedConstraint();

    IndexBackedConstraintDescriptor asIndexBackedConstraint();

    boolean isUniquenessConstraint();

    boolean isKeyConstraint();

    boolean isPropertyExistenceConstraint();

    boolean isPropertyTypeConstraint();

    TypeConstraintDescriptor asPropertyTypeConstraint();

    boolean isNodeLabelExistenceConstraint();

    NodeLabelExistenceConstraintDescriptor asNodeLabelExistenceConstraint();

    boolean isRelationshipEndpointLabelConstraint();

    RelationshipEndpointLabelConstraintDescriptor asRelationshipEndpointLabelConstraint();

    ConstraintDescriptor withId(long id);

    ConstraintDescriptor withName(String name);

    /** This index-backed constraint owning the index of that id. */
    ConstraintDescriptor withOwnedIndexId(long indexId);

    /** Whether the two define the same constraint, whatever their names and ids. */
    boolean equalsIgnoreName(ConstraintDescriptor other);

    /** Whether the two cannot both hold: same schema, same kind of rule, different definition. */
    boolean conflictsWith(ConstraintDescriptor other);
}
