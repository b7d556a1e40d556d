/*
 * Stand-in for the host import tool's id groups of an input, created by name as headers name them;
 * the unnamed global group is always there with id 0.
 */
package org.neo4j.internal.batchimport.input;

import java.util.ArrayList;
import java.util.List;

import org.neo4j.batchimport.api.input.Group;
import org.neo4j.batchimport.api.input.ReadableGroups;

public class Groups implements ReadableGroups {
    private final List<Group> groups = new ArrayList<>(List.of(Group.GLOBAL));

    /** The group of the given name, the global group for null. */
    public synchronized Group getOrCreate(String name) {
        for (Group group : groups) {
            if (java.util.Objects.equals(group.name(), name)) {
                return group;
            }
        }
        Group group = new Group(groups.size(), name);
        groups.add(group);
        return group;
    }

    @Override
    public synchronized Group get(int id) {
        return groups.get(id);
    }

    @Override
    public synchronized int size() {
        return groups.size();
    }
}
