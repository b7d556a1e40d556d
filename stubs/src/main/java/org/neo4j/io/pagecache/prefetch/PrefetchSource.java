/*
 * Stand-in for the host kernel's reason for a page prefetch.
 */
package org.neo4j.io.pagecache.prefetch;

public enum PrefetchSource {
    CATCHUP
}
