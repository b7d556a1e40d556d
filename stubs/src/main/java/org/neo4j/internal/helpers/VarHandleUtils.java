/*
 * Stand-in for the host kernel's var handle helpers.
 */
package org.neo4j.internal.helpers;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

public final class VarHandleUtils {
    private VarHandleUtils() {}

    public static VarHandle byteArrayViewVarHandle(Class<?> viewArrayClass, ByteOrder order) {
        return MethodHandles.byteArrayViewVarHandle(viewArrayClass, order);
    }

    public static VarHandle arrayElementVarHandle(Class<?> arrayClass) {
        return MethodHandles.arrayElementVarHandle(arrayClass);
    }

    /** Takes a value that a var handle operation returned and that the caller has no use for. */
    public static void consumeLong(long value) {}
}
