/*
 * Checks that a node's sparse relationships read back the same, grouped by type, and that a
 * group written into a block buffer reads the same through a page cursor once copied into a page.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.neo4j.storageengine.api.RelationshipDirection.INCOMING;
import static org.neo4j.storageengine.api.RelationshipDirection.LOOP;
import static org.neo4j.storageengine.api.RelationshipDirection.OUTGOING;

import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.neo4j.io.fs.DefaultFileSystemAbstraction;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.MuninnPageCache;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.storageengine.api.RelationshipDirection;

class SparseRelationshipsFormatTest {
    /**
     * The node that owns every relationship here. The loop relationship uses it as its other node
     * as well.
     */
    private static final long NODE = 10;

    /**
     * One expected relationship. A null properties array means the relationship has no property
     * bytes.
     */
    record Rel(int type, RelationshipDirection direction, long otherNode, long id, byte[] properties) {}

    @Test
    void relationshipsReadBackGroupedByType() {
        List<Rel> rels = relationships();
        BlockByteBuffer buffer = write(rels, 1024);

        SparseRelationshipsFormat.Reader reader = new SparseRelationshipsFormat.Reader();
        // The reader needs the owning node and the written byte count as well as the buffer.
        reader.initialize(buffer, NODE, buffer.limit());
        int i = 0;
        int groups = 0;
        // The list is already in type order, so index i walks it in the same order the reader
        // returns it. Types 1 and 5 give two groups.
        while (reader.nextGroup()) {
            groups++;
            while (reader.nextRelationship()) {
                Rel expected = rels.get(i++);
                assertEquals(expected.type(), reader.currentType());
                assertEquals(expected.direction(), reader.currentDirection());
                assertEquals(expected.otherNode(), reader.currentOtherNodeId());
                // On failure, the message shows the expected id in its RelationshipId.toString
                // form.
                assertEquals(expected.id(), reader.currentRelationshipId(), RelationshipId.toString(expected.id()));
                BlockByteBuffer properties = reader.currentPropertiesBuffer();
                // A relationship without properties has a null buffer, which must match a null
                // expected array.
                assertArrayEquals(expected.properties(), properties == null ? null : copy(properties));
            }
        }
        assertEquals(2, groups);
        assertEquals(rels.size(), i);
    }

    @Test
    void aRelationshipThatDoesNotFitIsNotWritten() {
        SparseRelationshipsFormat.Writer writer = new SparseRelationshipsFormat.Writer();
        // With only 16 bytes, a small relationship fits but one carrying 20 property bytes does
        // not. write answers false instead of throwing.
        writer.initialize(BlockByteBuffer.allocate(16));
        assertTrue(writer.write(1, OUTGOING, 20, 5, null, false));
        assertFalse(writer.write(1, OUTGOING, 21, 6, new byte[20], false));
    }

    @Test
    void blockBytesCopiedIntoAPageReadTheSameThroughACursor(@TempDir Path dir) throws Exception {
        BlockByteBuffer relationships = write(relationships(), 1024);
        BlockByteBuffer record = BlockByteBuffer.allocate(2048);
        // Each field written here is read back from the cursor below in the same order, so this
        // layout and those reads must change together.
        Bytes.put3BInt(record, 0xABCDEF);
        record.position(record.position() + 6);
        Bytes.put6BLong(record, 0x1234_5678_9ABCL, 3);
        // A bloom filter of size 2 holding type 17 is serialized into the record and must compare
        // equal after reading it back from the page.
        RelationshipTypeBloomFilter filter = RelationshipTypeBloomFilter.empty(2);
        filter.add(17);
        filter.serialize(record);
        // The size code is derived from the value itself, and the same code is passed to
        // decodeLongValue when reading.
        VByte.encodeLongValue(1L << 33, VByte.longValueSizeCode(1L << 33), record);
        // Copying consumes the relationships buffer, which is why a duplicate rewound to 0 is used
        // for comparison later.
        record.put(relationships);
        record.flip();
        BlockByteBuffer labelBuffer = BlockByteBuffer.allocate(16);
        LabelsFormat.write(new int[] {4, 70_000}, labelBuffer);
        // The label bytes are written separately and later start right at record.limit() in the
        // page.
        int labelBytes = labelBuffer.flip().limit();

        try (var pageCache = new MuninnPageCache(
                        new DefaultFileSystemAbstraction(), null, MuninnPageCache.forMemory(1 << 20));
                PagedFile file = pageCache.map(new StoreFile(dir.resolve("records")), "db", BlockOpenOptions.DEFAULT_OPEN_OPTIONS.newWith(StandardOpenOption.CREATE));
                PageCursor cursor = file.io(0, PagedFile.PF_SHARED_WRITE_LOCK, CursorContext.NULL_CONTEXT)) {
            assertTrue(cursor.next());
            // The record and the label bytes are copied back to back at the start of page 0.
            cursor.putBytes(record.array(), 0, record.limit());
            cursor.putBytes(labelBuffer.array(), 0, labelBytes);
            cursor.setOffset(0);

            assertEquals(0xABCDEF, Bytes.get3BInt(cursor));
            assertEquals(0x1234_5678_9ABCL, Bytes.get6BLong(cursor));
            RelationshipTypeBloomFilter read = RelationshipTypeBloomFilter.empty(2).deserialize(cursor);
            assertEquals(filter, read);
            assertEquals(1L << 33, VByte.decodeLongValue(VByte.longValueSizeCode(1L << 33), cursor));
            // The offset where the relationship group bytes begin in the page.
            int groupStart = cursor.getOffset();
            BlockByteBuffer fromBuffer = relationships.duplicate().position(0);
            // The group header is read as an int from both sources. decodeTypeDelta must give the
            // same type and advance both sources by the same number of bytes.
            int groupHeader = cursor.getInt();
            assertEquals(fromBuffer.getInt(), groupHeader);
            assertEquals(
                    SparseRelationshipsFormat.decodeTypeDelta(groupHeader, fromBuffer),
                    SparseRelationshipsFormat.decodeTypeDelta(groupHeader, cursor));
            assertEquals(fromBuffer.position(), cursor.getOffset() - groupStart);
            LabelsFormat.Reader labels = new LabelsFormat.Reader();
            cursor.setOffset(record.limit());
            // ReadBuffer.wrap lets the labels reader read directly from the page cursor.
            assertEquals(2, labels.initialize(ReadBuffer.wrap(cursor), labelBytes));
            assertTrue(labels.next() && labels.label() == 4 && labels.next() && labels.label() == 70_000);
        }
    }

    private static List<Rel> relationships() {
        // Local id schemes for outgoing and incoming relationships of type 1 on NODE. The other
        // relationships use plain ids instead.
        var outScheme = RelationshipId.LocalScheme.get(NODE, 1, true);
        var inScheme = RelationshipId.LocalScheme.get(NODE, 1, false);
        // A 300-byte property payload, much larger than the others.
        byte[] largeProperties = new byte[300];
        Arrays.fill(largeProperties, (byte) 9);
        return List.of(
                new Rel(1, OUTGOING, 20, outScheme.encode(NODE, 1, 0), new byte[] {1, 2, 3}),
                new Rel(1, OUTGOING, 22, outScheme.encode(NODE, 1, 1), null),
                new Rel(1, OUTGOING, 22, outScheme.encode(NODE, 1, 9), null),
                new Rel(1, INCOMING, 5, inScheme.encode(NODE, 1, 0), null),
                new Rel(1, LOOP, NODE, 12_345, new byte[] {4}),
                new Rel(5, OUTGOING, 1_000_000, 999_999_999, largeProperties),
                new Rel(5, INCOMING, 3, 999_999_998, null),
                new Rel(5, INCOMING, 4, 999_999_700, null));
    }

    private static BlockByteBuffer write(List<Rel> rels, int capacity) {
        BlockByteBuffer buffer = BlockByteBuffer.allocate(capacity);
        SparseRelationshipsFormat.Writer writer = new SparseRelationshipsFormat.Writer();
        writer.initialize(buffer);
        for (Rel rel : rels) {
            assertTrue(writer.write(rel.type(), rel.direction(), rel.otherNode(), rel.id(), rel.properties(), false));
        }
        // done completes the written groups before the buffer is flipped for reading.
        writer.done();
        return buffer.flip();
    }

    private static byte[] copy(BlockByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }
}
