/*
 * Stand-in for the host kernel's counts delta: adds up changes to node counts per label and to
 * relationship counts per (start label, type, end label), -1 standing for any, until they are
 * visited and cleared.
 */
package org.neo4j.storageengine.api;

import java.util.Map;
import java.util.TreeMap;
import org.neo4j.counts.CountsVisitor;
import org.neo4j.internal.counts.CountsKey;

public class CountsDelta {
    private final Map<Integer, Long> nodeCounts = new TreeMap<>();
    private final Map<CountsKey, Long> relationshipCounts = new TreeMap<>(
            (a, b) -> a.startLabelId() != b.startLabelId()
                    ? Integer.compare(a.startLabelId(), b.startLabelId())
                    : a.typeId() != b.typeId()
                            ? Integer.compare(a.typeId(), b.typeId())
                            : Integer.compare(a.endLabelId(), b.endLabelId()));

    public void incrementNodeCount(int labelId, long delta) {
        if (delta != 0) {
            nodeCounts.merge(labelId, delta, Long::sum);
        }
    }

    public void incrementNodeCount(int[] labelIds, long delta) {
        for (int labelId : labelIds) {
            incrementNodeCount(labelId, delta);
        }
    }

    public void incrementRelationshipCount(int startLabelId, int typeId, int endLabelId, long delta) {
        if (delta != 0) {
            relationshipCounts.merge(CountsKey.relationshipKey(startLabelId, typeId, endLabelId), delta, Long::sum);
        }
    }

    /**
     * The relationship counts that move when a node with these outgoing and incoming degrees of the
     * type gains (positive deltas) or loses (negative deltas) the label: the label as start label
     * for the outgoing ones, as end label for the incoming ones, each with the type and with any type.
     */
    public void incrementRelationshipCountsForLabelChange(int typeId, int labelId, long outgoingDelta, long incomingDelta) {
        incrementRelationshipCount(labelId, -1, -1, outgoingDelta);
        incrementRelationshipCount(labelId, typeId, -1, outgoingDelta);
        incrementRelationshipCount(-1, -1, labelId, incomingDelta);
        incrementRelationshipCount(-1, typeId, labelId, incomingDelta);
    }

    /** Visits every non-zero delta, node counts first, each in key order. */
    public void accept(CountsVisitor visitor) {
        nodeCounts.forEach((labelId, delta) -> {
            if (delta != 0) {
                visitor.visitNodeCount(labelId, delta);
            }
        });
        relationshipCounts.forEach((key, delta) -> {
            if (delta != 0) {
                visitor.visitRelationshipCount(key.startLabelId(), key.typeId(), key.endLabelId(), delta);
            }
        });
    }

    public void clear() {
        nodeCounts.clear();
        relationshipCounts.clear();
    }
}
