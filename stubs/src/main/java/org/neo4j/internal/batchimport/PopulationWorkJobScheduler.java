/*
 * Stand-in for the host kernel's scheduler of index population work during an import: the job
 * scheduler and the layout of the database whose indexes are populated.
 */
package org.neo4j.internal.batchimport;

import org.neo4j.io.layout.DatabaseLayout;
import org.neo4j.scheduler.JobScheduler;

public record PopulationWorkJobScheduler(JobScheduler jobScheduler, DatabaseLayout databaseLayout) {}
