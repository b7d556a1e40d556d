/*
 * Adapts a StoreChannel to PositionedByteSource: positional reads, size and close go straight to
 * the channel, and the data is treated as uncompressed. magic reads the start of the channel to
 * identify the content.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.neo4j.csv.reader.Magic;
import org.neo4j.io.fs.StoreChannel;

/**
 * {@link PositionedByteSource} backed by a {@link StoreChannel}.
 */
final class ChannelPositionedByteSource implements PositionedByteSource {
    private final StoreChannel channel;

    ChannelPositionedByteSource(StoreChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read(ByteBuffer dst, long position) throws IOException {
        // Returns whatever the channel's positional read returns.
        return channel.read(dst, position);
    }

    @Override
    public long size() throws IOException {
        return channel.size();
    }

    @Override
    public double compressionRatio() {
        // 1.0 means the stored bytes are taken as their decoded size.
        return 1.0d;
    }

    @Override
    public Magic magic() throws IOException {
        // The buffer is sized for the longest known magic. A single read at position 0 may fill
        // less for a short file.
        final var magicBuffer = ByteBuffer.allocate(Magic.longest());
        channel.read(magicBuffer, 0);
        // flip limits the copy to the bytes actually read, so a short or empty channel hands
        // Magic.of fewer bytes or none.
        magicBuffer.flip();
        final var magicBytes = new byte[magicBuffer.remaining()];
        magicBuffer.get(magicBytes);
        return Magic.of(magicBytes);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
