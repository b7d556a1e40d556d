/*
 * Wraps a java.nio ByteBuffer for the block format so that multi-byte reads and writes use one
 * byte order, chosen from the default block open options. Every instance except those made by
 * wrapAndRetainByteOrder gets that order. Write overflows are rethrown as BufferFullException
 * carrying the buffer's state. So are out-of-range absolute writes and invalid position or limit
 * values. Views (slice, duplicate, read-only) share content with the source and re-apply the byte
 * order. deepCopy and copyBuffer make independent heap copies. Memory-tracked allocations are
 * paired with releaseBuffer.
 */
package org.neo4j.internal.blockformat;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;

import org.apache.commons.lang3.ArrayUtils;
import org.neo4j.io.memory.ByteBuffers;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.memory.HeapEstimator;
import org.neo4j.memory.MemoryTracker;

public final class BlockByteBuffer implements ReadBuffer, BlockWriter {
    /**
     * Zero-capacity shared instance: any put overflows and the only valid position is 0.
     */
    public static final BlockByteBuffer EMPTY = BlockByteBuffer.wrap(ArrayUtils.EMPTY_BYTE_ARRAY);
    /**
     * Shallow object size of a wrapper, added to the backing array size in estimateMemory.
     */
    public static final long SHALLOW_HEAP_SIZE = HeapEstimator.shallowSizeOfInstance(BlockByteBuffer.class);

    // Make sure that all ByteBuffer instances in the block-store are already big or little endian as we expect them.
    private static final ByteOrder byteOrder = BlockOpenOptions.DEFAULT_OPEN_OPTIONS.contains(PageCacheOpenOptions.BIG_ENDIAN)
            ? ByteOrder.BIG_ENDIAN
            : ByteOrder.LITTLE_ENDIAN;
    /**
     * All state lives in this buffer; position, limit, mark and order are read and changed
     * directly on it.
     */
    private final ByteBuffer buffer;

    private BlockByteBuffer(ByteBuffer buffer) {
        this(buffer, true);
    }

    /**
     * ByteBuffer.order(ByteOrder) changes the order of the passed buffer itself and returns it, so
     * wrapping also reorders the caller's buffer. Passing false leaves the caller's order in
     * place. JDK views from slice, duplicate and asReadOnlyBuffer start big-endian, which is why
     * the view methods go through the order-enforcing constructor.
     */
    private BlockByteBuffer(ByteBuffer buffer, boolean enforceDefaultByteOrder) {
        this.buffer = enforceDefaultByteOrder ? buffer.order(byteOrder) : buffer;
    }

    public BlockByteBuffer slice() {
        return new BlockByteBuffer(buffer.slice());
    }

    public BlockByteBuffer slice(int index, int length) {
        return new BlockByteBuffer(buffer.slice(index, length));
    }

    public BlockByteBuffer duplicate() {
        return new BlockByteBuffer(buffer.duplicate());
    }

    public BlockByteBuffer asReadOnlyBuffer() {
        return new BlockByteBuffer(buffer.asReadOnlyBuffer());
    }

    /**
     * Unlike slice or duplicate, the result shares no bytes with this buffer, and its backing
     * array is a fresh heap array even when the source is direct or read-only.
     */
    public BlockByteBuffer deepCopy() {
        return new BlockByteBuffer(cloneByteBuffer(buffer));
    }

    /**
     * Copies bytes 0 to limit through a read-only view, so the source's position and mark stay
     * untouched. Bytes past the limit are dropped. The result is left with position equal to its
     * limit. Example: source capacity 16, limit 10, position 3 gives capacity 10, limit 10,
     * position 10, remaining 0.
     */
    private static ByteBuffer cloneByteBuffer(ByteBuffer source) {
        var readOnly = source.asReadOnlyBuffer();
        var result = ByteBuffer.allocate(readOnly.limit());
        readOnly.rewind();
        result.put(readOnly);
        return result;
    }

    @Override
    public byte get() {
        return buffer.get();
    }

