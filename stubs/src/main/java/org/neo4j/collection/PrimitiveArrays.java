/*
 * Stand-in for the host kernel's helpers on sorted int arrays: drop duplicates, union and
 * difference, each giving a sorted array.
 */
package org.neo4j.collection;

import java.util.Arrays;

public final class PrimitiveArrays {
    private PrimitiveArrays() {}

    /** The sorted values without repeats; the input must be sorted. */
    public static int[] deduplicate(int[] sorted) {
        if (sorted.length < 2) {
            return sorted;
        }
        int n = 1;
        for (int i = 1; i < sorted.length; i++) {
            if (sorted[i] != sorted[n - 1]) {
                sorted[n++] = sorted[i];
            }
        }
        return n == sorted.length ? sorted : Arrays.copyOf(sorted, n);
    }

    /** The sorted values found in either sorted input. */
    public static int[] union(int[] lhs, int[] rhs) {
        int[] result = new int[lhs.length + rhs.length];
        int i = 0;
        int j = 0;
        int n = 0;
        while (i < lhs.length || j < rhs.length) {
            int next;
            if (j == rhs.length || (i < lhs.length && lhs[i] < rhs[j])) {
                next = lhs[i++];
            } else if (i == lhs.length || rhs[j] < lhs[i]) {
                next = rhs[j++];
            } else {
                next = lhs[i++];
                j++;
            }
            if (n == 0 || result[n - 1] != next) {
                result[n++] = next;
            }
        }
        return Arrays.copyOf(result, n);
    }

    /** The values of the sorted lhs that are not in the sorted rhs; a null lhs gives null, a null rhs lhs. */
    public static int[] subtract(int[] lhs, int[] rhs) {
        if (lhs == null || rhs == null) {
            return lhs;
        }
        int[] result = new int[lhs.length];
        int j = 0;
        int n = 0;
        for (int value : lhs) {
            while (j < rhs.length && rhs[j] < value) {
                j++;
            }
            if (j == rhs.length || rhs[j] != value) {
                result[n++] = value;
            }
        }
        return Arrays.copyOf(result, n);
    }
}
