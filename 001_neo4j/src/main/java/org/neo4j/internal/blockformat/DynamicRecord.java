/*
 * One XD ("dynamic") record: its first id, the number of consecutive ids (units) it spans, whether
 * it is in use, and its payload, which starts at position 0 and ends at the limit. A node payload
 * is a 3-byte header, the 6-byte owner id, then labels and properties; a relationships payload a
 * 2-byte header, the owner id, then sparse groups and tombstones. The DynamicStore reads records
 * into instances and writes them out.
 */
package org.neo4j.internal.blockformat;

import java.util.Objects;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class DynamicRecord {
    public long id;
    public int idSize;
    public boolean inUse;
    public BlockByteBuffer data;

    public DynamicRecord(long id, int idSize, boolean inUse, BlockByteBuffer data) {
        this.id = id;
        this.idSize = idSize;
        this.inUse = inUse;
        this.data = data;
    }

    public long id() {
        return id;
    }

    public int idSize() {
        return idSize;
    }

    public boolean inUse() {
        return inUse;
    }

    public BlockByteBuffer data() {
        return data;
    }

    /**
     * Reads the record into a new instance whose buffer is charged to the memory tracker.
     */
    public static DynamicRecord read(DynamicStore store, long id, StoreCursors storeCursors, MemoryTracker memoryTracker) {
        DynamicRecord record = new DynamicRecord(id, 0, false, store.allocateConfiguredMaxSizeReadBuffer(memoryTracker));
        record.read(store, id, storeCursors);
        return record;
    }

    /**
     * Reads the record into this instance, reusing its buffer.
     */
    public void read(DynamicStore store, long id, StoreCursors storeCursors) {
        store.read(storeCursors, this, id);
    }

    /**
     * Reads the 6-byte owner id at the buffer's position, moving past it.
     */
    public static long readOwnerId(BlockByteBuffer buffer) {
        return Bytes.get6BLong(buffer);
    }

    public static long readOwnerId(PageCursor cursor) {
        return Bytes.get6BLong(cursor);
    }

    public static void writeOwnerId(BlockByteBuffer buffer, long ownerId) {
        buffer.putShort((short) (ownerId >>> Integer.SIZE));
        buffer.putInt((int) ownerId);
    }

    /**
     * A copy that a command can keep after the record's buffer is reused: id, size and use always,
     * the payload (charged to the memory tracker) only when includeData is set. Null stays null.
     */
    public static DynamicRecord copy(DynamicRecord record, boolean includeData, MemoryTracker memoryTracker) {
        if (record == null) {
            return null;
        }
        byte[] data = X1Record.maybeCopyX1Data(record.data, includeData && record.data != null, memoryTracker);
        return new DynamicRecord(record.id, record.idSize, record.inUse, data != null ? BlockByteBuffer.wrap(data) : null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DynamicRecord that = (DynamicRecord) o;
        return id == that.id && idSize == that.idSize && inUse == that.inUse && Objects.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, idSize, inUse);
    }

    @Override
    public String toString() {
        return String.format("DynamicRecord[%d]: idSize: %d, inUse: %b, data: %s", id, idSize, inUse, data);
    }
}
