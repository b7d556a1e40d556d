/*
 * Hands out relationship ids during an import, giving ids local to a node where it can and falling
 * back to a shared id sequence. Each worker calls createAllocator for one aligned node id range.
 * The first call maps the shared page file; each call takes one of numberOfWorkers cached
 * NodeRelationshipData slots and indexes the allocator by range so other allocators can reach it.
 * nextId tries the owner node, then the other node, then another range's open allocator or the
 * page-backed counters, and last the mapped id sequence. A read-write lock guards the index and
 * the free slots, and checkpoint snapshots the page file into alternating slots.
 */
package org.neo4j.internal.blockformat.importer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.eclipse.collections.api.factory.Lists;
import org.eclipse.collections.api.factory.Sets;
import org.eclipse.collections.api.list.MutableList;
import org.neo4j.batchimport.api.input.ResumableState;
import org.neo4j.batchimport.api.input.ResumableStateData;
import org.neo4j.collection.trackable.HeapTrackingArrayDeque;
import org.neo4j.collection.trackable.HeapTrackingCollections;
import org.neo4j.collection.trackable.HeapTrackingIntObjectHashMap;
import org.neo4j.internal.batchimport.cache.LongArray;
import org.neo4j.internal.batchimport.cache.NumberArrayFactory;
import org.neo4j.internal.blockformat.RelationshipId;
import org.neo4j.internal.id.IdSequence;
import org.neo4j.io.IOUtils;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.fs.StoreChannel;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PagedFile;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.util.Preconditions;

/**
 * Allocates relationship ids local to nodes, per {@link NodeIdRange node id range}, using a {@link LongArray} cache
 * for the range being worked on and a page-backed file for the rest. When no local id can be given, an id is
 * allocated out of the mapped id pool instead.
 */
class RelationshipIdAllocation implements Closeable, ResumableState
{
    /**
     * Snapshots hold a checkpoint copy of the pageBackedAllocations file, written to two alternating slots.
     */
    private static final String SNAPSHOT_FILE_SUFFIX = ".checkpoint.";
    /**
     * Slots are numbered 1 and 2; a recorded slot of 0 means no snapshot was taken yet, which
     * resumeFromCheckpoint handles by starting from an empty file.
     */
    private static final int NUM_SNAPSHOT_SLOTS = 2;

    /**
     * Defines how node ids are cut into ranges; rangeIx divides a node id by its numNodesPerRange
     * to get the key used throughout.
     */
    private final NodeIdRange nodeIdRange;
    /**
     * Last resort for ids when no local id can be encoded for either node.
     */
    private final IdSequence mappedIdAllocator;

    private final FileSystemAbstraction fileSystem;
    private final PageCache pageCache;
    private final int pagePayloadSize;
    private final Path directory;
    private final int numberOfWorkers;
    private final NumberArrayFactory numberArrayFactory;
    private final MemoryTracker memoryTracker;
    private final CursorContext cursorContext;

    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    /**
     * Open allocators keyed by range index, so a node outside the caller's range can still get a
     * local id from the allocator that owns its range.
     */
    private final HeapTrackingIntObjectHashMap<IdAllocatorImpl> indexedAllocators;
    /**
     * Cached slots not held by any allocator: filled once in ensureMapped, popped by
     * createAllocator and pushed back by release.
     */
    private final HeapTrackingArrayDeque<NodeRelationshipData> freeNodeData;
    /**
     * Client on slot 0, which has no long array supplier, used for nodes whose range has no open
     * allocator; it is shared, so callers synchronize on it.
     */
    private NodeRelationshipData.Client pageBackedAllocatorClient;

    private PagedFile pageBackedAllocations;
    /**
     * Index 0 is the page-backed slot and indexes 1 to numberOfWorkers are the cached slots; kept
     * so close can reach every slot, including those held by allocators.
     */
    private NodeRelationshipData[] allRelationshipData;

    /** the slot of {@link #SNAPSHOT_FILE_SUFFIX snapshot file} to use for the next snapshot */
    private int nextSnapshotSlot = 1;

    RelationshipIdAllocation( FileSystemAbstraction fileSystem, PageCache pageCache, int pagePayloadSize, Path directory,
            int numberOfWorkers, NodeIdRange nodeIdRange, NumberArrayFactory numberArrayFactory, IdSequence mappedIdAllocator,
            MemoryTracker memoryTracker, CursorContext cursorContext ) {
        this.nodeIdRange = nodeIdRange;
        this.mappedIdAllocator = mappedIdAllocator;

        this.fileSystem = fileSystem;
        this.pageCache = pageCache;
        this.pagePayloadSize = pagePayloadSize;
        this.directory = directory;
        this.numberOfWorkers = numberOfWorkers;
        this.numberArrayFactory = numberArrayFactory;
        this.memoryTracker = memoryTracker;
        this.cursorContext = cursorContext;
        this.indexedAllocators = HeapTrackingCollections.newIntObjectHashMap( memoryTracker );
        this.freeNodeData = HeapTrackingCollections.newArrayDeque( memoryTracker );
    }

