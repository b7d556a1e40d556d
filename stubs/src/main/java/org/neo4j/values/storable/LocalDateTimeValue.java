/*
 * Stand-in for the host kernel's LocalDateTime value.
 */
package org.neo4j.values.storable;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

public final class LocalDateTimeValue extends TemporalValue<LocalDateTime> {
    private LocalDateTimeValue(LocalDateTime temporal) {
        super(temporal);
    }

    public static LocalDateTimeValue localDateTime(long epochSecond, long nano) {
        return new LocalDateTimeValue(LocalDateTime.ofEpochSecond(epochSecond, Math.toIntExact(nano), ZoneOffset.UTC));
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeLocalDateTime(temporal);
    }

    @Override
    public String getTypeName() {
        return "LocalDateTime";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.LOCAL_DATE_TIME;
    }
}
