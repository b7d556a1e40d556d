/*
 * Builds the vector store holder of a database's stores: an enabled one, whose new stores are made
 * through the given creator, or a disabled one. The holder of recovery makes no store of its own:
 * its stores are those on disk and those the recovered vector store create commands add.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.kernel.KernelVersion;

public final class VectorStoreHolderFactory {
    public enum Method {
        /**
         * Enabled when the stores' kernel version has vectors.
         */
        DEFAULT,
        DISABLE,
        ENABLE_VIA_UPGRADE
    }

    private final DirectVectorStoreCreator creator;

    private final boolean recovery;

    private VectorStoreHolderFactory(DirectVectorStoreCreator creator, boolean recovery) {
        this.creator = creator;
        this.recovery = recovery;
    }

    public static VectorStoreHolderFactory defaultWith(DirectVectorStoreCreator creator) {
        return new VectorStoreHolderFactory(creator, false);
    }

    public static VectorStoreHolderFactory recovery() {
        return new VectorStoreHolderFactory(null, true);
    }

    /**
     * A holder ready for use: an enabled one has opened, and started, every store its file lists.
     */
    VectorStoreHolder create(Method method, Stores stores) {
        boolean enable = switch (method) {
            case DEFAULT -> stores.kernelVersion.isAtLeast(KernelVersion.VERSION_VECTOR_TYPE_INTRODUCED);
            case DISABLE -> false;
            case ENABLE_VIA_UPGRADE -> true;
        };
        if (!enable) {
            return new DisabledVectorStoreHolder(stores.databaseLayout.vectorStoresStore());
        }
        AbstractVectorStoreHolder holder = recovery
                ? new RecoveryVectorStoreHolder(
                        stores.fileSystem,
                        stores.databaseLayout,
                        stores.databaseLayout.getDatabaseName(),
                        stores.pageCache,
                        stores.idGeneratorSupplier,
                        stores.readOnly,
                        stores.contextFactory,
                        stores.config,
                        stores.layoutVersion(),
                        stores.memoryTracker,
                        stores.getLogProvider(),
                        stores.databaseLayout.vectorStoresStore(),
                        RecoveryCleanupWorkCollector.immediate(),
                        stores.pageCacheTracer,
                        stores.openOptions,
                        stores.dependencies,
                        method == Method.ENABLE_VIA_UPGRADE)
                : new DefaultVectorStoreHolder(stores, creator);
        holder.init();
        holder.start();
        return holder;
    }
}
