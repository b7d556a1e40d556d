/*
 * Stand-in for the host kernel's value groups: values of one group compare with each other.
 */
package org.neo4j.values.storable;

public enum ValueGroup {
    NO_VALUE(ValueCategory.NO_CATEGORY),
    BOOLEAN(ValueCategory.BOOLEAN),
    NUMBER(ValueCategory.NUMBER),
    TEXT(ValueCategory.TEXT),
    DATE(ValueCategory.TEMPORAL),
    LOCAL_TIME(ValueCategory.TEMPORAL),
    ZONED_TIME(ValueCategory.TEMPORAL),
    LOCAL_DATE_TIME(ValueCategory.TEMPORAL),
    ZONED_DATE_TIME(ValueCategory.TEMPORAL),
    DURATION(ValueCategory.DURATION),
    GEOMETRY(ValueCategory.GEOMETRY),
    UUID(ValueCategory.UUID),
    VECTOR(ValueCategory.VECTOR),
    BOOLEAN_ARRAY(ValueCategory.ARRAY),
    NUMBER_ARRAY(ValueCategory.ARRAY),
    TEXT_ARRAY(ValueCategory.ARRAY),
    DATE_ARRAY(ValueCategory.ARRAY),
    LOCAL_TIME_ARRAY(ValueCategory.ARRAY),
    ZONED_TIME_ARRAY(ValueCategory.ARRAY),
    LOCAL_DATE_TIME_ARRAY(ValueCategory.ARRAY),
    ZONED_DATE_TIME_ARRAY(ValueCategory.ARRAY),
    DURATION_ARRAY(ValueCategory.ARRAY),
    GEOMETRY_ARRAY(ValueCategory.ARRAY),
    UUID_ARRAY(ValueCategory.ARRAY),
    VECTOR_ARRAY(ValueCategory.VECTOR_ARRAY);

    private final ValueCategory category;

    ValueGroup(ValueCategory category) {
        this.category = category;
    }

    public ValueCategory category() {
        return category;
    }
}
