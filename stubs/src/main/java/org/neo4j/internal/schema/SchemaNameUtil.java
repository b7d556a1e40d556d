/*
 * Stand-in for the host kernel's generator of schema rule names: a name derived from the rule's
 * definition, so the same definition always gets the same name.
 */
package org.neo4j.internal.schema;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import org.neo4j.common.EntityType;

public final class SchemaNameUtil {
    private SchemaNameUtil() {}

    public static String generateName(IndexPrototype prototype) {
        SchemaDescriptor schema = prototype.schema();
        String kind = prototype.getIndexType() == IndexType.LOOKUP ? "lookup" : "index";
        return kind + "_" + hash(prototype.getIndexType().name(), prototype.isUnique(), schema);
    }

    private static String hash(String type, boolean unique, SchemaDescriptor schema) {
        CRC32 crc = new CRC32();
        String definition = type + ":" + unique + ":" + (schema.entityType() == EntityType.NODE ? "node" : "relationship")
                + ":" + schema.schemaPatternMatchingType() + ":" + Arrays.toString(schema.getEntityTokenIds()) + ":"
                + Arrays.toString(schema.getPropertyIds());
        crc.update(definition.getBytes(StandardCharsets.UTF_8));
        return String.format("%08x", crc.getValue());
    }
}
