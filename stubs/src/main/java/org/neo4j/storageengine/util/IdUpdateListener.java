/*
 * Stand-in for the host kernel's listener of ids that transactions start or stop using; it keeps
 * the id generators in step with the stores.
 */
package org.neo4j.storageengine.util;

import org.neo4j.internal.id.IdGenerator;
import org.neo4j.io.pagecache.context.CursorContext;

public interface IdUpdateListener extends AutoCloseable {
    /** Drops every notification. */
    IdUpdateListener IGNORE = new IdUpdateListener() {
        @Override
        public void markIdAsUsed(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {}

        @Override
        public void markIdAsUnused(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {}

        @Override
        public void close() {}
    };

    /** Marks the ids in the generator at once. */
    IdUpdateListener DIRECT = new IdUpdateListener() {
        @Override
        public void markIdAsUsed(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
            try (var marker = idGenerator.transactionalMarker(cursorContext)) {
                marker.markUsed(id, size);
            }
        }

        @Override
        public void markIdAsUnused(IdGenerator idGenerator, long id, int size, CursorContext cursorContext) {
            try (var marker = idGenerator.transactionalMarker(cursorContext)) {
                marker.markDeleted(id, size);
            }
        }

        @Override
        public void close() {}
    };

    void markIdAsUsed(IdGenerator idGenerator, long id, int size, CursorContext cursorContext);

    void markIdAsUnused(IdGenerator idGenerator, long id, int size, CursorContext cursorContext);

    default void markId(IdGenerator idGenerator, long id, int size, boolean used, CursorContext cursorContext) {
        if (used) {
            markIdAsUsed(idGenerator, id, size, cursorContext);
        } else {
            markIdAsUnused(idGenerator, id, size, cursorContext);
        }
    }
}
