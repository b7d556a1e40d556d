/*
 * Stand-in for the host kernel's registry of the tokens of one kind: maps names to ids and back,
 * and creates the tokens that are missing.
 */
package org.neo4j.token.api;

import java.util.Collection;

public interface TokenHolder {
    /** The type name of the tokens held, such as "Label". */
    String getTokenType();

    /** Replaces the held tokens with these, as loaded from the store. */
    void setInitialTokens(Collection<NamedToken> tokens);

    /**
     * Registers a token created by a committed transaction. When strict, a token whose name or id
     * is already held for another token is refused; otherwise the new mapping replaces the old.
     */
    void addToken(NamedToken token, boolean strict);

    NamedToken getTokenById(int id) throws TokenNotFoundException;

    boolean hasToken(int id);

    /** The id of the token with this name, or -1 when there is none. */
    int getIdByName(String name);

    /** The id of the token with this name, created first when there is none. */
    int getOrCreateId(String name);

    /** All held tokens, in id order. */
    Collection<NamedToken> getAllTokens();
}
