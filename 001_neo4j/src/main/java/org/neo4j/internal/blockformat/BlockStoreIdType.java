/*
 * The kinds of id that the block format's record stores hand out, one id generator each.
 */
package org.neo4j.internal.blockformat;

import org.neo4j.internal.id.IdType;

public enum BlockStoreIdType implements IdType {
    X1,
    XD_NODE,
    XD_RELATIONSHIP,
    BIG_PROPERTY_VALUE,
    RELATIONSHIP_ID_MAP,
    LABEL_TOKEN,
    RELATIONSHIP_TYPE_TOKEN,
    PROPERTY_KEY_TOKEN,
    SCHEMA
}
