/*
 * Stand-in for the host kernel's page cache open options.
 */
package org.neo4j.io.pagecache;

import java.nio.file.OpenOption;

public enum PageCacheOpenOptions implements OpenOption {
    /** The file keeps versions of its pages for concurrent readers; no effect on the stand-in's pages. */
    MULTI_VERSIONED,
    /** Pages are read and written big-endian instead of little-endian. */
    BIG_ENDIAN
}