    /**
     * Maps the page file on first use; pageBackedAllocations staying null means nothing was
     * allocated yet, which checkpoint and checkNotMappedYet rely on. It is called only under the
     * write lock, so the mapping happens once, and every slot shares the same paged file.
     */
    private void ensureMapped() throws IOException
    {
        if ( pageBackedAllocations == null )
        {
            pageBackedAllocations =
                    pageCache.map( new StoreFile( localIdsPath() ), NodeRelationshipData.class.getSimpleName(),
                    Sets.immutable.of( StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE ) );
            // One extra entry for the page-backed slot; with 4 workers this gives 5 entries, slot
            // 0 plus 4 cached slots.
            allRelationshipData = new NodeRelationshipData[numberOfWorkers + 1];
            allRelationshipData[0] = new NodeRelationshipData( pageBackedAllocations, pagePayloadSize, null );
            pageBackedAllocatorClient = allRelationshipData[0].newClient( cursorContext );
            Supplier<LongArray> longArraySupplier =
                    NodeRelationshipData.longArraySupplier( numberArrayFactory, nodeIdRange, memoryTracker );
            for ( int i = 1; i < allRelationshipData.length; i++ )
            {
                NodeRelationshipData relationshipData =
                        new NodeRelationshipData( pageBackedAllocations, pagePayloadSize, longArraySupplier );
                allRelationshipData[i] = relationshipData;
                freeNodeData.add( relationshipData );
            }
        }
    }

    /**
     * The range must be exactly the one nodeIdRange yields for its start: with 1000 nodes per
     * range, a range starting at 2500 maps to index 2, whose range starts at 2000, so the check
     * fails.
     */
    IdAllocator createAllocator( NodeIdRange.Range range, CursorContext cursorContext ) throws IOException
    {
        Preconditions.checkState( Objects.equals( range, nodeIdRange.range( rangeIx( range.fromInclusive() ) ) ),
                "Range provided (%s) is not valid as it does not align with this allocators NodeIdRange: %s", range, nodeIdRange );
        Lock lock = rwLock.writeLock();
        try
        {
            lock.lock();
            ensureMapped();
            // All slots are held by open allocators; a slot only comes back when its allocator is
            // closed.
            if ( freeNodeData.isEmpty() )
            {
                throw new IllegalStateException( "No free NodeRelationshipData - too many active workers are in progress: " + range );
            }
            NodeRelationshipData relationshipData = freeNodeData.pop();
            IdAllocatorImpl idAllocator = new IdAllocatorImpl( range, mappedIdAllocator, relationshipData, cursorContext );
            indexedAllocators.put( idAllocator.index(), idAllocator );
            return idAllocator;
        }
        finally
        {
            lock.unlock();
        }
    }

    interface IdAllocator extends AutoCloseable
    {
        long nextId( long startNodeId, int type, long endNodeId ) throws IOException;

        @Override
        void close() throws IOException;
    }

    /**
     * Allocator for one node range; its constructor loads the range into its slot with cacheRange
     * and opens a client on that cache, which serves local counters for nodes the range covers.
     */
    class IdAllocatorImpl implements IdAllocator
    {
        private final NodeIdRange.Range nodeRange;
        private final IdSequence mappedIdAllocator;
        private final NodeRelationshipData relationshipData;
        private final CursorContext cursorContext;
        private final NodeRelationshipData.Client idClient;

        private IdAllocatorImpl( NodeIdRange.Range nodeRange, IdSequence mappedIdAllocator, NodeRelationshipData relationshipData, CursorContext cursorContext )
                throws IOException
        {
            this.nodeRange = nodeRange;
            this.mappedIdAllocator = mappedIdAllocator;
            this.relationshipData = relationshipData;
            this.cursorContext = cursorContext;
            this.idClient = relationshipData.cacheRange( nodeRange ).newClient( cursorContext );
        }

