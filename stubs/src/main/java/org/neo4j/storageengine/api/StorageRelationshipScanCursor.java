/*
 * Stand-in for the host kernel's cursor that reads relationships by id.
 */
package org.neo4j.storageengine.api;

public interface StorageRelationshipScanCursor extends StorageEntityScanCursor, StorageRelationshipCursor {}
