/*
 * Stand-in for the host kernel's schema descriptor: the entity type, entity tokens and property
 * keys that an index or a constraint covers, and how entities are matched against them.
 */
package org.neo4j.internal.schema;

import org.neo4j.common.EntityType;
import org.neo4j.common.TokenNameLookup;

public interface SchemaDescriptor {
    EntityType entityType();

    SchemaPatternMatchingType schemaPatternMatchingType();

    int[] getEntityTokenIds();

    int[] getPropertyIds();

    /** The single property key of the schema; fails when it has several. */
    int getPropertyId();

    /** The single label of a node schema; fails for other schemas. */
    int getLabelId();

    /** The single relationship type of a relationship schema; fails for other schemas. */
    int getRelTypeId();

    /** This schema as the schema of one label, which it must be. */
    SchemaDescriptor asLabelSchemaDescriptor();

    /** This schema as the schema of one relationship type, which it must be. */
    SchemaDescriptor asRelationshipTypeSchemaDescriptor();

    /** Whether an entity with any of these tokens falls under the schema. */
    boolean isAffected(int[] entityTokenIds);

    String userDescription(TokenNameLookup tokenNameLookup);
}
