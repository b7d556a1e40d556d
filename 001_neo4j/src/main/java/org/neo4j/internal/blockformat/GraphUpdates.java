/*
 * Turns a transaction's changes into block commands. VersionCustomizations tells which value types
 * and record features the kernel version being written may use.
 */
package org.neo4j.internal.blockformat;

public final class GraphUpdates {
    public interface VersionCustomizations {
        /**
         * Every feature on, for the newest format.
         */
        VersionCustomizations SUPPORT_EVERYTHING = new VersionCustomizations() {
            @Override
            public boolean supportsRelationshipPropertiesDataOffload() {
                return true;
            }

            @Override
            public boolean supportsIdenticalPropertyValueTracking() {
                return true;
            }

            @Override
            public boolean supportsUUIDValueType() {
                return true;
            }

            @Override
            public boolean supportsVectorArrayValueType() {
                return true;
            }

            @Override
            public boolean supportsFloat16VectorValueType() {
                return true;
            }
        };

        boolean supportsRelationshipPropertiesDataOffload();

        boolean supportsIdenticalPropertyValueTracking();

        boolean supportsUUIDValueType();

        boolean supportsVectorArrayValueType();

        boolean supportsFloat16VectorValueType();
    }
}
