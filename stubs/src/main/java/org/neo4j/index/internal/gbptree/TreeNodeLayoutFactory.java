/*
 * Stand-in for the host kernel's factory of tree node layouts; the stand-in trees have one layout
 * of their own.
 */
package org.neo4j.index.internal.gbptree;

public final class TreeNodeLayoutFactory {
    private static final TreeNodeLayoutFactory INSTANCE = new TreeNodeLayoutFactory();

    private TreeNodeLayoutFactory() {}

    public static TreeNodeLayoutFactory getInstance() {
        return INSTANCE;
    }
}
