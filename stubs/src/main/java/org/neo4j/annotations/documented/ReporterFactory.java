/*
 * Stand-in for the host kernel's reporter factory: hands out proxies of reporter interfaces whose
 * every call goes to one invocation handler.
 */
package org.neo4j.annotations.documented;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ReporterFactory {
    private final InvocationHandler handler;

    public ReporterFactory(InvocationHandler handler) {
        this.handler = handler;
    }

    public <T> T getClass(Class<T> reporterType) {
        return reporterType.cast(
                Proxy.newProxyInstance(reporterType.getClassLoader(), new Class<?>[] {reporterType}, handler));
    }
}
