/*
 * Stand-in for the host kernel's schema commands given to an import: index and constraint
 * creations and drops by name, and graph type changes made of constraint creations and drops. A
 * creation names its label or relationship type and its property keys; toPrototype resolves those
 * names to token ids. Constraints are unique, key, existence, property type, label existence
 * (nodes of the label need another label) or endpoint label (a start or end node of the type
 * needs a label); unique and key constraints are backed by an index of the constraint's name.
 */
package org.neo4j.internal.schema;

import java.util.List;
import java.util.Objects;

import org.neo4j.common.EntityType;
import org.neo4j.internal.schema.constraints.ConstraintDescriptorFactory;
import org.neo4j.internal.schema.constraints.TypeRepresentation;
import org.neo4j.token.TokenHolders;

public sealed interface SchemaCommand {
    sealed interface IndexCommand extends SchemaCommand {
        /** A LOOKUP index names no token and no properties. */
        record Create(
                String name,
                boolean ifNotExists,
                IndexType indexType,
                EntityType entityType,
                String entityToken,
                List<String> properties)
                implements IndexCommand {
            public Create {
                Objects.requireNonNull(name, "an index needs a name");
                properties = List.copyOf(properties);
            }

            public IndexPrototype toPrototype(TokenHolders tokenHolders) {
                if (indexType == IndexType.LOOKUP) {
                    return IndexPrototype.forSchema(SchemaDescriptors.forAnyEntityTokens(entityType))
                            .withIndexType(IndexType.LOOKUP)
                            .withIndexProvider(AllIndexProviderDescriptors.TOKEN_DESCRIPTOR)
                            .withName(name);
                }
                return IndexPrototype.forSchema(schema(tokenHolders, entityType, entityToken, properties))
                        .withIndexType(indexType)
                        .withName(name);
            }
        }

        record Drop(String name, boolean ifExists) implements IndexCommand {}
    }

    sealed interface ConstraintCommand extends SchemaCommand {
        /**
         * The property type is set for PROPERTY_TYPE constraints only, the other label for
         * LABEL_EXISTENCE and ENDPOINT_LABEL, the endpoint for ENDPOINT_LABEL.
         */
        record Create(
                String name,
                boolean ifNotExists,
                Kind kind,
                EntityType entityType,
                String entityToken,
                List<String> properties,
                TypeRepresentation propertyType,
                String otherLabel,
                EndpointType endpoint)
                implements ConstraintCommand {
            public enum Kind {
                UNIQUE,
                KEY,
                EXISTS,
                PROPERTY_TYPE,
                LABEL_EXISTENCE,
                ENDPOINT_LABEL
            }

            public Create {
                Objects.requireNonNull(name, "a constraint needs a name");
                properties = List.copyOf(properties);
            }

            public boolean hasBackingIndex() {
                return kind == Kind.UNIQUE || kind == Kind.KEY;
            }

            public ConstraintPrototype toPrototype(TokenHolders tokenHolders) {
                SchemaDescriptor schema = schema(tokenHolders, entityType, entityToken, properties);
                ConstraintDescriptor descriptor = switch (kind) {
                    case UNIQUE -> ConstraintDescriptorFactory.uniqueForSchema(schema, IndexType.RANGE);
                    case KEY -> ConstraintDescriptorFactory.keyForSchema(schema, IndexType.RANGE);
                    case EXISTS -> ConstraintDescriptorFactory.existsForSchema(schema);
                    case PROPERTY_TYPE -> ConstraintDescriptorFactory.typeForSchema(schema, propertyType, null);
                    case LABEL_EXISTENCE -> ConstraintDescriptorFactory.nodeLabelExistence(
                            schema.getLabelId(), tokenHolders.labelTokens().getOrCreateId(otherLabel));
                    case ENDPOINT_LABEL -> ConstraintDescriptorFactory.relationshipEndpointLabel(
                            schema.getRelTypeId(), tokenHolders.labelTokens().getOrCreateId(otherLabel), endpoint);
                };
                IndexPrototype backingIndex = hasBackingIndex()
                        ? IndexPrototype.uniqueForSchema(schema).withIndexType(IndexType.RANGE).withName(name)
                        : null;
                return new ConstraintPrototype(descriptor.withName(name), backingIndex);
            }

            /** The constraint and, for unique and key constraints, the index that backs it; null otherwise. */
            public record ConstraintPrototype(ConstraintDescriptor descriptor, IndexPrototype backingIndex) {}
        }

        record Drop(String name, boolean ifExists) implements ConstraintCommand {}
    }

    record GraphType(List<ConstraintCommand.Create> addedConstraints, List<ConstraintCommand.Drop> droppedConstraints)
            implements SchemaCommand {}

    private static SchemaDescriptor schema(
            TokenHolders tokenHolders, EntityType entityType, String entityToken, List<String> properties) {
        int[] propertyIds = properties.stream()
                .mapToInt(tokenHolders.propertyKeyTokens()::getOrCreateId)
                .toArray();
        return entityType == EntityType.NODE
                ? SchemaDescriptors.forLabel(tokenHolders.labelTokens().getOrCreateId(entityToken), propertyIds)
                : SchemaDescriptors.forRelType(tokenHolders.relationshipTypeTokens().getOrCreateId(entityToken), propertyIds);
    }
}
