/*
 * Checks that sorted label sets read back the same through LabelsFormat, whether from a buffer or
 * from the few bytes a node record keeps in a long, and that bad headers and full buffers are seen.
 */
package org.neo4j.internal.blockformat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class LabelsFormatTest {
    @Test
    void labelsReadBackTheSame() {
        // The sets cover a lone zero label, two small labels, thirty-nine squares from 1 to 1521
        // with widening gaps, and labels as large as an int allows.
        int[][] sets = {{0}, {3, 7}, IntStream.range(1, 40).map(i -> i * i).toArray(), {5, 1_000_000, Integer.MAX_VALUE}};
        for (int[] labels : sets) {
            BlockByteBuffer buffer = write(labels, 256);
            // validate is given the number of bytes written, and EXPECTED means the header agrees
            // with that length.
            assertEquals(LabelsFormat.HeaderState.EXPECTED, LabelsFormat.validate(buffer, buffer.limit()));
            assertArrayEquals(labels, new LabelsFormat.Reader().labels(buffer));

            LabelsFormat.Reader reader = new LabelsFormat.Reader();
            // labels(buffer) has already moved the position, so it is rewound before initialize,
            // which returns the label count.
            assertEquals(labels.length, reader.initialize(buffer.position(0), buffer.limit()));
            for (int label : labels) {
                reader.next();
                assertEquals(label, reader.label());
            }
            // Once every label has been returned, next reports false.
            assertEquals(false, reader.next());
        }
    }

    @Test
    void fewLabelsReadBackFromTheBytesOfALong() {
        int[] labels = {2, 9, 40};
        // An 8-byte capacity means the three labels must fit in the bytes of a single long.
        BlockByteBuffer buffer = write(labels, 8);
        long packed = 0;
        for (int i = 0; i < buffer.limit(); i++) {
            // Byte i fills bits 8i to 8i+7. The 0xFF mask stops a negative byte from
            // sign-extending over the higher bytes.
            packed |= (buffer.get(i) & 0xFFL) << (i * Byte.SIZE);
        }
        ReadBuffer compact = LabelsFormat.Reader.compactLabelBuffer(packed);
        LabelsFormat.Reader reader = new LabelsFormat.Reader();
        // initialize is given the written byte count, not the 8 bytes of the long.
        assertEquals(3, reader.initialize(compact, buffer.limit()));
        int[] read = new int[3];
        for (int i = 0; reader.next(); i++) {
            read[i] = reader.label();
        }
        assertArrayEquals(labels, read);
    }

    @Test
    void aWrongSizeIsNoticedAndAFullBufferRefused() {
        BlockByteBuffer buffer = write(new int[] {1, 2, 3, 400}, 64);
        // Passing one byte more than was written must be reported as INVALID_LENGTH.
        assertEquals(LabelsFormat.HeaderState.INVALID_LENGTH, LabelsFormat.validate(buffer, buffer.limit() + 1));
        assertThrows(
                BufferFullException.class,
                () -> LabelsFormat.write(IntStream.range(0, 100).toArray(), BlockByteBuffer.allocate(8)));
    }

    private static BlockByteBuffer write(int[] labels, int capacity) {
        BlockByteBuffer buffer = BlockByteBuffer.allocate(capacity);
        LabelsFormat.write(labels, buffer);
        // flip makes the limit the written size and resets the position to 0 for reading.
        return buffer.flip();
    }
}
