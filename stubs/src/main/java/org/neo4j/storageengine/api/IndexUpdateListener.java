/*
 * Stand-in for the host kernel's listener of index changes in the schema: indexes created, made
 * online and dropped.
 */
package org.neo4j.storageengine.api;

import org.neo4j.common.Subject;
import org.neo4j.exceptions.KernelException;
import org.neo4j.internal.schema.IndexDescriptor;
import org.neo4j.io.pagecache.context.CursorContext;

public interface IndexUpdateListener {
    void createIndexes(Subject subject, CursorContext cursorContext, IndexDescriptor... indexes);

    void activateIndex(IndexDescriptor index) throws KernelException;

    void dropIndex(IndexDescriptor index);
}
