/*
 * Stores the encoded property bytes of one relationship chunk and hands back int pointers, which
 * are byte offsets into one logical stream that `get` later resolves to little-endian ByteBuffers.
 * The sparse variant spills to a file through one pooled write buffer, then on flip reloads the
 * whole file into pooled read buffers. The dense variant keeps appending into pooled in-memory
 * buffers. Both cap the total at maxBufferCountPerChunk pool buffers and report that limit as
 * BUFFERS_EXHAUSTED. Calls must run as appends, then flip, then gets, then close, which returns
 * every pooled buffer.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

import org.eclipse.collections.api.factory.Lists;
import org.eclipse.collections.api.list.MutableList;
import org.neo4j.io.IOUtils;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.util.VisibleForTesting;

/**
 * Handles writing properties of relationships of an intermediate representation chunk, and looking up properties for a pointer returned by this instance.
 * Returned pointers can be used to locate properties data within a {@link ByteBuffer}, provided to
 * {@link RelationshipsIRChunkedProperties#get(int, int)}
 */
class RelationshipsIRChunkedPropertiesFactory {

    private final FileSystemAbstraction fs;
    private final ByteBufferPool bufferPool;
    /**
     * Upper bound on pool buffers per chunk; multiplied by the pool buffer capacity it gives each
     * variant's byte budget.
     */
    private final int maxBufferCountPerChunk;

    @VisibleForTesting
    RelationshipsIRChunkedPropertiesFactory(FileSystemAbstraction fs, ByteBufferPool bufferPool, int maxBufferCountPerChunk) {
        this.fs = fs;
        this.bufferPool = bufferPool;
        this.maxBufferCountPerChunk = maxBufferCountPerChunk;
    }

    /**
     * The parameter is a file path despite its name; the instance opens it for writing and
     * acquires a pool buffer at once, so IO and pool failures surface here.
     */
    RelationshipsIRChunkedProperties forSparse(Path propertiesChannel) throws IOException {
        return new ChannelBackedChunkedProperties(propertiesChannel);
    }

    /**
     * Acquires its first pool buffer immediately, so a pool failure surfaces here rather than on
     * the first append.
     */
    RelationshipsIRChunkedProperties forDense() throws IOException {
        return new DenseRelationshipsChunkedProperties();
    }

    /**
     * Buffer backed storage of properties for relationships represented by pointers (offsets into buffers)
     */
    interface RelationshipsIRChunkedProperties extends AutoCloseable {
        /**
         * Pointer value indicating no properties were appended
         */
        int NO_POINTER = -1;
        /**
         * Pointer value indicating no more buffers could be added for properties
         */
        int BUFFERS_EXHAUSTED = Integer.MIN_VALUE;

        /**
         * Inspect if properties can be appended
         * @param encodedProperties to append
         * @return true if properties can be appended, false otherwise
         */
        boolean canAppend(PropertiesEncoder.EncodedProperties encodedProperties);

        /**
         * Append properties to the internal buffers. If the internal buffers cannot accommodate the properties,
         * this method will return {@link #BUFFERS_EXHAUSTED}.
         * @param encodedProperties to append
         * @return pointer to be used to lookup the properties via {@link #get(int, int)}, {@link #NO_POINTER} if no properties were
         * supplied, or {@link #BUFFERS_EXHAUSTED} if the internal buffers cannot accommodate the properties
         * @throws IOException if an IO error occurs
         */
        int append(PropertiesEncoder.EncodedProperties encodedProperties) throws IOException;

        /**
         * Flip to read mode after all appending has finished, to be able to perform get calls
         * @throws IOException if an IO error occurs
         */
        void flip() throws IOException;

        /**
         * Look-up properties for an entity
         * @param ptr pointer to the properties in the underlying buffers
         * @param propertyBufferSize size of the properties buffer
         * @return {@link ByteBuffer} with the associated properties
         */
        ByteBuffer get(int ptr, int propertyBufferSize);

        /**
         * Close the underlying resources
         * @throws IOException if an IO error occurs
         */
        @Override
        void close() throws IOException;
    }

