/*
 * Stand-in for the host kernel's loader of the tokens a store holds, one list per kind of token.
 */
package org.neo4j.token;

import java.util.List;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.token.api.NamedToken;

public interface TokensLoader {
    List<NamedToken> getPropertyKeyTokens(StoreCursors storeCursors, MemoryTracker memoryTracker);

    List<NamedToken> getLabelTokens(StoreCursors storeCursors, MemoryTracker memoryTracker);

    List<NamedToken> getRelationshipTypeTokens(StoreCursors storeCursors, MemoryTracker memoryTracker);
}
