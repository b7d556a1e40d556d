/*
 * Describes one record in a chain that holds a property value stored outside its block, and gives
 * it a debug string that shows a masked, shortened view of its bytes. BigPropertyValueRecords
 * groups a complete chain and takes the chain's ID and format version from its first record. The
 * creation and deletion callbacks let callers receive each record or chain ID, and each callback
 * has a no-op default.
 */
package org.neo4j.internal.blockformat;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.neo4j.internal.id.IdType;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.string.Mask;

/**
 * A record in a chain of {@link BigPropertyValueRecord}s, representing a property value which is stored outside its block.
 *
 * @param id the ID of this record.
 * @param idSize size, in bytes, of each record ID.
 * @param specificFormatVersion the specific format version of the data.
 * @param buffer data for this record.
 */
public record BigPropertyValueRecord(long id, int idSize, byte specificFormatVersion, BlockByteBuffer buffer)
        implements NonInlineStorageContext.NonInlineValueRecord {
    /**
     * Heap size of the record object itself, not counting the buffer it refers to.
     */
    static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(BigPropertyValueRecord.class);

    @Override
    public String toString() {
        return toString(Mask.NO);
    }

    @Override
    public String toString(Mask mask) {
        String dataString;
        // A record without a buffer still prints, so it can be logged before its data is set.
        if (buffer == null) {
            dataString = "<null>";
        } else {
            // Only the first 100 bytes are shown
            dataString = Arrays.toString(Arrays.copyOf(buffer.array(), Integer.min(100, buffer.limit())));
            // With a limit of 250, 100 bytes are printed and the ellipsis marks the cut; a limit
            // of exactly 100 prints everything and adds nothing.
            if (buffer.limit() > 100) {
                dataString += "...";
            }
        }
        // Only the data text passes through the mask; the ID, ID size and version always print as
        // they are.
        return String.format(
                "BigPropertyValueRecord{%d, idSize:%d, specificFormatVersion:%s, data:%s}",
                id, idSize, specificFormatVersion, mask.filter(dataString));
    }

    /**
     * Complete set of {@link BigPropertyValueRecord}s representing one value.
     */
    public record BigPropertyValueRecords(List<BigPropertyValueRecord> records)
            implements NonInlineStorageContext.NonInlineValueData, Iterable<BigPropertyValueRecord> {
        @Override
        public long id() {
            // The first record's ID names the whole chain; an empty list makes getFirst throw.
            return records.getFirst().id;
        }

        @Override
        public IdType idType() {
            return BlockStoreIdType.BIG_PROPERTY_VALUE;
        }

        @Override
        public byte specificFormatVersion() {
            // The first record's version stands for the whole chain.
            return records.getFirst().specificFormatVersion;
        }

        @Override
        public Iterator<BigPropertyValueRecord> iterator() {
            return records.iterator();
        }
    }

    /**
     * Callback for deletion of a chain of {@link BigPropertyValueRecord}s.
     */
    @FunctionalInterface
    public interface BigPropertyValueDeletions {
        BigPropertyValueDeletions NO_DELETIONS =
                (id, memoryTracker) -> {
                    // no-op
                };

        void delete(long id, MemoryTracker memoryTracker);
    }

    /**
     * Callback for creation of a chain of {@link BigPropertyValueRecord}s.
     */
    @FunctionalInterface
    public interface BigPropertyValueCreations {
        BigPropertyValueCreations NO_CREATIONS = record -> {
            // no-op
        };

        void create(BigPropertyValueRecord record);

        /**
         * Passes each record of the chain to the single-record create, in list order.
         */
        default void create(BigPropertyValueRecord.BigPropertyValueRecords records) {
            for (BigPropertyValueRecord record : records) {
                create(record);
            }
        }
    }
}
