/*
 * Stand-in for the host kernel's visitor of one import input entity at a time: a node gets its id,
 * labels and properties, a relationship its start and end ids, type and properties, and each
 * entity ends with endOfEntity. Ids come as input ids in a group or as actual ids, tokens as names
 * or as token ids, properties as values or as already encoded bytes.
 */
package org.neo4j.batchimport.api.input;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface InputEntityVisitor {
    void applicationMode(ApplicationMode mode);

    /** Where the entity comes from, for reports of bad entries. */
    void sourceAndLine(String sourceDescription, long lineNumber);

    void id(long id);

    void id(Object id, Group group);

    void property(String key, Object value, boolean identifier);

    void property(int propertyKeyId, Object value, boolean identifier);

    /** Properties already encoded by the storage engine, possibly moved out of line. */
    void properties(ByteBuffer encodedProperties, boolean offloaded);

    void labels(String[] labels);

    void labels(int[] labelIds);

    void removedLabels(int[] labelIds);

    void startId(long id);

    void startId(Object id, Group group);

    void endId(long id);

    void endId(Object id, Group group);

    void type(int type);

    void type(String type);

    void endOfEntity() throws IOException;
}
