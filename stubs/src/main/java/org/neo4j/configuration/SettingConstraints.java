/*
 * Stand-in for the host kernel's common setting constraints: lower and upper bounds.
 */
package org.neo4j.configuration;

public final class SettingConstraints {
    private SettingConstraints() {}

    public static <T extends Comparable<T>> SettingConstraint<T> min(T minValue) {
        return value -> {
            if (value.compareTo(minValue) < 0) {
                throw new IllegalArgumentException("minimum allowed value is " + minValue);
            }
        };
    }

    public static <T extends Comparable<T>> SettingConstraint<T> max(T maxValue) {
        return value -> {
            if (value.compareTo(maxValue) > 0) {
                throw new IllegalArgumentException("maximum allowed value is " + maxValue);
            }
        };
    }
}
