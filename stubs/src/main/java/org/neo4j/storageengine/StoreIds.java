/*
 * Stand-in for the host kernel's pair of ids given to a new store: its store id and external id.
 */
package org.neo4j.storageengine;

import org.neo4j.storageengine.api.ExternalStoreId;
import org.neo4j.storageengine.api.StoreId;

public record StoreIds(StoreId storeId, ExternalStoreId externalStoreId) {}
