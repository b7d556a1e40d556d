/*
 * Finds the positions of all header columns of a given type (ID by default) and records the group
 * of the first such column. The result describes where node ids sit for the id parsers.
 */
package org.neo4j.internal.blockformat.importer;

import org.eclipse.collections.api.list.primitive.IntList;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.impl.factory.primitive.IntLists;
import org.neo4j.batchimport.api.input.Group;
import org.neo4j.common.EntityType;
import org.neo4j.internal.batchimport.input.csv.Header;
import org.neo4j.internal.batchimport.input.csv.Type;

/**
 * Indexes of all id columns of a header, together with the group of the first of those columns.
 */
record NodeIdColumns(IntList allIndexes, Group group) implements IdColumnLayout {
	/**
	 * @param headerEntries {@link Header.Entry} for all columns of this file group.
	 */
	static NodeIdColumns of(Header.Entry[] headerEntries) {
		return of(headerEntries, Type.ID);
	}

	static NodeIdColumns of(Header.Entry[] headerEntries, Type idType) {
		MutableIntList indexes = IntLists.mutable.withInitialCapacity(headerEntries.length);
		Group group = null;
		for (int i = 0; i < headerEntries.length; i++) {
			var headerEntry = headerEntries[i];
			// Every matching column is collected, but only the first one sets the group, and later
			// groups are not compared. For entries [ID(g1), name, ID(g2)] the result is indexes
			// [0, 2] with group g1.
			if (headerEntry.type() == idType) {
				indexes.add(i);
				if (group == null) {
					group = headerEntry.group();
				}
			}
		}
		// With no matching column, the index list is empty and the group stays null.
		return new NodeIdColumns(indexes.toImmutable(), group);
	}

	@Override
	public EntityType entityType() {
		return EntityType.NODE;
	}
}
