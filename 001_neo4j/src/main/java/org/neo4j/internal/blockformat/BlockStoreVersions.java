/*
 * The store layouts the engine reads, by the major version their store ids carry; a new store gets
 * the last of them. A store id names the block storage engine and format, so a store of another
 * engine, or of a layout not known here, is refused.
 */
package org.neo4j.internal.blockformat;

import java.util.List;

import org.neo4j.storageengine.api.StoreId;

public final class BlockStoreVersions {
    public static final String STORAGE_ENGINE_NAME = "block";
    public static final String FORMAT_NAME = "block";
    public static final BlockStoreVersions SUPPORTED = new BlockStoreVersions(List.of(BlockLayoutVersion_V1.INSTANCE));

    /**
     * Layout of major version i + 1 at index i.
     */
    private final List<BlockLayoutVersion> layouts;

    private BlockStoreVersions(List<BlockLayoutVersion> layouts) {
        this.layouts = layouts;
    }

    public StoreId newStoreId() {
        return StoreId.generateNew(STORAGE_ENGINE_NAME, FORMAT_NAME, layouts.size(), 0);
    }

    public BlockLayoutVersion layoutVersion(StoreId storeId) {
        if (!STORAGE_ENGINE_NAME.equals(storeId.storageEngineName()) || !FORMAT_NAME.equals(storeId.formatName())) {
            throw new IllegalStateException("Not a block format store: " + storeId);
        }
        int major = storeId.majorVersion();
        if (major < 1 || major > layouts.size()) {
            throw new IllegalStateException("Block format version " + major + "." + storeId.minorVersion()
                    + " is not supported, the newest is " + layouts.size());
        }
        return layouts.get(major - 1);
    }
}
