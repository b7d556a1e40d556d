/*
 * Stand-in for the host kernel's updater of an index: applies entry updates of the index, made by
 * transactions, at once.
 */
package org.neo4j.kernel.api.index;

import org.neo4j.storageengine.api.IndexEntryUpdate;

public interface IndexUpdater extends AutoCloseable {
    void process(IndexEntryUpdate update);

    @Override
    void close();
}
