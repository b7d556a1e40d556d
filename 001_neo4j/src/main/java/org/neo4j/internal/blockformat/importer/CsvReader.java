/*
 * The common entry point of the CSV readers: processFileGroup reads every file of a group and
 * passes records to a visitor, whose type each reader chooses, such as an id-only or an
 * all-columns visitor.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;

import org.neo4j.batchimport.api.input.FileGroup;

public interface CsvReader<V> {
    /**
     * Read all records for the given file group and visit them using the given visitor.
     *
     * @param fileGroup file group to read records for
     * @param visitor visitor to receive records
     * @throws IOException on error reading the files
     */
    void processFileGroup(FileGroup fileGroup, V visitor) throws IOException;
}
