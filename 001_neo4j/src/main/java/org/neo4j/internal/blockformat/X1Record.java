/*
 * Holds one fixed-size record slot from a page: a header byte carrying the in-use flag, the has-XD
 * flag and the version bits, then an optional 6-byte XD id, then the data bytes. read fills a
 * reusable instance from a PageCursor inside the cursor's retry loop, while the static write and
 * delete put bytes at the cursor's current offset. create and fromData build instances, and clone,
 * equals and hashCode cover every field, data buffer included. maybeCopyX1Data snapshots a buffer
 * into a heap array charged to a MemoryTracker.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.util.Objects;

import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.memory.MemoryTracker;

/**
 * The X1Record holds the version, the record data and an optional link (ID) to an XD record.
 */
public class X1Record {
    /**
     * This is only the byte used for flags and version.
     */
    public static final int HEADER_SIZE = 1;
    /**
     * The XD id takes 6 bytes through Bytes.put6BLong and get6BLong, and those bytes come out of
     * the data space whenever a link is present.
     */
    public static final int XD_ID_SIZE = 6;

    public static final byte FLAG_IN_USE = (byte) (1 << 7); // 0b1000_0000 in positions 1
    public static final byte FLAG_HAS_XD = (byte) (1 << 6); // 0b0100_0000 in position 2

    private long id;
    private boolean inUse;
    private final BlockByteBuffer data;
    private BlockFormatVersion version;
    /**
     * -1 means no linked XD record, which is what hasXd tests and what makes write leave out both
     * the flag and the id.
     */
    private long xdId;

    private X1Record(BlockByteBuffer data) {
        this.data = data;
    }

    static X1Record create(int x1RecordSize) {
        // The buffer leaves out the header byte, so a 64-byte record gets 63 bytes, which is the
        // no-XD data size; with an XD id read fills only 57 of them.
        return new X1Record(BlockByteBuffer.allocate(x1RecordSize - HEADER_SIZE));
    }

    static X1Record fromData(long id, BlockFormatVersion version, byte[] data, DynamicRecord xd) {
        var record = new X1Record(BlockByteBuffer.wrap(data));
        record.id = id;
        record.inUse = true;
        record.version = version;
        // A null xd gives -1, so hasXd is false for the new record.
        record.xdId = xd != null ? xd.id() : -1L;
        return record;
    }

    /**
     * The ID of this record.
     * @return the id
     */
    public long id() {
        return id;
    }

    /**
     * Whether the x1-record is in use.
     * @return true if the record is in use, otherwise false.
     */
    public boolean inUse() {
        return inUse;
    }

    /**
     * True if this record links to an XD record.
     * @return true if this record links to an XD record
     */
    public boolean hasXd() {
        return xdId != -1L;
    }

    /**
     * Return the id of the linked XD record, or -1 if there is none.
     * @return the id of the linked XD record, or -1 if there is none.
     */
    public long xdId() {
        return xdId;
    }

    /**
     * The format version of this record.
     * @return the format version of this record.
     */
    public BlockFormatVersion version() {
        return version;
    }

    /**
     * Obtain this record's data buffer, positioned at the start.
     * @return this record's data buffer, positioned at the start.
     */
    public BlockByteBuffer data() {
        // The position is reset on every call because the same buffer instance is handed out each
        // time.
        data.position(0);
        return data;
    }

    void read(long id, PageCursor cursor, int pageOffset, int recordUnitSize, BlockLayoutVersion blockLayoutVersion)
            throws IOException {
        this.id = id;
        // Page cursor reads can be disturbed by concurrent changes, so the whole pass repeats
        // while shouldRetry is true, and each pass resets the state it fills.
        do {
            // A limit of 0 leaves the data empty when the record is not in use or its version is
            // invalid.
            data.clear().limit(0);
            xdId = -1L;
            cursor.setOffset(pageOffset);
            byte header = readRecordHeader(cursor);
            inUse = X1Record.inUse(header);
            version = blockLayoutVersion.versionOrUnknown(header);
            final boolean hasXd = hasXd(header);
            if (inUse) {
                if (!blockLayoutVersion.validVersion(version)) {
                    // The invalid version is recorded on the cursor rather than thrown inside the
                    // retry loop, and the cursor is checked after the loop.
                    cursor.setCursorException(
                            version + " is not a valid version. Id: " + id + ", offset: " + cursor.getOffset());
                } else if (hasXd) {
                    xdId = Bytes.get6BLong(cursor);
                    // With a 64-byte unit: 64 - 1 - 6 = 57 data bytes follow the 6-byte XD id.
                    final int dataSizeWithXd = recordUnitSize - HEADER_SIZE - XD_ID_SIZE;
                    cursor.getBytes(data.array(), 0, dataSizeWithXd);
                    data.limit(dataSizeWithXd);
                } else {
                    xdId = -1L;
                    final int dataSizeWithoutXd = recordUnitSize - HEADER_SIZE;
                    cursor.getBytes(data.array(), 0, dataSizeWithoutXd);
                    data.limit(dataSizeWithoutXd);
                }
            }
        } while (cursor.shouldRetry());
        PageCursorUtil.checkPageCursorAfterInteraction(cursor, id);
    }

