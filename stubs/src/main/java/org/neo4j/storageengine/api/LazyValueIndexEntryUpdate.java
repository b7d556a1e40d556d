/*
 * Stand-in for the host kernel's update of a value index whose values are read only when asked for.
 */
package org.neo4j.storageengine.api;

import java.util.Arrays;
import java.util.function.Supplier;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.values.storable.Value;
import org.neo4j.values.storable.Values;

public final class LazyValueIndexEntryUpdate extends IndexEntryUpdate {
    private final ValueSupplier[] before;
    private final ValueSupplier[] after;

    private LazyValueIndexEntryUpdate(
            long entityId, IndexDescriptor index, UpdateMode mode, ValueSupplier[] before, ValueSupplier[] after) {
        super(entityId, index, mode);
        this.before = before;
        this.after = after;
    }

    public static LazyValueIndexEntryUpdate add(long entityId, IndexDescriptor index, ValueSupplier[] values) {
        return new LazyValueIndexEntryUpdate(entityId, index, UpdateMode.ADDED, null, values);
    }

    public static LazyValueIndexEntryUpdate remove(long entityId, IndexDescriptor index, ValueSupplier[] values) {
        return new LazyValueIndexEntryUpdate(entityId, index, UpdateMode.REMOVED, values, null);
    }

    public static LazyValueIndexEntryUpdate change(
            long entityId, IndexDescriptor index, ValueSupplier[] before, ValueSupplier[] after) {
        return new LazyValueIndexEntryUpdate(entityId, index, UpdateMode.CHANGED, before, after);
    }

    /** The values after the update; for a removal, the values removed. */
    public Value[] values() {
        return resolve(after != null ? after : before);
    }

    /** The values before a change. */
    public Value[] beforeValues() {
        if (updateMode() != UpdateMode.CHANGED) {
            throw new UnsupportedOperationException("Only a change has values before it");
        }
        return resolve(before);
    }

    private static Value[] resolve(ValueSupplier[] suppliers) {
        Value[] values = new Value[suppliers.length];
        for (int i = 0; i < suppliers.length; i++) {
            values[i] = suppliers[i].get();
        }
        return values;
    }

    @Override
    public String toString() {
        return "ValueIndexEntryUpdate[id=" + getEntityId() + ", mode=" + updateMode() + ", values="
                + Arrays.toString(values()) + "]";
    }

    /** A value read the first time it is asked for, and kept. */
    public static final class ValueSupplier implements Supplier<Value> {
        public static final ValueSupplier NULL_SUPPLIER = new ValueSupplier(() -> Values.NO_VALUE);

        private final Supplier<Value> reader;
        private Value value;

        public ValueSupplier(Supplier<Value> reader) {
            this.reader = reader;
        }

        @Override
        public Value get() {
            if (value == null) {
                value = reader.get();
            }
            return value;
        }
    }
}
