/*
 * Stand-in for the host kernel's index capability: whether an index gives back the values it
 * holds, and which values it accepts.
 */
package org.neo4j.internal.schema;

import org.neo4j.values.storable.Value;

public interface IndexCapability {
    /** Holds no values and accepts every value, as a token lookup index. */
    IndexCapability NO_CAPABILITY = new IndexCapability() {
        @Override
        public boolean supportsReturningValues() {
            return false;
        }

        @Override
        public boolean areValuesAccepted(Value... values) {
            return true;
        }
    };

    boolean supportsReturningValues();

    boolean areValuesAccepted(Value... values);
}
