/*
 * Stand-in for the host kernel's log: messages at debug, info, warn and error level, either plain
 * or as a format with arguments.
 */
package org.neo4j.logging;

public interface Log {
    void debug(String message);

    void debug(String format, Object... arguments);

    void info(String message);

    void info(String format, Object... arguments);

    void warn(String message);

    void warn(String format, Object... arguments);

    void error(String message);

    void error(String format, Object... arguments);

    void error(String message, Throwable throwable);
}
