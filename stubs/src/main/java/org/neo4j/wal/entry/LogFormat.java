/*
 * Stand-in for the host kernel's transaction log formats: each kernel version writes its log in one
 * format, named by the byte that log headers and upgrade commands keep.
 */
package org.neo4j.wal.entry;

import org.neo4j.kernel.KernelVersion;

public enum LogFormat {
    /** The log format of kernel versions before 2025.05. */
    V8((byte) 8, KernelVersion.V5_14),
    /** The log format from kernel version 2025.05 on. */
    V9((byte) 9, KernelVersion.V2025_05);

    private final byte versionByte;
    private final KernelVersion introducedIn;

    LogFormat(byte versionByte, KernelVersion introducedIn) {
        this.versionByte = versionByte;
        this.introducedIn = introducedIn;
    }

    public byte getVersionByte() {
        return versionByte;
    }

    /** The newest format that the kernel version writes. */
    public static LogFormat fromKernelVersion(KernelVersion kernelVersion) {
        LogFormat format = V8;
        for (LogFormat candidate : values()) {
            if (kernelVersion.isAtLeast(candidate.introducedIn)) {
                format = candidate;
            }
        }
        return format;
    }

    public static LogFormat fromByteVersion(byte versionByte) {
        for (LogFormat format : values()) {
            if (format.versionByte == versionByte) {
                return format;
            }
        }
        throw new IllegalArgumentException("Unknown log format version " + versionByte);
    }
}
