/*
 * Stand-in for the host kernel's lookup of token names by id, used to describe schema and errors.
 */
package org.neo4j.common;

public interface TokenNameLookup {
    String labelGetName(int labelId);

    String relationshipTypeGetName(int relationshipTypeId);

    String propertyKeyGetName(int propertyKeyId);
}
