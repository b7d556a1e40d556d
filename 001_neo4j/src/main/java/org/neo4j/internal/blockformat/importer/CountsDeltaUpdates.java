/*
 * Adds one node's or one relationship's contribution to a CountsDelta, with -1 standing for "any
 * label" or "any type" in a count key. The same delta, such as +1 or -1, goes into every key
 * touched.
 */
package org.neo4j.internal.blockformat.importer;

import org.eclipse.collections.api.IntIterable;
import org.neo4j.storageengine.api.CountsDelta;

public final class CountsDeltaUpdates {

    private CountsDeltaUpdates() {}

    public static void nodeCounts( final CountsDelta counts, final int[] labels, final int delta ) {
        // The all-nodes count (label -1) is changed first, then the count of each of the node's
        // labels.
        counts.incrementNodeCount( -1, delta );
        counts.incrementNodeCount( labels, delta );
    }

    public static void relationshipCounts( final CountsDelta counts, final IntIterable labels, final boolean outgoing, final boolean loop,
            final int type, final int delta ) {
        // The outgoing side alone updates the totals that ignore labels, so each relationship adds
        // to them once. It also updates the start-label keys for each given label, both with any
        // type and with this type.
        if ( outgoing ) {
            counts.incrementRelationshipCount( -1, -1, -1, delta );
            counts.incrementRelationshipCount( -1, type, -1, delta );
            labels.each(l -> {
                counts.incrementRelationshipCount( l, -1, -1, delta );
                counts.incrementRelationshipCount( l, type, -1, delta );
            });
        }
        // The incoming side updates end-label keys. A loop runs both blocks, so its node's labels
        // count as both start and end labels, while the label-free totals still change only once.
        if ( !outgoing || loop ) {
            labels.each(l -> {
                counts.incrementRelationshipCount( -1, -1, l, delta );
                counts.incrementRelationshipCount( -1, type, l, delta );
            });
        }
    }
}
