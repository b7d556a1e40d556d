/*
 * Stand-in for the host kernel's empty tree value, for trees whose keys are all they hold.
 */
package org.neo4j.kernel.impl.index.schema;

public final class NullValue {
    public static final NullValue INSTANCE = new NullValue();

    private NullValue() {}
}
