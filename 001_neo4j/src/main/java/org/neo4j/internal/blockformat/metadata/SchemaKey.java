/*
 * Pairs a numeric id with a name held as UTF-8 bytes, decoded to a String on demand.
 */
package org.neo4j.internal.blockformat.metadata;

import org.neo4j.string.UTF8;

class SchemaKey
{
    /**
     * Identifier.
     */
    long id;
    /**
     * Stored as byte array to avoid having to invoke string encode/decode more than necessary.
     */
    byte[] nameBytes;

    SchemaKey( long id )
    {
        this.id = id;
    }

    String name()
    {
        // Decodes again on every call; nothing is cached.
        return UTF8.decode( nameBytes );
    }

    @Override
    public String toString()
    {
        return id + "_" + (nameBytes != null ? UTF8.decode(nameBytes) : "<name undefined>");
    }
}
