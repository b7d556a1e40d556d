package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.common.EntityType;
import org.neo4j.storageengine.api.cursor.StoreCursors;

/**
 * Interface to read {@link BigPropertyValueRecord}s.
 */
public interface BigPropertyValueReader {
    /**
     * Reads the property value.
     *
     * @param buffer the buffer that may be used for reading.
     * @param entityId the entity ID of the associated entity of the data to be read.
     * @param entityType the entity type of the associated entity of the data to be read.
     * @param cursors the cursors used in the operation.
     * @param firstRecordId the ID of the first record of the data to be read.
     * @return the buffer with read data.
     * @throws IOException I/O error.
     */
    BlockByteBuffer read(TrackedReusableBlockByteBuffer buffer, long entityId, EntityType entityType,
            StoreCursors cursors, long firstRecordId) throws IOException;

    /**
     * Validates the integrity of the value when read by {@link #read(TrackedReusableBlockByteBuffer, long, EntityType, StoreCursors, long)}.
     *
     * @param entityId the entity ID of the associated entity of the data to be read.
     * @param entityType the entity type of the associated entity of the data to be read.
     * @param cursors the cursors used in the operation.
     * @param firstRecordId the ID of the first record of the data to be read.
     * @param maskForFirstDataByte the mask applied to the first data byte of the value.
     * @param valueForFirstDataByte the value that the masked first data byte must equal.
     * @return {@code true} if the value could be read correctly, otherwise {@code false}.
     * @throws IOException I/O error.
     */
    boolean validate(long entityId, EntityType entityType, StoreCursors cursors, long firstRecordId, byte maskForFirstDataByte, byte valueForFirstDataByte)
            throws IOException;
}
