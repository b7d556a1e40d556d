/*
 * Stand-in for the host kernel's store channel: a file channel with whole-buffer reads and writes,
 * relative or at a position. A whole-buffer read past the end of the file fails with an
 * IllegalStateException, which callers take as the end of their data.
 */
package org.neo4j.io.fs;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class StoreChannel implements Closeable {
    private final FileChannel channel;

    public StoreChannel(FileChannel channel) {
        this.channel = channel;
    }

    public int read(ByteBuffer dst) throws IOException {
        return channel.read(dst);
    }

    public int read(ByteBuffer dst, long position) throws IOException {
        return channel.read(dst, position);
    }

    /** Fills the buffer's remaining bytes from the current position; fails at the end of the file. */
    public void readAll(ByteBuffer dst) throws IOException {
        while (dst.hasRemaining()) {
            if (channel.read(dst) < 0) {
                throw new IllegalStateException("End of file with " + dst.remaining() + " bytes left to read");
            }
        }
    }

    public void readAll(ByteBuffer dst, long position) throws IOException {
        while (dst.hasRemaining()) {
            int read = channel.read(dst, position);
            if (read < 0) {
                throw new IllegalStateException("End of file with " + dst.remaining() + " bytes left to read");
            }
            position += read;
        }
    }

    public void writeAll(ByteBuffer src) throws IOException {
        while (src.hasRemaining()) {
            channel.write(src);
        }
    }

    public void writeAll(ByteBuffer src, long position) throws IOException {
        while (src.hasRemaining()) {
            position += channel.write(src, position);
        }
    }

    public StoreChannel position(long newPosition) throws IOException {
        channel.position(newPosition);
        return this;
    }

    public long size() throws IOException {
        return channel.size();
    }

    public StoreChannel truncate(long size) throws IOException {
        channel.truncate(size);
        return this;
    }

    /** Nothing is buffered here: every write goes straight to the file. */
    public void flush() {}

    public void force(boolean metaData) throws IOException {
        channel.force(metaData);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