    /**
     * Spill-over sparse version. Writes properties to the provided file through a single write buffer. On flip, read buffers
     * are populated with the properties data from the file, so that get calls can be executed.
     */
    private class ChannelBackedChunkedProperties implements RelationshipsIRChunkedProperties {

        /**
         * APPEND makes each flush land after the previous one, so bytes reach the file in the same
         * order as the pointers handed out.
         */
        private static final Set<OpenOption> WRITE_OPTS = Set.of(
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                StandardOpenOption.APPEND);

        private static final Set<OpenOption> READ_OPTS = Set.of(StandardOpenOption.READ);

        private final Path propertiesPath;
        private final int bufferSize;
        /**
         * Byte budget for the chunk; for example a capacity of 1024 and a maximum of 4 buffers
         * gives 4096 bytes.
         */
        private final int maxPropertiesSize;

        private StoreChannel propertiesChannel;
        private ByteBuffer writeBuffer;
        private ByteBuffer[] readBuffers;

        /**
         * Running byte count of everything appended; it is also the pointer the next record
         * receives.
         */
        private int currentPropertiesTotal;

        private ChannelBackedChunkedProperties(Path propertiesPath) throws IOException {
            this.propertiesPath = propertiesPath;
            this.writeBuffer = bufferPool.acquire(ByteBufferPool.BufferType.PROPERTIES);
            this.bufferSize = writeBuffer.capacity();
            this.maxPropertiesSize = bufferSize * maxBufferCountPerChunk;

            this.propertiesChannel = fs.open(propertiesPath, WRITE_OPTS);
        }

        @Override
        public boolean canAppend(PropertiesEncoder.EncodedProperties encodedProperties) {
            final var size = encodedProperties == null ? 0 : encodedProperties.size();
            if (size == 0) {
                return true;
            }
            // With 4000 bytes stored and a 4096-byte budget, a 96-byte record fits and a 97-byte
            // one does not; empty records always fit because they take no space.
            return currentPropertiesTotal + size <= this.maxPropertiesSize;
        }

        @Override
        public int append(PropertiesEncoder.EncodedProperties encodedProperties) throws IOException {
            final var size = encodedProperties == null ? 0 : encodedProperties.size();
            if (size == 0) {
                return NO_POINTER;
            }
            // The record's own size is checked against the budget, so the total never exceeds
            // it.
            if (!canAppend(encodedProperties)) {
                return BUFFERS_EXHAUSTED;
            }

            // The buffered bytes go out before the new record, so file order stays equal to
            // pointer order even when the record then bypasses the buffer.
            if (size > writeBuffer.remaining()) {
                // Flush to channel and clear to be reused
                propertiesChannel.writeAll(writeBuffer.flip());
                writeBuffer.clear();
            }
            // A record larger than a whole buffer is written straight to the channel, after the
            // flush above has emptied the buffer.
            if (size > writeBuffer.capacity()) {
                // Buffer is not enough to accommodate current property, flush it directly to channel
                propertiesChannel.writeAll(encodedProperties.buffer().raw());
            } else {
                writeBuffer.put(encodedProperties.buffer().raw());
            }

            encodedProperties.buffer().flip();
            // Pointers are cumulative offsets: records of 10 and 20 bytes get pointers 0 and 10,
            // leaving the total at 30.
            final var ptr = currentPropertiesTotal;
            currentPropertiesTotal += size;
            return ptr;
        }

