/*
 * Stand-in for the host kernel's writable channel: sequential writes of bytes and numbers to a
 * log or command stream.
 */
package org.neo4j.io.fs;

import java.io.IOException;

public interface WritableChannel {
    WritableChannel put(byte value) throws IOException;

    WritableChannel putShort(short value) throws IOException;

    WritableChannel putInt(int value) throws IOException;

    WritableChannel putLong(long value) throws IOException;

    /** Writes the first length bytes of value. */
    WritableChannel put(byte[] value, int length) throws IOException;

    WritableChannel put(byte[] value, int offset, int length) throws IOException;
}
