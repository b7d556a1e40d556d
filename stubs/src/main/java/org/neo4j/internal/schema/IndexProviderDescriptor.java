/*
 * Stand-in for the host kernel's index provider descriptor: the key and version that name the
 * provider that holds an index.
 */
package org.neo4j.internal.schema;

public record IndexProviderDescriptor(String getKey, String getVersion) {
    public String name() {
        return getKey + "-" + getVersion;
    }
}
