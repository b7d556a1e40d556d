/*
 * Stand-in for the host kernel's token: a name with its id, and whether the token is internal.
 */
package org.neo4j.token.api;

public record NamedToken(String name, int id, boolean internal) {
    public NamedToken(String name, int id) {
        this(name, id, false);
    }
}
