/*
 * Stand-in for the host kernel's externally managed page cache: a page cache handed in by its
 * owner, which alone closes it; close here does nothing.
 */
package org.neo4j.io.pagecache;

import java.io.IOException;
import java.nio.file.OpenOption;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;

public class ExternallyManagedPageCache implements PageCache {
    private final PageCache delegate;

    public ExternallyManagedPageCache(PageCache delegate) {
        this.delegate = delegate;
    }

    @Override
    public PagedFile map(StoreFile file, String databaseName, ImmutableSet<OpenOption> openOptions) throws IOException {
        return delegate.map(file, databaseName, openOptions);
    }

    @Override
    public int pageSize() {
        return delegate.pageSize();
    }

    @Override
    public int pagePayloadSize(ImmutableSet<OpenOption> openOptions) {
        return delegate.pagePayloadSize(openOptions);
    }

    @Override
    public long maxCachedPages() {
        return delegate.maxCachedPages();
    }

    @Override
    public void flushAndForce(DatabaseFlushEvent flushEvent) throws IOException {
        delegate.flushAndForce(flushEvent);
    }

    @Override
    public void close() {}
}
