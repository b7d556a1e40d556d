/*
 * Stand-in for the host kernel's masking of user data in printed text; here nothing is masked.
 */
package org.neo4j.string;

import java.util.function.Supplier;

public enum Mask {
    NO;

    /** Something that prints itself through a mask. */
    public interface Maskable {
        String toString(Mask mask);
    }

    public String filter(String text) {
        return text;
    }

    public String lazyFilter(Supplier<String> text) {
        return filter(text.get());
    }

    public void append(StringBuilder builder, Iterable<? extends Maskable> items) {
        builder.append('[');
        String separator = "";
        for (Maskable item : items) {
            builder.append(separator).append(item.toString(this));
            separator = ", ";
        }
        builder.append(']');
    }
}
