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

    public static long kibiBytes(long value) {
        return value << 10;
    }

    public static long mebiBytes(long value) {
        return value << 20;
    }

    public static long gibiBytes(long value) {
        return value << 30;
    }

    /**
     * Parses a byte count with an optional binary unit suffix, e.g. 512, 64k, 64m, 2g, 1t, 100MiB;
     * case and spaces do not matter.
     */
    public static long parse(String text) {
        String s = text.replace(" ", "").toLowerCase(Locale.ROOT);
        int end = 0;
        while (end < s.length() && (Character.isDigit(s.charAt(end)) || s.charAt(end) == '.')) {
            end++;
        }
        if (end == 0) {
            throw new IllegalArgumentException("Not a byte count: '" + text + "'");
        }
        double number = Double.parseDouble(s.substring(0, end));
        String unit = s.substring(end);
        if (unit.endsWith("ib")) {
            unit = unit.substring(0, unit.length() - 2);
        } else if (unit.endsWith("b")) {
            unit = unit.substring(0, unit.length() - 1);
        }
        int unitShift = switch (unit) {
            case "" -> 0;
            case "k" -> 10;
            case "m" -> 20;
            case "g" -> 30;
            case "t" -> 40;
            case "p" -> 50;
            default -> throw new IllegalArgumentException("Unknown byte unit in '" + text + "'");
        };
        return (long) (number * (1L << unitShift));
    }

    public String abbreviation() {
        return abbreviation;
    }

    /** Formats a byte count with two decimals in the largest unit that it reaches, e.g. 1.50GiB. */
    public static String bytesToString(long bytes) {
        return bytesToStringWithoutScientificNotation(bytes);
    }

    /** Same as {@link #bytesToString(long)}: the number is always printed in plain decimals. */
    public static String bytesToStringWithoutScientificNotation(long bytes) {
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
