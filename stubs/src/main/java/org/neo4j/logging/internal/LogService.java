/*
 * Stand-in for the host kernel's log service: user logs for messages to the user and internal
 * logs for debug messages.
 */
package org.neo4j.logging.internal;

import org.neo4j.logging.InternalLog;
import org.neo4j.logging.InternalLogProvider;

public interface LogService {
    InternalLogProvider getUserLogProvider();

    InternalLogProvider getInternalLogProvider();

    default InternalLog getUserLog(Class<?> loggingClass) {
        return getUserLogProvider().getLog(loggingClass);
    }

    default InternalLog getInternalLog(Class<?> loggingClass) {
        return getInternalLogProvider().getLog(loggingClass);
    }
}
