/*
 * Applies version-aware changes to degree values and reads their visible totals. A degree is
 * either a FullDegree, a list of (transaction id, chunk id, delta) entries kept inline, or an
 * OffloadedDegree pointing at a chain of blocks in version storage. Each block header carries the
 * summed delta, the maximum transaction id and the pointer of the blocks beneath it. Increments
 * add entries and move them into version storage once they no longer fit inline. An offloaded
 * degree whose maximum transaction id is at or below the horizon collapses back into one compacted
 * inline entry. Reads sum only the entries visible to the cursor context, walking the chain until
 * a block's tail is visible.
 */
package org.neo4j.internal.blockformat.counts;

import static org.neo4j.internal.blockformat.counts.DegreeOffloadStorage.maxEntriesCount;
import static org.neo4j.internal.blockformat.counts.DegreeSerialization.entrySize;
import static org.neo4j.internal.blockformat.counts.DegreeValueOperations.UndoResult.EMPTY;
import static org.neo4j.internal.blockformat.counts.DegreeValueOperations.UndoResult.MODIFIED;
import static org.neo4j.internal.blockformat.counts.DegreeValueOperations.UndoResult.REBUILD;
import static org.neo4j.internal.blockformat.counts.DegreeValueOperations.UndoResult.UNCHANGED;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.neo4j.internal.blockformat.counts.BlockDegree.FullDegree;
import org.neo4j.internal.blockformat.counts.BlockDegree.OffloadedDegree;
import org.neo4j.internal.blockformat.counts.DegreeOffloadStorage.BlockHeader;
import org.neo4j.internal.blockformat.counts.DegreeOffloadStorage.OffloadedBlock;
import org.neo4j.internal.blockformat.counts.DegreeOffloadStorage.OffloadedBlockSum;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.VersionStorageAccessor;

class DegreeValueOperations {
    static BlockDegree compactBlockDegree(BlockDegree current, long horizon) {
        return switch (current) {
            case FullDegree fullDegree -> fullDegree.compact(horizon);
            case OffloadedDegree offloadedDegree -> {
                // When every offloaded transaction is at or below the horizon, the chain becomes
                // one compacted entry with chunk id 0 holding the total. For example, max tx 90,
                // sum 12 and horizon 100 give single(90, 0, 12, compacted).
                if (offloadedDegree.maximumTxIdAtOffload() <= horizon) {
                    yield FullDegree.single(
                            offloadedDegree.maximumTxIdAtOffload(), 0, offloadedDegree.totalSum(), true);
                }
                yield offloadedDegree;
            }
        };
    }

    /**
     * Returns null when no entry sits at or after the target. A compacted entry has the delta
     * folded in, so the delta is subtracted (compacted 7, undo 3 gives 4). A plain entry is
     * removed outright.
     */
    private static FullDegree undo(FullDegree fullDegree, long targetTxId, long chunkId, long delta) {
        int index = findCeilingIndex(fullDegree, targetTxId, chunkId);
        if (index < 0) {
            return null;
        }
        if (fullDegree.compactedAt(index)) {
            return fullDegree.withDeltaAt(index, fullDegree.deltaAt(index) - delta);
        } else {
            return fullDegree.without(index);
        }
    }

    private static int findCeilingIndex(FullDegree deltas, long targetTxId, long chunkId) {
        int index = deltas.indexOf(targetTxId);
        if (index >= 0) {
            // May find a more recent delta with the same tx id, but more recent chunk but must not find an older one
            return deltas.chunkIdAt(index) >= chunkId ? index : -1;
        }
        // The code treats a negative indexOf result as -(insertion point) - 1, so -3 yields
        // ceiling 2. A ceiling past the end means every entry is older than the target.
        int ceiling = -index - 1;
        return ceiling < deltas.size() ? ceiling : -1;
    }

    enum UndoResult {
        MODIFIED,
        UNCHANGED,
        EMPTY,
        REBUILD
    }

    /**
     * Decodes the value, undoes the delta and writes the result back into the same value.
     * UNCHANGED leaves the buffer untouched. An offloaded value is not edited here, so REBUILD
     * tells the caller.
     */
    static UndoResult undoVersionedDelta(TreeDegreeValue value, long transactionId, long chunkId, long delta) {
        BlockDegree deltaMap = DegreeSerialization.deserialize(value);

        return switch (deltaMap) {
            case FullDegree fullDeltas -> {
                FullDegree undone = undo(fullDeltas, transactionId, chunkId, delta);
                if (undone != null) {
                    DegreeSerialization.serialize(undone, value);
                    yield undone.isEmpty() ? EMPTY : MODIFIED;
                } else {
                    yield UNCHANGED;
                }
            }
            case OffloadedDegree ignored -> REBUILD;
        };
    }

