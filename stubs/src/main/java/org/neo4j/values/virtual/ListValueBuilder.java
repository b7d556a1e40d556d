/*
 * Stand-in for the host kernel's list builder: collects values in order and builds a list.
 */
package org.neo4j.values.virtual;

import java.util.ArrayList;
import java.util.List;
import org.neo4j.values.storable.Value;

public final class ListValueBuilder {
    private final List<Value> values;

    private ListValueBuilder(int initialSize) {
        this.values = new ArrayList<>(initialSize);
    }

    public static ListValueBuilder newListBuilder(int initialSize) {
        return new ListValueBuilder(initialSize);
    }

    public ListValueBuilder add(Value value) {
        values.add(value);
        return this;
    }

    public ListValue build() {
        return new ListValue(values.toArray(Value[]::new));
    }
}
