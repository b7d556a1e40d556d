/*
 * Stand-in for the host kernel's page cache: maps files into pages of a fixed size, reached
 * through page cursors, and flushes them back to their files.
 */
package org.neo4j.io.pagecache;

import java.io.IOException;
import java.nio.file.OpenOption;
import org.eclipse.collections.api.factory.Sets;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;

public interface PageCache extends AutoCloseable {
    /**
     * Maps the file. The file must exist unless CREATE is among the options; mapping a file that is
     * already mapped shares its pages. Pages are little-endian unless BIG_ENDIAN is given.
     */
    PagedFile map(StoreFile file, String databaseName, ImmutableSet<OpenOption> openOptions) throws IOException;

    default PagedFile map(StoreFile file, String databaseName) throws IOException {
        return map(file, databaseName, Sets.immutable.empty());
    }

    int pageSize();

    /** Usable bytes per page of a file mapped with these options. */
    int pagePayloadSize(ImmutableSet<OpenOption> openOptions);

    long maxCachedPages();

    /** Writes every changed page of every mapped file to its file and forces the files. */
    void flushAndForce(DatabaseFlushEvent flushEvent) throws IOException;

    @Override
    void close();
}
