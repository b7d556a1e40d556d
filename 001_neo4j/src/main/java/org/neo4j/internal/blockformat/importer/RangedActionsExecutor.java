/*
 * Runs per-range import work on a fixed pool of worker threads whose queue hands out waiting tasks
 * by priority. Tasks are ranked first by action type, in ActionType declaration order, and then by
 * an order number derived from their range. Callers submit standalone jobs with execute, or submit
 * sub-tasks followed by one completion task through the processor that createRangeProcessor
 * returns. All tasks share one ImportError. Once it holds an error, later ordinary tasks skip
 * their work but completion tasks still run, and every failure is recorded with the range it
 * belongs to.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.IOException;
import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.neo4j.function.ThrowingConsumer;

class RangedActionsExecutor implements AutoCloseable {
    /**
     * Used only to size the initial capacity of the priority queue, at about one slot per range
     * per action type; the queue itself still grows past that.
     */
    private static final int RANGE_MULTIPLIER = ActionType.values().length;

    private final ImportError errors;
    private final ThreadPoolExecutor executor;

    RangedActionsExecutor(int numberOfWorkerThreads, int numberOfNodeRanges, ImportError errors) {
        this.errors = errors;
        // Core and maximum size are both numberOfWorkerThreads, so the pool stays fixed-size. The
        // queue's comparator casts every waiting Runnable to RangedRunnable, so nothing else may
        // be submitted. PriorityBlockingQueue rejects an initial capacity below 1, so
        // numberOfNodeRanges must be positive.
        this.executor = new ThreadPoolExecutor(
                numberOfWorkerThreads,
                numberOfWorkerThreads,
                0,
                TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<Runnable>(
                        numberOfNodeRanges * RANGE_MULTIPLIER,
                        Comparator.comparing((Runnable r) -> (RangedRunnable) r)))
        /*
         * afterExecute is overridden to capture errors thrown by the executed tasks
         */ {
            @Override
            protected void afterExecute(Runnable runnable, Throwable error) {
                // ThreadPoolExecutor passes a non-null error only when run threw.
                // RangedRunnable.run already catches every Exception itself, so what arrives here
                // is whatever escapes that catch, such as an Error.
                if (error != null) {
                    assert runnable instanceof RangedRunnable;
                    RangedRunnable task = (RangedRunnable) runnable;
                    logError(task.order, task.type, errors, error);
                }
            }
        };
    }

    /**
     * Submit a job for a specific range
     */
    void execute(int rangeIx, TaskType taskType, RangedAction job) {
        // Standalone jobs take the even order of their range and skip their work if an error is
        // already recorded.
        executor.execute(new RangedRunnable(rangeToOrder(rangeIx), ActionType.from(taskType), errors, true, job));
    }

    /**
     * Run a set of tasks for a specific range
     */
    RangedActionProcessor createRangeProcessor(
            int rangeIx, ThrowingConsumer<Boolean, IOException> completionAction) {
        return new RangedActionProcessor() {
            @Override
            public void subTask(RangedAction action) {
                executor.execute(
                        new RangedRunnable(rangeToOrder(rangeIx), ActionType.SUB_TASK, errors, true, action));
            }

            // The ordering only decides which waiting task a free worker takes next; it does not
            // hold this task back for sub-tasks already running on other workers. For example,
            // range 3's sub-tasks have order 6 and its completion order 7, while range 4's
            // sub-tasks have order 8.
            @Override
            public void complete(ThrowingConsumer<BooleanSupplier, IOException> completionCallback) {
                /*
                 * Finishing action is executed regardless of whether
                 * there has been a prior error.
                 *
                 * The order of this runnable is greater than any other task within
                 * the same range so that it is executed last.
                 */
                executor.execute(
                        new RangedRunnable(rangeToOrder(rangeIx) + 1, ActionType.SUB_TASK, errors, false, () -> {
                            try {
                                // The callback gets a live supplier, so it sees errors that other
                                // tasks record while it runs. Its own exception is passed to
                                // errors.error instead of being thrown, and completionAction then
                                // reads hasError after that.
                                completionCallback.accept(errors::hasError);
                            } catch (Exception e) {
                                errors.error(e);
                            } finally {
                                // Always run the completion action, passing the current error state
                                completionAction.accept(errors.hasError());
                            }
                        }));
            }
        };
    }

    @Override
    public void close() {
        // ExecutorService.close shuts the pool down and waits for queued and running tasks to
        // finish.
        executor.close();
    }

    /**
     * Regular tasks of range r get order 2r and the completion task gets 2r+1, so range 3 uses 6
     * and 7, both below range 4's 8.
     */
    private static int rangeToOrder(int rangeIx) {
        return rangeIx * 2;
    }

    private static int orderToRange(int order) {
        return order / 2;
    }

    /**
     * Only completion tasks have odd orders. For example, order 7 is reported as the last task of
     * range 7/2 = 3.
     */
    private static void logError(int order, ActionType type, ImportError errors, Throwable ex) {
        final var isLastSort = order % 2 == 1;
        errors.captureWithMessage(ex, "Error occurred in %s of range=%d [type=%s]"
                .formatted(isLastSort ? "last task" : "task", orderToRange(order), type));
    }

    enum TaskType {
        SPLIT_INITIAL,
        SPLIT_FINAL,
        MERGE
    }

    /**
     * Declaration order is queue priority, whatever the range: a waiting SUB_TASK runs before
     * MERGE, then SPLIT_FINAL, then SPLIT_INITIAL. So with SPLIT_INITIAL of range 0 and SUB_TASK
     * of range 5 both waiting, range 5 goes first. Reordering the constants changes scheduling.
     */
    private enum ActionType {
        SUB_TASK,
        MERGE,
        SPLIT_FINAL,
        SPLIT_INITIAL;

        private static ActionType from(TaskType taskType) {
            return switch (taskType) {
                case SPLIT_INITIAL -> SPLIT_INITIAL;
                case SPLIT_FINAL -> SPLIT_FINAL;
                case MERGE -> MERGE;
            };
        }
    }

    @FunctionalInterface
    interface RangedAction extends AutoCloseable {
        void execute() throws IOException;

        /**
         * The no-op default lets plain lambdas be used in RangedRunnable's try-with-resources.
         */
        @Override
        default void close() throws IOException {}
    }

    /**
     * Bound to one range: subTask queues work at that range's even order, and complete queues the
     * final task at the odd order after it.
     */
    interface RangedActionProcessor {
        void subTask(RangedAction action);

        void complete(ThrowingConsumer<BooleanSupplier, IOException> completionCallback);
    }

    private record RangedRunnable(
            int order, ActionType type, ImportError errors, boolean skipOnErrors, RangedAction action)
            implements Runnable, Comparable<RangedRunnable> {
        @Override
        public void run() {
            // The action is closed on every path, including when it is skipped because of an
            // earlier error. Exceptions from execute or close are logged with the range and never
            // reach the pool.
            try (action) {
                if (skipOnErrors && errors.hasError()) {
                    return;
                }

                action.execute();
            } catch (Exception ex) {
                logError(order, type, errors, ex);
            }
        }

        @Override
        public int compareTo(RangedRunnable other) {
            // Type is compared first, so priority across types outranks range order. When type and
            // order both match the result is 0, and the queue then gives no order between those
            // tasks.
            int c = type.compareTo(other.type);
            if (c == 0) {
                c = Integer.compare(order, other.order);
            }
            return c;
        }
    }
}
