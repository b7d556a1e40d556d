/*
 * Stand-in for the host kernel's adapter that turns the temporal callbacks of a ValueWriter into
 * plain numbers: epoch day, nano of day, UTC nano of day with offset, epoch second with nano, and
 * a zoned date-time with either its offset in seconds or its zone name.
 */
package org.neo4j.values.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import org.neo4j.values.storable.ValueWriter;

public abstract class TemporalValueWriterAdapter<E extends Exception> implements ValueWriter<E> {
    private static final long NANOS_PER_SECOND = 1_000_000_000L;
    private static final long NANOS_PER_DAY = 86_400L * NANOS_PER_SECOND;

    @Override
    public final void writeDate(LocalDate localDate) throws E {
        writeDate(localDate.toEpochDay());
    }

    @Override
    public final void writeLocalTime(LocalTime localTime) throws E {
        writeLocalTime(localTime.toNanoOfDay());
    }

    @Override
    public final void writeTime(OffsetTime offsetTime) throws E {
        int offsetSeconds = offsetTime.getOffset().getTotalSeconds();
        long nanosOfDayUTC = Math.floorMod(
                offsetTime.toLocalTime().toNanoOfDay() - offsetSeconds * NANOS_PER_SECOND, NANOS_PER_DAY);
        writeTime(nanosOfDayUTC, offsetSeconds);
    }

    @Override
    public final void writeLocalDateTime(LocalDateTime localDateTime) throws E {
        writeLocalDateTime(localDateTime.toEpochSecond(ZoneOffset.UTC), localDateTime.getNano());
    }

    @Override
    public final void writeDateTime(ZonedDateTime zonedDateTime) throws E {
        long epochSecondUTC = zonedDateTime.toEpochSecond();
        int nano = zonedDateTime.getNano();
        ZoneId zone = zonedDateTime.getZone();
        if (zone instanceof ZoneOffset offset) {
            writeDateTime(epochSecondUTC, nano, offset.getTotalSeconds());
        } else {
            writeDateTime(epochSecondUTC, nano, zone.getId());
        }
    }

    protected abstract void writeDate(long epochDay) throws E;

    protected abstract void writeLocalTime(long nanoOfDay) throws E;

    protected abstract void writeTime(long nanosOfDayUTC, int offsetSeconds) throws E;

    protected abstract void writeLocalDateTime(long epochSecond, int nano) throws E;

    protected abstract void writeDateTime(long epochSecondUTC, int nano, int offsetSeconds) throws E;

    protected abstract void writeDateTime(long epochSecondUTC, int nano, String zoneId) throws E;
}
