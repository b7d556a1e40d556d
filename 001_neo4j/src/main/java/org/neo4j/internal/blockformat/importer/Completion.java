/*
 * A step that can be run, which may throw IOException, and closed afterward; EMPTY is a shared
 * instance that does nothing for either call.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;

public interface Completion extends AutoCloseable {
    void run() throws IOException;

    Completion EMPTY = new Completion() {
        @Override
        public void run() {
        }

        @Override
        public void close() {
        }
    };
}
