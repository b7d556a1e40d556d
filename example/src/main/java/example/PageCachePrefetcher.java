/*
 * The host's page prefetcher in the example: loads the pages it is given into the page cache at
 * once, pinning each for reading in the file's mapping.
 */
package example;

import java.io.IOException;
import java.io.UncheckedIOException;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.prefetch.PagePrefetcher;
import org.neo4j.io.pagecache.prefetch.PagesSupplier;
import org.neo4j.io.pagecache.prefetch.PrefetchSource;

/**
 * Each request maps the file, reads the requested pages through one cursor, and unmaps the file
 * again; nothing is kept between calls.
 */
final class PageCachePrefetcher implements PagePrefetcher {
    private final PageCache pageCache;
    private final String databaseName;

    PageCachePrefetcher(PageCache pageCache, String databaseName) {
        this.pageCache = pageCache;
        this.databaseName = databaseName;
    }

    @Override
    public void submit(PrefetchSource source, StoreFile file, long[] pageIds) {
        // The cursor opens at page 0 with a shared read lock. Each next(pageId) moves it to that
        // page, loading the page into the cache, and closing the mapping and cursor at the end
        // releases them.
        try (var pagedFile = pageCache.map(file, databaseName);
                var cursor = pagedFile.io(0, PagedFile.PF_SHARED_READ_LOCK, CursorContext.NULL_CONTEXT)) {
            for (long pageId : pageIds) {
                cursor.next(pageId);
            }
        } catch (IOException e) {
            // Mapping or paging failures reach the caller as an UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void submit(PrefetchSource source, StoreFile file, PagesSupplier pages) {
        // The supplier's page ids are read with no cursor context, then loaded through the array
        // overload.
        submit(source, file, pages.pageIds(CursorContext.NULL_CONTEXT));
    }
}
