/*
 * Stand-in for the host kernel's provider of a store's metadata: its store id and external id.
 */
package org.neo4j.storageengine.api;

import java.io.Closeable;
import java.util.UUID;
import org.neo4j.io.pagecache.context.CursorContext;

public interface MetadataProvider extends Closeable {
    /** Gives the store a new store id and external id. */
    void regenerateMetadata(StoreId storeId, UUID externalStoreUUID, CursorContext cursorContext);

    StoreId getStoreId();

    ExternalStoreId getExternalStoreId();
}
