/*
 * Stand-in for the host kernel's set of the three token holders (property keys, labels,
 * relationship types); it also looks names up by id for messages.
 */
package org.neo4j.token;

import org.neo4j.common.TokenNameLookup;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.token.api.TokenHolder;
import org.neo4j.token.api.TokenNotFoundException;

public class TokenHolders implements TokenNameLookup {
    private final TokenHolder propertyKeyTokens;
    private final TokenHolder labelTokens;
    private final TokenHolder relationshipTypeTokens;

    public TokenHolders(TokenHolder propertyKeyTokens, TokenHolder labelTokens, TokenHolder relationshipTypeTokens) {
        this.propertyKeyTokens = propertyKeyTokens;
        this.labelTokens = labelTokens;
        this.relationshipTypeTokens = relationshipTypeTokens;
    }

    public TokenHolder propertyKeyTokens() {
        return propertyKeyTokens;
    }

    public TokenHolder labelTokens() {
        return labelTokens;
    }

    public TokenHolder relationshipTypeTokens() {
        return relationshipTypeTokens;
    }

    /** Replaces the held tokens of each kind with the ones the loader reads from the store. */
    public void setInitialTokens(TokensLoader loader, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        propertyKeyTokens.setInitialTokens(loader.getPropertyKeyTokens(storeCursors, memoryTracker));
        labelTokens.setInitialTokens(loader.getLabelTokens(storeCursors, memoryTracker));
        relationshipTypeTokens.setInitialTokens(loader.getRelationshipTypeTokens(storeCursors, memoryTracker));
    }

    @Override
    public String labelGetName(int labelId) {
        return nameOf(labelTokens, labelId, false);
    }

    @Override
    public String relationshipTypeGetName(int relationshipTypeId) {
        return nameOf(relationshipTypeTokens, relationshipTypeId, false);
    }

    @Override
    public String propertyKeyGetName(int propertyKeyId) {
        return nameOf(propertyKeyTokens, propertyKeyId, false);
    }

    /** A lookup whose names carry their ids, such as "Person[3]". */
    public TokenNameLookup lookupWithIds() {
        return new TokenNameLookup() {
            @Override
            public String labelGetName(int labelId) {
                return nameOf(labelTokens, labelId, true);
            }

            @Override
            public String relationshipTypeGetName(int relationshipTypeId) {
                return nameOf(relationshipTypeTokens, relationshipTypeId, true);
            }

            @Override
            public String propertyKeyGetName(int propertyKeyId) {
                return nameOf(propertyKeyTokens, propertyKeyId, true);
            }
        };
    }

    private static String nameOf(TokenHolder holder, int id, boolean withId) {
        try {
            String name = holder.getTokenById(id).name();
            return withId ? name + "[" + id + "]" : name;
        } catch (TokenNotFoundException e) {
            return "<" + holder.getTokenType() + "[" + id + "]>";
        }
    }
}
