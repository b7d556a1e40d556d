/*
 * Holds the page cache open options of the block store files. No BIG_ENDIAN among them means the
 * pages are little-endian, and BlockByteBuffer takes its byte order from the same set, so a record
 * built in a buffer and copied into a page reads back the same through a page cursor.
 */
package org.neo4j.internal.blockformat;

import java.nio.file.OpenOption;

import org.eclipse.collections.api.factory.Sets;
import org.eclipse.collections.api.set.ImmutableSet;

public final class BlockOpenOptions {
    public static final ImmutableSet<OpenOption> DEFAULT_OPEN_OPTIONS = Sets.immutable.empty();

    private BlockOpenOptions() {}
}
