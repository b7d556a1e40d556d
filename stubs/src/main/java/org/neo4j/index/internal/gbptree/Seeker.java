/*
 * Stand-in for the host kernel's tree seeker: walks the entries of a key range in order.
 */
package org.neo4j.index.internal.gbptree;

import java.io.Closeable;
import java.io.IOException;

public interface Seeker<KEY, VALUE> extends Closeable {
    /** Moves to the next entry of the range; false when there is none. */
    boolean next() throws IOException;

    /** The current entry's key; valid until the next call to next. */
    KEY key();

    /** The current entry's value; valid until the next call to next. */
    VALUE value();
}
