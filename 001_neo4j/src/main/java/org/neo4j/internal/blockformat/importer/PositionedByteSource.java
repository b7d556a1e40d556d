/*
 * Reads bytes at given positions from a file, hiding whether the file is compressed. open reads
 * the file's magic through a plain channel source; GZIP or ZIP content is wrapped in an
 * InflatingByteSource, and anything else is returned as the channel source itself.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

import org.neo4j.csv.reader.Magic;
import org.neo4j.io.fs.FileSystemAbstraction;

interface PositionedByteSource extends Closeable {

    static PositionedByteSource open(FileSystemAbstraction fs, Path path) throws IOException {
        var channelSource = new ChannelPositionedByteSource(fs.open(path, Set.of(StandardOpenOption.READ)));
        var magic = channelSource.magic();
        if (magic == Magic.GZIP || magic == Magic.ZIP) {
            // If building the inflating source fails, the already opened channel is closed before
            // rethrowing, so the file handle is not left open.
            try {
                return new InflatingByteSource(path, channelSource, magic);
            } catch (Throwable t) {
                channelSource.close();
                throw t;
            }
        }
        return channelSource;
    }

    /**
     * Reads into the buffer starting at an absolute position, so a read does not depend on where
     * an earlier read stopped.
     */
    int read(ByteBuffer buffer, long position) throws IOException;

    long size() throws IOException;

    double compressionRatio();

    Magic magic() throws IOException;

    @Override
    void close() throws IOException;
}
