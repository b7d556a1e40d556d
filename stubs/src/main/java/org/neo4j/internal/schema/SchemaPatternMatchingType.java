/*
 * Stand-in for the host kernel's kinds of schema pattern: which entities a schema covers.
 */
package org.neo4j.internal.schema;

public enum SchemaPatternMatchingType {
    /** Entities with the one token and all of the properties. */
    SINGLE_ENTITY_TOKEN,
    /** Entities with any token at all, regardless of properties (token lookup). */
    ENTITY_TOKENS,
    /** Entities with any of the tokens and any of the properties. */
    PARTIAL_ANY_TOKEN
}
