/*
 * Stand-in for the host kernel's Time value.
 */
package org.neo4j.values.storable;

import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;

public final class TimeValue extends TemporalValue<OffsetTime> {
    private TimeValue(OffsetTime temporal) {
        super(temporal);
    }

    public static TimeValue time(long nanosOfDayUTC, ZoneOffset offset) {
        return new TimeValue(OffsetTime.of(LocalTime.ofNanoOfDay(nanosOfDayUTC), ZoneOffset.UTC).withOffsetSameInstant(offset));
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeTime(temporal);
    }

    @Override
    public String getTypeName() {
        return "Time";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.ZONED_TIME;
    }
}
