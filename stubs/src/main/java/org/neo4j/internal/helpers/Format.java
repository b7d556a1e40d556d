/*
 * Stand-in for the host kernel's text formatting helpers.
 */
package org.neo4j.internal.helpers;

import java.util.concurrent.TimeUnit;

public final class Format {
    private Format() {}

    /** A duration in milliseconds, in days down to milliseconds, leaving out leading zero units. */
    public static String duration(long durationMillis) {
        return duration(durationMillis, TimeUnit.DAYS, TimeUnit.MILLISECONDS);
    }

    /** A duration in milliseconds in units from highestUnit down to lowestUnit, leaving out leading zero units. */
    public static String duration(long durationMillis, TimeUnit highestUnit, TimeUnit lowestUnit) {
        StringBuilder sb = new StringBuilder();
        long rest = durationMillis;
        TimeUnit[] units = {TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS, TimeUnit.MILLISECONDS};
        String[] names = {"d", "h", "m", "s", "ms"};
        for (int i = 0; i < units.length; i++) {
            TimeUnit unit = units[i];
            if (unit.compareTo(highestUnit) > 0 || unit.compareTo(lowestUnit) < 0) {
                continue;
            }
            long amount = unit.convert(rest, TimeUnit.MILLISECONDS);
            rest -= TimeUnit.MILLISECONDS.convert(amount, unit);
            if (amount > 0 || sb.length() > 0 || unit == lowestUnit) {
                sb.append(sb.length() > 0 ? " " : "").append(amount).append(names[i]);
            }
        }
        return sb.toString();
    }

    /** The number with the separator between each group of three digits. */
    public static String numberToStringWithGroups(long value, char groupSeparator) {
        String digits = Long.toString(Math.abs(value));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                sb.append(groupSeparator);
            }
            sb.append(digits.charAt(i));
        }
        return (value < 0 ? "-" : "") + sb;
    }
}
