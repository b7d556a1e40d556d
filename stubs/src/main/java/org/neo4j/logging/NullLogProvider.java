/*
 * Stand-in for the host kernel's log provider whose logs discard every message.
 */
package org.neo4j.logging;

public final class NullLogProvider implements InternalLogProvider {
    private static final NullLogProvider INSTANCE = new NullLogProvider();
    private static final InternalLog NULL_LOG = new InternalLog() {
        @Override
        public void debug(String message) {}

        @Override
        public void debug(String format, Object... arguments) {}

        @Override
        public void info(String message) {}

        @Override
        public void info(String format, Object... arguments) {}

        @Override
        public void warn(String message) {}

        @Override
        public void warn(String format, Object... arguments) {}

        @Override
        public void error(String message) {}

        @Override
        public void error(String format, Object... arguments) {}

        @Override
        public void error(String message, Throwable throwable) {}
    };

    private NullLogProvider() {}

    public static NullLogProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public InternalLog getLog(Class<?> loggingClass) {
        return NULL_LOG;
    }
}