        @Override
        public long nextId( long startNodeId, int type, long endNodeId ) throws IOException
        {
            // The node with the lower id is the owner of the relationship
            var ownerNodeId = Math.min( startNodeId, endNodeId );
            var otherNodeId = Math.max( startNodeId, endNodeId );
            // Direction as seen from the owner: for start 7 and end 3 the owner is 3 and is
            // incoming, so the other node is treated as outgoing.
            boolean ownerOutgoing = ownerNodeId == startNodeId;
            boolean ownerNodeInRange = nodeRange.covers( ownerNodeId );
            if ( ownerNodeInRange )
            {
                long nextId = nextLocalId( ownerNodeId, type, ownerOutgoing );
                // -1 means no local scheme fits this node, type and direction, or its local
                // counter reached the scheme's maximum.
                if ( nextId != -1L )
                {
                    return nextId;
                }
            }
            // Fall back to the other node if the owner node is out of range or has no local id left
            boolean otherNodeInRange = nodeRange.covers( otherNodeId );
            if ( otherNodeInRange )
            {
                long nextId = nextLocalId( otherNodeId, type, !ownerOutgoing );
                if ( nextId != -1 )
                {
                    return nextId;
                }
            }

            // Reached only when no in-range node yielded a local id; neither node being in range
            // is a caller error.
            if ( !ownerNodeInRange && !otherNodeInRange )
            {
                throw new IllegalArgumentException( "At least one of the nodes must be within the current range " + nodeRange +
                        ", startNodeId:" + startNodeId + ", endNodeId:" + endNodeId );
            }

            // This means that both nodes are the current range and local ids are completely used, use a mapped id
            if ( ownerNodeInRange && otherNodeInRange )
            {
                return mappedIdAllocator.nextId( cursorContext );
            }

            // One of the nodes is outside this range, so try to allocate a local id for that node elsewhere
            var missingNodeId = !ownerNodeInRange ? ownerNodeId : otherNodeId;
            long nextId = nextIdFromOtherAllocators( missingNodeId, type, missingNodeId == startNodeId );
            return nextId == -1L ? mappedIdAllocator.nextId( cursorContext ) : nextId;
        }

        @Override
        public void close() throws IOException
        {
            // Closes the client, then release puts the slot back into the free pool under the
            // write lock.
            IOUtils.closeAll( new AutoCloseable[] {idClient, () -> release( this )} );
        }

        private int index()
        {
            // The same formula keys indexedAllocators and the lookup in nextIdFromOtherAllocators,
            // so a node's range index finds the allocator that covers it.
            return rangeIx( nodeRange.fromInclusive() );
        }

        private long nextLocalId( long nodeId, int type, boolean outgoing )
        {
            // See which kind of local relationship id, if any, can be given for this node
            RelationshipId.LocalScheme scheme = RelationshipId.LocalScheme.get( nodeId, type, outgoing );
            if ( scheme == null )
            {
                return -1L;
            }

            return nextLocalIdForSchema( nodeId, type, scheme );
        }

        private long nextLocalIdForSchema( long nodeId, int type, RelationshipId.LocalScheme scheme )
        {
            // The counter is capped at the scheme's maxLocalId and yields -1 once exhausted;
            // otherwise the local number is encoded together with node id and type into the
            // relationship id.
            int nextId = idClient.getAndIncrementNextLocalRelationshipId( nodeId, type, scheme.maxLocalId() );
            return nextId == -1L ? -1L : scheme.encode( nodeId, type, nextId );
        }
    }

    /**
     * Gives a local id for a node outside the caller's range. It uses that range's open allocator
     * if there is one, else the page-backed counters. The read lock lets workers do this
     * concurrently while keeping create and release out, so the allocator found cannot be released
     * during the call.
     */
    private long nextIdFromOtherAllocators( long nodeId, int type, boolean outgoing ) throws IOException
    {
        RelationshipId.LocalScheme scheme = RelationshipId.LocalScheme.get( nodeId, type, outgoing );
        if ( scheme != null )
        {
            int rangeIx = rangeIx( nodeId );
            Lock lock = rwLock.readLock();
            try
            {
                lock.lock();
                IdAllocatorImpl idAllocator = indexedAllocators.get( rangeIx );
                if ( idAllocator != null )
                {
                    return idAllocator.nextLocalIdForSchema( nodeId, type, scheme );
                }

                // The read lock is shared by many workers, so access to the single page-backed
                // client is serialized here.
                synchronized ( pageBackedAllocatorClient )
                {
                    int nextId =
                            pageBackedAllocatorClient.getAndIncrementPageBackedLocalRelationshipId( NodeApplyLocking.EMPTY, nodeId, type, scheme.maxLocalId() );
                    return nextId == -1 ? -1L : scheme.encode( nodeId, type, nextId );
                }
            }
            finally
            {
                lock.unlock();
            }
        }
        return -1L;
    }

