/*
 * Stand-in for the host kernel's external store id: the UUID that names a store to the outside.
 */
package org.neo4j.storageengine.api;

import java.util.UUID;

public record ExternalStoreId(UUID id) {}
