/*
 * Stand-in for the host kernel's readable channel: sequential reads of bytes and numbers from a
 * log or command stream.
 */
package org.neo4j.io.fs;

import java.io.IOException;

public interface ReadableChannel {
    byte get() throws IOException;

    short getShort() throws IOException;

    int getInt() throws IOException;

    long getLong() throws IOException;

    /** Reads exactly length bytes into the start of bytes. */
    void get(byte[] bytes, int length) throws IOException;
}
