/*
 * Stand-in for the host kernel's DateTime value.
 */
package org.neo4j.values.storable;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public final class DateTimeValue extends TemporalValue<ZonedDateTime> {
    private DateTimeValue(ZonedDateTime temporal) {
        super(temporal);
    }

    public static DateTimeValue datetime(long epochSecondUTC, long nano, ZoneId zone) {
        return new DateTimeValue(ZonedDateTime.ofInstant(Instant.ofEpochSecond(epochSecondUTC, nano), zone));
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeDateTime(temporal);
    }

    @Override
    public String getTypeName() {
        return "DateTime";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.ZONED_DATE_TIME;
    }
}