        @Override
        public void flip() throws IOException {
            // Pending bytes are flushed and the write channel closed before reopening for read, so
            // the file holds every appended byte when it is loaded back.
            if (writeBuffer.position() > 0) {
                propertiesChannel.writeAll(writeBuffer.flip());
            }
            propertiesChannel.close();
            // Releasing the write buffer first returns it to the pool before the read buffers are
            // acquired.
            releaseWriteBuffer();

            this.propertiesChannel = fs.open(propertiesPath, READ_OPTS);
            // One read buffer per started block: a 2500-byte total with 1024-byte buffers needs 3
            // buffers, filled to limits 1024, 1024 and 452; a zero total needs none.
            this.readBuffers = new ByteBuffer[Math.toIntExact(Math.ceilDiv(currentPropertiesTotal, bufferSize))];
            var remaining = currentPropertiesTotal;
            for (int i = 0; i < readBuffers.length; i++) {
                final var buffer = bufferPool.acquire(ByteBufferPool.BufferType.PROPERTIES);
                readBuffers[i] = buffer;
                // The limit makes readAll fill exactly the bytes still left, so only the last
                // buffer is partly filled. Later reads use absolute offsets, so the positions left
                // by readAll do not matter.
                propertiesChannel.readAll(buffer.limit(Math.min(remaining, bufferSize)));
                remaining -= buffer.limit();
            }
        }

        @Override
        public ByteBuffer get(int ptr, int propertyBufferSize) {
            // Splits the pointer into a buffer index and an offset; for example ptr 2000 with
            // 1024-byte buffers gives index 1 and offset 976.
            final var bufferIndex = ptr / bufferSize;
            var bufferOffset = ptr % bufferSize;
            if (bufferOffset + propertyBufferSize <= bufferSize) {
                final var buffer = readBuffers[bufferIndex];
                // When the record lies in one buffer, the result is a view sharing that buffer's
                // content, with no copy. For example 40 bytes at offset 976 end at 1016.
                return buffer.slice(bufferOffset, propertyBufferSize).order(ByteOrder.LITTLE_ENDIAN);
            }
            // When the record spans buffers, it is copied into a new heap buffer. For example 100
            // bytes at offset 976 take 48 bytes from buffer 1 and 52 from buffer 2.
            final var buffer = ByteBuffer.allocate(propertyBufferSize).order(ByteOrder.LITTLE_ENDIAN);
            var pos = 0;
            var remaining = propertyBufferSize;
            for (var i = bufferIndex; remaining > 0; i++) {
                final var bufferChunk = readBuffers[i];
                final var length = Math.min(bufferSize - bufferOffset, remaining);
                buffer.put(pos, bufferChunk, bufferOffset, length);
                // Every buffer after the first is copied from its start.
                bufferOffset = 0;
                pos += length;
                remaining -= length;
            }
            return buffer;
        }

        @Override
        public void close() throws IOException {
            // All releases are gathered and passed to closeAll, so one failure does not stop the
            // remaining releases. The channel closed is the write or the read channel, depending
            // on whether flip ran.
            final var toClose = Lists.mutable.<AutoCloseable>empty();
            toClose.add(this::releaseWriteBuffer);
            toClose.add(propertiesChannel);
            if (readBuffers != null) {
                for (final var readBuffer : readBuffers) {
                    toClose.add(() -> bufferPool.release(ByteBufferPool.BufferType.PROPERTIES, readBuffer));
                }
            }
            IOUtils.closeAll(toClose);
        }

        /**
         * Setting the field to null makes the release happen once, even though flip and close both
         * call this method.
         */
        private void releaseWriteBuffer() {
            if (writeBuffer != null) {
                bufferPool.release(ByteBufferPool.BufferType.PROPERTIES, writeBuffer);
                writeBuffer = null;
            }
        }
    }

    /**
     * Non spill-over variant. Ensures that buffers to handle all the properties data passed to this method is allocated in memory.
     */
    private class DenseRelationshipsChunkedProperties implements RelationshipsIRChunkedProperties {

        /**
         * Buffers in acquisition order. Every buffer except the last is filled to capacity before
         * another is added, so offset ptr lives in buffer ptr / bufferSize.
         */
        private final MutableList<ByteBuffer> buffers;
        private final int bufferSize;

        /**
         * Running byte total and the pointer for the next record.
         */
        private int nextPtr;

        /**
         * The first buffer is acquired up front to learn the capacity, and canAppend relies on the
         * list never being empty.
         */
        private DenseRelationshipsChunkedProperties() throws ByteBuffersObjectPool.BorrowFromPoolException {
            this.buffers = Lists.mutable.empty();
            final var buffer = bufferPool.acquire(ByteBufferPool.BufferType.PROPERTIES);
            buffers.add(buffer);
            bufferSize = buffer.capacity();
        }

