/*
 * Stand-in for the host kernel's progress monitor factory.
 */
package org.neo4j.internal.helpers.progress;

public abstract class ProgressMonitorFactory {}
