/*
 * Stand-in for the host kernel's root layer configuration: how a multi-root tree keys its roots.
 */
package org.neo4j.index.internal.gbptree;

public final class RootLayerConfiguration<ROOT_KEY> {
    private final Layout<ROOT_KEY, ?> rootLayout;

    private RootLayerConfiguration(Layout<ROOT_KEY, ?> rootLayout) {
        this.rootLayout = rootLayout;
    }

    /** Roots keyed and ordered by the given layout; the cache size is a hint the stand-in needs not. */
    public static <ROOT_KEY> RootLayerConfiguration<ROOT_KEY> multipleRoots(
            Layout<ROOT_KEY, ?> rootLayout, int rootCacheSize) {
        return new RootLayerConfiguration<>(rootLayout);
    }

    Layout<ROOT_KEY, ?> rootLayout() {
        return rootLayout;
    }
}
