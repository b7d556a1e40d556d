/*
 * Stand-in for the host kernel's input id group: a named id space of the import input, in which
 * input ids are unique. The unnamed global group has id 0.
 */
package org.neo4j.batchimport.api.input;

public record Group(int id, String name) {
    public static final Group GLOBAL = new Group(0, null);

    @Override
    public String toString() {
        return name == null ? "global id space" : name;
    }
}
