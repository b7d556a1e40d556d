/*
 * Stand-in for the host kernel's receiver of one batch of index entry updates; close applies the
 * batch, applyAsync may start that earlier.
 */
package org.neo4j.storageengine.api;

import java.io.IOException;

public interface IndexUpdatesListener extends AutoCloseable {
    void indexUpdate(IndexEntryUpdate update);

    void applyAsync();

    @Override
    void close() throws IOException;
}
