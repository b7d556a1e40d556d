/*
 * Declares the sink that receives relationships one at a time. An initial write takes input
 * properties, and a final write takes a byte buffer and a flag saying whether its properties are
 * offloaded. Factories create these writers, and the properties-capable factory also exposes node
 * id ranges by index and opens a properties channel for a given range index.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.neo4j.batchimport.api.input.ApplicationMode;
import org.neo4j.io.fs.StoreChannel;

/**
 * Gets handed relationships, one at a time, creating IR out of them.
 */
public interface RelationshipsIRWriter extends AutoCloseable {
    int writeInitial(
            ApplicationMode applicationMode,
            long fromId,
            long toId,
            int relationshipTypeId,
            long id,
            Iterable<EntitiesToImportLater.InputProperty> properties)
            throws IOException;

    int writeFinal(
            ApplicationMode applicationMode,
            long fromId,
            long toId,
            int relationshipTypeId,
            long id,
            ByteBuffer buffer,
            boolean propertiesOffloaded)
            throws IOException;

    @Override
    void close() throws IOException;

    interface RelationshipsIRWriterFactory {
        RelationshipsIRWriter newWriter();
    }

    interface RelationshipsIRAndPropertiesWriterFactory extends RelationshipsIRWriterFactory {

        NodeIdRange.Range range(int id);

        int numberOfRanges();

        StoreChannel openPropertiesChannel(int rangeIndex) throws IOException;
    }
}
