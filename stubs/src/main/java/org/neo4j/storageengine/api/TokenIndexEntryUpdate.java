/*
 * Stand-in for the host kernel's update of a token lookup index: an entity's tokens before and after.
 */
package org.neo4j.storageengine.api;

import java.util.Arrays;
import org.neo4j.internal.schema.IndexDescriptor;

public final class TokenIndexEntryUpdate extends IndexEntryUpdate {
    private final int[] beforeTokens;
    private final int[] afterTokens;

    private TokenIndexEntryUpdate(long entityId, IndexDescriptor index, int[] beforeTokens, int[] afterTokens) {
        super(entityId, index, UpdateMode.CHANGED);
        this.beforeTokens = beforeTokens;
        this.afterTokens = afterTokens;
    }

    public static TokenIndexEntryUpdate tokenChange(
            long entityId, IndexDescriptor index, int[] beforeTokens, int[] afterTokens) {
        return new TokenIndexEntryUpdate(entityId, index, beforeTokens, afterTokens);
    }

    public int[] beforeValues() {
        return beforeTokens;
    }

    public int[] values() {
        return afterTokens;
    }

    @Override
    public String toString() {
        return "TokenIndexEntryUpdate[id=" + getEntityId() + ", before=" + Arrays.toString(beforeTokens) + ", after="
                + Arrays.toString(afterTokens) + "]";
    }
}
