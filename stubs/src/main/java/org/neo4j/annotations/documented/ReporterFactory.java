/*
 * Stand-in for the host kernel's factory of consistency reporters.
 */
package org.neo4j.annotations.documented;

public class ReporterFactory {}
