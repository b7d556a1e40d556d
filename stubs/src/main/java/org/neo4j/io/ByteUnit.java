/*
 * Stand-in for the host kernel's binary byte units: converts unit counts to bytes and formats
 * byte counts in readable form.
 */
package org.neo4j.io;

import java.util.Locale;

public enum ByteUnit {
    GibiByte(30, "GiB"),
    TebiByte(40, "TiB");

    private static final String[] ABBREVIATIONS = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};

    private final int shift;
    private final String abbreviation;

    ByteUnit(int shift, String abbreviation) {
        this.shift = shift;
        this.abbreviation = abbreviation;
    }

    public long toBytes(long value) {
        return value << shift;
    }

    public String abbreviation() {
        return abbreviation;
    }

    /** Formats a byte count with two decimals in the largest unit that it reaches, e.g. 1.50GiB. */
    public static String bytesToString(long bytes) {
        int unit = 0;
        while (unit < ABBREVIATIONS.length - 1 && Math.abs(bytes) >= 1L << (10 * (unit + 1))) {
            unit++;
        }
        if (unit == 0) {
            return bytes + ABBREVIATIONS[0];
        }
        return String.format(Locale.ROOT, "%.2f%s", bytes / (double) (1L << (10 * unit)), ABBREVIATIONS[unit]);
    }
}
