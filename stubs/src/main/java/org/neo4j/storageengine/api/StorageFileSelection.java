/*
 * Stand-in for the host kernel's choice of which store files to list: files replaced whole
 * (atomic), files that the log can replay, id files, and a filter of a store's segment files.
 */
package org.neo4j.storageengine.api;

import java.nio.file.Path;
import java.util.Collection;

public record StorageFileSelection(
        boolean includeAtomicStoreFiles,
        boolean includeReplayableStoreFiles,
        boolean includeIdFiles,
        SegmentsFilter segmentsFilter) {
    /** Picks the segment files of a store to include. */
    @FunctionalInterface
    public interface SegmentsFilter {
        Collection<Path> filter(Collection<Path> segments);
    }
}
