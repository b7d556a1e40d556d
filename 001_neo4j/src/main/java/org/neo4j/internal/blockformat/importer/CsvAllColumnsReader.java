/*
 * Defines a CSV reader whose visitor receives every column of a row, property columns included,
 * rather than ids alone. A visitor maps the header's property entries to key ids, is offered
 * values per column, and sees each row close with endOfRow, or with abortRow when its offered data
 * must be dropped.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;

import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.values.storable.Value;

/** All columns include properties columns (if present) */
public interface CsvAllColumnsReader<V extends CsvAllColumnsReader.RowVisitor> extends CsvReader<V> {
    /**
     * Node readers extend this base visitor with label, id and anonymous-node callbacks.
     */
    interface RowVisitor {
        /**
         * Maps the given header entries to property key ids.
         *
         * @param propertyKeys header entries to map.
         * @return the property key ids for the given header entries.
         */
        int[] propertyIdsForHeaderEntries(Header.Entry[] propertyKeys);

        /**
         * Called when a row has been read.
         *
         * @param line source of the row.
         * @param lineNumber line number of the row.
         */
        void endOfRow(String line, long lineNumber) throws IOException;

        /**
         * Called when the current row is aborted; data offered for it should be ignored.
         */
        void abortRow();

        /**
         * Offer a property for the given column.
         *
         * @param columnIndex the column index for which this property is being read.
         * @param value {@link Value} read for this column.
         */
        void visitProperty(int columnIndex, Value value);
    }

}
