/*
 * Combines the start and end node id columns of a relationship header into one record that keeps
 * both column groups plus a single sorted list of every id column index, and reports the
 * relationship entity type.
 */
package org.neo4j.internal.blockformat.importer;

import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.impl.factory.primitive.IntLists;
import org.neo4j.common.EntityType;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.batchimport.input.csv.Type;

record RelationshipIdColumns(NodeIdColumns start, NodeIdColumns end, IntList allIndexes) implements IdColumnLayout {
    static RelationshipIdColumns of( Header.Entry[] headerEntries )
    {
        var start = NodeIdColumns.of( headerEntries, Type.START_ID );
        var end = NodeIdColumns.of( headerEntries, Type.END_ID );
        MutableIntList allIndexes = IntLists.mutable.with();
        allIndexes.addAll( start.allIndexes() );
        allIndexes.addAll( end.allIndexes() );
        // Sorting puts the indexes in header column order whatever order start and end columns
        // appear in; an index present in both groups is kept twice.
        allIndexes.sortThis();
        return new RelationshipIdColumns( start, end, allIndexes.toImmutable() );
    }

    @Override
    public EntityType entityType() {
        return EntityType.RELATIONSHIP;
    }
}
