/*
 * Appends oversized entries to one shared file and leaves only a fixed 13-byte reference in the
 * inline buffer. write reserves a disjoint file region through an atomic counter, so several
 * threads can append at once. writeEntry stores the marker, position and size into the inline
 * buffer, and read consumes such a reference from a buffer and loads the bytes back from the file.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.StoreChannel;

/**
 * Used to store entries larger than an inline buffer in a separate file. The inline buffer instead holds
 * a marker byte followed by the position and the size of the entry in that file.
 */
public class LargeEntriesChannel implements Closeable {
	/**
	 * 1 marker byte + 8-byte position + 4-byte size = 13 bytes.
	 */
	public static final int RECORD_SIZE = 1 + Long.BYTES + Integer.BYTES;

	/**
	 * Next free byte offset in the file. It only grows, and regions are never reused.
	 */
	private final AtomicLong nextPosition = new AtomicLong();
	private final StoreChannel channel;

	public LargeEntriesChannel(ImportFilesDataManager filesDataManager) throws IOException {
		channel = filesDataManager.fileSystem().write(filesDataManager.pathForLargeValues());
	}

	public LargeEntriesChannel(FileSystemAbstraction fs, Path largeEntriesPath) throws IOException {
		channel = fs.write(largeEntriesPath);
	}

	public static void writeEntry(ByteBuffer irBuffer, long position, int size) {
		// Relative puts advance irBuffer's position by RECORD_SIZE.
		irBuffer.put((byte) 0x80).putLong(position).putInt(size);
	}

	/**
	 * Absolute puts leave irBuffer's position unchanged. For example, offset 20 puts the marker at
	 * 20, the position at 21 and the size at 29.
	 */
	public static void writeEntry(ByteBuffer irBuffer, int offsetInBuffer, long position, int size) {
		irBuffer.put(offsetInBuffer, (byte) 0x80)
				.putLong(offsetInBuffer + 1, position)
				.putInt(offsetInBuffer + 1 + Long.BYTES, size);
	}

	public long write(ByteBuffer temporaryLargeBuffer) throws IOException {
		// The region is sized by the buffer's limit while writeAll writes from its current
		// position, so the buffer is expected to be flipped to position zero. Writes of 100 and
		// then 40 bytes get positions 0 and 100.
		long position = nextPosition.getAndAdd(temporaryLargeBuffer.limit());
		channel.writeAll(temporaryLargeBuffer, position);
		return position;
	}

	public ByteBuffer read(ByteBuffer irBuffer) throws IOException {
		var headerByte = irBuffer.get();
		// The byte is sign-extended, so the check passes only when its low seven bits are zero, as
		// they are in the 0x80 marker.
		assert (headerByte | 0xFF_FF_FF_80) == 0xFF_FF_FF_80;

		var position = irBuffer.getLong();
		var size = irBuffer.getInt();

		// Allocates exactly size bytes per read and returns the buffer flipped, ready to read from
		// the start.
		var largeEntryBuffer = ByteBuffer.allocate(size);
		channel.readAll(largeEntryBuffer, position);
		return largeEntryBuffer.flip();
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