    static void incrementAsSingleDelta(
            TreeDegreeValue existingDeltas, long transactionId, long chunkId, long delta) {
        // Folds the existing total and the new delta into one compacted entry, discarding
        // per-transaction history. For example, total 10 and delta 2 give a single entry of 12.
        long total = DegreeSerialization.deserialize(existingDeltas).totalSum();
        DegreeSerialization.serialize(
                FullDegree.single(transactionId, chunkId, delta + total, true), existingDeltas);
    }

    static BlockDegree rollbackVersionedDelta(
            BlockDegree current,
            long transactionId,
            long chunkId,
            long horizon,
            long delta,
            VersionStorageAccessor versionStorageAccessor) {
        return switch (current) {
            case FullDegree deltas -> {
                // Full: find the exact entry with this txId and remove it entirely
                int index = deltas.indexOf(transactionId);
                // A full degree drops the entry with this exact transaction id whatever its chunk
                // id, and returns the same instance if there is none. An offloaded degree instead
                // appends the negated delta.
                yield index < 0 ? deltas : deltas.without(index);
            }
            case OffloadedDegree offloaded -> incrementVersionedDeltaInOffloaded(
                    offloaded, transactionId, chunkId, horizon, -delta, versionStorageAccessor);
        };
    }

    /**
     * @param degree a degree increment map
     * @return True if the degree is known to be empty (i.e. is resolved to zero), false if the value cannot be
     * known without loading external data.
     */
    static boolean isEmpty(BlockDegree degree) {
        return degree instanceof FullDegree fullDegree && fullDegree.isEmpty();
    }

    static BlockDegree incrementVersionedDelta(
            BlockDegree current,
            long transactionId,
            long chunkId,
            long horizon,
            long delta,
            VersionStorageAccessor versionStorageAccessor) {
        // A null current degree is treated as an empty full degree, so the first increment creates
        // one entry.
        return switch (current == null ? FullDegree.EMPTY : current) {
            case FullDegree fullDegree -> convertToOffloadedIfNeeded(
                    fullDegree.with(transactionId, chunkId, delta, horizon), versionStorageAccessor);
            case OffloadedDegree offloadedDegree -> incrementVersionedDeltaInOffloaded(
                    offloadedDegree, transactionId, chunkId, horizon, delta, versionStorageAccessor);
        };
    }

    private static FullDegree offloadedSquashedWith(
            long offloadedTxId, long offloadedSum, long transactionId, long chunkId, long delta) {
        // The offloaded total becomes one compacted entry with chunk id 0, at the chain's maximum
        // transaction id.
        FullDegree squashed = FullDegree.single(offloadedTxId, 0, offloadedSum, true);
        return squashed.with(transactionId, chunkId, delta);
    }

