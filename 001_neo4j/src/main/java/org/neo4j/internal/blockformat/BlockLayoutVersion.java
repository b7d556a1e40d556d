/*
 * The layout of a block store: which record format versions its records may carry. A record header
 * keeps the version in its low six bits, beside the in-use flag (bit 7) and a flag of the record
 * kind (bit 6).
 */
package org.neo4j.internal.blockformat;

import org.neo4j.kernel.KernelVersion;

public interface BlockLayoutVersion {
    int VERSION_MASK = 0x3F;

    /**
     * The version in a record header, or UNKNOWN when the header holds none of this layout's.
     */
    BlockFormatVersion versionOrUnknown(byte header);

    boolean validVersion(BlockFormatVersion version);

    /**
     * The version of a version byte; one this layout does not have is an error.
     */
    default BlockFormatVersion version(byte versionByte) {
        BlockFormatVersion version = versionOrUnknown(versionByte);
        assertValidVersion(version);
        return version;
    }

    /**
     * The version that records written under the kernel version get.
     */
    BlockFormatVersion latestSupportedVersion(KernelVersion kernelVersion);

    /**
     * Makes the read cursors of this layout's records.
     */
    LayoutBasedCursorSelector cursorSelector();

    default void assertValidVersion(BlockFormatVersion version) {
        if (!validVersion(version)) {
            throw new IllegalStateException(version + " is not a valid format version of " + this);
        }
    }
}
