/*
 * Stand-in for the host kernel's value representations: the exact kind of a value, each within
 * one value group.
 */
package org.neo4j.values.storable;

public enum ValueRepresentation {
    NO_VALUE(ValueGroup.NO_VALUE),
    BOOLEAN(ValueGroup.BOOLEAN),
    INT8(ValueGroup.NUMBER),
    INT16(ValueGroup.NUMBER),
    INT32(ValueGroup.NUMBER),
    INT64(ValueGroup.NUMBER),
    FLOAT32(ValueGroup.NUMBER),
    FLOAT64(ValueGroup.NUMBER),
    TEXT(ValueGroup.TEXT),
    DATE(ValueGroup.DATE),
    LOCAL_TIME(ValueGroup.LOCAL_TIME),
    ZONED_TIME(ValueGroup.ZONED_TIME),
    LOCAL_DATE_TIME(ValueGroup.LOCAL_DATE_TIME),
    ZONED_DATE_TIME(ValueGroup.ZONED_DATE_TIME),
    DURATION(ValueGroup.DURATION),
    GEOMETRY(ValueGroup.GEOMETRY),
    UUID(ValueGroup.UUID),
    VECTOR(ValueGroup.VECTOR),
    BOOLEAN_ARRAY(ValueGroup.BOOLEAN_ARRAY),
    INT8_ARRAY(ValueGroup.NUMBER_ARRAY),
    INT16_ARRAY(ValueGroup.NUMBER_ARRAY),
    INT32_ARRAY(ValueGroup.NUMBER_ARRAY),
    INT64_ARRAY(ValueGroup.NUMBER_ARRAY),
    FLOAT32_ARRAY(ValueGroup.NUMBER_ARRAY),
    FLOAT64_ARRAY(ValueGroup.NUMBER_ARRAY),
    TEXT_ARRAY(ValueGroup.TEXT_ARRAY),
    DATE_ARRAY(ValueGroup.DATE_ARRAY),
    LOCAL_TIME_ARRAY(ValueGroup.LOCAL_TIME_ARRAY),
    ZONED_TIME_ARRAY(ValueGroup.ZONED_TIME_ARRAY),
    LOCAL_DATE_TIME_ARRAY(ValueGroup.LOCAL_DATE_TIME_ARRAY),
    ZONED_DATE_TIME_ARRAY(ValueGroup.ZONED_DATE_TIME_ARRAY),
    DURATION_ARRAY(ValueGroup.DURATION_ARRAY),
    GEOMETRY_ARRAY(ValueGroup.GEOMETRY_ARRAY),
    UUID_ARRAY(ValueGroup.UUID_ARRAY),
    VECTOR_ARRAY(ValueGroup.VECTOR_ARRAY);

    private final ValueGroup group;

    ValueRepresentation(ValueGroup group) {
        this.group = group;
    }

    public ValueGroup valueGroup() {
        return group;
    }
}