    private static BlockDegree incrementVersionedDeltaInOffloaded(
            OffloadedDegree offloaded,
            long transactionId,
            long chunkId,
            long horizon,
            long delta,
            VersionStorageAccessor versionStorageAccessor) {
        // The whole chain is at or below the horizon, so it collapses inline without reading
        // version storage.
        if (offloaded.maximumTxIdAtOffload() <= horizon) {
            return offloadedSquashedWith(
                    offloaded.maximumTxIdAtOffload(), offloaded.totalSum(), transactionId, chunkId, delta);
        }
        // Only the head block is read. Its entries, plus the new one, are written again on top of
        // the head's tail header, so the blocks under the head are reused.
        OffloadedBlock headBlock = DegreeOffloadStorage.readBlock(
                versionStorageAccessor, offloaded.offloadPointer(), maxEntriesCount(versionStorageAccessor));
        FullDegree headEntries = headBlock.entries().with(transactionId, chunkId, delta);
        try {
            // The new head block is offloaded on top of the old tail; its latest transaction id is the
            // visibility boundary.
            long visibilityBoundary = headEntries.lastTxId();
            return offloadToVersionStorage(headEntries, visibilityBoundary, versionStorageAccessor, headBlock.header());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static BlockDegree convertToOffloadedIfNeeded(
            FullDegree fullDegree, VersionStorageAccessor versionStorageAccessor) {
        if (DegreeSerialization.fitsInTree(fullDegree)) {
            return fullDegree;
        }
        try {
            // An empty tail header starts a fresh chain with zero totals.
            return offloadToVersionStorage(
                    fullDegree, fullDegree.lastTxId(), versionStorageAccessor, DegreeOffloadStorage.BlockHeader.EMPTY);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static OffloadedDegree offloadToVersionStorage(
            FullDegree deltas,
            long visibilityBoundary,
            VersionStorageAccessor accessor,
            BlockHeader tail)
            throws IOException {
        int maxBlockSize = accessor.maxAreaSize();
        int size = deltas.size();
        // Running totals start from the tail header, so the returned degree covers the tail plus
        // the new entries.
        long headPointer = tail.nextPointer();
        long totalSum = tail.tailSum();
        long totalMaxTxId = tail.tailMaxTxId();

        int to;
        // Partition the deltas into blocks that fit in a version storage area and flush them one by one,
        // each new block pointing at the previously flushed one as its tail.
        for (int from = 0; from < size; from = to) {
            int blockSize = 26; // block header
            // Entries are packed greedily until the next one would exceed the area size. Because
            // of `to > from`, each block takes at least one entry, so the loop always advances.
            // With max 100, a 26-byte header and 30-byte entries, a block holds two, since 26 + 30
            // + 30 = 86 and a third would make 116.
            for (to = from; to < size; to++) {
                int entrySize = entrySize(deltas.chunkIdAt(to), deltas.deltaAt(to));
                if (blockSize + entrySize > maxBlockSize && to > from) {
                    break;
                }
                blockSize += entrySize;
                totalSum += deltas.deltaAt(to);
                totalMaxTxId = Long.max(totalMaxTxId, deltas.txIdAt(to));
            }
            // Each block is flushed with the previous tail header. The header built after it from
            // the running totals becomes the tail for the next block, so the last block flushed is
            // the head of the chain.
            headPointer =
                    DegreeOffloadStorage.flushBlock(accessor, visibilityBoundary, tail, deltas, from, to - from,
                            blockSize);
            tail = new BlockHeader(totalSum, totalMaxTxId, headPointer);
        }

        // When deltas is empty the loop never runs, and the tail's pointer and totals are returned
        // unchanged.
        return new OffloadedDegree(totalSum, totalMaxTxId, headPointer);
    }

    static long calculateDegree(
            TreeDegreeValue value, CursorContext cursorContext, VersionStorageAccessor versionStorageAccessor) {
        return calculateDegree(DegreeSerialization.deserialize(value), cursorContext, versionStorageAccessor);
    }

    static long calculateDegree(
            BlockDegree blockDegree, CursorContext cursorContext, VersionStorageAccessor versionStorageAccessor) {
        return switch (blockDegree) {
            case FullDegree fullDegree -> calculateDegreeFromDeltas(fullDegree, cursorContext);
            case OffloadedDegree offloadedDegree -> calculateDegreeOffloaded(
                    offloadedDegree, cursorContext, versionStorageAccessor);
        };
    }

    static int deltaCount(BlockDegree blockDegree) {
        return switch (blockDegree) {
            case FullDegree fullDegree -> fullDegree.size();
            // An offloaded degree counts as one, since its entries are not held inline.
            case OffloadedDegree ignored -> 1;
        };
    }

    private static long calculateDegreeFromDeltas(FullDegree deltas, CursorContext cursorContext) {
        long sum = 0;
        for (int i = 0; i < deltas.size(); i++) {
            // Only visible entries count. For example, entries (tx 5, +2) and (tx 8, +3) with tx 8
            // not visible sum to 2.
            if (!cursorContext.isNotVisibleVersion(deltas.txIdAt(i))) {
                sum += deltas.deltaAt(i);
            }
        }
        return sum;
    }

    private static long calculateDegreeOffloaded(
            OffloadedDegree offloaded, CursorContext cursorContext, VersionStorageAccessor accessor) {
        try {
            long highestGapFree = cursorContext.getVersionContext().highestGapFree();
            int maxCount = DegreeOffloadStorage.maxEntriesCount(accessor);

            // Walk through the blocks until one with a visible tail is found
            long sum = 0;
            BlockHeader header;
            // A pointer of 0 ends the chain. If no visible tail is found, the result is the sum of
            // every block read.
            for (long nextPointer = offloaded.offloadPointer(); nextPointer != 0; nextPointer = header.nextPointer()) {
                OffloadedBlockSum result =
                        DegreeOffloadStorage.readBlockSum(accessor, nextPointer, cursorContext, maxCount);
                sum += result.sum();
                header = result.header();
                // If the tail is visible, add its sum and stop searching
                if (header.tailMaxTxId() <= highestGapFree) {
                    sum += header.tailSum();
                    return sum;
                }
            }
            return sum;

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
