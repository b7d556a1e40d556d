/*
 * A CSV reader of relationship files whose visitor receives every column of a row: the start and
 * end node ids, the type (the file group's default type when the row has none) and the
 * properties.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.batchimport.api.input.Group;

public interface CsvRelationshipAllColumnsReader extends CsvAllColumnsReader<CsvRelationshipAllColumnsReader.RowVisitor> {
    interface RowVisitor extends CsvAllColumnsReader.RowVisitor {
        void visitStartId(String id, Group group);

        void visitStartId(long id, Group group);

        void visitEndId(String id, Group group);

        void visitEndId(long id, Group group);

        void visitType(String type);

        boolean hasVisitedTypeDuringCurrentRow();
    }
}
