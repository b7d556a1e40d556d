/*
 * Packs a relationship's in-use flag, 48-bit source and target node ids and 30-bit type into two
 * longs (16 bytes) on a page, and unpacks them again. The store positions a PageCursor at a
 * record's offset and then calls read, write or the static delete; read retries until it gets a
 * consistent pair of longs. The static inUse(long) lets the store test only the first long of each
 * slot when it scans pages for free ids.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.Objects;

import org.neo4j.io.pagecache.PageCursor;

/**
 * One record stored in {@link RelationshipIdMapStore}, containing the source node, target node and type of a relationship.
 */
public class RelationshipIdMapRecord {
    /**
     * Two longs per record. The high long holds in-use at bit 63, the source at bits 14–61 and the
     * top 14 bits of the target at bits 0–13. The low long holds the lower 34 bits of the target
     * at bits 30–63 and the type at bits 0–29. Bit 62 stays clear while the limits hold.
     */
    static final int SIZE = Long.BYTES * 2;
    private static final long NODE_ID_SIZE_MASK = 0xFFFFFFFFFFFFL;
    /**
     * Counts the mask's bits, giving 48, which is the width of both node id fields.
     */
    private static final int NODE_ID_SIZE = 64 - Long.numberOfLeadingZeros(NODE_ID_SIZE_MASK);
    private static final long IN_USE_MASK = 0x8000_0000_0000_0000L;
    private static final long SOURCE_MASK = 0x3FFF_FFFF_FFFF_C000L;
    private static final int SOURCE_SHIFT = 14;
    private static final long TARGET_MASK_HIGH = 0x3FFF;
    /**
     * 48 − 14 = 34, so target >>> 34 leaves exactly the 14 bits that fit below the source field.
     */
    private static final int TARGET_MASK_HIGH_SHIFT = NODE_ID_SIZE - SOURCE_SHIFT;
    /**
     * As an int literal this value is negative, and it sign-extends when widened to long, so the
     * mask covers bits 30–63. That is all 34 low target bits, not just bits 30 and 31.
     */
    private static final long TARGET_MASK_LOW = 0xC000_0000;
    private static final int TARGET_MASK_LOW_SHIFT = 30;
    private static final long TYPE_MASK = 0x3FFF_FFFF;

    private boolean inUse;
    private long sourceNode;
    private long targetNode;
    private int relationshipType;
    /**
     * Not stored on the page; it is the record's slot number in the store, set by init or read.
     */
    private long id;

    public RelationshipIdMapRecord() {}

    public boolean inUse() {
        return inUse;
    }

    public long sourceNode() {
        return sourceNode;
    }

    public long targetNode() {
        return targetNode;
    }

    public int relationshipType() {
        return relationshipType;
    }

    long id() {
        return id;
    }

    public void init(long id, boolean inUse, long sourceNode, long targetNode, int relationshipType) {
        this.id = id;
        this.inUse = inUse;
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
        this.relationshipType = relationshipType;
    }

    void read(PageCursor cursor, long id) throws IOException {
        // Each attempt rewinds to the mark so both longs come from the same offset. Decoding waits
        // until shouldRetry reports no concurrent change to the page during the read.
        cursor.mark();
        long high;
        long low;
        do {
            cursor.setOffsetToMark();
            high = cursor.getLong();
            low = cursor.getLong();
        } while (cursor.shouldRetry());

        decode(high, low);
        this.id = id;
    }

    void write(PageCursor cursor) {
        cursor.putLong(encodeHigh());
        cursor.putLong(encodeLow());
    }

    /**
     * Expects the cursor at the record start. getLong advances the cursor, so the cleared high
     * long is written back at the saved absolute offset, and the cursor ends 8 bytes into the
     * record.
     */
    static void delete(PageCursor cursor) {
        // for now just clear inUse
        int offset = cursor.getOffset();
        long high = cursor.getLong();
        cursor.putLong(offset, high & ~IN_USE_MASK);
        // We don't need to clear the rest, because when inUse = false the rest of the contents are garbage
    }

    private long encodeHigh() {
        assertLimits(sourceNode, targetNode, relationshipType);
        return (inUse ? IN_USE_MASK : 0)
                | (sourceNode << SOURCE_SHIFT)
                | (targetNode >>> TARGET_MASK_HIGH_SHIFT);
    }

    private long encodeLow() {
        assertLimits(sourceNode, targetNode, relationshipType);
        return (targetNode << TARGET_MASK_LOW_SHIFT) | relationshipType;
    }

    static boolean inUse(long high) {
        return (high & IN_USE_MASK) != 0;
    }

    private void decode(long high, long low) {
        inUse = inUse(high);
        sourceNode = (high & SOURCE_MASK) >>> SOURCE_SHIFT;
        // Example: target 2^34 + 5 encodes as 1 in the high long's bits 0–13 and 5 << 30 in the
        // low long, because bit 34 shifts out of the low long. Here decode rebuilds (1 << 34) | 5.
        targetNode = ((high & TARGET_MASK_HIGH) << TARGET_MASK_HIGH_SHIFT) | ((low & TARGET_MASK_LOW) >>> TARGET_MASK_LOW_SHIFT);
        relationshipType = (int) (low & TYPE_MASK);
    }

    private static void assertLimits(long sourceNode, long targetNode, int relationshipType) {
        // Enforces the widths that encode relies on: node ids below 2^48 and types in 0..2^30−1.
        // These checks only run with assertions enabled.
        assert (sourceNode & ~NODE_ID_SIZE_MASK) == 0 : "Source node id size limit";
        assert (targetNode & ~NODE_ID_SIZE_MASK) == 0 : "Target node id size limit";
        assert (relationshipType & ~TYPE_MASK) == 0 : "Relationship type size limit";
    }

    @Override
    public int hashCode() {
        // Leaves out id, which equals does compare; records that are equal still hash alike.
        return Objects.hash(inUse, sourceNode, targetNode, relationshipType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || (getClass() != obj.getClass())) {
            return false;
        }
        var that = (RelationshipIdMapRecord) obj;
        return this.id == that.id
                && this.inUse == that.inUse
                && this.relationshipType == that.relationshipType
                && this.sourceNode == that.sourceNode
                && this.targetNode == that.targetNode;
    }

    @Override
    public String toString() {
        return String.format("RelationshipIdMapRecord[%d, sourceNode:%d, targetNode:%d, relationshipType:%d, inUse:%b]",
            id, sourceNode, targetNode, relationshipType, inUse);
    }
}
