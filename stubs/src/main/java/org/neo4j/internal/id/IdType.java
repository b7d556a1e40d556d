/*
 * Stand-in for the host kernel's kind of id that an id generator hands out.
 */
package org.neo4j.internal.id;

public interface IdType {}
