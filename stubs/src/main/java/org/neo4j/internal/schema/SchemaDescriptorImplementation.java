/*
 * Stand-in for the host kernel's schema descriptor implementation: a value with the entity type,
 * the pattern and the sorted token and property ids.
 */
package org.neo4j.internal.schema;

import java.util.Arrays;
import java.util.StringJoiner;
import java.util.function.IntFunction;
import org.neo4j.common.EntityType;
import org.neo4j.common.TokenNameLookup;

final class SchemaDescriptorImplementation implements SchemaDescriptor {
    private final EntityType entityType;
    private final SchemaPatternMatchingType patternMatchingType;
    private final int[] entityTokens;
    private final int[] propertyKeys;

    SchemaDescriptorImplementation(
            EntityType entityType, SchemaPatternMatchingType patternMatchingType, int[] entityTokens, int[] propertyKeys) {
        this.entityType = entityType;
        this.patternMatchingType = patternMatchingType;
        this.entityTokens = entityTokens.clone();
        this.propertyKeys = propertyKeys.clone();
    }

    @Override
    public EntityType entityType() {
        return entityType;
    }

    @Override
    public SchemaPatternMatchingType schemaPatternMatchingType() {
        return patternMatchingType;
    }

    @Override
    public int[] getEntityTokenIds() {
        return entityTokens.clone();
    }

    @Override
    public int[] getPropertyIds() {
        return propertyKeys.clone();
    }

    @Override
    public int getPropertyId() {
        if (propertyKeys.length != 1) {
            throw new IllegalStateException("Schema " + this + " does not have exactly one property");
        }
        return propertyKeys[0];
    }

    @Override
    public int getLabelId() {
        return singleToken(EntityType.NODE);
    }

    @Override
    public int getRelTypeId() {
        return singleToken(EntityType.RELATIONSHIP);
    }

    private int singleToken(EntityType expected) {
        if (entityType != expected || entityTokens.length != 1) {
            throw new IllegalStateException("Schema " + this + " is not the schema of one " + expected);
        }
        return entityTokens[0];
    }

    @Override
    public SchemaDescriptor asLabelSchemaDescriptor() {
        singleToken(EntityType.NODE);
        return this;
    }

    @Override
    public SchemaDescriptor asRelationshipTypeSchemaDescriptor() {
        singleToken(EntityType.RELATIONSHIP);
        return this;
    }

    @Override
    public boolean isAffected(int[] entityTokenIds) {
        if (patternMatchingType == SchemaPatternMatchingType.ENTITY_TOKENS) {
            return true;
        }
        for (int token : entityTokenIds) {
            if (Arrays.binarySearch(entityTokens, token) >= 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String userDescription(TokenNameLookup lookup) {
        IntFunction<String> tokenName =
                entityType == EntityType.NODE ? lookup::labelGetName : lookup::relationshipTypeGetName;
        String pattern = entityType == EntityType.NODE ? "(:%s {%s})" : "()-[:%s {%s}]-()";
        if (patternMatchingType == SchemaPatternMatchingType.ENTITY_TOKENS) {
            return entityType == EntityType.NODE ? "(:<any-labels>)" : "()-[:<any-types>]-()";
        }
        StringJoiner tokens = new StringJoiner(patternMatchingType == SchemaPatternMatchingType.PARTIAL_ANY_TOKEN ? "|" : ":");
        for (int token : entityTokens) {
            tokens.add(tokenName.apply(token));
        }
        StringJoiner properties = new StringJoiner(", ");
        for (int key : propertyKeys) {
            properties.add(lookup.propertyKeyGetName(key));
        }
        return String.format(pattern, tokens, properties);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchemaDescriptorImplementation other
                && entityType == other.entityType
                && patternMatchingType == other.patternMatchingType
                && Arrays.equals(entityTokens, other.entityTokens)
                && Arrays.equals(propertyKeys, other.propertyKeys);
    }

    @Override
    public int hashCode() {
        return ((entityType.hashCode() * 31 + patternMatchingType.hashCode()) * 31 + Arrays.hashCode(entityTokens)) * 31
                + Arrays.hashCode(propertyKeys);
    }

    @Override
    public String toString() {
        return entityType + ":" + patternMatchingType + ":" + Arrays.toString(entityTokens) + ":"
                + Arrays.toString(propertyKeys);
    }
}
