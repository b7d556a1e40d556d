/*
 * The base of the versioned log formats of block commands. read takes the command-type byte that
 * every write method puts first and hands the rest of the command to the version's read method.
 * It also holds the number codec the formats share. A compact number is written in the width that
 * its two-bit size code names, and the size code goes into a header of the caller. Code 0 stands
 * for the value 0 and writes nothing. For ints codes 1, 2 and 3 are 1, 2 and 4 bytes, for longs 2,
 * 6 and 8 bytes, so negative values take code 3. A sorted array is its compact length (its size
 * code in the caller's header) followed by the element deltas as zig-zag varints.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.CommandReader;

/**
 * Each subclass implements the read and write of a command as a pair that must agree byte for
 * byte. A read method gets the channel already past the command-type byte.
 */
public abstract class BlockCommandSerialization implements CommandReader {
    /**
     * Instances of one subclass can stand for several kernel versions, so this field, not the
     * class, tells which version an instance serves. The unsupported-command errors quote it.
     */
    private final KernelVersion kernelVersion;

    protected BlockCommandSerialization(KernelVersion kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public KernelVersion kernelVersion() {
        return kernelVersion;
    }

    public abstract GraphUpdates.VersionCustomizations versionCustomizations();

    /**
     * Reads the next command of the channel in this version's layout.
     */
    @Override
    public BlockCommand read(ReadableChannel channel, MemoryTracker memoryTracker) throws IOException {
        // The type byte is consumed here, before the branch. The switch expression has no default,
        // so Java demands a case for every BlockCommandType constant, and adding a type fails to
        // compile until it gets a branch here.
        return switch (BlockCommand.BlockCommandType.of(channel.get())) {
            case NODE_COMMAND -> readNodeCommand(channel, memoryTracker);
            case RELATIONSHIPS_COMMAND -> readRelationshipsCommand(channel, memoryTracker);
            case LABEL_TOKEN -> readLabelTokenCommand(channel, memoryTracker);
            case RELATIONSHIP_TYPE_TOKEN -> readRelationshipTypeTokenCommand(channel, memoryTracker);
            case PROPERTY_KEY_TOKEN -> readPropertyKeyTokenCommand(channel, memoryTracker);
            case SCHEMA -> readSchemaCommand(channel, memoryTracker);
            case NODE_COUNT -> readNodeCountCommand(channel, memoryTracker);
            case RELATIONSHIP_COUNT -> readRelationshipCountCommand(channel, memoryTracker);
            case UPGRADE_COMMAND -> readUpgradeCommand(channel, memoryTracker);
            case BLOCK_ENRICHMENT_COMMAND -> readEnrichmentCommand(channel, memoryTracker);
            case VECTOR_STORE_CREATE_COMMAND -> readVectorStoreCreateCommand(channel, memoryTracker);
            case GHOST_WRITE -> readGhostWrite(channel, memoryTracker);
            case ONTOLOGY_COMMAND -> readOntologyCommand(channel, memoryTracker);
        };
    }

    protected abstract NodeCommand readNodeCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException;

    protected abstract void writeNodeCommand(WritableChannel channel, NodeCommand command) throws IOException;

    protected abstract RelationshipsCommand readRelationshipsCommand(
            ReadableChannel channel, MemoryTracker memoryTracker) throws IOException;

    protected abstract void writeRelationshipsCommand(WritableChannel channel, RelationshipsCommand command)
            throws IOException;

    protected abstract BlockCommand.LabelToken readLabelTokenCommand(
            ReadableChannel channel, MemoryTracker memoryTracker) throws IOException;

    protected abstract void writeLabelTokenCommand(WritableChannel channel, BlockCommand.LabelToken command)
            throws IOException;

    protected abstract BlockCommand.RelationshipTypeToken readRelationshipTypeTokenCommand(
            ReadableChannel channel, MemoryTracker memoryTracker) throws IOException;

    protected abstract void writeRelationshipTypeTokenCommand(
            WritableChannel channel, BlockCommand.RelationshipTypeToken command) throws IOException;

    protected abstract BlockCommand.PropertyKeyToken readPropertyKeyTokenCommand(
            ReadableChannel channel, MemoryTracker memoryTracker) throws IOException;

    protected abstract void writePropertyKeyTokenCommand(WritableChannel channel, BlockCommand.PropertyKeyToken command)
            throws IOException;

    protected abstract BlockCommand.Schema readSchemaCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException;

    protected abstract void writeSchemaCommand(WritableChannel channel, BlockCommand.Schema command)
            throws IOException;

    protected abstract BlockCommand.NodeCount readNodeCountCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException;

    protected abstract void writeNodeCountCommand(WritableChannel channel, BlockCommand.NodeCount command)
            throws IOException;

    protected abstract BlockCommand.RelationshipCount readRelationshipCountCommand(
            ReadableChannel channel, MemoryTracker memoryTracker) throws IOException;

    protected abstract void writeRelationshipCountCommand(WritableChannel channel, BlockCommand.RelationshipCount command)
            throws IOException;

    protected abstract BlockCommand.UpgradeCommand readUpgradeCommand(
            ReadableChannel channel, MemoryTracker memoryTracker) throws IOException;

    protected abstract void writeUpgradeCommand(WritableChannel channel, BlockCommand.UpgradeCommand command)
            throws IOException;

    protected abstract BlockEnrichmentCommand readEnrichmentCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException;

    protected abstract void writeEnrichmentCommand(WritableChannel channel, BlockEnrichmentCommand command)
            throws IOException;

    // The commands below came with later versions; a version without them cannot read or write them.

    protected BlockCommand.VectorStoreCreateCommand readVectorStoreCreateCommand(
            ReadableChannel channel, MemoryTracker memoryTracker) throws IOException {
        throw unsupported(BlockCommand.VectorStoreCreateCommand.class);
    }

    protected void writeVectorStoreCreateCommand(
            WritableChannel channel, BlockCommand.VectorStoreCreateCommand command) throws IOException {
        throw unsupported(BlockCommand.VectorStoreCreateCommand.class);
    }

    protected BlockCommand.GhostWrite readGhostWrite(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        throw unsupported(BlockCommand.GhostWrite.class);
    }

    protected void writeGhostWrite(WritableChannel channel, BlockCommand.GhostWrite command) throws IOException {
        throw unsupported(BlockCommand.GhostWrite.class);
    }

    protected BlockCommand.OntologyCommand readOntologyCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        throw unsupported(BlockCommand.OntologyCommand.class);
    }

