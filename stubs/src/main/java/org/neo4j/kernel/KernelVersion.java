/*
 * Stand-in for the host kernel's versions, each with the byte that logs keep; later versions have
 * higher bytes.
 */
package org.neo4j.kernel;

/**
 * Each constant keeps a byte, compared by isAtLeast and isLessThan; GLORIOUS_FUTURE holds 127,
 * above all others, and getForVersion throws for a byte no constant has.
 */
public enum KernelVersion {
    V5_14(14),
    V5_15(15),
    V5_18(18),
    V5_19(19),
    V5_20(20),
    V5_22(22),
    V5_23(23),
    V5_25(25),
    V2025_04(30),
    V2025_05(31),
    V2025_10(32),
    V2025_11(33),
    V2026_01(34),
    V2026_02(35),
    V2026_06(36),
    V2026_07(37),
    V2026_08(38),
    V2026_10(39),
    V2026_11(40),
    GLORIOUS_FUTURE(Byte.MAX_VALUE);

    public static final KernelVersion VERSION_VECTOR_TYPE_INTRODUCED = V2025_10;
    public static final KernelVersion VERSION_UUID_VALUE_INTRODUCED = V2026_08;
    public static final KernelVersion VERSION_VECTOR_ARRAY_VALUE_INTRODUCED = GLORIOUS_FUTURE;
    public static final KernelVersion VERSION_FLOAT16_VECTOR_VALUE_INTRODUCED = GLORIOUS_FUTURE;

    private final byte version;

    KernelVersion(int version) {
        this.version = (byte) version;
    }

    public byte version() {
        return version;
    }

    public boolean isAtLeast(KernelVersion other) {
        return version >= other.version;
    }

    public boolean isLessThan(KernelVersion other) {
        return version < other.version;
    }

    public static KernelVersion getForVersion(byte version) {
        for (KernelVersion kernelVersion : values()) {
            if (kernelVersion.version == version) {
                return kernelVersion;
            }
        }
        throw new IllegalArgumentException("No kernel version " + version);
    }
}
