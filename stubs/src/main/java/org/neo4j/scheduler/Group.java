/*
 * Stand-in for the host kernel's job groups: the kind of work a scheduled job does, which names
 * its thread.
 */
package org.neo4j.scheduler;

public enum Group {
    DEGREE_WRITER("DegreeWriter"),
    STORAGE_MAINTENANCE("StorageMaintenance"),
    DATA_COLLECTOR("DataCollector");

    private final String threadName;

    Group(String threadName) {
        this.threadName = threadName;
    }

    public String threadName() {
        return threadName;
    }
}
