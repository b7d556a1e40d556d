/*
 * Stand-in for the host kernel's description of what a storage engine does and supports.
 */
package org.neo4j.storageengine.api;

public interface StorageEngineCharacteristics {}
