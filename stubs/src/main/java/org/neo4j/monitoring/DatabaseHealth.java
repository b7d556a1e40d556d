/*
 * Stand-in for the host kernel's database health: keeps the first fatal error, after which the
 * database is unhealthy.
 */
package org.neo4j.monitoring;

import java.lang.reflect.InvocationTargetException;

public class DatabaseHealth implements Panic {
    private volatile Throwable causeOfPanic;

    /**
     * Only records the cause; the kernel's version also logs the error and raises a panic event.
     */
    @Override
    public synchronized void panic(Throwable cause) {
        if (causeOfPanic == null) {
            causeOfPanic = cause;
        }
    }

    @Override
    public <E extends Throwable> void assertNoPanic(Class<E> exceptionClass) throws E {
        Throwable cause = causeOfPanic;
        if (cause == null) {
            return;
        }
        String message = "The database has encountered a critical error, and needs to be restarted.";
        E exception;
        try {
            exception = exceptionClass.getConstructor(String.class, Throwable.class).newInstance(message, cause);
        } catch (NoSuchMethodException
                | InstantiationException
                | IllegalAccessException
                | InvocationTargetException e) {
            throw new IllegalStateException(message, cause);
        }
        throw exception;
    }
}
