/*
 * Stand-in for the host kernel's table of named time zones: each zone name known to the JDK gets
 * a small number, its place in the sorted list of names.
 */
package org.neo4j.values.storable;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TimeZones {
    private static final List<String> NAMES =
            ZoneId.getAvailableZoneIds().stream().sorted().toList();
    private static final Map<String, Short> IDS = new HashMap<>();

    static {
        for (int i = 0; i < NAMES.size(); i++) {
            IDS.put(NAMES.get(i), (short) i);
        }
    }

    private TimeZones() {}

    public static short map(String zoneName) {
        Short id = IDS.get(zoneName);
        if (id == null) {
            throw new IllegalArgumentException("Unknown time zone: " + zoneName);
        }
        return id;
    }

    public static String map(short zoneId) {
        if (zoneId < 0 || zoneId >= NAMES.size()) {
            throw new IllegalArgumentException("Unknown time zone id: " + zoneId);
        }
        return NAMES.get(zoneId);
    }
}
