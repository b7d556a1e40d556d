/*
 * Stand-in for the host kernel's prefetching iterator that holds resources until closed.
 */
package org.neo4j.internal.helpers.collection;

import org.neo4j.graphdb.ResourceIterator;

public abstract class PrefetchingResourceIterator<T> extends PrefetchingIterator<T> implements ResourceIterator<T> {}
