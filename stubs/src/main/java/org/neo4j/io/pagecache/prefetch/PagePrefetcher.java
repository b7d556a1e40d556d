/*
 * Stand-in for the host kernel's page prefetcher: loads the given pages of a store file ahead of
 * their use.
 */
package org.neo4j.io.pagecache.prefetch;

import org.neo4j.io.pagecache.impl.muninn.StoreFile;

public interface PagePrefetcher {
    void submit(PrefetchSource source, StoreFile file, long[] pageIds);

    void submit(PrefetchSource source, StoreFile file, PagesSupplier pages);
}
