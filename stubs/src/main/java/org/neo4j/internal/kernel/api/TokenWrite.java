/*
 * Stand-in for the host kernel's token write operations: here only the check of a token name.
 */
package org.neo4j.internal.kernel.api;

import org.neo4j.internal.kernel.api.exceptions.schema.IllegalTokenNameException;
import org.neo4j.token.api.TokenType;

public interface TokenWrite {
    /** A token name must be non-empty text without the NUL character. */
    static void checkValidTokenName(String name, TokenType type) throws IllegalTokenNameException {
        if (name == null || name.isEmpty() || name.indexOf('\0') >= 0) {
            throw new IllegalTokenNameException(
                    String.format("%s is not a valid %s token name. Only non-null, non-empty strings are allowed.",
                            name == null ? "null" : "'" + name + "'", type.getName()));
        }
    }
}
