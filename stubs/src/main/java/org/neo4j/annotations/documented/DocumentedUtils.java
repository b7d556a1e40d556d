/*
 * Stand-in for the host kernel's helper that formats a reporter method's documented message with
 * the arguments of the call.
 */
package org.neo4j.annotations.documented;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class DocumentedUtils {
    private DocumentedUtils() {}

    public static String extractFormattedMessage(Method method, Object[] args) {
        Documented documented = method.getAnnotation(Documented.class);
        Object[] arguments = args == null ? new Object[0] : args;
        if (documented == null) {
            return method.getName() + Arrays.toString(arguments);
        }
        return String.format(documented.value(), arguments);
    }
}
