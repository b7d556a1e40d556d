/*
 * Holds shared sentinel constants; the private constructor prevents instances.
 */
package org.neo4j.internal.blockformat;

public class BlockConstants {
    public static final long NULL = -1;
    public static final int NULL_OFFSET = 0;

    private BlockConstants() {}
}
