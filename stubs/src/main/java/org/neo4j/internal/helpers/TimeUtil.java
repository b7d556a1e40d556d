/*
 * Stand-in for the host kernel's time helpers.
 */
package org.neo4j.internal.helpers;

import java.time.ZoneOffset;

public final class TimeUtil {
    private TimeUtil() {}

    public static ZoneOffset zoneOffsetOfTotalSeconds(int totalSeconds) {
        return ZoneOffset.ofTotalSeconds(totalSeconds);
    }
}
