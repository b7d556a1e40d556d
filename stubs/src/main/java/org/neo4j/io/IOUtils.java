/*
 * Stand-in for the host kernel's close helpers: close many resources, keep going past failures
 * and report the first failure with the later ones suppressed into it.
 */
package org.neo4j.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;

public final class IOUtils {
    private IOUtils() {}

    public static void closeAll(Collection<? extends AutoCloseable> closeables) throws IOException {
        Throwable failure = closeAllCollecting(closeables);
        if (failure != null) {
            throw asIOException(failure);
        }
    }

    public static void closeAll(AutoCloseable... closeables) throws IOException {
        closeAll(Arrays.asList(closeables));
    }

    public static void closeAllUnchecked(Collection<? extends AutoCloseable> closeables) {
        Throwable failure = closeAllCollecting(closeables);
        if (failure != null) {
            IOException e = asIOException(failure);
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    public static void closeAllUnchecked(AutoCloseable... closeables) {
        closeAllUnchecked(Arrays.asList(closeables));
    }

    public static void closeUnchecked(AutoCloseable closeable) {
        closeAllUnchecked(closeable);
    }

    /** Closes everything, adding every failure as suppressed to the given one. */
    public static void closeAllSuppressingInto(Throwable into, Collection<? extends AutoCloseable> closeables) {
        for (AutoCloseable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Throwable t) {
                into.addSuppressed(t);
            }
        }
    }

    private static Throwable closeAllCollecting(Collection<? extends AutoCloseable> closeables) {
        Throwable failure = null;
        for (AutoCloseable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (Throwable t) {
                if (failure == null) {
                    failure = t;
                } else {
                    failure.addSuppressed(t);
                }
            }
        }
        return failure;
    }

    private static IOException asIOException(Throwable failure) {
        if (failure instanceof IOException e) {
            return e;
        }
        if (failure instanceof Error e) {
            throw e;
        }
        return new IOException(failure.getMessage(), failure);
    }
}