    protected void writeOntologyCommand(WritableChannel channel, BlockCommand.OntologyCommand command)
            throws IOException {
        throw unsupported(BlockCommand.OntologyCommand.class);
    }

    /**
     * Returned rather than thrown, so the callers can write throw unsupported(...) and the
     * compiler sees that the non-void ones end without a return. The message gives the command's
     * simple class name and this instance's kernel version.
     */
    private UnsupportedOperationException unsupported(Class<?> command) {
        return new UnsupportedOperationException(
                "%s is not supported in version %s".formatted(command.getSimpleName(), kernelVersion));
    }

    // Compact numbers

    static int intSizeCode(int value) {
        // Zero gets its own code, so it costs no bytes on the channel.
        if (value == 0) {
            return 0;
        }
        // Tests bits, not magnitude, so any negative int has high bits set and falls through to
        // code 3. For example, 300 has bit 8 set and skips code 1, then fits 16 bits and gets code
        // 2, while -1 gets code 3.
        if ((value & ~0xFF) == 0) {
            return 1;
        }
        return (value & ~0xFFFF) == 0 ? 2 : 3;
    }

    static int longSizeCode(long value) {
        if (value == 0) {
            return 0;
        }
        // Long codes start at two bytes: code 1 covers values up to 0xFFFF and code 2 covers 48
        // bits. So 70000 (0x11170) gets code 2 and six bytes, and any negative long gets code 3.
        if ((value & ~0xFFFFL) == 0) {
            return 1;
        }
        return (value & ~0xFFFF_FFFF_FFFFL) == 0 ? 2 : 3;
    }

    static void putCompactInt(WritableChannel channel, int value) throws IOException {
        // Each cast keeps only the low bytes, which the size code has shown hold the whole value.
        // Code 0 falls to default and writes nothing.
        switch (intSizeCode(value)) {
            case 1 -> channel.put((byte) value);
            case 2 -> channel.putShort((short) value);
            case 3 -> channel.putInt(value);
            default -> {}
        }
    }

    static int getCompactInt(ReadableChannel channel, int sizeCode) throws IOException {
        return switch (sizeCode) {
            case 0 -> 0;
            // The masks undo the sign extension of the narrow reads: 40000 is written as the short
            // -25536 and comes back as 40000. Code 3 needs no mask, since it holds the full int,
            // sign included. A code outside 0 to 3 throws.
            case 1 -> channel.get() & 0xFF;
            case 2 -> channel.getShort() & 0xFFFF;
            case 3 -> channel.getInt();
            default -> throw new IllegalArgumentException("Invalid size code " + sizeCode);
        };
    }

