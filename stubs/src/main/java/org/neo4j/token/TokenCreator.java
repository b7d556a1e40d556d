/*
 * Stand-in for the host kernel's creator of new tokens: gives a new token name its id.
 */
package org.neo4j.token;

@FunctionalInterface
public interface TokenCreator {
    int createToken(String name, boolean internal);
}
