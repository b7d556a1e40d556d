/*
 * Stand-in for the host kernel's job scheduler, which runs background jobs.
 */
package org.neo4j.scheduler;

public interface JobScheduler {}
