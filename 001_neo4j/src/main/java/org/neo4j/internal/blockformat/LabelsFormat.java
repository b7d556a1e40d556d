/*
 * Encodes a node's sorted label ids compactly. A header byte holds the number of bits per value
 * (less one) in its low five bits and the label count in its top three; count 7 means the count
 * follows as a varint of seven bits per byte, low bits first, the top bit telling that more
 * follow. Then come the first label and the gaps between following labels, each in that many
 * bits, packed low bits first into as few bytes as they need. The Reader decodes them one at a
 * time, moving the buffer forward.
 */
package org.neo4j.internal.blockformat;

import java.util.Arrays;

public final class LabelsFormat {
    private static final int BITS_MASK = 0b1_1111;
    private static final int COUNT_SHIFT = 5;
    private static final int EXTENDED_COUNT = 7;

    /**
     * How a stored header relates to the stored size: EXPECTED when they agree.
     */
    public enum HeaderState {
        EXPECTED,
        INVALID_BITS_PER_LABEL,
        INVALID_LENGTH
    }

    private LabelsFormat() {}

    /**
     * Writes the labels, which must be sorted and distinct, at the target's position and moves it
     * past them. Throws BufferFullException when they do not fit.
     */
    public static void write(int[] sortedLabels, BlockByteBuffer target) {
        int count = sortedLabels.length;
        int maxValue = 0;
        for (int i = 0; i < count; i++) {
            int value = i == 0 ? sortedLabels[0] : sortedLabels[i] - sortedLabels[i - 1];
            assert value >= 0 && (i == 0 || value > 0) : "labels not sorted: " + Arrays.toString(sortedLabels);
            maxValue = Math.max(maxValue, value);
        }
        int bits = Math.max(1, Integer.SIZE - Integer.numberOfLeadingZeros(maxValue));
        int headerCount = Math.min(count, EXTENDED_COUNT);
        target.put((byte) (headerCount << COUNT_SHIFT | (bits - 1)));
        if (headerCount == EXTENDED_COUNT) {
            int rest = count;
            while (rest >= 0x80) {
                target.put((byte) (rest & 0x7F | 0x80));
                rest >>>= 7;
            }
            target.put((byte) rest);
        }
        long vehicle = 0;
        int filled = 0;
        for (int i = 0; i < count; i++) {
            long value = i == 0 ? sortedLabels[0] : sortedLabels[i] - sortedLabels[i - 1];
            vehicle |= value << filled;
            filled += bits;
            while (filled >= Byte.SIZE) {
                target.put((byte) vehicle);
                vehicle >>>= Byte.SIZE;
                filled -= Byte.SIZE;
            }
        }
        if (filled > 0) {
            target.put((byte) vehicle);
        }
    }

    /**
     * Checks the header at the buffer's position against the number of label bytes, without
     * moving the buffer.
     */
    public static HeaderState validate(BlockByteBuffer labelData, int labelsSize) {
        int position = labelData.position();
        try {
            if (labelsSize < 1) {
                return HeaderState.INVALID_LENGTH;
            }
            byte header = labelData.get();
            int bits = (header & BITS_MASK) + 1;
            if (bits == Integer.SIZE) {
                return HeaderState.INVALID_BITS_PER_LABEL;
            }
            long count = (header & 0xFF) >>> COUNT_SHIFT;
            int headerSize = 1;
            if (count == EXTENDED_COUNT) {
                count = 0;
                int shift = 0;
                byte b;
                do {
                    if (headerSize >= labelsSize || shift > 28) {
                        return HeaderState.INVALID_LENGTH;
                    }
                    b = labelData.get();
                    headerSize++;
                    count |= (long) (b & 0x7F) << shift;
                    shift += 7;
                } while ((b & 0x80) != 0);
                if (count < EXTENDED_COUNT) {
                    return HeaderState.INVALID_LENGTH;
                }
            }
            return headerSize + Math.ceilDiv(count * bits, Byte.SIZE) == labelsSize
                    ? HeaderState.EXPECTED
                    : HeaderState.INVALID_LENGTH;
        } finally {
            labelData.position(position);
        }
    }

    /**
     * Decodes one label list at a time; initialize binds it to a buffer and reads the header.
     */
    public static final class Reader {
        private ReadBuffer buffer;
        private int count;
        private int bits;
        private int read;
        private int bytesLeft;
        private long vehicle;
        private int available;
        private long label;

        /**
         * Reads the header at the buffer's position and gives the label count it announces. The
         * labels take labelsSize bytes from that position, header included.
         */
        public int initialize(ReadBuffer buffer, int labelsSize) {
            this.buffer = buffer;
            this.read = 0;
            this.vehicle = 0;
            this.available = 0;
            this.label = 0;
            this.bytesLeft = labelsSize;
            this.count = 0;
            if (labelsSize < 1) {
                return 0;
            }
            byte header = buffer.get();
            bytesLeft--;
            bits = (header & BITS_MASK) + 1;
            int headerCount = (header & 0xFF) >>> COUNT_SHIFT;
            if (headerCount == EXTENDED_COUNT) {
                headerCount = 0;
                int shift = 0;
                byte b;
                do {
                    if (bytesLeft == 0 || shift > 28) {
                        return headerCount;
                    }
                    b = buffer.get();
                    bytesLeft--;
                    headerCount |= (b & 0x7F) << shift;
                    shift += 7;
                } while ((b & 0x80) != 0);
            }
            count = headerCount;
            return count;
        }

        /**
         * Moves to the next label; false after the announced count, when the label bytes run out,
         * or when a label would not be a valid id.
         */
        public boolean next() {
            return unsanitizedNext() && label <= Integer.MAX_VALUE;
        }

        /**
         * Like next, but hands out whatever the bytes decode to, even a label beyond the id range.
         */
        public boolean unsanitizedNext() {
            if (read >= count) {
                return false;
            }
            while (available < bits) {
                if (bytesLeft == 0) {
                    count = read;
                    return false;
                }
                vehicle |= (buffer.get() & 0xFFL) << available;
                available += Byte.SIZE;
                bytesLeft--;
            }
            long value = vehicle & ((1L << bits) - 1);
            vehicle >>>= bits;
            available -= bits;
            label = read == 0 ? value : label + value;
            read++;
            return true;
        }

        public int label() {
            return (int) label;
        }

        public int[] labels(byte[] data) {
            return labels(BlockByteBuffer.wrap(data));
        }

        /**
         * Decodes the labels that take up the rest of the buffer.
         */
        public int[] labels(BlockByteBuffer buffer) {
            return labels(buffer, buffer.remaining());
        }

        public int[] labels(BlockByteBuffer buffer, int length) {
            int announced = initialize(buffer, length);
            int[] labels = new int[Math.max(0, Math.min(announced, length * Byte.SIZE))];
            int n = 0;
            while (n < labels.length && next()) {
                labels[n++] = label();
            }
            return n == labels.length ? labels : Arrays.copyOf(labels, n);
        }

        /**
         * A buffer over label bytes kept in a long, the first byte in the lowest eight bits.
         */
        public static ReadBuffer compactLabelBuffer(long labelData) {
            BlockByteBuffer buffer = BlockByteBuffer.allocate(Long.BYTES);
            for (int i = 0; i < Long.BYTES; i++) {
                buffer.put((byte) (labelData >>> (i * Byte.SIZE)));
            }
            return buffer.flip();
        }
    }
}
