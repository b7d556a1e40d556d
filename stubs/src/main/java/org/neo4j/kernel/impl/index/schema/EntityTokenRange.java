/*
 * Stand-in for the host kernel's range of a token lookup index: the entities in [from, to) that
 * have tokens, each with its tokens, in ascending entity order.
 */
package org.neo4j.kernel.impl.index.schema;

import java.util.Arrays;

public class EntityTokenRange {
    private static final int[] NO_TOKENS = new int[0];

    private final long fromEntityId;
    private final long toEntityId;
    private final long[] entities;
    private final int[][] tokens;

    public EntityTokenRange(long fromEntityId, long toEntityId, long[] entities, int[][] tokens) {
        this.fromEntityId = fromEntityId;
        this.toEntityId = toEntityId;
        this.entities = entities;
        this.tokens = tokens;
    }

    public long[] entities() {
        return entities;
    }

    public boolean covers(long entityId) {
        return entityId >= fromEntityId && entityId < toEntityId;
    }

    /** Whether the whole range lies below the entity. */
    public boolean isBelow(long entityId) {
        return toEntityId <= entityId;
    }

    /** The entity's tokens, none for an entity of the range without any. */
    public int[] tokens(long entityId) {
        int index = Arrays.binarySearch(entities, entityId);
        return index >= 0 ? tokens[index] : NO_TOKENS;
    }
}
