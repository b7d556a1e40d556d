/*
 * Checks that both tombstone formats read back the local ids of deleted relationships by type,
 * merge new ones into existing ones, leave out dense types, and forget tombstones once they no
 * longer protect anything: another transaction for the transaction format, an old timestamp for
 * the timestamp format.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.collections.api.factory.primitive.LongLists;
import org.eclipse.collections.api.list.primitive.ImmutableLongList;
import org.eclipse.collections.api.list.primitive.LongList;
import org.junit.jupiter.api.Test;

/**
 * Each format is written into a fresh 256-byte buffer and read back through a new reader, so every
 * assertion sees only what the bytes themselves hold.
 */
class TombstonesTest {
    /**
     * Four tombstones: two for type 3 (local ids 5 and 1), one for type 7 (local id 2) and one for
     * type 40 (local id 511).
     */
    private static final ImmutableLongList ADDED = LongLists.immutable.of(
            Tombstones.tombstone(3, 5), Tombstones.tombstone(3, 1), Tombstones.tombstone(7, 2),
            Tombstones.tombstone(40, 511));

    @Test
    void transactionTombstonesLiveWithinTheirTransaction() {
        TransactionTombstonesFormat format = new TransactionTombstonesFormat();
        format.beginTransaction(42, () -> 0);
        // Tombstone (3, 5) is added twice, but type 3 still reads back as [1, 5]. The duplicate is
        // kept once, and the ids come back as 1 then 5 even though they were added as 5 then 1.
        BlockByteBuffer written = write(format, null, ADDED.newWith(Tombstones.tombstone(3, 5)), null);
        assertEquals(List.of(1, 5), localIds(format, written, 3));
        assertEquals(List.of(511), localIds(format, written, 40));
        // A type with no tombstones gives an empty list rather than a failure.
        assertEquals(List.of(), localIds(format, written, 4));

        // Marking type 7 in the bloom filter makes the merged write drop the type 7 tombstone that
        // the first write kept.
        RelationshipTypeBloomFilter dense = RelationshipTypeBloomFilter.empty(1);
        dense.add(7);
        BlockByteBuffer merged = write(format, written, LongLists.immutable.of(Tombstones.tombstone(3, 9)), dense);
        assertEquals(List.of(1, 5, 9), localIds(format, merged, 3));
        assertEquals(List.of(), localIds(format, merged, 7));

        // Once transaction 43 begins, the reader reports nothing for the buffer written under
        // transaction 42.
        format.beginTransaction(43, () -> 0);
        assertFalse(format.newReader().initialize(merged.position(0)));
    }

    @Test
    void timestampTombstonesLiveUntilTheyAreOld() {
        // The arguments (10, 20), then (20, 30) and (25, 40), are the only inputs that change
        // which tombstones count as old; all three formats read the same bytes.
        TimestampTombstonesFormat format = TimestampTombstonesFormat.forTesting(10, 20);
        BlockByteBuffer written = write(format, null, ADDED, null);
        assertEquals(List.of(1, 5), localIds(format, written, 3));
        assertEquals(List.of(2), localIds(format, written, 7));
        assertEquals(List.of(511), localIds(format, written, 40));

        TimestampTombstonesFormat later = TimestampTombstonesFormat.forTesting(20, 30);
        BlockByteBuffer merged = write(later, written, LongLists.immutable.of(Tombstones.tombstone(3, 2)), null);
        // The new local id 2 follows the existing 1 and 5 instead of being sorted in among them.
        assertEquals(List.of(1, 5, 2), localIds(later, merged, 3));
        // With nothing added, reserving still returns 5 entries: the 4 tombstones from the first
        // write plus the 1 merged in by `later`.
        assertEquals(5, later.reserving(merged.position(0), LongLists.immutable.empty(), null).size());

        TimestampTombstonesFormat muchLater = TimestampTombstonesFormat.forTesting(25, 40);
        assertEquals(List.of(2), localIds(muchLater, merged, 3));
        assertEquals(1, muchLater.reserving(merged.position(0), LongLists.immutable.empty(), null).size());
    }

    private static BlockByteBuffer write(
            Tombstones format, BlockByteBuffer existing, LongList added, RelationshipTypeBloomFilter dense) {
        BlockByteBuffer target = BlockByteBuffer.allocate(256);
        // The existing buffer is rewound to position 0 so that the format reads it from its start.
        // The write must report success, or the test fails right here.
        assertTrue(format.write(existing == null ? null : existing.position(0), added, dense, target));
        return target;
    }

    private static List<Integer> localIds(Tombstones format, BlockByteBuffer buffer, int type) {
        Tombstones.Reader reader = format.newReader();
        List<Integer> ids = new ArrayList<>();
        // A reader that does not initialize means there are no live tombstones, so an empty list
        // is returned; next(type) yields only tombstones of that type.
        if (reader.initialize(buffer.position(0))) {
            while (reader.next(type)) {
                ids.add(reader.localId());
            }
        }
        return ids;
    }
}
