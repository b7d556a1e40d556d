/*
 * Stand-in for the host kernel's value mapper: turns a value into some other representation.
 */
package org.neo4j.values;

import org.neo4j.values.storable.Value;

public interface ValueMapper<T> {
    T mapValue(Value value);
}
