/*
 * Stand-in for the host kernel's log service built from a user and an internal log provider.
 */
package org.neo4j.logging.internal;

import org.neo4j.logging.InternalLogProvider;

public class SimpleLogService implements LogService {
    private final InternalLogProvider userLogProvider;
    private final InternalLogProvider internalLogProvider;

    public SimpleLogService(InternalLogProvider userLogProvider, InternalLogProvider internalLogProvider) {
        this.userLogProvider = userLogProvider;
        this.internalLogProvider = internalLogProvider;
    }

    @Override
    public InternalLogProvider getUserLogProvider() {
        return userLogProvider;
    }

    @Override
    public InternalLogProvider getInternalLogProvider() {
        return internalLogProvider;
    }
}
