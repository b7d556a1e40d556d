/*
 * Stand-in for the host kernel's schema rule: an index or a constraint with its id, name and schema.
 */
package org.neo4j.internal.schema;

import org.neo4j.common.TokenNameLookup;

public interface SchemaRule {
    long getId();

    String getName();

    SchemaDescriptor schema();

    /** A description for users, with token names looked up. */
    String userDescription(TokenNameLookup tokenNameLookup);
}
