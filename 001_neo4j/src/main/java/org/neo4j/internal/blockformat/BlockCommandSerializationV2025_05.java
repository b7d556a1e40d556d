/*
 * Serializes block commands for V2025_05 and redefines only how upgrade commands are encoded. The
 * layout is a type byte, the from and to kernel version bytes, and the target log format's version
 * byte. Reading only accepts a command whose recorded from version equals this serializer's own
 * kernel version.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;

import org.neo4j.io.fs.ReadableChannel;
import org.neo4j.io.fs.WritableChannel;
import org.neo4j.kernel.KernelVersion;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.wal.entry.LogFormat;

public class BlockCommandSerializationV2025_05 extends BlockCommandSerializationV5_14 {
    public static final BlockCommandSerializationV2025_05 INSTANCE =
            new BlockCommandSerializationV2025_05(KernelVersion.V2025_05);

    BlockCommandSerializationV2025_05(KernelVersion kernelVersion) {
        super(kernelVersion);
    }

    @Override
    protected BlockCommand.UpgradeCommand readUpgradeCommand(ReadableChannel channel, MemoryTracker memoryTracker)
            throws IOException {
        // Each version takes one byte, read in the order writeUpgradeCommand wrote them.
        KernelVersion from = KernelVersion.getForVersion(channel.get());
        KernelVersion to = KernelVersion.getForVersion(channel.get());
        // The check runs after both version bytes are consumed but before the log format byte, and
        // it fails with IllegalStateException rather than IOException.
        if (from != kernelVersion()) {
            throw new IllegalStateException("%s version, %s, does not match version upgrading from, %s."
                    .formatted(BlockCommand.UpgradeCommand.class.getSimpleName(), kernelVersion(), from));
        }
        LogFormat logFormatTo = LogFormat.fromByteVersion(channel.get());
        return BlockCommand.UpgradeCommand.create(this, from, to, logFormatTo, memoryTracker);
    }

    @Override
    protected void writeUpgradeCommand(WritableChannel channel, BlockCommand.UpgradeCommand command) throws IOException {
        // readUpgradeCommand does not read this type byte; it starts at the from version.
        channel.put(BlockCommand.BlockCommandType.UPGRADE_COMMAND.type);
        channel.put(command.from.version());
        channel.put(command.to.version());
        channel.put(command.logFormatTo.getVersionByte());
    }
}
