/*
 * Stand-in for the host kernel's options given when a database is created.
 */
package org.neo4j.kernel;

public record DatabaseCreationOptions() {}
