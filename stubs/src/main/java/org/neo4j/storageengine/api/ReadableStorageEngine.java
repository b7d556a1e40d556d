/*
 * Stand-in for the host kernel's read side of a storage engine: its readers and cursors, how it
 * wants entities indexed, its open options and characteristics.
 */
package org.neo4j.storageengine.api;

import java.nio.file.OpenOption;
import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.internal.schema.StorageEngineIndexingBehaviour;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public interface ReadableStorageEngine {
    StoreCursors createStorageCursors(CursorContext initialContext);

    StorageReader newReader();

    StorageEngineIndexingBehaviour indexingBehaviour();

    ImmutableSet<OpenOption> getOpenOptions();

    StorageEngineCharacteristics characteristics();
}
