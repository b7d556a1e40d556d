/*
 * Serializes block commands for KernelVersion.GLORIOUS_FUTURE, keeping the V2026_11 encoding and
 * changing three things. Vector coordinate codes come from VectorValue instead of the inherited
 * switch. Schema rule values go through PropertyValueFormat, which writes to and reads from the
 * channel through block writer and reader wrappers. Ontology commands carry a before and an after
 * string. Each string is stored as an int byte length followed by its UTF-8 bytes, with -1 marking
 * null, so the reader must consume the fields in exactly the order the writer emits them.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.neo4j.graphdb.Vector;
import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.VectorValue;

public class BlockCommandSerializationGloriousFuture extends BlockCommandSerializationV2026_11 {

    /**
     * Shared instance bound to KernelVersion.GLORIOUS_FUTURE.
     */
    static final BlockCommandSerializationGloriousFuture INSTANCE =
            new BlockCommandSerializationGloriousFuture(KernelVersion.GLORIOUS_FUTURE);

    /**
     * A UTF-8 byte array never has a negative length, so -1 cannot collide with a real string; an
     * empty string is written as length 0.
     */
    private static final int NULL_STRING_LENGTH = -1;

    protected BlockCommandSerializationGloriousFuture(KernelVersion kernelVersion) {
        super(kernelVersion);
    }

    @Override
    public GraphUpdates.VersionCustomizations versionCustomizations() {
        // The same customizations are passed into PropertyValueFormat in writeSchemaRuleValue, so
        // they also govern how schema rule values are encoded.
        return GraphUpdates.VersionCustomizations.SUPPORT_EVERYTHING;
    }

    @Override
    protected byte vectorCoordinateTypeCode(Vector.CoordinateType coordinateType) {
        return VectorValue.vectorCoordinateTypeCode(coordinateType);
    }

    @Override
    protected Vector.CoordinateType vectorCoordinateType(byte coordinateType) {
        return VectorValue.vectorCoordinateType(coordinateType);
    }

    @Override
    protected void writeSchemaRuleValue(WritableChannel channel, Value value) throws IOException {
        var tokenReader = new PropertyValueFormat(-1L, null, versionCustomizations(), 1);
        // prepare binds the format to the channel and must run before writeTo, which pushes the
        // value's parts into it.
        tokenReader.prepare(new WritableChannelBlockWriter(channel));
        value.writeTo(tokenReader);
    }

    @Override
    protected Value readSchemaRuleValue(ReadableChannel channel) throws IOException {
        try {
            return PropertyValueFormat.readStandalone(new ReadableChannelBlockReader(channel));
        } catch (UncheckedIOException e) {
            // readStandalone surfaces channel failures as UncheckedIOException; unwrapping
            // restores the checked IOException this method declares.
            throw e.getCause();
        }
    }

    @Override
    public BlockCommand.OntologyCommand readOntologyCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        // Before is read first and after second, mirroring writeOntologyCommand.
        var before = readNullableString(channel);
        var after = readNullableString(channel);
        return BlockCommand.OntologyCommand.create(this, before, after, memoryTracker);
    }

    @Override
    public void writeOntologyCommand(WritableChannel channel, BlockCommand.OntologyCommand command) throws IOException {
        // The type byte is written here but readOntologyCommand does not read it, so the caller
        // consumes it before dispatching.
        channel.put(BlockCommand.BlockCommandType.ONTOLOGY_COMMAND.type());
        writeNullableString(channel, command.before);
        writeNullableString(channel, command.after);
    }

    private static void writeNullableString(WritableChannel channel, String value) throws IOException {
        if (value == null) {
            channel.putInt(NULL_STRING_LENGTH);
            return;
        }

        // The prefix counts encoded bytes, not chars, so "é" writes length 2.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        channel.putInt(bytes.length);
        channel.put(bytes, bytes.length);
    }

    private static String readNullableString(ReadableChannel channel) throws IOException {
        int length = channel.getInt();
        if (length == NULL_STRING_LENGTH) {
            return null;
        }
        // Any other negative length is rejected before it can reach the array allocation.
        if (length < 0) {
            throw new IOException("Invalid ontology string length " + length);
        }

        // Length 0 yields the empty string, which stays distinct from null.
        byte[] bytes = new byte[length];
        channel.get(bytes, length);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
