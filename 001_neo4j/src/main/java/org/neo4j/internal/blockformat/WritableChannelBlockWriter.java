/*
 * Writes block-format values straight to a log channel, for the formats that store property
 * values in their commands. A failing channel surfaces as UncheckedIOException, which the caller
 * may unwrap.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.neo4j.io.fs.WritableChannel;

/**
 * Each override hands its value to the channel unchanged and returns this so that writes can be
 * chained. An IOException from the channel is rethrown wrapped in UncheckedIOException, since the
 * BlockWriter methods declare no checked exceptions.
 */
public class WritableChannelBlockWriter implements BlockWriter {
    private final WritableChannel channel;

    public WritableChannelBlockWriter(WritableChannel channel) {
        this.channel = channel;
    }

    @Override
    public BlockWriter put(byte value) {
        try {
            channel.put(value);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BlockWriter put(byte[] src) {
        // Writes the whole array by passing offset 0 and its full length to the ranged put; a null
        // array throws NullPointerException when src.length is read, before the channel is
        // reached.
        return put(src, 0, src.length);
    }

    @Override
    public BlockWriter put(byte[] src, int offset, int length) {
        try {
            // The offset and length are not checked here and go to the channel as given.
            channel.put(src, offset, length);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BlockWriter putShort(short value) {
        try {
            channel.putShort(value);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BlockWriter putChar(char value) {
        return putShort((short) value);
    }

    @Override
    public BlockWriter putInt(int value) {
        try {
            channel.putInt(value);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BlockWriter putLong(long value) {
        try {
            channel.putLong(value);
            return this;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
