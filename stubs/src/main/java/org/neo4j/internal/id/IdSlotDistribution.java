/*
 * Stand-in for the host kernel's id slot distribution: how many ids one entry of an id file covers;
 * ranges asked to stay within an entry do not cross a multiple of it. The slot sizes are the range
 * sizes a store asks for; the stand-in's generators hand out ranges of the size asked.
 */
package org.neo4j.internal.id;

public class IdSlotDistribution {
    public static final IdSlotDistribution SINGLE_IDS = new IdSlotDistribution(1, 1);

    private final int idsPerEntry;
    private final int[] slotSizes;

    public IdSlotDistribution(int idsPerEntry, int... slotSizes) {
        this.idsPerEntry = idsPerEntry;
        this.slotSizes = slotSizes.clone();
    }

    public int idsPerEntry() {
        return idsPerEntry;
    }

    /** The range sizes, ascending. */
    public int[] slotSizes() {
        return slotSizes.clone();
    }
}
