/*
 * Stand-in for the host kernel's selection of properties to read: all keys or some keys, each with
 * or without its value.
 */
package org.neo4j.storageengine.api;

import java.util.Arrays;

public final class PropertySelection {
    public static final PropertySelection ALL_PROPERTIES = new PropertySelection(null, true);
    public static final PropertySelection ALL_PROPERTY_KEYS = new PropertySelection(null, false);

    /** The selected keys, sorted and distinct; null selects every key. */
    private final int[] keys;
    private final boolean includeValues;

    private PropertySelection(int[] keys, boolean includeValues) {
        this.keys = keys;
        this.includeValues = includeValues;
    }

    /** These keys with their values. */
    public static PropertySelection selection(int... keys) {
        return new PropertySelection(Arrays.stream(keys).sorted().distinct().toArray(), true);
    }

    /** These keys without their values. */
    public static PropertySelection onlyKeysSelection(int... keys) {
        return new PropertySelection(Arrays.stream(keys).sorted().distinct().toArray(), false);
    }

    /** The number of selected keys, or -1 when every key is selected. */
    public int numberOfKeys() {
        return keys == null ? -1 : keys.length;
    }

    public boolean isEmpty() {
        return keys != null && keys.length == 0;
    }

    public boolean test(int key) {
        return keys == null || Arrays.binarySearch(keys, key) >= 0;
    }

    public boolean includeValue(int key) {
        return includeValues && test(key);
    }

    /** The lowest selected key; 0 when every key is selected. */
    public int lowestKey() {
        return keys == null ? 0 : keys[0];
    }

    /** The highest selected key; Integer.MAX_VALUE when every key is selected. */
    public int highestKey() {
        return keys == null ? Integer.MAX_VALUE : keys[keys.length - 1];
    }

    @Override
    public String toString() {
        return "PropertySelection[" + (keys == null ? "all" : Arrays.toString(keys)) + (includeValues ? "" : ", keys only")
                + "]";
    }
}
