/*
 * Stand-in for the host kernel's feature toggles: tuning values read from system properties named
 * after the owning class and the toggle, falling back to a default.
 */
package org.neo4j.util;

public final class FeatureToggles {
    private FeatureToggles() {}

    private static String property(Class<?> location, String name) {
        return System.getProperty(location.getCanonicalName() + "." + name);
    }

    public static boolean flag(Class<?> location, String name, boolean defaultValue) {
        String value = property(location, name);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static int getInteger(Class<?> location, String name, int defaultValue) {
        String value = property(location, name);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public static double getDouble(Class<?> location, String name, double defaultValue) {
        String value = property(location, name);
        return value == null ? defaultValue : Double.parseDouble(value.trim());
    }

    public static String getString(Class<?> location, String name, String defaultValue) {
        String value = property(location, name);
        return value == null ? defaultValue : value;
    }
}
