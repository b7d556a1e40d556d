/*
 * Holds SchemaValue entries for one id, keyed by string; adding under an existing key replaces the
 * earlier value.
 */
package org.neo4j.internal.blockformat.metadata;

import java.util.HashMap;
import java.util.Map;

public class SchemaKeyGroup
{
    long id;

    SchemaKeyGroup(long id)
    {
        this.id = id;
    }

    Map<String, SchemaValue> values = new HashMap<>();

    void addValue(String key, SchemaValue value)
    {
        values.put(key, value);
    }
}
