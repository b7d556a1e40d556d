/*
 * Stand-in for the host kernel's spatial point: a coordinate reference system and one coordinate
 * per dimension.
 */
package org.neo4j.values.storable;

import java.util.Arrays;
import org.neo4j.memory.HeapEstimator;

public final class PointValue extends Value {
    private static final long SHALLOW_SIZE = HeapEstimator.shallowSizeOfInstance(PointValue.class);

    private final CoordinateReferenceSystem crs;
    private final double[] coordinate;

    PointValue(CoordinateReferenceSystem crs, double[] coordinate) {
        if (coordinate.length != crs.getDimension()) {
            throw new IllegalArgumentException(
                    "Point of " + crs + " needs " + crs.getDimension() + " coordinates, got " + coordinate.length);
        }
        this.crs = crs;
        this.coordinate = coordinate;
    }

    @Override
    public boolean equals(Value other) {
        return other instanceof PointValue that && crs == that.crs && Arrays.equals(coordinate, that.coordinate);
    }

    @Override
    protected int computeHash() {
        return 31 * crs.getCode() + Arrays.hashCode(coordinate);
    }

    @Override
    protected int unsafeCompareTo(Value other) {
        PointValue that = (PointValue) other;
        int c = Integer.compare(crs.getCode(), that.crs.getCode());
        return c != 0 ? c : Arrays.compare(coordinate, that.coordinate);
    }

    @Override
    public <E extends Exception> void writeTo(ValueWriter<E> writer) throws E {
        writer.writePoint(crs, coordinate.clone());
    }

    @Override
    public Object asObjectCopy() {
        return this;
    }

    @Override
    public String prettyPrint() {
        return "point(" + crs + ", " + Arrays.toString(coordinate) + ")";
    }

    @Override
    public String getTypeName() {
        return "Point";
    }

    @Override
    public ValueRepresentation valueRepresentation() {
        return ValueRepresentation.GEOMETRY;
    }

    @Override
    public long estimatedHeapUsage() {
        return SHALLOW_SIZE + HeapEstimator.sizeOf(coordinate);
    }
}
