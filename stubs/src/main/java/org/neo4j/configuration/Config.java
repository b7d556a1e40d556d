/*
 * Stand-in for the host kernel's configuration: the settings of a database.
 */
package org.neo4j.configuration;

public class Config {}
