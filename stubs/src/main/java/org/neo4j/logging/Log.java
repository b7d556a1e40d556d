/*
 * Stand-in for the host kernel's log: messages at debug, info, warn and error level, either plain
 * or as a format with arguments, which above debug level is logged formatted as a plain message.
 */
package org.neo4j.logging;

public interface Log {
    void debug(String message);

    void debug(String format, Object... arguments);

    void info(String message);

    default void info(String format, Object... arguments) {
        info(String.format(format, arguments));
    }

    void warn(String message);

    default void warn(String format, Object... arguments) {
        warn(String.format(format, arguments));
    }

    void error(String message);

    default void error(String format, Object... arguments) {
        error(String.format(format, arguments));
    }

    default void error(String message, Throwable throwable) {
        error(message + ": " + throwable);
    }
}
