/*
 * The steps of an import's post-processing: prepare writes the transaction logs and catches the
 * counts up with them, flush_page_cache flushes the page cache and checkpoint checkpoints the
 * stores, which marks the import as done.
 */
package org.neo4j.internal.blockformat.importer;

public enum PostProcessingTask {
    prepare,
    flush_page_cache,
    checkpoint
}
