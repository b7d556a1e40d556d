/*
 * Runs relationship rows through the shared sampling logic of SamplingVisitor while dropping every
 * id column, and records per row whether a type column value was seen.
 */
package org.neo4j.internal.blockformat.importer;

import org.neo4j.batchimport.api.input.Group;

/**
 * Sampling visitor for relationship rows which ignores start and end ids and keeps track of whether
 * a {@link #visitType(String) type} was visited in the current row.
 */
final class RelationshipSamplingVisitor
        extends SamplingVisitor
        implements CsvRelationshipAllColumnsReader.RowVisitor
{
    /**
     * Set by visitType and cleared when a row ends or is aborted, so
     * hasVisitedTypeDuringCurrentRow only reflects the current row.
     */
    private boolean visitedType;

    RelationshipSamplingVisitor( BlockPropertySizeCalculator propertySizeCalculator )
    {
        super( propertySizeCalculator );
    }

    @Override
    public void visitStartId( String idString, Group group )
    {
    }

    @Override
    public void visitStartId( long id, Group group )
    {
    }

    @Override
    public void visitEndId( String idString, Group group )
    {
    }

    @Override
    public void visitEndId( long id, Group group )
    {
    }

    @Override
    public void visitType( String type )
    {
        visitedType = true;
    }

    @Override
    public boolean hasVisitedTypeDuringCurrentRow()
    {
        return visitedType;
    }

    @Override
    public void endOfRow( String line, long lineNumber )
    {
        super.endOfRow( line, lineNumber );
        // Cleared after the superclass has handled the row, so the next row starts without a type.
        visitedType = false;
    }

    @Override
    public void abortRow()
    {
        super.abortRow();
        // An aborted row must also clear the flag, or its type would carry over into the following
        // row.
        visitedType = false;
    }
}
