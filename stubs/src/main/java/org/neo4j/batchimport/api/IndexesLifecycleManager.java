/*
 * Stand-in for the host kernel's manager of the indexes that an import's schema commands create
 * and drop. Creating an index fills it from the entities already stored, telling the listener the
 * progress per index (fractions that add up to one), each failure, and the end of creation and of
 * checkpointing. Dropping asks the listener per index before its files go.
 */
package org.neo4j.batchimport.api;

import java.util.List;

import org.neo4j.exceptions.KernelException;
import org.neo4j.internal.schema.IndexDescriptor;

public interface IndexesLifecycleManager extends AutoCloseable {
    void create(CreationListener listener, List<IndexDescriptor> indexes);

    void drop(DropListener listener, List<IndexDescriptor> indexes);

    /** The index with the configuration its provider gives it. */
    IndexDescriptor completeConfiguration(IndexDescriptor index);

    @Override
    void close();

    interface CreationListener {
        void onUpdate(IndexDescriptor index, float delta);

        void onFailure(IndexDescriptor index, KernelException error);

        void onCreationCompleted(boolean withSuccess);

        void onCheckpointingCompleted();
    }

    interface DropListener {
        /** Whether the index's rule was removed, so that its files may go. */
        boolean onDrop(IndexDescriptor index);

        void onDropFailed(IndexDescriptor index, RuntimeException error);

        void onDropCompleted(int dropped, int failed);
    }
}
