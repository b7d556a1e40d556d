/*
 * Stand-in for the host kernel's progress monitor factory: makes parts of work with a total, whose
 * done units are counted and shown as rows of dots, handed on to a share of another part, or
 * dropped.
 */
package org.neo4j.internal.helpers.progress;

import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class ProgressMonitorFactory {
    /** Parts that count and show nothing. */
    public static final ProgressMonitorFactory NONE = new ProgressMonitorFactory() {
        @Override
        Output open(String name, long total) {
            return Output.SILENT;
        }
    };

    /** Told the progress and total of a part each time units are added to it. */
    public interface IndicatorListener {
        void update(long progress, long total);
    }

    private ProgressMonitorFactory() {}

    /**
     * Shows each part as dotsPerGroup dots per group, groupsPerLine groups per line ending with the
     * percentage done, and linesPerPart lines in all; with printNames the part's name comes first.
     */
    public static ProgressMonitorFactory textual(
            PrintStream out, boolean printNames, int dotsPerGroup, int groupsPerLine, int linesPerPart) {
        return new ProgressMonitorFactory() {
            @Override
            Output open(String name, long total) {
                if (printNames) {
                    synchronized (out) {
                        out.println(name);
                    }
                }
                return new TextualOutput(out, dotsPerGroup, groupsPerLine, linesPerPart);
            }
        };
    }

    /** Parts whose progress, from none to their total, adds units to the parent. */
    public static ProgressMonitorFactory mapped(ProgressListener parent, long units) {
        return new ProgressMonitorFactory() {
            @Override
            Output open(String name, long total) {
                return new Output() {
                    @Override
                    public void progressed(long before, long after, long total) {
                        long delta = share(after, total) - share(before, total);
                        if (delta > 0) {
                            parent.add(delta);
                        }
                    }

                    private long share(long progress, long total) {
                        return total == 0 ? 0 : (long) ((double) progress * units / total);
                    }

                    @Override
                    public void mark(char mark) {
                        parent.mark(mark);
                    }
                };
            }
        };
    }

    /** As mapped, with the given fraction of the parent part's total as the units. */
    public static ProgressMonitorFactory mappedFraction(ProgressListener parent, float fraction) {
        long parentTotal = parent instanceof Part part ? part.total : 0;
        return mapped(parent, (long) (parentTotal * (double) fraction));
    }

    public ProgressListener.WithProgressGetter singlePart(String name, long total) {
        return new Part(open(name, total), Math.max(total, 0), null);
    }

    public ProgressListener.WithProgressGetter singlePart(String name, long total, IndicatorListener indicator) {
        return new Part(open(name, total), Math.max(total, 0), indicator);
    }

    public ProgressListener singlePartSingleThreaded(String name, long total, IndicatorListener indicator) {
        return singlePart(name, total, indicator);
    }

    abstract Output open(String name, long total);

    /** Where the progress of a part goes. */
    interface Output {
        Output SILENT = new Output() {};

        /** The part went from before to after units done, both at most its total. */
        default void progressed(long before, long after, long total) {}

        default void mark(char mark) {}
    }

    private static final class Part implements ProgressListener.WithProgressGetter {
        private final Output output;
        private final long total;
        private final IndicatorListener indicator;
        private final AtomicLong progress = new AtomicLong();
        private final AtomicBoolean done = new AtomicBoolean();

        Part(Output output, long total, IndicatorListener indicator) {
            this.output = output;
            this.total = total;
            this.indicator = indicator;
        }

        @Override
        public void add(long units) {
            if (units <= 0 || done.get()) {
                return;
            }
            long after = progress.addAndGet(units);
            report(after - units, after);
        }

        private void report(long before, long after) {
            if (before < total) {
                output.progressed(before, Math.min(after, total), total);
            }
            if (indicator != null) {
                indicator.update(after, total);
            }
        }

        @Override
        public void mark(char mark) {
            output.mark(mark);
        }

        @Override
        public ProgressListener threadLocalReporter() {
            return new LocalReporter(this, Math.max(1, total / 1000));
        }

        /** Completes the part: whatever was not added yet counts as done. */
        @Override
        public void close() {
            if (done.compareAndSet(false, true)) {
                long before = progress.getAndSet(Math.max(progress.get(), total));
                if (before < total) {
                    report(before, total);
                } else if (total == 0) {
                    output.progressed(0, 0, 0);
                }
            }
        }
    }

    private static final class LocalReporter implements ProgressListener {
        private final Part part;
        private final long batch;
        private long pending;

        LocalReporter(Part part, long batch) {
            this.part = part;
            this.batch = batch;
        }

        @Override
        public void add(long units) {
            pending += units;
            if (pending >= batch) {
                flush();
            }
        }

        private void flush() {
            part.add(pending);
            pending = 0;
        }

        @Override
        public void mark(char mark) {
            part.mark(mark);
        }

        @Override
        public ProgressListener threadLocalReporter() {
            return new LocalReporter(part, batch);
        }

        @Override
        public void close() {
            flush();
        }
    }

    private static final class TextualOutput implements Output {
        private final PrintStream out;
        private final int dotsPerGroup;
        private final int dotsPerLine;
        private final int dots;
        private int printed;

        TextualOutput(PrintStream out, int dotsPerGroup, int groupsPerLine, int linesPerPart) {
            this.out = out;
            this.dotsPerGroup = Math.max(1, dotsPerGroup);
            this.dotsPerLine = this.dotsPerGroup * Math.max(1, groupsPerLine);
            this.dots = dotsPerLine * Math.max(1, linesPerPart);
        }

        @Override
        public void progressed(long before, long after, long total) {
            int target = total == 0 ? dots : (int) ((double) after * dots / total);
            synchronized (out) {
                while (printed < target) {
                    out.print('.');
                    printed++;
                    if (printed % dotsPerLine == 0) {
                        out.printf(" %3d%%%n", (long) printed * 100 / dots);
                    } else if (printed % dotsPerGroup == 0) {
                        out.print(' ');
                    }
                }
                out.flush();
            }
        }

        @Override
        public void mark(char mark) {
            synchronized (out) {
                out.print(mark);
            }
        }
    }
}
