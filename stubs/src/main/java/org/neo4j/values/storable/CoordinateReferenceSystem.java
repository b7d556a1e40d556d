/*
 * Stand-in for the host kernel's coordinate reference systems of points: a cartesian and a
 * geographic system, each in two and three dimensions, found by table id and code.
 */
package org.neo4j.values.storable;

import java.util.List;

public final class CoordinateReferenceSystem {
    private static final List<CoordinateReferenceSystem> ALL = List.of(
            new CoordinateReferenceSystem("cartesian", CRSTable.SR_ORG, 7203, 2, false),
            new CoordinateReferenceSystem("cartesian-3d", CRSTable.SR_ORG, 9157, 3, false),
            new CoordinateReferenceSystem("wgs-84", CRSTable.EPSG, 4326, 2, true),
            new CoordinateReferenceSystem("wgs-84-3d", CRSTable.EPSG, 4979, 3, true));

    private final String name;
    private final CRSTable table;
    private final int code;
    private final int dimension;
    private final boolean geographic;

    private CoordinateReferenceSystem(String name, CRSTable table, int code, int dimension, boolean geographic) {
        this.name = name;
        this.table = table;
        this.code = code;
        this.dimension = dimension;
        this.geographic = geographic;
    }

    public static CoordinateReferenceSystem get(int tableId, int code) {
        for (CoordinateReferenceSystem crs : ALL) {
            if (crs.table.getTableId() == tableId && crs.code == code) {
                return crs;
            }
        }
        throw new IllegalArgumentException("Unknown coordinate reference system: " + tableId + "-" + code);
    }

    public CRSTable getTable() {
        return table;
    }

    public int getCode() {
        return code;
    }

    public int getDimension() {
        return dimension;
    }

    public boolean isGeographic() {
        return geographic;
    }

    @Override
    public String toString() {
        return name;
    }
}
