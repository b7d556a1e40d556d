/*
 * Describes which input columns hold ids, and for which entity type, for either node or
 * relationship input.
 */
package org.neo4j.internal.blockformat.importer;

import org.eclipse.collections.api.list.primitive.IntList;
import org.neo4j.common.EntityType;

/**
 * Layout of the id columns of a node or relationship input.
 */
sealed interface IdColumnLayout permits NodeIdColumns, RelationshipIdColumns {
    IntList allIndexes();

    EntityType entityType();
}
