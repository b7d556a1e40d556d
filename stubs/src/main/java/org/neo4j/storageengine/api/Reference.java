/*
 * Stand-in for the host kernel's reference to an entity that a cursor hands out and takes back.
 */
package org.neo4j.storageengine.api;

public interface Reference {}
