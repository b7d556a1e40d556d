/*
 * Receives three notifications: before a page cache flush, before its close, and once a switch
 * hands over the new PageCache.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;

import org.neo4j.io.pagecache.PageCache;

interface PageCacheSwitchListener {
    void beforeFlushPageCache() throws IOException;

    void beforeClosePageCache() throws IOException;

    void afterSwitchPageCache(PageCache pageCache) throws IOException;
}