    @Override
    public BlockByteBuffer put(byte value) throws BufferFullException {
        try {
            buffer.put(value);
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, toString());
        }
        return this;
    }

    @Override
    public byte get(int index) {
        return buffer.get(index);
    }

    /**
     * An out-of-range index (IndexOutOfBoundsException) is also reported as BufferFullException,
     * so callers see one exception type for any write that does not fit.
     */
    public BlockByteBuffer put(int index, byte value) throws BufferFullException {
        try {
            buffer.put(index, value);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(e, "index:%d %s", index, toString());
        }
        return this;
    }

    @Override
    public BlockByteBuffer get(byte[] dst, int offset, int length) {
        buffer.get(dst, offset, length);
        return this;
    }

    @Override
    public BlockByteBuffer get(byte[] dst) {
        buffer.get(dst);
        return this;
    }

    public BlockByteBuffer get(int index, byte[] dst, int offset, int length) {
        buffer.get(index, dst, offset, length);
        return this;
    }

    public BlockByteBuffer get(int index, byte[] dst) {
        buffer.get(index, dst);
        return this;
    }

    /**
     * Transfers all remaining bytes of src and advances both positions; src.remaining() must not
     * exceed this.remaining(), otherwise the JDK overflows before copying anything.
     */
    public BlockByteBuffer put(BlockByteBuffer src) throws BufferFullException {
        try {
            buffer.put(src.raw());
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, toString());
        }
        return this;
    }

    /**
     * Absolute bulk copy: neither buffer's position changes, and the exception message records
     * index, source, offset and length.
     */
    public BlockByteBuffer put(int index, BlockByteBuffer src, int offset, int length) throws BufferFullException {
        try {
            buffer.put(index, src.raw(), offset, length);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(
                    e, "index:%d src:%s offset:%d length:%d %s", index, src, offset, length, toString());
        }
        return this;
    }

    @Override
    public BlockByteBuffer put(byte[] src, int offset, int length) throws BufferFullException {
        try {
            buffer.put(src, offset, length);
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, "length:%d %s", length, toString());
        }
        return this;
    }

    @Override
    public BlockByteBuffer put(byte[] src) throws BufferFullException {
        try {
            buffer.put(src);
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, "length:%d %s", src.length, toString());
        }
        return this;
    }

    public BlockByteBuffer put(int index, byte[] src, int offset, int length) throws BufferFullException {
        try {
            buffer.put(index, src, offset, length);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(e, "index:%d length:%d %s", index, length, toString());
        }
        return this;
    }

    public BlockByteBuffer put(int index, byte[] src) throws BufferFullException {
        try {
            buffer.put(index, src);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(e, "index:%d length:%d %s", index, src.length, toString());
        }
        return this;
    }

    /**
     * array() and arrayOffset() fail in the JDK for direct or read-only buffers, so check this
     * first; prettyPrint and copyBuffer rely on a backing array.
     */
    public boolean hasArray() {
        return buffer.hasArray();
    }

    public byte[] array() {
        return buffer.array();
    }

    public int arrayOffset() {
        return buffer.arrayOffset();
    }

    /**
     * The JDK rejects a negative position or one above the limit with IllegalArgumentException; it
     * is rethrown as BufferFullException so skip and other position moves fail like writes.
     */
    @Override
    public BlockByteBuffer position(int newPosition) {
        try {
            buffer.position(newPosition);
        } catch (IllegalArgumentException e) {
            throw new BufferFullException(e, e.getMessage());
        }
        return this;
    }

    /**
     * A limit above capacity or negative is rethrown the same way. Lowering the limit below the
     * position also moves the position down, per ByteBuffer.
     */
    public BlockByteBuffer limit(int newLimit) {
        try {
            buffer.limit(newLimit);
        } catch (IllegalArgumentException e) {
            throw new BufferFullException(e, e.getMessage());
        }
        return this;
    }

    public BlockByteBuffer mark() {
        buffer.mark();
        return this;
    }

    public BlockByteBuffer reset() {
        buffer.reset();
        return this;
    }

    public BlockByteBuffer clear() {
        buffer.clear();
        return this;
    }

    public BlockByteBuffer flip() {
        buffer.flip();
        return this;
    }

    public BlockByteBuffer rewind() {
        buffer.rewind();
        return this;
    }

    public BlockByteBuffer compact() {
        buffer.compact();
        return this;
    }

    public boolean isDirect() {
        return buffer.isDirect();
    }

    /**
     * Both compareTo and mismatch only look at the bytes between each buffer's position and limit.
     */
    public int compareTo(BlockByteBuffer that) {
        return buffer.compareTo(that.raw());
    }

    public int mismatch(BlockByteBuffer that) {
        return buffer.mismatch(that.raw());
    }

    public ByteOrder order() {
        return buffer.order();
    }

    @Override
    public char getChar() {
        return buffer.getChar();
    }

    @Override
    public BlockByteBuffer putChar(char value) throws BufferFullException {
        try {
            buffer.putChar(value);
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, toString());
        }
        return this;
    }

    @Override
    public char getChar(int index) {
        return buffer.getChar(index);
    }

    public BlockByteBuffer putChar(int index, char value) throws BufferFullException {
        try {
            buffer.putChar(index, value);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(e, "index:%d %s", index, toString());
        }
        return this;
    }

    public CharBuffer asCharBuffer() {
        return buffer.asCharBuffer();
    }

    @Override
    public short getShort() {
        return buffer.getShort();
    }

    @Override
    public BlockByteBuffer putShort(short value) throws BufferFullException {
        try {
            buffer.putShort(value);
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, toString());
        }
        return this;
    }

    @Override
    public short getShort(int index) {
        return buffer.getShort(index);
    }

    public BlockByteBuffer putShort(int index, short value) throws BufferFullException {
        try {
            buffer.putShort(index, value);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(e, "index:%d %s", index, toString());
        }
        return this;
    }

    public ShortBuffer asShortBuffer() {
        return buffer.asShortBuffer();
    }

    @Override
    public int getInt() {
        return buffer.getInt();
    }

    @Override
    public BlockByteBuffer putInt(int value) throws BufferFullException {
        try {
            buffer.putInt(value);
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, toString());
        }
        return this;
    }

    @Override
    public int getInt(int index) {
        return buffer.getInt(index);
    }

    public BlockByteBuffer putInt(int index, int value) throws BufferFullException {
        try {
            buffer.putInt(index, value);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(e, "index:%d %s", index, toString());
        }
        return this;
    }

    public IntBuffer asIntBuffer() {
        return buffer.asIntBuffer();
    }

    @Override
    public long getLong() {
        return buffer.getLong();
    }

    @Override
    public BlockByteBuffer putLong(long value) throws BufferFullException {
        try {
            buffer.putLong(value);
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, toString());
        }
        return this;
    }

    @Override
    public long getLong(int index) {
        return buffer.getLong(index);
    }

    public BlockByteBuffer putLong(int index, long value) throws BufferFullException {
        try {
            buffer.putLong(index, value);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(e, "index:%d %s", index, toString());
        }
        return this;
    }

    public LongBuffer asLongBuffer() {
        return buffer.asLongBuffer();
    }

    public float getFloat() {
        return buffer.getFloat();
    }

    public BlockByteBuffer putFloat(float value) throws BufferFullException {
        try {
            buffer.putFloat(value);
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, toString());
        }
        return this;
    }

    public float getFloat(int index) {
        return buffer.getFloat(index);
    }

    public BlockByteBuffer putFloat(int index, float value) throws BufferFullException {
        try {
            buffer.putFloat(index, value);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(e, "index:%d %s", index, toString());
        }
        return this;
    }

    public FloatBuffer asFloatBuffer() {
        return buffer.asFloatBuffer();
    }

    public double getDouble() {
        return buffer.getDouble();
    }

    public BlockByteBuffer putDouble(double value) throws BufferFullException {
        try {
            buffer.putDouble(value);
        } catch (BufferOverflowException e) {
            throw new BufferFullException(e, toString());
        }
        return this;
    }

    public double getDouble(int index) {
        return buffer.getDouble(index);
    }

    public BlockByteBuffer putDouble(int index, double value) throws BufferFullException {
        try {
            buffer.putDouble(index, value);
        } catch (BufferOverflowException | IndexOutOfBoundsException e) {
            throw new BufferFullException(e, "index:%d %s", index, toString());
        }
        return this;
    }

    public DoubleBuffer asDoubleBuffer() {
        return buffer.asDoubleBuffer();
    }

    public int capacity() {
        return buffer.capacity();
    }

    @Override
    public int position() {
        return buffer.position();
    }

    @Override
    public int limit() {
        return buffer.limit();
    }

    @Override
    public int remaining() {
        return buffer.remaining();
    }

    @Override
    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    public boolean isReadOnly() {
        return buffer.isReadOnly();
    }

    /**
     * The array is shared, not copied, so later writes to either side are visible in the other.
     */
    public static BlockByteBuffer wrap(byte[] array) {
        return new BlockByteBuffer(ByteBuffer.wrap(array));
    }

    public static BlockByteBuffer wrap(ByteBuffer buffer) {
        return new BlockByteBuffer(buffer);
    }

    /**
     * Keeps whatever order the caller set, so multi-byte values follow that order and may not
     * match buffers made by wrap.
     */
    public static BlockByteBuffer wrapAndRetainByteOrder(ByteBuffer buffer) {
        return new BlockByteBuffer(buffer, false);
    }

    public static BlockByteBuffer wrap(byte[] array, int offset, int length) {
        return new BlockByteBuffer(ByteBuffer.wrap(array, offset, length));
    }

    public static BlockByteBuffer allocate(int capacity) {
        return new BlockByteBuffer(ByteBuffer.allocate(capacity));
    }

    /**
     * The tracked allocation is given the block byte order up front; release it with releaseBuffer
     * and the same tracker.
     */
    public static BlockByteBuffer allocate(int capacity, MemoryTracker memoryTracker) {
        return new BlockByteBuffer(ByteBuffers.allocate(capacity, byteOrder, memoryTracker));
    }

    public static BlockByteBuffer allocateDirect(int capacity) {
        return new BlockByteBuffer(ByteBuffer.allocateDirect(capacity));
    }

    public static BlockByteBuffer allocateDirect(int capacity, MemoryTracker memoryTracker) {
        return new BlockByteBuffer(ByteBuffers.allocateDirect(capacity, byteOrder, memoryTracker));
    }

    public static void releaseBuffer(BlockByteBuffer buffer, MemoryTracker memoryTracker) {
        ByteBuffers.releaseBuffer(buffer.raw(), memoryTracker);
    }

    /**
     * Hands out the wrapped buffer itself; moving its position or limit, or changing its order,
     * changes this wrapper.
     */
    public ByteBuffer raw() {
        return buffer;
    }

    /**
     * Compares both buffers from index 0 to their limits, ignoring current positions. Duplicates
     * are used so neither original's position moves. Example: two buffers holding the same five
     * bytes with limit 5 are equal even if one has position 4.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        var that = (BlockByteBuffer) o;
        var thisDuplicate = buffer.duplicate();
        var thatDuplicate = that.buffer.duplicate();
        thisDuplicate.position(0);
        thatDuplicate.position(0);
        return thisDuplicate.equals(thatDuplicate);
    }

    @Override
    public int hashCode() {
        var duplicate = buffer.duplicate();
        duplicate.position(0);
        return duplicate.hashCode();
    }

    @Override
    public String toString() {
        return buffer.toString();
    }

    /**
     * Renders the whole backing array, not just position to limit, as 8-digit binary bytes joined
     * by ", ". Under it, a marker line puts '|' at the array offset, '^' at the position and '|'
     * at the limit. Inside this method the local StringBuilder shadows the buffer field, while
     * position(), limit() and arrayOffset() still read the wrapped buffer. It needs a backing
     * array.
     */
    public String prettyPrint() {
        var buffer = new StringBuilder();
        buffer.append("[");
        var array = array();
        for (int index = 0; index < array.length; index++) {
            byte b = array[index];
            String binary = "%8s".formatted(Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
            buffer.append(binary);
            if (index < array.length - 1) {
                buffer.append(", ");
            }
        }
        buffer.append("]\n");

        // each byte is printed as 8 binary digits followed by ", "
        var arrayOffsetPosition = arrayOffset() * 10;
        var whiteSpacesBetweenArrayOffsetAndPosition = position() * 10;
        // Each byte takes 10 characters, and 3 are subtracted so the gap lands the closing '|'.
        // Example: offset 0, position 2, limit 4 gives '|', 20 spaces, '^', 17 spaces, '|'. When
        // limit equals position there is no gap.
        var whiteSpacesBetweenPositionAndLimit = limit() == position() ? 0 : (limit() - position()) * 10
                - 3; // position has ^, limit |. so we want to not include both of them in length computation
        buffer.repeat(" ", arrayOffsetPosition)
                .append('|')
                .repeat(" ", whiteSpacesBetweenArrayOffsetAndPosition)
                .append('^')
                .repeat(" ", whiteSpacesBetweenPositionAndLimit)
                .append('|');
        return buffer.toString();
    }

    /**
     * Goes through position(int), so skipping past the limit throws BufferFullException; a
     * negative count moves backwards.
     */
    @Override
    public void skip(int bytes) {
        position(position() + bytes);
    }

    @Override
    public boolean isUnsafe() {
        return false;
    }

    /**
     * Read errors reported through this reader always surface as IllegalStateException.
     */
    @Override
    public void handleException(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * Same-size copy: only bytes up to the limit are kept, and the copy starts at position 0.
     */
    public static BlockByteBuffer copyBuffer(BlockByteBuffer buffer) {
        return copyBuffer(buffer, buffer.limit());
    }

    /**
     * @param buffer  to be copied
     * @param limit the new desired limit.
     */
    public static BlockByteBuffer copyBuffer(BlockByteBuffer buffer, int limit) {
        // Assertions only run with -ea. Without them a smaller limit makes System.arraycopy throw
        // IndexOutOfBoundsException, because the destination is shorter than buffer.limit().
        assert limit >= buffer.limit(); // clients should copy to resize only
        // The copy's limit and capacity both equal the given limit, its position is 0, and bytes
        // past the old limit are zero. Example: an 8-byte limit copied to 16 keeps 8 bytes
        // followed by 8 zeros.
        BlockByteBuffer copy = BlockByteBuffer.wrap(new byte[limit]);
        // Starts at arrayOffset so a wrapped slice of a larger array copies only its own region;
        // the source position is ignored.
        System.arraycopy(
                buffer.array(), // backing array
                buffer.arrayOffset(),
                copy.array(), // backing array
                0,
                buffer.limit());
        return copy;
    }

    /**
     * Estimate for a heap instance whose backing array has the given capacity.
     */
    static long estimateMemory(int byteArrayCapacity) {
        return SHALLOW_HEAP_SIZE + HeapEstimator.sizeOfByteArray(byteArrayCapacity);
    }
}
