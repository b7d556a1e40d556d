/*
 * Stand-in for the host kernel's iterator that holds resources until closed.
 */
package org.neo4j.graphdb;

import java.util.Iterator;

public interface ResourceIterator<T> extends Iterator<T>, Resource {}
