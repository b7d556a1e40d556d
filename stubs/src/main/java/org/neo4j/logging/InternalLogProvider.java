/*
 * Stand-in for the host kernel's provider of internal logs, one per logging class.
 */
package org.neo4j.logging;

public interface InternalLogProvider {
    InternalLog getLog(Class<?> loggingClass);
}
