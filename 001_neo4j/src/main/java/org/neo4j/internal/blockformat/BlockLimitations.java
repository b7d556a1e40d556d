/*
 * Limits of the block format that more than one store depends on.
 */
package org.neo4j.internal.blockformat;

public final class BlockLimitations {
    /**
     * A mapped relationship id is kept in the 60 bits that RelationshipId leaves beside its 4-bit
     * scheme, so this is also the highest id of the relationship id map store.
     */
    public static final long MAX_MAPPED_RELATIONSHIP_ID = (1L << 60) - 1;

    private BlockLimitations() {}
}
