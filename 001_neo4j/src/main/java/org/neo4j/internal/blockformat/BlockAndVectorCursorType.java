/*
 * A kind of page cursor that the block stores' cursor cache keeps one of: a block store's, or a
 * vector store's.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.storageengine.api.cursor.CursorType;

public interface BlockAndVectorCursorType extends CursorType {}
