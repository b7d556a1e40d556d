/*
 * Stand-in for the host kernel's background flusher of an import's page cache: a thread that
 * writes dirty pages back while workers fill the cache. resume starts flushing round after round
 * (each the given number of milliseconds, at least a second, after the last) until close; resumeSingle
 * asks for one round. The host may flush files one by one (sequential) or together; here a round
 * is one flush of the whole cache either way. Flush failures surface at close.
 */
package org.neo4j.internal.batchimport;

import java.io.IOException;

import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;

public class BackgroundFlusher implements AutoCloseable {
    private final PageCache pageCache;
    private final long pauseMillis;
    private final Thread thread;
    private boolean continuous;
    private int pendingRounds;
    private boolean closed;
    private IOException failure;

    public BackgroundFlusher(PageCache pageCache, long pauseMillis, boolean sequential) {
        this.pageCache = pageCache;
        this.pauseMillis = Math.max(1000, pauseMillis);
        this.thread = new Thread(this::run, "import-page-cache-flusher");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public synchronized void resume() {
        continuous = true;
        notifyAll();
    }

    public synchronized void resumeSingle() {
        pendingRounds++;
        notifyAll();
    }

    private void run() {
        try {
            while (awaitRound()) {
                pageCache.flushAndForce(DatabaseFlushEvent.NULL);
                synchronized (this) {
                    if (continuous && !closed) {
                        wait(pauseMillis);
                    }
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                failure = e;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized boolean awaitRound() throws InterruptedException {
        while (!closed && !continuous && pendingRounds == 0) {
            wait();
        }
        if (closed) {
            return false;
        }
        if (pendingRounds > 0) {
            pendingRounds--;
        }
        return true;
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            if (failure != null) {
                throw failure;
            }
        }
    }
}
