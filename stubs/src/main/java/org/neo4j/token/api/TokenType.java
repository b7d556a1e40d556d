/*
 * Stand-in for the host kernel's kinds of token, each with its display name.
 */
package org.neo4j.token.api;

public enum TokenType {
    LABEL("Label"),
    RELATIONSHIP_TYPE("RelationshipType"),
    PROPERTY_KEY("PropertyKey");

    private final String name;

    TokenType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