    static byte readRecordHeader(PageCursor cursor) {
        return cursor.getByte();
    }

    public static void write(
            BlockFormatVersion version, long xdId, byte[] data, int dataLength, PageCursor cursor) {
        // The caller must place the cursor at the record start, and dataLength must fit the slot
        // that remains after the header and any XD id.
        byte header = (byte) (FLAG_IN_USE | version.versionByte);
        if (xdId != -1L) {
            header = (byte) (header | FLAG_HAS_XD);
            cursor.putByte(header);
            Bytes.put6BLong(cursor, xdId);
        } else {
            cursor.putByte(header);
        }
        cursor.putBytes(data, 0, dataLength);
    }

    static void delete(BlockFormatVersion version, PageCursor cursor) {
        // Only a header byte without FLAG_IN_USE is written, and the rest of the slot is left
        // unchanged.
        cursor.putByte(version.versionByte);
    }

    public void reset(long id) {
        this.id = id;
        this.inUse = false;
        this.xdId = -1L;
        data.clear().limit(0);
    }

    static boolean inUse(byte header) {
        return (header & FLAG_IN_USE) != 0;
    }

    static boolean inUse(PageCursor cursor) throws IOException {
        // Marking lets each retry go back and read the same header byte again.
        cursor.mark();
        boolean isInUse;
        do {
            cursor.setOffsetToMark();
            isInUse = inUse(readRecordHeader(cursor));
        } while (cursor.shouldRetry());
        // An error the cursor recorded during the read comes out here.
        cursor.checkAndClearCursorException();
        return isInUse;
    }

    static boolean hasXd(byte header) {
        return (header & FLAG_HAS_XD) != 0;
    }

    /**
     * Reads from the cursor's current position, so the caller must already be past the header
     * byte.
     */
    public static long readDynamicId(PageCursor cursor) {
        return Bytes.get6BLong(cursor);
    }

    public void throwIfNotInUse() {
        if (!inUse()) {
            throw new IllegalStateException("Record[" + id + "] should have existed");
        }
    }

    /**
     * Creates a copy of this record.
     */
    @Override
    public X1Record clone() {
        // The clone gets a buffer of the same capacity and a copy of the whole backing array.
        X1Record clone = new X1Record(BlockByteBuffer.allocate(data.capacity()));
        clone.id = id;
        clone.inUse = inUse;
        clone.version = version;
        clone.xdId = xdId;
        clone.data.put(data.array());
        clone.data.position(0);
        clone.data.limit(data.limit());
        return clone;
    }

    @Override
    public String toString() {
        return String.format(
                "X1Record[%d]: %s",
                id, inUse ? String.format("ver: %s, xdId: %d, data: %s", version, xdId, data) : "<not in use>");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        X1Record x1Record = (X1Record) o;
        return id == x1Record.id
                && inUse == x1Record.inUse
                && version == x1Record.version
                && xdId == x1Record.xdId
                && Objects.equals(data, x1Record.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, inUse, version, xdId, data);
    }

    static byte[] maybeCopyX1Data(BlockByteBuffer buffer, boolean includeData, MemoryTracker memoryTracker) {
        if (!includeData) {
            // When data is not requested, nothing is copied and no memory is charged.
            return null;
        }
        // The read-only view is rewound so the copy starts at index 0 without moving the position
        // of the original buffer.
        BlockByteBuffer readOnly = buffer.asReadOnlyBuffer();
        readOnly.rewind();
        // The heap is charged for limit() bytes before the array of that size is allocated.
        memoryTracker.allocateHeap(readOnly.limit());
        final byte[] result = new byte[readOnly.limit()];
        readOnly.get(result);
        return result;
    }
}
