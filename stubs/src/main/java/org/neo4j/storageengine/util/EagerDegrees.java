/*
 * Stand-in for the host kernel's degrees held in memory: outgoing, incoming and loop counts per
 * relationship type, filled as a degrees mutator or by adding deltas.
 */
package org.neo4j.storageengine.util;

import org.eclipse.collections.api.factory.primitive.IntObjectMaps;
import org.eclipse.collections.api.map.primitive.MutableIntObjectMap;
import org.neo4j.graphdb.Direction;
import org.neo4j.storageengine.api.Degrees;
import org.neo4j.storageengine.api.RelationshipDirection;

public class EagerDegrees implements Degrees.Mutator {
    private final MutableIntObjectMap<Degree> degrees = IntObjectMaps.mutable.empty();

    @Override
    public boolean add(int type, long outgoing, long incoming, long loop) {
        Degree degree = degrees.getIfAbsentPut(type, Degree::new);
        degree.outgoing += outgoing;
        degree.incoming += incoming;
        degree.loop += loop;
        return true;
    }

    @Override
    public boolean isSplit() {
        return true;
    }

    public void add(int type, RelationshipDirection direction, int delta) {
        switch (direction) {
            case OUTGOING -> add(type, delta, 0, 0);
            case INCOMING -> add(type, 0, delta, 0);
            case LOOP -> add(type, 0, 0, delta);
        }
    }

    /** The types that have degrees, ascending. */
    public int[] types() {
        return degrees.keySet().toSortedArray();
    }

    /** The degrees of the type, or null when it has none. */
    public Degree findDegree(int type) {
        return degrees.get(type);
    }

    /** The degree of the type in the direction; loops count in both directions. */
    public long degree(int type, Direction direction) {
        Degree degree = degrees.get(type);
        if (degree == null) {
            return 0;
        }
        return switch (direction) {
            case OUTGOING -> degree.outgoing + degree.loop;
            case INCOMING -> degree.incoming + degree.loop;
            case BOTH -> degree.outgoing + degree.incoming + degree.loop;
        };
    }

    public long outgoingDegree(int type) {
        return degree(type, Direction.OUTGOING);
    }

    public long incomingDegree(int type) {
        return degree(type, Direction.INCOMING);
    }

    /** The outgoing degree over all types, loops included. */
    public long outgoingDegree() {
        long sum = 0;
        for (Degree degree : degrees) {
            sum += degree.outgoing + degree.loop;
        }
        return sum;
    }

    /** The incoming degree over all types, loops included. */
    public long incomingDegree() {
        long sum = 0;
        for (Degree degree : degrees) {
            sum += degree.incoming + degree.loop;
        }
        return sum;
    }

    /** The outgoing, incoming and loop counts of one type, each on its own. */
    public static final class Degree {
        private long outgoing;
        private long incoming;
        private long loop;

        public long outgoing() {
            return outgoing;
        }

        public long incoming() {
            return incoming;
        }

        public long loop() {
            return loop;
        }
    }
}
