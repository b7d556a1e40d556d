/*
 * Stand-in for the host kernel's tables of coordinate reference systems, each with a small id.
 */
package org.neo4j.values.storable;

public enum CRSTable {
    SR_ORG(1),
    EPSG(2);

    private final int tableId;

    CRSTable(int tableId) {
        this.tableId = tableId;
    }

    public int getTableId() {
        return tableId;
    }
}
