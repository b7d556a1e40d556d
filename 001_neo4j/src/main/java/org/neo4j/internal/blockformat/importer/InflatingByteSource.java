/*
 * The decompressed content of a GZIP file, or of the first entry of a ZIP file, read at given
 * positions. Reads move forward through one inflating stream; a read before the stream's position
 * starts inflating again from the beginning. The decoded size is taken from the GZIP trailer or
 * the ZIP entry when they give it, and otherwise estimated from the stored size.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.neo4j.csv.reader.Magic;

final class InflatingByteSource implements PositionedByteSource {
    /**
     * Decoded bytes per stored byte assumed when the archive does not tell the decoded size.
     */
    private static final double ESTIMATED_COMPRESSION_RATIO = 4.0d;

    private final Path path;
    private final ChannelPositionedByteSource source;
    private final Magic magic;
    private InputStream stream;
    private long streamPosition;
    private long size = -1;

    InflatingByteSource(Path path, ChannelPositionedByteSource source, Magic magic) throws IOException {
        this.path = path;
        this.source = source;
        this.magic = magic;
        reopen();
    }

    @Override
    public int read(ByteBuffer buffer, long position) throws IOException {
        if (position < streamPosition) {
            reopen();
        }
        while (streamPosition < position) {
            long skipped = stream.skip(position - streamPosition);
            if (skipped <= 0) {
                if (stream.read() < 0) {
                    return -1;
                }
                skipped = 1;
            }
            streamPosition += skipped;
        }
        int read = stream.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        if (read > 0) {
            buffer.position(buffer.position() + read);
            streamPosition += read;
        }
        return read;
    }

    @Override
    public long size() throws IOException {
        if (size < 0) {
            long stored = source.size();
            if (magic == Magic.GZIP && stored >= Integer.BYTES) {
                ByteBuffer trailer = ByteBuffer.allocate(Integer.BYTES).order(ByteOrder.LITTLE_ENDIAN);
                source.read(trailer, stored - Integer.BYTES);
                size = Integer.toUnsignedLong(trailer.getInt(0));
            } else {
                size = (long) (stored * ESTIMATED_COMPRESSION_RATIO);
            }
        }
        return size;
    }

    @Override
    public double compressionRatio() {
        try {
            long stored = source.size();
            return stored == 0 ? 1.0d : (double) size() / stored;
        } catch (IOException e) {
            return ESTIMATED_COMPRESSION_RATIO;
        }
    }

    @Override
    public Magic magic() throws IOException {
        ByteBuffer start = ByteBuffer.allocate(Magic.longest());
        read(start, 0);
        start.flip();
        byte[] bytes = new byte[start.remaining()];
        start.get(bytes);
        return Magic.of(bytes);
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } finally {
            source.close();
        }
    }

    private void reopen() throws IOException {
        if (stream != null) {
            stream.close();
        }
        InputStream stored = new SourceStream();
        if (magic == Magic.GZIP) {
            stream = new GZIPInputStream(stored);
        } else {
            ZipInputStream zip = new ZipInputStream(stored);
            ZipEntry entry = zip.getNextEntry();
            if (entry == null) {
                zip.close();
                throw new IOException(path + " holds no file");
            }
            if (entry.getSize() >= 0) {
                size = entry.getSize();
            }
            stream = zip;
        }
        streamPosition = 0;
    }

    /**
     * The stored bytes as a stream; closing it leaves the source open.
     */
    private final class SourceStream extends InputStream {
        private long position;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] bytes, int offset, int length) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
            int read = source.read(buffer, position);
            if (read > 0) {
                position += read;
            }
            return read;
        }
    }
}
