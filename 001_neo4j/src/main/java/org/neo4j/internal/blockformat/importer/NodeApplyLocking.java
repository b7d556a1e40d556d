/*
 * Coordinates per-node locking while changes are applied, and lets callers skip the lock for
 * relationship types already known to be dense for that node. NodeApplyLocker keeps a bounded
 * LfuCache of per-node relationship type Bloom filters, fed by updateDenseTypeInformation. For
 * each node it hands out a DenseAwareLockChecker, which takes the NodeLocks lock on the first
 * non-dense type and releases it on close. EMPTY and EMPTY_CHECKER turn all of this into no-ops
 * for callers that need no locking.
 */
package org.neo4j.internal.blockformat.importer;

import java.util.function.IntPredicate;

import org.neo4j.internal.blockformat.RelationshipTypeBloomFilter;
import org.neo4j.internal.helpers.collection.LfuCache;

/**
 * Locks node ids while applying changes to them. Locking can be skipped for relationship types
 * which are already known to be dense for a node.
 */
public interface NodeApplyLocking {
	/**
	 * @param nodeId node id to make updates to and lock.
	 * @return a {@link LockChecker} bound to {@code nodeId} which locks the node id on the first relationship
	 * type that isn't known to be dense for it. Relationship types already known to be dense don't lock.
	 */
	LockChecker checker(long nodeId);

	/**
	 * Lock a specific node id, for exclusive access.
	 *
	 * @param nodeId the node id to lock.
	 */
	void lockNode(long nodeId);

	/**
	 * Unlock a specific node id.
	 * @param nodeId the node id to unlock.
	 */
	void unlockNode(long nodeId);

	/**
	 * Records which relationship types are dense for nodeId. Checkers created afterwards see it;
	 * existing checkers keep the filter they captured.
	 */
	void updateDenseTypeInformation(long nodeId, RelationshipTypeBloomFilter relationshipTypeBloomFilter);

	interface LockChecker extends AutoCloseable {
		/**
		 * Takes the node lock at most once per checker, on the first relationship type not seen as
		 * dense.
		 */
		void maybeLock(int relationshipType);

		/**
		 * True while this checker holds the node lock, that is, between a locking maybeLock and
		 * close.
		 */
		boolean wasLocked();

		@Override
		void close();
	}

	/**
	 * Keeps dense relationship type information for a bounded number of nodes in a {@link LfuCache},
	 * as one {@link RelationshipTypeBloomFilter} per node. Nodes without such information are treated
	 * as having no dense relationship types.
	 */
	class NodeApplyLocker implements NodeApplyLocking {
		/**
		 * Default upper bound on how many nodes keep dense type information at the same time.
		 */
		private static final int DEFAULT_NUM_TRACKED_DENSE = 100_000;

		private final LfuCache<Long, RelationshipTypeBloomFilter> denseNodeFilters;
		private final NodeLocks nodeLocks;

		NodeApplyLocker(long highNodeId) {
			this(highNodeId, DEFAULT_NUM_TRACKED_DENSE);
		}

		NodeApplyLocker(long highNodeId, int maxNumTrackedNodes) {
			// Capacity never drops below 10; for example, a requested 3 still leaves room for 10
			// nodes. NodeLocks is built from highNodeId.
			this.denseNodeFilters = new LfuCache<>("denseNodeFilters", Math.max(maxNumTrackedNodes, 10));
			this.nodeLocks = new NodeLocks(highNodeId);
		}

		/**
		 * The returned {@link DenseAwareLockChecker} is mutable and must only be used by a single thread.
		 */
		@Override
		public LockChecker checker(long nodeId) {
			// The filter is read once, here. A node never recorded, or no longer cached, yields
			// null, and then every type counts as not dense, so the first maybeLock locks. A true
			// mayHaveType answer counts as dense and skips the lock.
			var filter = denseNodeFilters.get(nodeId);
			return new DenseAwareLockChecker(nodeLocks, nodeId, relationshipType -> filter != null
					&& filter.mayHaveType(relationshipType));
		}

		@Override
		public void lockNode(long nodeId) {
			nodeLocks.lock(nodeId);
		}

		@Override
		public void unlockNode(long nodeId) {
			nodeLocks.unlock(nodeId);
		}

		@Override
		public void updateDenseTypeInformation(long nodeId, RelationshipTypeBloomFilter relationshipTypeBloomFilter) {
			denseNodeFilters.put(nodeId, relationshipTypeBloomFilter);
		}
	}

	class DenseAwareLockChecker implements NodeApplyLocking.LockChecker {
		private final NodeLocks nodeLocks;
		private final long nodeId;
		private final IntPredicate isDenseCheck;

		/**
		 * Last type checked and its answer, so a run of the same type calls the predicate only
		 * once.
		 */
		private int prevType = -1;
		private boolean prevIsDense;
		private boolean locked;

		protected DenseAwareLockChecker(NodeLocks nodeLocks, long nodeId, IntPredicate isDenseCheck) {
			this.nodeLocks = nodeLocks;
			this.nodeId = nodeId;
			this.isDenseCheck = isDenseCheck;
		}

		@Override
		public void maybeLock(int relationshipType) {
			// Once locked, further calls do nothing until close, so many non-dense types still
			// take the lock only once.
			if (!locked && !isDense(relationshipType)) {
				nodeLocks.lock(nodeId);
				locked = true;
			}
		}

		@Override
		public boolean wasLocked() {
			return locked;
		}

		@Override
		public void close() {
			// Unlocks only if this checker took the lock, then resets so a second close does not
			// unlock again.
			if (locked) {
				nodeLocks.unlock(nodeId);
				locked = false;
			}
		}

		private boolean isDense(int relationshipType) {
			if (relationshipType == prevType) {
				return prevIsDense;
			}
			prevType = relationshipType;
			return (prevIsDense = isDenseCheck.test(relationshipType));
		}
	}

	/**
	 * No-op locking: checkers never lock and dense type information is discarded.
	 */
	NodeApplyLocking EMPTY = new NodeApplyLocking() {
		@Override
		public NodeApplyLocking.LockChecker checker(long nodeId) {
			return EMPTY_CHECKER;
		}

		@Override
		public void updateDenseTypeInformation(long nodeId, RelationshipTypeBloomFilter relationshipTypeBloomFilter) {}

		@Override
		public void lockNode(long nodeId) {}

		@Override
		public void unlockNode(long nodeId) {}
	};

	/**
	 * Shared stateless checker that never locks, so close has nothing to release.
	 */
	LockChecker EMPTY_CHECKER = new NodeApplyLocking.LockChecker() {
		@Override
		public void maybeLock(int relationshipType) {}

		@Override
		public boolean wasLocked() {
			return false;
		}

		@Override
		public void close() {}
	};
}
