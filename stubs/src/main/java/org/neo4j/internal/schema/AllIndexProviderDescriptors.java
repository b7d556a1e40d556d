/*
 * Stand-in for the host kernel's known index provider descriptors; the token lookup provider.
 */
package org.neo4j.internal.schema;

public final class AllIndexProviderDescriptors {
    public static final IndexProviderDescriptor TOKEN_DESCRIPTOR = new IndexProviderDescriptor("token-lookup", "1.0");

    private AllIndexProviderDescriptors() {}
}
