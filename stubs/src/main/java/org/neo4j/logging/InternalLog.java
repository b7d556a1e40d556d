/*
 * Stand-in for the host kernel's log for internal (debug) messages; it logs like any log.
 */
package org.neo4j.logging;

public interface InternalLog extends Log {}
