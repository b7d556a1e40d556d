/*
 * Declares sequential writes of primitives and byte arrays, each moving the writer forward by the
 * value's width, in the block byte order.
 */
package org.neo4j.internal.blockformat;

public interface BlockWriter {
    BlockWriter put(byte value);

    BlockWriter put(byte[] src);

    BlockWriter put(byte[] src, int offset, int length);

    BlockWriter putShort(short value);

    BlockWriter putChar(char value);

    BlockWriter putInt(int value);

    BlockWriter putLong(long value);
}
