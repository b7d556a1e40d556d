/*
 * Stand-in for the host kernel's token holder that creates missing tokens through a token creator
 * and registers them, so names and ids map both ways.
 */
package org.neo4j.token;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import org.neo4j.token.api.NamedToken;
import org.neo4j.token.api.TokenHolder;
import org.neo4j.token.api.TokenNotFoundException;

public class RegisteringCreatingTokenHolder implements TokenHolder {
    private final TokenCreator creator;
    private final String tokenType;
    private final Map<String, NamedToken> byName = new ConcurrentHashMap<>();
    private final Map<Integer, NamedToken> byId = new ConcurrentSkipListMap<>();

    public RegisteringCreatingTokenHolder(TokenCreator creator, String tokenType) {
        this.creator = creator;
        this.tokenType = tokenType;
    }

    @Override
    public String getTokenType() {
        return tokenType;
    }

    @Override
    public synchronized void setInitialTokens(Collection<NamedToken> tokens) {
        byName.clear();
        byId.clear();
        for (NamedToken token : tokens) {
            put(token, true);
        }
    }

    @Override
    public synchronized void addToken(NamedToken token, boolean strict) {
        put(token, strict);
    }

    private void put(NamedToken token, boolean strict) {
        NamedToken sameName = byName.get(token.name());
        NamedToken sameId = byId.get(token.id());
        if (token.equals(sameName) && token.equals(sameId)) {
            return;
        }
        if (strict && (sameName != null || sameId != null)) {
            throw new IllegalStateException(String.format(
                    "%s token %s conflicts with the held token %s", tokenType, token, sameName != null ? sameName : sameId));
        }
        if (sameName != null) {
            byId.remove(sameName.id());
        }
        if (sameId != null) {
            byName.remove(sameId.name());
        }
        byName.put(token.name(), token);
        byId.put(token.id(), token);
    }

    @Override
    public NamedToken getTokenById(int id) throws TokenNotFoundException {
        NamedToken token = byId.get(id);
        if (token == null) {
            throw new TokenNotFoundException(tokenType + " token with id " + id + " not found");
        }
        return token;
    }

    @Override
    public boolean hasToken(int id) {
        return byId.containsKey(id);
    }

    @Override
    public int getIdByName(String name) {
        NamedToken token = byName.get(name);
        return token == null ? -1 : token.id();
    }

    @Override
    public synchronized int getOrCreateId(String name) {
        NamedToken token = byName.get(name);
        if (token != null) {
            return token.id();
        }
        int id = creator.createToken(name, false);
        // Creating may already have registered the token, through the transaction that stored it.
        put(new NamedToken(name, id), false);
        return id;
    }

    @Override
    public Collection<NamedToken> getAllTokens() {
        List<NamedToken> tokens = new ArrayList<>(byId.values());
        return tokens;
    }
}
