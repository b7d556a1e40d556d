/*
 * Declares reads of primitives and byte arrays, with size checks and error reporting.
 */
package org.neo4j.internal.blockformat;

public interface BlockReader {
    byte get();

    short getShort();

    char getChar();

    int getInt();

    long getLong();

    BlockReader get(byte[] into);

    boolean isUnsafe();

    void handleException(String message);

    boolean canRead(int size);
}
