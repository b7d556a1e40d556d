/*
 * Stand-in for the host kernel's list of values, which a storable array can be made of.
 */
package org.neo4j.values.virtual;

import org.neo4j.values.storable.ArrayValue;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

public final class ListValue {
    private final Value[] values;

    ListValue(Value[] values) {
        this.values = values;
    }

    /** The typed array of the elements, which must all be of one storable kind. */
    public ArrayValue toStorableArray() {
        return Values.storableArray(values);
    }
}
