/*
 * The first block store layout, whose records all carry format version V1.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.kernel.KernelVersion;

public final class BlockLayoutVersion_V1 implements BlockLayoutVersion {
    public static final BlockLayoutVersion_V1 INSTANCE = new BlockLayoutVersion_V1();

    private BlockLayoutVersion_V1() {}

    @Override
    public BlockFormatVersion versionOrUnknown(byte header) {
        // The mask drops bits 7 and 6, the in-use and record-kind flags, so headers 0xC1 and 0x01
        // both give V1. Any other low six bits give UNKNOWN.
        return (header & VERSION_MASK) == BlockFormatVersion.V1.versionByte ? BlockFormatVersion.V1 : BlockFormatVersion.UNKNOWN;
    }

    @Override
    public boolean validVersion(BlockFormatVersion version) {
        // UNKNOWN fails here, so version() on a foreign header throws through assertValidVersion.
        return version == BlockFormatVersion.V1;
    }

    @Override
    public BlockFormatVersion latestSupportedVersion(KernelVersion kernelVersion) {
        // The kernel version is ignored: every kernel version writes V1.
        return BlockFormatVersion.V1;
    }

    @Override
    public LayoutBasedCursorSelector cursorSelector() {
        return LayoutBasedCursorSelector.STANDARD;
    }

    @Override
    public String toString() {
        return "BlockLayoutVersion_V1";
    }
}
