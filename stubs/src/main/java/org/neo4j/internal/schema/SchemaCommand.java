/*
 * Stand-in for the host kernel's schema commands given to an import: index and constraint
 * creations, each for nodes or relationships.
 */
package org.neo4j.internal.schema;

import org.neo4j.common.EntityType;

public interface SchemaCommand {
    interface IndexCommand extends SchemaCommand {
        record Create(EntityType entityType) implements IndexCommand {}
    }

    interface ConstraintCommand extends SchemaCommand {
        /** A constraint creation; key and uniqueness constraints are backed by an index. */
        record Create(EntityType entityType, boolean hasBackingIndex) implements ConstraintCommand {}
    }
}
