/*
 * Stand-in for the host kernel's token names that schema commands refer to: the labels,
 * relationship types and property keys they name.
 */
package org.neo4j.internal.schema;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.neo4j.common.EntityType;

public record SchemaTokens(Set<String> labels, Set<String> relationships, Set<String> properties) {
    public SchemaTokens {
        labels = Set.copyOf(labels);
        relationships = Set.copyOf(relationships);
        properties = Set.copyOf(properties);
    }

    /** The token names that these index and constraint creations refer to. */
    public static SchemaTokens collect(
            List<SchemaCommand.IndexCommand.Create> indexes, List<SchemaCommand.ConstraintCommand.Create> constraints) {
        Set<String> labels = new HashSet<>();
        Set<String> relationships = new HashSet<>();
        Set<String> properties = new HashSet<>();
        for (var index : indexes) {
            if (index.indexType() != IndexType.LOOKUP) {
                (index.entityType() == EntityType.NODE ? labels : relationships).add(index.entityToken());
                properties.addAll(index.properties());
            }
        }
        for (var constraint : constraints) {
            (constraint.entityType() == EntityType.NODE ? labels : relationships).add(constraint.entityToken());
            properties.addAll(constraint.properties());
            if (constraint.otherLabel() != null) {
                labels.add(constraint.otherLabel());
            }
        }
        return new SchemaTokens(labels, relationships, properties);
    }

    public boolean isEmpty() {
        return labels.isEmpty() && relationships.isEmpty() && properties.isEmpty();
    }
}
