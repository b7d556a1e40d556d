/*
 * Stand-in for the host kernel's security subject on whose behalf work is done.
 */
package org.neo4j.common;

public final class Subject {
    public static final Subject AUTH_DISABLED = new Subject("AUTH_DISABLED");

    private final String name;

    private Subject(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
