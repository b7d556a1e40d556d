/*
 * Stand-in for the host kernel's changes of one entity, as the indexes see them: its tokens before
 * and after, and each property as existing, added, removed or changed, with lazily read values.
 * From them it derives the updates of each value index and of the token lookup index.
 */
package org.neo4j.storageengine.api;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;
import org.eclipse.collections.api.factory.primitive.IntObjectMaps;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.internal.schema.SchemaDescriptor;
import org.neo4j.internal.schema.SchemaPatternMatchingType;
import org.neo4j.storageengine.api.LazyValueIndexEntryUpdate.ValueSupplier;

public final class LazyEntityUpdates {
    private final long entityId;
    private final boolean propertyListIsComplete;
    private final int[] tokensBefore;
    private final int[] tokensAfter;
    private final MutableIntObjectMap<ValueSupplier> before;
    private final MutableIntObjectMap<ValueSupplier> after;

    private LazyEntityUpdates(Builder builder) {
        this.entityId = builder.entityId;
        this.propertyListIsComplete = builder.propertyListIsComplete;
        this.tokensBefore = builder.tokensBefore;
        this.tokensAfter = builder.tokensAfter;
        this.before = IntObjectMaps.mutable.withAll(builder.before);
        this.after = IntObjectMaps.mutable.withAll(builder.after);
    }

    public static Builder forEntity(long entityId, boolean propertyListIsComplete) {
        return new Builder(entityId, propertyListIsComplete);
    }

    /** The tokens the entity gained or lost, sorted. */
    public int[] entityTokensChanged() {
        return Arrays.stream(union(tokensBefore, tokensAfter))
                .filter(token -> contains(tokensBefore, token) != contains(tokensAfter, token))
                .toArray();
    }

    /** The tokens the entity had both before and after, sorted. */
    public int[] entityTokensUnchanged() {
        return Arrays.stream(tokensBefore).filter(token -> contains(tokensAfter, token)).sorted().toArray();
    }

    public boolean isPropertyListComplete() {
        return propertyListIsComplete;
    }

    /**
     * Gives the consumer the update of each of the indexes that the change touches: an addition
     * when the entity comes under the index, a removal when it leaves it, a change when it stays
     * under it with other values.
     */
    public void consumeValueUpdatesForIndexKeys(
            Consumer<? super IndexEntryUpdate> consumer, Iterable<IndexDescriptor> indexes) {
        for (IndexDescriptor index : indexes) {
            SchemaDescriptor schema = index.schema();
            int[] keys = schema.getPropertyIds();
            boolean coveredBefore = covered(schema, tokensBefore, before, keys);
            boolean coveredAfter = covered(schema, tokensAfter, after, keys);
            if (coveredBefore && coveredAfter) {
                if (valuesChanged(keys)) {
                    consumer.accept(LazyValueIndexEntryUpdate.change(
                            entityId, index, suppliers(before, keys), suppliers(after, keys)));
                }
            } else if (coveredBefore) {
                consumer.accept(LazyValueIndexEntryUpdate.remove(entityId, index, suppliers(before, keys)));
            } else if (coveredAfter) {
                consumer.accept(LazyValueIndexEntryUpdate.add(entityId, index, suppliers(after, keys)));
            }
        }
    }

    /** The token change for a token lookup index, if the tokens changed and there is such an index. */
    public Optional<TokenIndexEntryUpdate> tokenUpdateForIndexKey(IndexDescriptor index) {
        if (index == null || Arrays.equals(tokensBefore, tokensAfter)) {
            return Optional.empty();
        }
        return Optional.of(TokenIndexEntryUpdate.tokenChange(entityId, index, tokensBefore, tokensAfter));
    }

    private static boolean covered(
            SchemaDescriptor schema, int[] tokens, MutableIntObjectMap<ValueSupplier> values, int[] keys) {
        if (!schema.isAffected(tokens)) {
            return false;
        }
        boolean partial = schema.schemaPatternMatchingType() == SchemaPatternMatchingType.PARTIAL_ANY_TOKEN;
        for (int key : keys) {
            boolean present = values.containsKey(key);
            if (partial && present) {
                return true;
            }
            if (!partial && !present) {
                return false;
            }
        }
        return !partial;
    }

    private boolean valuesChanged(int[] keys) {
        for (int key : keys) {
            if (before.get(key) != after.get(key)) {
                return true;
            }
        }
        return false;
    }

    private static ValueSupplier[] suppliers(MutableIntObjectMap<ValueSupplier> values, int[] keys) {
        ValueSupplier[] suppliers = new ValueSupplier[keys.length];
        for (int i = 0; i < keys.length; i++) {
            suppliers[i] = values.getIfAbsent(keys[i], () -> ValueSupplier.NULL_SUPPLIER);
        }
        return suppliers;
    }

    private static boolean contains(int[] sorted, int value) {
        return Arrays.binarySearch(sorted, value) >= 0;
    }

    private static int[] union(int[] a, int[] b) {
        int[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return Arrays.stream(all).sorted().distinct().toArray();
    }

    /** Collects the tokens and property values of the entity before and after its change. */
    public static final class Builder {
        private final long entityId;
        private final boolean propertyListIsComplete;
        private int[] tokensBefore = new int[0];
        private int[] tokensAfter = new int[0];
        private final MutableIntObjectMap<ValueSupplier> before = IntObjectMaps.mutable.empty();
        private final MutableIntObjectMap<ValueSupplier> after = IntObjectMaps.mutable.empty();

        private Builder(long entityId, boolean propertyListIsComplete) {
            this.entityId = entityId;
            this.propertyListIsComplete = propertyListIsComplete;
        }

        public Builder withTokensBefore(int[] tokens) {
            this.tokensBefore = Arrays.stream(tokens).sorted().toArray();
            return this;
        }

        public Builder withTokensAfter(int[] tokens) {
            this.tokensAfter = Arrays.stream(tokens).sorted().toArray();
            return this;
        }

        /** A property the change left as it was. */
        public Builder existing(int key, ValueSupplier value) {
            before.put(key, value);
            after.put(key, value);
            return this;
        }

        public Builder added(int key, ValueSupplier value) {
            after.put(key, value);
            return this;
        }

        public Builder removed(int key, ValueSupplier value) {
            before.put(key, value);
            return this;
        }

        public Builder changed(int key, ValueSupplier before, ValueSupplier after) {
            this.before.put(key, before);
            this.after.put(key, after);
            return this;
        }

        public LazyEntityUpdates build() {
            return new LazyEntityUpdates(this);
        }
    }
}