        @Override
        public boolean canAppend(PropertiesEncoder.EncodedProperties encodedProperties) {
            final var size = encodedProperties == null ? 0 : encodedProperties.size();
            if (size == 0) {
                return true;
            }
            final int currentBufferCount = buffers.size();
            final var tailBuffer = buffers.get(currentBufferCount - 1);
            // The long cast keeps the product from overflowing int. For example, with 2 of 4
            // buffers in use, 1024-byte buffers and 100 bytes left in the tail, the room is 100 +
            // 2048 = 2148.
            final var maxBufferCapacity = (long) (maxBufferCountPerChunk - currentBufferCount) * bufferSize;
            return size <= tailBuffer.remaining() + maxBufferCapacity;
        }

        @Override
        public int append(PropertiesEncoder.EncodedProperties encodedProperties) throws IOException {
            var size = encodedProperties == null ? 0 : encodedProperties.size();
            if (size == 0) {
                return NO_POINTER;
            }
            // The full size is checked here, so a record is either written completely or not at
            // all.
            if (!canAppend(encodedProperties)) {
                return BUFFERS_EXHAUSTED;
            }

            final var ptr = nextPtr;
            nextPtr += size;

            final var properties = encodedProperties.buffer().raw();
            var propsPos = 0;
            // Fills the tail buffer and adds a new one when it is full. For example, with 30 bytes
            // free and a 100-byte record, 30 bytes are written, a buffer is added, and then 70
            // bytes are written.
            while (size > 0) {
                final var tailBuffer = buffers.get(buffers.size() - 1);
                final var appendPos = tailBuffer.position();
                final var canWrite = tailBuffer.remaining();
                if (size <= canWrite) { // All properties can be written at once to buffer
                    // An absolute put does not move the position, so the position is advanced by
                    // hand to mark the bytes as used.
                    tailBuffer.put(appendPos, properties, propsPos, size).position(appendPos + size);
                    break;
                }
                // A new buffer is added only once the tail is exactly full, which keeps the index
                // arithmetic in get valid.
                if (canWrite == 0) { // Current buffer full, add another
                    buffers.add(bufferPool.acquire(ByteBufferPool.BufferType.PROPERTIES));
                } else { // Buffer can only accommodate some of the properties, fill it
                    tailBuffer.put(appendPos, properties, propsPos, canWrite).position(appendPos + canWrite);
                    propsPos += canWrite;
                    size -= canWrite;
                }
            }
            return ptr;
        }

        /**
         * Nothing to do, since get reads by absolute offset from buffers that are already in
         * memory.
         */
        @Override
        public void flip() {
            // No need to flip. Buffers retain their position
        }

        /**
         * Same lookup as the sparse variant: a view without copying when the record lies in one
         * buffer, a heap copy when it spans several. The size parameter is counted down as bytes
         * are copied.
         */
        @Override
        public ByteBuffer get(int ptr, int size) {
            final var bufferIndex = ptr / bufferSize;
            var bufferOffset = ptr % bufferSize;
            if (bufferOffset + size <= bufferSize) {
                final var buffer = buffers.get(bufferIndex);
                return buffer.slice(bufferOffset, size).order(ByteOrder.LITTLE_ENDIAN);
            }
            final var buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
            var pos = 0;
            for (var i = bufferIndex; size > 0; i++) {
                final var bufferChunk = buffers.get(i);
                final var length = Math.min(bufferSize - bufferOffset, size);
                buffer.put(pos, bufferChunk, bufferOffset, length);
                bufferOffset = 0;
                pos += length;
                size -= length;
            }
            return buffer;
        }

        @Override
        public void close() throws IOException {
            // Returns every acquired buffer to the pool; closeAll carries on past a failing
            // release.
            IOUtils.closeAll(buffers.stream()
                    .map(buffer -> (AutoCloseable) () -> bufferPool.release(ByteBufferPool.BufferType.PROPERTIES, buffer))
                    .toList());
        }
    }
}
