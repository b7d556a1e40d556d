/*
 * Stand-in for the host kernel's writer of any value, storable or not.
 */
package org.neo4j.values;

import org.neo4j.values.storable.ValueWriter;

public interface AnyValueWriter<E extends Exception> extends ValueWriter<E> {
    /** How much of an entity a writer writes. */
    enum EntityMode {
        FULL
    }
}
