/*
 * Stand-in for the host kernel's progress listener: one part of a piece of work, to which done
 * units are added. Closing a part completes it.
 */
package org.neo4j.internal.helpers.progress;

public interface ProgressListener extends AutoCloseable {
    /** Counts nothing and reports nowhere. */
    ProgressListener NONE = new ProgressListener() {
        @Override
        public void add(long progress) {}

        @Override
        public void mark(char mark) {}

        @Override
        public ProgressListener threadLocalReporter() {
            return this;
        }

        @Override
        public void close() {}
    };

    void add(long progress);

    /** Puts a marker into the progress output, where there is one. */
    void mark(char mark);

    /**
     * A listener for one thread that gathers its units and hands them to this one in batches and
     * when closed; closing it does not complete this part.
     */
    ProgressListener threadLocalReporter();

    @Override
    void close();

    /** The listener of a part made by a ProgressMonitorFactory. */
    interface WithProgressGetter extends ProgressListener {}
}
