/*
 * The input id of every node created by an import, kept in temporary page-cache files for the id
 * mapper: one 16-byte slot per node id holds the kind of input id (long or string) and the id, or
 * for a string the position of its bytes in the strings file. Workers write disjoint node ids;
 * strings are appended at positions handed out atomically.
 */
package org.neo4j.internal.blockformat.importer;

import static org.neo4j.io.pagecache.PagedFile.PF_SHARED_WRITE_LOCK;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.internal.batchimport.cache.idmapping.InputIdLookup;
import org.neo4j.io.IOUtils;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;

/**
 * Each Writer opens its own pair of page cursors, one on the slot file and one on the strings
 * file, under a shared write lock, so several workers can write at the same time. A long input id
 * goes straight into the node's slot. A string input id is first written into the strings file as
 * a four-byte big-endian length followed by its UTF-8 bytes, and the slot then keeps that record's
 * start position. Slots sit at fixed offsets found from the node id, while string records follow
 * one another in the order their positions are reserved.
 */
public class BatchNodeInputs implements InputIdLookup, AutoCloseable {
    /**
     * A slot is two longs: the kind code first, then either the long input id or the string's
     * position.
     */
    private static final int SLOT_SIZE = 16;
    private static final long LONG_ID = 1;
    private static final long STRING_ID = 2;

    private final PagedFile nodeToInput;
    private final PagedFile nodeInputStrings;
    /**
     * This is the next free byte of the strings file. getAndAdd reserves a whole record in one
     * step, so concurrent writers get disjoint byte ranges.
     */
    private final AtomicLong nextStringPosition = new AtomicLong();

    public BatchNodeInputs(PageCache pageCache, Path directory, ImmutableSet<OpenOption> openOptions)
            throws IOException {
        this(pageCache, directory.resolve("node-to-input"), directory.resolve("node-input-strings"), openOptions);
    }

    public BatchNodeInputs(
            PageCache pageCache, Path nodeToInput, Path nodeInputStrings, ImmutableSet<OpenOption> openOptions)
            throws IOException {
        // CREATE is added so the constructor can start from files that do not exist yet.
        var options = openOptions.newWith(StandardOpenOption.CREATE);
        this.nodeToInput = pageCache.map(new StoreFile(nodeToInput), "import", options);
        this.nodeInputStrings = pageCache.map(new StoreFile(nodeInputStrings), "import", options);
    }

    public Writer newWriter() throws IOException {
        return new Writer();
    }

    @Override
    public void close() throws IOException {
        IOUtils.closeAll(nodeToInput, nodeInputStrings);
    }

    public class Writer implements AutoCloseable {
        private final PageCursor slots = nodeToInput.io(0, PF_SHARED_WRITE_LOCK, CursorContext.NULL_CONTEXT);
        private final PageCursor strings = nodeInputStrings.io(0, PF_SHARED_WRITE_LOCK, CursorContext.NULL_CONTEXT);
        /**
         * Any payload bytes left over after whole 16-byte slots go unused, so a slot never crosses
         * a page boundary. For example, a 8192-byte payload holds 512 slots.
         */
        private final int slotsPerPage = nodeToInput.payloadSize() / SLOT_SIZE;
        private final int stringsPageSize = nodeInputStrings.payloadSize();

        private Writer() throws IOException {}

        public void write(String inputId, long nodeId) throws IOException {
            byte[] bytes = inputId.getBytes(StandardCharsets.UTF_8);
            // The reserved size is the length prefix plus the UTF-8 bytes, so "abc" reserves 4 + 3
            // = 7 bytes.
            long position = nextStringPosition.getAndAdd(Integer.BYTES + bytes.length);
            byte[] record = new byte[Integer.BYTES + bytes.length];
            record[0] = (byte) (bytes.length >>> 24);
            record[1] = (byte) (bytes.length >>> 16);
            record[2] = (byte) (bytes.length >>> 8);
            record[3] = (byte) bytes.length;
            System.arraycopy(bytes, 0, record, Integer.BYTES, bytes.length);
            // A record can cross page boundaries, so it is copied in pieces. With 8192-byte pages,
            // a 7-byte record at position 8190 puts 2 bytes at offset 8190 of page 0 and the other
            // 5 bytes at offset 0 of page 1.
            for (int written = 0; written < record.length; ) {
                long at = position + written;
                goTo(strings, at / stringsPageSize);
                strings.setOffset((int) (at % stringsPageSize));
                int length = Math.min(record.length - written, stringsPageSize - (int) (at % stringsPageSize));
                strings.putBytes(record, written, length);
                written += length;
            }
            // The slot holds the position of the length prefix, not of the string bytes.
            writeSlot(nodeId, STRING_ID, position);
        }

        public void write(long inputId, long nodeId) throws IOException {
            writeSlot(nodeId, LONG_ID, inputId);
        }

        private void writeSlot(long nodeId, long kind, long value) throws IOException {
            goTo(slots, nodeId / slotsPerPage);
            // For example, with 512 slots per page, node id 1000 lands on page 1, slot 488, at
            // byte offset 7808.
            int offset = (int) (nodeId % slotsPerPage) * SLOT_SIZE;
            slots.putLong(offset, kind);
            slots.putLong(offset + Long.BYTES, value);
        }

        private static void goTo(PageCursor cursor, long pageId) throws IOException {
            // The cursor moves only when it is on another page. If it cannot reach the page, the
            // write fails with an IOException instead of writing to the wrong page.
            if (cursor.getCurrentPageId() != pageId && !cursor.next(pageId)) {
                throw new IOException("Could not reach page " + pageId + " of the node input ids");
            }
        }

        @Override
        public void close() {
            IOUtils.closeAllUnchecked(slots, strings);
        }
    }
}
