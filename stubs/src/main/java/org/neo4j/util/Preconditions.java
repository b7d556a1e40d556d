/*
 * Stand-in for the host kernel's argument and state checks.
 */
package org.neo4j.util;

public final class Preconditions {
    private Preconditions() {}

    public static void checkState(boolean expression, String message, Object... args) {
        if (!expression) {
            throw new IllegalStateException(args.length == 0 ? message : String.format(message, args));
        }
    }

    public static void checkArgument(boolean expression, String message, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(args.length == 0 ? message : String.format(message, args));
        }
    }

    public static <T> T requireNonNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
