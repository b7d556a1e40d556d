/*
 * Stand-in for the host kernel's token names that schema commands refer to: the labels,
 * relationship types and property keys they name.
 */
package org.neo4j.internal.schema;

import java.util.Set;

public record SchemaTokens(Set<String> labels, Set<String> relationships, Set<String> properties) {
    public SchemaTokens {
        labels = Set.copyOf(labels);
        relationships = Set.copyOf(relationships);
        properties = Set.copyOf(properties);
    }

    public boolean isEmpty() {
        return labels.isEmpty() && relationships.isEmpty() && properties.isEmpty();
    }
}
