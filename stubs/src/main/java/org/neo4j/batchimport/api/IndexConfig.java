/*
 * Stand-in for the host kernel's index settings of an import: whether the label and relationship
 * type lookup indexes are created, and which indexes the import leaves unpopulated.
 */
package org.neo4j.batchimport.api;

import java.util.function.Predicate;

import org.neo4j.internal.schema.IndexDescriptor;

public record IndexConfig(
        boolean createLabelIndex, boolean createRelationshipIndex, Predicate<IndexDescriptor> excludedFromPopulating) {
    public static final IndexConfig DEFAULT = new IndexConfig(true, true, index -> false);

    public boolean isExcludedFromPopulating(IndexDescriptor index) {
        return excludedFromPopulating.test(index);
    }
}
