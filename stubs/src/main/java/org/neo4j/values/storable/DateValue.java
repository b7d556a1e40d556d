/*
 * Stand-in for the host kernel's Date value.
 */
package org.neo4j.values.storable;

import java.time.LocalDate;

public final class DateValue extends TemporalValue<LocalDate> {
    private DateValue(LocalDate temporal) {
        super(temporal);
    }

    public static DateValue epochDate(long epochDay) {
        return new DateValue(LocalDate.ofEpochDay(epochDay));
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writeDate(temporal);
    }

    @Override
    public String getTypeName() {
        return "Date";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.DATE;
    }
}
