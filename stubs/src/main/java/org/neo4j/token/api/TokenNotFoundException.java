/*
 * Stand-in for the host kernel's checked exception for a token id or name that is not known.
 */
package org.neo4j.token.api;

public class TokenNotFoundException extends Exception {
    public TokenNotFoundException(String message) {
        super(message);
    }
}