    static void putCompactLong(WritableChannel channel, long value) throws IOException {
        switch (longSizeCode(value)) {
            case 1 -> channel.putShort((short) value);
            case 2 -> {
                // The six-byte form writes bits 32 to 47 as a short, then the low 32 bits as an
                // int. For 70000 that is the short 0 and the int 0x11170.
                channel.putShort((short) (value >>> Integer.SIZE));
                channel.putInt((int) value);
            }
            case 3 -> channel.putLong(value);
            default -> {}
        }
    }

    static long getCompactLong(ReadableChannel channel, int sizeCode) throws IOException {
        return switch (sizeCode) {
            case 0 -> 0;
            case 1 -> channel.getShort() & 0xFFFFL;
            // The int half is masked because a low half with bit 31 set, as in 2^31, would
            // otherwise sign-extend and fill the upper 32 bits in the OR.
            case 2 -> ((channel.getShort() & 0xFFFFL) << Integer.SIZE) | (channel.getInt() & 0xFFFF_FFFFL);
            case 3 -> channel.getLong();
            default -> throw new IllegalArgumentException("Invalid size code " + sizeCode);
        };
    }

    // Sorted arrays

    static void writeSortedIntArray(WritableChannel channel, int[] array) throws IOException {
        // Only the length's bytes go out here. The caller puts intSizeCode(array.length) in its
        // header, and the reader passes that back as countSizeCode. An empty array writes nothing
        // at all. For example, [3, 5, 5, 10] writes the length byte 4, then the deltas 3, 2, 0, 5,
        // zig-zagged to 6, 4, 0, 10, one byte each.
        putCompactInt(channel, array.length);
        int previous = 0;
        for (int value : array) {
            // The difference is taken in long, so a jump from Integer.MIN_VALUE to
            // Integer.MAX_VALUE (2^32 - 1) stays exact. A descending step becomes a negative
            // delta, which zig-zag keeps small.
            putVarLong(channel, zigZag(value - (long) previous));
            previous = value;
        }
    }

    static int[] readSortedIntArray(ReadableChannel channel, int countSizeCode) throws IOException {
        // The array is sized from the stored count before any element is read.
        int[] array = new int[getCompactInt(channel, countSizeCode)];
        // The sum is kept in long and retraces the written values exactly. For data from
        // writeSortedIntArray each step lands on a value that was an int, so the cast loses
        // nothing.
        long previous = 0;
        for (int i = 0; i < array.length; i++) {
            previous += unZigZag(getVarLong(channel));
            array[i] = (int) previous;
        }
        return array;
    }

    static void writeSortedLongArray(WritableChannel channel, long[] array) throws IOException {
        putCompactInt(channel, array.length);
        long previous = 0;
        for (long value : array) {
            // A difference that overflows wraps, and adding it back on reading wraps the same way.
            putVarLong(channel, zigZag(value - previous));
            previous = value;
        }
    }

    static long[] readSortedLongArray(ReadableChannel channel, int countSizeCode) throws IOException {
        long[] array = new long[getCompactInt(channel, countSizeCode)];
        long previous = 0;
        for (int i = 0; i < array.length; i++) {
            previous += unZigZag(getVarLong(channel));
            array[i] = previous;
        }
        return array;
    }

    private static long zigZag(long value) {
        // Maps signed to unsigned so that small magnitudes stay small: 0 gives 0, -1 gives 1, 1
        // gives 2 and -2 gives 3. value >> 63 is all ones for a negative value and zero otherwise.
        return (value << 1) ^ (value >> 63);
    }

    private static long unZigZag(long value) {
        // Reverses zigZag. For example, 3 gives (3 >>> 1) ^ -(1), that is 1 ^ -1 = -2. The shift
        // is unsigned because a zig-zag result can have bit 63 set.
        return (value >>> 1) ^ -(value & 1);
    }

    /**
     * Seven bits a byte, lowest first, the high bit set on every byte but the last.
     */
    private static void putVarLong(WritableChannel channel, long value) throws IOException {
        // The unsigned shift lets a value with bit 63 set still reach zero, so a long takes at
        // most ten bytes. For example, 300 writes 0xAC and then 0x02.
        while ((value & ~0x7FL) != 0) {
            channel.put((byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        channel.put((byte) value);
    }

    private static long getVarLong(ReadableChannel channel) throws IOException {
        long value = 0;
        // The loop ends only at a byte whose high bit is clear. Reading 0xAC and then 0x02 gives
        // 0x2C | 2 << 7 = 44 + 256 = 300.
        for (int shift = 0; ; shift += 7) {
            byte b = channel.get();
            // Masking with 0x7F drops the continuation bit and also the sign extension the byte
            // gets when widened.
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
