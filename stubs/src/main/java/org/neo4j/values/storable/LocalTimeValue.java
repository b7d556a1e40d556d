/*
 * Stand-in for the host kernel's LocalTime value.
 */
package org.neo4j.values.storable;

import java.time.LocalTime;

public final class LocalTimeValue extends TemporalValue<LocalTime> {
    private LocalTimeValue(LocalTime temporal) {
        super(temporal);
    }

    public static LocalTimeValue localTime(long nanoOfDay) {
        return new LocalTimeValue(LocalTime.ofNanoOfDay(nanoOfDay));
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeLocalTime(temporal);
    }

    @Override
    public String getTypeName() {
        return "LocalTime";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.LOCAL_TIME;
    }
}
