/*
 * Stand-in for the host kernel's factory of schema descriptors: one label or relationship type
 * with property keys, any of several tokens, or all tokens of an entity type.
 */
package org.neo4j.internal.schema;

import java.util.Arrays;
import org.neo4j.common.EntityType;

public final class SchemaDescriptors {
    public static final SchemaDescriptor ANY_TOKEN_NODE_SCHEMA_DESCRIPTOR = new SchemaDescriptorImplementation(
            EntityType.NODE, SchemaPatternMatchingType.ENTITY_TOKENS, new int[0], new int[0]);
    public static final SchemaDescriptor ANY_TOKEN_RELATIONSHIP_SCHEMA_DESCRIPTOR = new SchemaDescriptorImplementation(
            EntityType.RELATIONSHIP, SchemaPatternMatchingType.ENTITY_TOKENS, new int[0], new int[0]);

    private SchemaDescriptors() {}

    public static SchemaDescriptor forAnyEntityTokens(EntityType entityType) {
        return entityType == EntityType.NODE
                ? ANY_TOKEN_NODE_SCHEMA_DESCRIPTOR
                : ANY_TOKEN_RELATIONSHIP_SCHEMA_DESCRIPTOR;
    }

    public static SchemaDescriptor forLabel(int labelId, int... propertyKeyIds) {
        return new SchemaDescriptorImplementation(
                EntityType.NODE, SchemaPatternMatchingType.SINGLE_ENTITY_TOKEN, new int[] {labelId}, propertyKeyIds);
    }

    public static SchemaDescriptor forRelType(int relationshipTypeId, int... propertyKeyIds) {
        return new SchemaDescriptorImplementation(
                EntityType.RELATIONSHIP,
                SchemaPatternMatchingType.SINGLE_ENTITY_TOKEN,
                new int[] {relationshipTypeId},
                propertyKeyIds);
    }

    /** Any of the tokens with any of the properties; tokens and keys are kept sorted. */
    public static SchemaDescriptor partialAnyToken(EntityType entityType, int[] entityTokenIds, int[] propertyKeyIds) {
        int[] tokens = entityTokenIds.clone();
        Arrays.sort(tokens);
        return new SchemaDescriptorImplementation(
                entityType, SchemaPatternMatchingType.PARTIAL_ANY_TOKEN, tokens, propertyKeyIds);
    }

    /** The descriptor of these parts, as read back from a stored rule. */
    static SchemaDescriptor of(
            EntityType entityType, SchemaPatternMatchingType patternMatchingType, int[] entityTokenIds, int[] propertyKeyIds) {
        return switch (patternMatchingType) {
            case ENTITY_TOKENS -> forAnyEntityTokens(entityType);
            case SINGLE_ENTITY_TOKEN -> new SchemaDescriptorImplementation(
                    entityType, patternMatchingType, entityTokenIds, propertyKeyIds);
            case PARTIAL_ANY_TOKEN -> partialAnyToken(entityType, entityTokenIds, propertyKeyIds);
        };
    }
}