    /**
     * Closes the slot's cache, unindexes the allocator and returns the slot, all under the write
     * lock so a concurrent cross-range lookup never reaches an allocator whose cache is closed.
     */
    private void release( IdAllocatorImpl allocator ) throws IOException
    {
        int rangeIx = allocator.index();
        NodeRelationshipData relationshipData = allocator.relationshipData;
        Lock lock = rwLock.writeLock();
        try
        {
            lock.lock();
            relationshipData.closeCache();
            indexedAllocators.remove( rangeIx );
            freeNodeData.add( relationshipData );
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Gathers every client, allocator, slot, collection and the paged file into one closeAll call,
     * clearing the deque and map first so no stale entries stay reachable.
     */
    @Override
    public void close() throws IOException
    {
        Lock lock = rwLock.writeLock();
        try
        {
            lock.lock();
            MutableList<AutoCloseable> toClose = Lists.mutable.empty();
            toClose.add( pageBackedAllocatorClient );
            toClose.addAll( indexedAllocators.values() );
            // allRelationshipData is only created together with the mapping.
            if ( pageBackedAllocations != null )
            {
                toClose.addAll( Arrays.asList( allRelationshipData ) );
            }
            toClose.add( freeNodeData );
            toClose.add( indexedAllocators );
            toClose.add( pageBackedAllocations );
            freeNodeData.clear();
            indexedAllocators.clear();
            IOUtils.closeAll( toClose );
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Flushes the paged file so the on-disk file holds all counters, copies it into the next
     * snapshot slot, and forces the copy and the directory so it survives a crash. The slot goes
     * into the resumable state last, so the state never names an incomplete copy.
     */
    @Override
    public void checkpoint( ResumableStateData.ResumableStateDataBuilder resumableStateDataBuilder ) throws IOException
    {
        if ( pageBackedAllocations == null )
        {
            // RelationshipIdAllocation never mapped = no relationship ids were assigned yet
            return;
        }
        pageBackedAllocations.flushAndForce( FileFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR );

        // See comment about snapshot slots above.
        int slot = nextSnapshotSlot;
        Path snapshot = snapshotPath( slot );
        fileSystem.copyFile( localIdsPath(), snapshot );
        try ( StoreChannel channel = fileSystem.open( snapshot, Set.of( StandardOpenOption.WRITE ) ) )
        {
            channel.force( false );
        }
        fileSystem.tryForceDirectory( directory );

        resumableStateDataBuilder.setRelationshipIdCountersSnapshot( (byte) slot );
        // Alternates slots: 1 gives 2 and 2 gives 1, so a new snapshot never overwrites the one
        // the current resumable state may still refer to.
        nextSnapshotSlot = slot % NUM_SNAPSHOT_SLOTS + 1;
    }

    /**
     * Must run before any allocation. It restores the local id file from the recorded slot, or
     * deletes it when slot is 0, before ensureMapped maps it.
     */
    @Override
    public void resumeFromCheckpoint( ResumableStateData resumableStateData ) throws IOException
    {
        checkNotMappedYet();

        int slot = resumableStateData.relationshipIdCountersSnapshot();
        if ( slot < 0 || slot > NUM_SNAPSHOT_SLOTS )
        {
            throw new IOException( "Checkpoint refers to unknown relationship id counters snapshot " + slot );
        }

        if ( slot == 0 )
        {
            // no snapshot was taken yet, the per-worker allocations start from scratch
            fileSystem.deleteFile( localIdsPath() );
        }
        else
        {
            fileSystem.copyFile( snapshotPath( slot ), localIdsPath() );
            // Points the next checkpoint at the other slot so the restored snapshot stays intact;
            // restoring slot 2 makes the next one slot 1.
            nextSnapshotSlot = slot % NUM_SNAPSHOT_SLOTS + 1;
        }
    }

    /**
     * Discards the local id file and both snapshots so allocation starts over and the next
     * checkpoint writes slot 1.
     */
    @Override
    public void resumeFromStart() throws IOException
    {
        checkNotMappedYet();

        fileSystem.deleteFile( localIdsPath() );
        for ( int slot = 1; slot <= NUM_SNAPSHOT_SLOTS; slot++ )
        {
            fileSystem.deleteFile( snapshotPath( slot ) );
        }
        nextSnapshotSlot = 1;
    }

    private void checkNotMappedYet()
    {
        Preconditions.checkState( pageBackedAllocations == null, "resume must happen before any relationship id was allocated" );
    }

    private Path localIdsPath()
    {
        return directory.resolve( "nodeLocalRelationshipIds" );
    }

    private Path snapshotPath( int slot )
    {
        return directory.resolve( "nodeLocalRelationshipIds" + SNAPSHOT_FILE_SUFFIX + slot );
    }

    /**
     * Integer division, so node 2500 with 1000 nodes per range gives index 2; toIntExact throws if
     * the quotient does not fit an int.
     */
    private int rangeIx( long nodeId )
    {
        return Math.toIntExact( nodeId / nodeIdRange.numNodesPerRange() );
    }
}
