/*
 * Stand-in for the host kernel's tree header: a reader is told about the header of an existing
 * tree file when the tree opens it.
 */
package org.neo4j.index.internal.gbptree;

import java.nio.ByteBuffer;

public final class Header {
    private Header() {}

    public interface Reader {
        /** Called when the tree opens an existing file, with the header data kept in it. */
        void read(ByteBuffer headerData);
    }

    /** Tells whether the tree created its file, i.e. found no existing file to read a header from. */
    public static class TreeCreationChecker implements Reader {
        private boolean created = true;

        @Override
        public void read(ByteBuffer headerData) {
            created = false;
        }

        public boolean wasCreated() {
            return created;
        }
    }
}
