/*
 * Stand-in for the host kernel's heap size estimates, for a 64-bit JVM with compressed references:
 * object sizes are summed from their fields and aligned to 8 bytes.
 */
package org.neo4j.memory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class HeapEstimator {
    /**
     * These sizes are fixed here, while the kernel's HeapEstimator reads the header, reference and
     * alignment sizes from the running JVM, so its results can differ, for example on a JVM
     * without compressed references.
     */
    public static final long OBJECT_HEADER_BYTES = 12;
    public static final long ARRAY_HEADER_BYTES = 16;
    public static final long OBJECT_REFERENCE_BYTES = 4;
    private static final long OBJECT_ALIGNMENT_BYTES = 8;

    private static final ClassValue<Long> SHALLOW_SIZES = new ClassValue<>() {
        @Override
        protected Long computeValue(Class<?> type) {
            long size = OBJECT_HEADER_BYTES;
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        size += primitiveSize(field.getType());
                    }
                }
            }
            return alignObjectSize(size);
        }
    };

    private HeapEstimator() {}

    private static long primitiveSize(Class<?> type) {
        if (type == long.class || type == double.class) {
            return 8;
        } else if (type == int.class || type == float.class) {
            return 4;
        } else if (type == short.class || type == char.class) {
            return 2;
        } else if (type == byte.class || type == boolean.class) {
            return 1;
        }
        return OBJECT_REFERENCE_BYTES;
    }

    public static long alignObjectSize(long size) {
        return (size + OBJECT_ALIGNMENT_BYTES - 1) / OBJECT_ALIGNMENT_BYTES * OBJECT_ALIGNMENT_BYTES;
    }

    public static long shallowSizeOfInstance(Class<?> type) {
        return SHALLOW_SIZES.get(type);
    }

    public static long sizeOfByteArray(int length) {
        return alignObjectSize(ARRAY_HEADER_BYTES + length);
    }

    /** An array of references of the given length, plus each element's own size. */
    public static long sizeOfObjectArray(long elementSize, int length) {
        return alignObjectSize(ARRAY_HEADER_BYTES + length * OBJECT_REFERENCE_BYTES) + length * elementSize;
    }

    /** The size of an array (with its strings, for a string array) or of a string. */
    public static long sizeOf(Object object) {
        if (object == null) {
            return 0;
        } else if (object instanceof String s) {
            return shallowSizeOfInstance(String.class) + sizeOfByteArray(s.length());
        } else if (object instanceof Object[] array) {
            long size = sizeOfObjectArray(0, array.length);
            for (Object element : array) {
                size += sizeOf(element);
            }
            return size;
        } else if (object.getClass().isArray()) {
            return alignObjectSize(
                    ARRAY_HEADER_BYTES + Array.getLength(object) * primitiveSize(object.getClass().getComponentType()));
        }
        return shallowSizeOfInstance(object.getClass());
    }
}
