/*
 * Reads block-format values straight from a log channel, for the formats that store property
 * values in their commands. A failing channel surfaces as UncheckedIOException, which the caller
 * unwraps; a malformed value is an IllegalStateException, as with a buffer.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.neo4j.io.fs.ReadableChannel;

public class ReadableChannelBlockReader implements BlockReader {
    private final ReadableChannel channel;

    public ReadableChannelBlockReader(ReadableChannel channel) {
        this.channel = channel;
    }

    @Override
    public byte get() {
        try {
            return channel.get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public short getShort() {
        try {
            return channel.getShort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public char getChar() {
        return (char) getShort();
    }

    @Override
    public int getInt() {
        try {
            return channel.getInt();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public long getLong() {
        try {
            return channel.getLong();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BlockReader get(byte[] into) {
        try {
            channel.get(into, into.length);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isUnsafe() {
        return false;
    }

    @Override
    public void handleException(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * A channel does not know how much is left; a short read fails when it is made.
     */
    @Override
    public boolean canRead(int size) {
        return true;
    }
}
