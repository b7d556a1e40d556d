/*
 * Extends the all-columns reader for node files. Along with property callbacks, the visitor
 * receives labels, a string or numeric id, or an anonymous-node call. processFromNodeMarker
 * resumes reading a file at a position recorded in a NodeMarker and keeps going until shouldStop
 * returns true.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.neo4j.batchimport.api.input.FileGroup;
import org.neo4j.batchimport.api.input.Group;

public interface CsvNodeAllColumnsReader extends CsvAllColumnsReader<CsvNodeAllColumnsReader.RowVisitor> {

    interface RowVisitor extends CsvAllColumnsReader.RowVisitor {

        void visitLabels(String[] labels);

        void visit(String id, Group group);

        void visit(long id, Group group);

        void visitAnonymousNode(Group group);
    }

    /**
     * The marker must belong to the given file; the implementation asserts that the file ids
     * match.
     */
    void processFromNodeMarker(
            FileGroup.NumberedFile file,
            RelationshipsToImportLater.NodeMarker nodeMarker,
            CsvNodeAllColumnsReader.RowVisitor visitor,
            BooleanSupplier shouldStop)
            throws IOException;
}
