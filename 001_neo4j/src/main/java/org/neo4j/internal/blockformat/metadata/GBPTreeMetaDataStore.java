/*
 * Keeps a database's identifying metadata in a small GBPTree whose keys are single signed bytes
 * and whose values are raw byte arrays. The constructor opens or creates the tree, then initialize
 * either loads the store id, external id and optional database id into volatile fields, or runs
 * the creation hook and writes fresh ids. Getters for those ids answer from the cached fields,
 * while the unit-size, segment-size and custom-field accessors go to the tree on every call.
 * Writes of the ids and the database id end in a checkpoint, and close checkpoints only a
 * standalone writable store.
 */
package org.neo4j.internal.blockformat.metadata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.OpenOption;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.function.Supplier;

import org.eclipse.collections.api.set.ImmutableSet;
import org.eclipse.collections.impl.factory.Sets;
import org.neo4j.annotations.documented.ReporterFactory;
import org.neo4j.common.DependencyResolver;
import org.neo4j.index.internal.gbptree.GBPTree;
import org.neo4j.index.internal.gbptree.Layout;
import org.neo4j.index.internal.gbptree.MultiRootGBPTree;
import org.neo4j.index.internal.gbptree.RecoveryCleanupWorkCollector;
import org.neo4j.index.internal.gbptree.Writer;
import org.neo4j.internal.blockformat.BlockByteBuffer;
import org.neo4j.internal.helpers.progress.ProgressMonitorFactory;
import org.neo4j.io.async.AsyncBlockAccessor;
import org.neo4j.io.fs.FileSystemAbstraction;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCacheOpenOptions;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.io.pagecache.tracing.DatabaseFlushEvent;
import org.neo4j.io.pagecache.tracing.FileFlushEvent;
import org.neo4j.io.pagecache.tracing.PageCacheTracer;
import org.neo4j.kernel.impl.index.schema.ConsistencyCheckable;
import org.neo4j.storageengine.CheckpointableStore;
import org.neo4j.storageengine.StoreIds;
import org.neo4j.storageengine.api.ExternalStoreId;
import org.neo4j.storageengine.api.MetadataProvider;
import org.neo4j.storageengine.api.StoreId;
import org.neo4j.storageengine.api.StoreIdSerialization;

/**
 * Simple generic implementation of a meta-data store using {@link GBPTree}.
 *
 * Keys in this store are one byte, values are any byte array.
 */
public class GBPTreeMetaDataStore implements MetadataProvider, ConsistencyCheckable, CheckpointableStore {
    /**
     * No-op hook for callers that need nothing written between tree creation and the first store
     * id write.
     */
    public static final OnCreationHook EMPTY_CREATION_HOOK = metaDataStore -> {};
    /**
     * Stripped from the caller's options by buildOptions before the tree is opened, so this store
     * never opens its file multi-versioned.
     */
    private static final ImmutableSet<OpenOption> FORBIDDEN_OPTIONS = Sets.immutable.of( PageCacheOpenOptions.MULTI_VERSIONED );

    /**
     * Core keys.
     * Keys up to and including {@link #RESERVED_IDS_MAX} are reserved. Custom keys written using
     * {@link #writeCustomField(byte, byte[])} must be greater than this max value.
     */
    private static final byte ID_STORE_ID = 0;
    /**
     * Ids 0 to 7 are used and 8 to 20 stay free; the custom-field methods reject every key up to
     * 20.
     */
    private static final byte ID_EXTERNAL_STORE_UUID = 1;
    private static final byte ID_DATABASE_ID = 2;
    private static final byte ID_X1_NODE_RECORD_UNIT_SIZE = 3;
    private static final byte ID_X1_RELATIONSHIP_RECORD_UNIT_SIZE = 4;
    private static final byte ID_XD_NODE_RECORD_UNIT_SIZE = 5;
    private static final byte ID_XD_RELATIONSHIP_RECORD_UNIT_SIZE = 6;
    private static final byte ID_STORE_SEGMENT_SIZE = 7;

    /**
     * Keys compare as signed bytes, so custom keys can only be 21 to 127; any negative byte is
     * also rejected because it is below this bound.
     */
    private static final byte RESERVED_IDS_MAX = 20;

    private final GBPTree<MDKey,MDValue> tree;
    private final MDLayout layout;
    private final StoreFile storeFile;
    private final boolean readOnly;
    private final CursorContextFactory contextFactory;
    private final PageCacheTracer pageCacheTracer;
    private final boolean standalone;
    /**
     * Taken from the open options and used for both the store id and the UUID encodings, so a file
     * must be reopened with the same BIG_ENDIAN choice to decode its ids correctly.
     */
    private final ByteOrder byteOrder;
    /**
     * Final and set only after initialize returns, so it is still false while the creation hook
     * runs; writeCustomField uses it to skip checkpointing during construction.
     */
    private final boolean initialized;

    /**
     * Volatile so values cached by initialize, regenerateMetadata or setDatabaseIdUuid are visible
     * to reader threads without locking.
     */
    private volatile ExternalStoreId externalStoreId;
    private volatile UUID databaseId;
    private volatile StoreId storeId;

    public GBPTreeMetaDataStore( String databaseName, PageCache pageCache, FileSystemAbstraction fileSystem, StoreFile storeFile,
            boolean readOnly, CursorContextFactory contextFactory, PageCacheTracer pageCacheTracer, ImmutableSet<OpenOption> openOptions, boolean standalone,
            DependencyResolver databaseDependencies, Supplier<StoreIds> storeIdGenerationOnCreation, OnCreationHook onCreation,
            MultiRootGBPTree.Monitor treeMonitor )
    {
        this.storeFile = storeFile;
        this.readOnly = readOnly;
        this.contextFactory = contextFactory;
        this.pageCacheTracer = pageCacheTracer;
        this.standalone = standalone;
        // Little endian unless the BIG_ENDIAN option is present.
        this.byteOrder = openOptions.contains( PageCacheOpenOptions.BIG_ENDIAN ) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        this.layout = new MDLayout();
        this.tree = new GBPTree<>( pageCache, fileSystem, storeFile, layout, treeMonitor, GBPTree.NO_HEADER_READER,
                RecoveryCleanupWorkCollector.immediate(), readOnly, buildOptions( openOptions ),
                databaseName, "Meta-data store", contextFactory, pageCacheTracer, databaseDependencies );
        // Any failure while reading or creating the metadata closes the tree before the original
        // error is rethrown, so a failed constructor leaves no open tree behind.
        try ( var cursorContext = contextFactory.create( "Open meta data store" ) )
        {
            initialize( cursorContext, storeIdGenerationOnCreation, onCreation );
            this.initialized = true;
        }
        catch ( Throwable t )
        {
            try
            {
                tree.close();
            }
            catch ( Throwable e )
            {
                // The close failure is attached to the first error instead of replacing it.
                t.addSuppressed( e );
            }
            throw t;
        }
    }

    private void initialize( CursorContext cursorContext, Supplier<StoreIds> storeIdGenerationOnCreation, OnCreationHook onCreation )
    {
        try
        {
            // A present store id entry marks an existing tree; a missing one means the tree is new
            // or was never given its ids.
            if ( isInitialized( cursorContext ) )
            {
                // The tree is already created
                storeId = StoreIdSerialization.deserializeWithFixedSize(
                        ByteBuffer.wrap( readValue( ID_STORE_ID, cursorContext ).orElseThrow().data ).order( byteOrder ) );
                // Store id and external id must both exist in an initialized tree; if either is
                // missing, orElseThrow stops construction with NoSuchElementException.
                externalStoreId = new ExternalStoreId( asUuid( readValue( ID_EXTERNAL_STORE_UUID, cursorContext ).orElseThrow() ) );
                // The database id is optional and stays null until setDatabaseIdUuid stores one.
                var databaseUuidValue = readValue( ID_DATABASE_ID, cursorContext ).orElse( null );
                databaseId = databaseUuidValue != null ? asUuid( databaseUuidValue ) : null;
            }
            else
            {
                // The tree was just created
                onCreation.onCreation( this );
                var storeIds = storeIdGenerationOnCreation.get();
                regenerateMetadata( storeIds.storeId(), storeIds.externalStoreId().id(), cursorContext );
            }
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    private static ImmutableSet<OpenOption> buildOptions( ImmutableSet<OpenOption> openOptions )
    {
        // Returns a new set; the caller's set is left as it was.
        return openOptions.newWithoutAll( FORBIDDEN_OPTIONS );
    }

    @Override
    public void regenerateMetadata( StoreId storeId, UUID externalStoreUUID, CursorContext cursorContext )
    {
        // The cached fields are updated before the write so storeIdAsValue and uuidAsValue encode
        // the new values.
        this.storeId = storeId;
        this.externalStoreId = new ExternalStoreId( externalStoreUUID );

        try ( var writer = tree.writer( cursorContext ) )
        {
            writeValue( writer, ID_STORE_ID, storeIdAsValue() );
            writeValue( writer, ID_EXTERNAL_STORE_UUID, uuidAsValue( externalStoreId.id()) );
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        // Checkpoints right away so the new ids reach disk even when no outer checkpoint follows.
        checkpoint( DatabaseFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext );
    }

    /**
     * Writes a custom key and value into {@link GBPTreeMetaDataStore}, checkpointing if the store is initialized.
     *
     * @param key key to write.
     * @param value value to write.
     */
    public void writeCustomField( byte key, byte[] value )
    {
        // Example: key 21 is accepted, while 20, 0 or -3 throw, since all are at most
        // RESERVED_IDS_MAX.
        if ( key <= RESERVED_IDS_MAX )
        {
            throw new IllegalArgumentException( "Custom key " + key + " needs to be greater than " + RESERVED_IDS_MAX);
        }

        try ( var cursorContext = contextFactory.create( "Write custom field" ) )
        {
            try ( var writer = tree.writer( cursorContext ) )
            {
                // The byte array is stored as given; an empty array would later fail in
                // MDLayout.readValue, which refuses values shorter than one byte.
                writeValue( writer, key, layout.newValue( value ) );
            }

            // Outside construction, every custom field write is made durable at once; during the
            // creation hook the later regenerateMetadata checkpoint covers it.
            if ( initialized )
            {
                checkpoint( pageCacheTracer, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext );
            }
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Returns empty when the key was never written and rejects reserved keys the same way as
     * writeCustomField.
     */
    public Optional<byte[]> getCustomField( byte key )
    {
        if ( key <= RESERVED_IDS_MAX )
        {
            throw new IllegalArgumentException( "Custom key " + key + " needs to be greater than " + RESERVED_IDS_MAX);
        }

        try ( var cursorContext = contextFactory.create( "Read custom field" ) )
        {
            return readValue( key, cursorContext ).map( v -> v.data );
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Rewrites both ids from the cached fields in one writer, adding the database id only when one
     * has been set, and leaves checkpointing to the caller.
     */
    private void writeCoreFields( CursorContext cursorContext )
    {
        try ( var writer = tree.writer( cursorContext ) )
        {
            writeValue( writer, ID_STORE_ID, storeIdAsValue() );
            writeValue( writer, ID_EXTERNAL_STORE_UUID, uuidAsValue( externalStoreId.id() ) );
            if ( databaseId != null )
            {
                writeValue( writer, ID_DATABASE_ID, uuidAsValue( databaseId ) );
            }
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    private MDValue storeIdAsValue() throws IOException
    {
        // The store id is serialized into a fixed 64-byte buffer, and the whole backing array is
        // stored, so this value is always 64 bytes long.
        var storeIdBuffer = ByteBuffer
                .wrap( new byte[64] ).order( byteOrder );
        StoreIdSerialization.serializeWithFixedSize( storeId, storeIdBuffer );
        storeIdBuffer.flip();
        return layout.newValue( storeIdBuffer.array() );
    }

    private MDValue uuidAsValue( UUID uuid )
    {
        // Sixteen bytes: the most significant long first, then the least significant, in the
        // store's byte order.
        var buffer = ByteBuffer.wrap( new byte[Long.BYTES * 2] ).order( byteOrder );
        buffer.putLong( uuid.getMostSignificantBits() ).putLong( uuid.getLeastSignificantBits() );
        return layout.newValue( buffer.array() );
    }

    private UUID asUuid( MDValue value )
    {
        // Reads the two longs back in the order uuidAsValue wrote them.
        var buffer = ByteBuffer.wrap( value.data ).order( byteOrder );
        return new UUID( buffer.getLong(), buffer.getLong() );
    }

    private void writeValue( Writer<MDKey,MDValue> writer, byte id, MDValue value )
    {
        var key = layout.newKey().set( id );
        writer.put( key, value );
    }

    /**
     * Opens its own cursor context and writer, so each call is a separate tree write that does not
     * checkpoint.
     */
    private void writeValue( byte id, MDValue value ) throws IOException
    {
        try ( var cursorContext = contextFactory.create( "Write value" );
                var writer = tree.writer( cursorContext ) )
        {
            writeValue( writer, id, value );
        }
    }

    private void writeValueUnchecked( byte id, MDValue value )
    {
        try
        {
            writeValue( id, value );
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    private Optional<MDValue> readValueUnchecked( byte id )
    {
        try
        {
            return readValue( id );
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    private Optional<MDValue> readValue( byte id ) throws IOException
    {
        try ( var cursorContext = contextFactory.create( "Read value" ) )
        {
            return readValue( id, cursorContext );
        }
    }

    /**
     * Seeking from the key to the same key yields at most the single entry for that id, so one
     * next call is enough.
     */
    private Optional<MDValue> readValue( byte id, CursorContext cursorContext ) throws IOException
    {
        var key = layout.newKey().set( id );
        try ( var seek = tree.seek( key, key, cursorContext ) )
        {
            return seek.next() ? Optional.of(seek.value()) : Optional.empty();
        }
    }

    private boolean isInitialized( CursorContext cursorContext ) throws IOException
    {
        // Builds the key directly instead of through the layout; both give a plain MDKey.
        var key = new MDKey().set( ID_STORE_ID );
        try ( var seek = tree.seek( key, key, cursorContext ) )
        {
            return seek.next();
        }
    }

    @Override
    public StoreId getStoreId()
    {
        return storeId;
    }

    @Override
    public ExternalStoreId getExternalStoreId()
    {
        return externalStoreId;
    }

    public void setDatabaseIdUuid( UUID uuid, CursorContext cursorContext )
    {
        this.databaseId = uuid;
        try ( var writer = tree.writer( cursorContext ) )
        {
            writeValue( writer, ID_DATABASE_ID, uuidAsValue( databaseId ) );
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
        checkpoint( DatabaseFlushEvent.NULL, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext );
    }

    /**
     * Answers from the in-memory field, so the context is not used and the tree is not read.
     */
    public Optional<UUID> getDatabaseIdUuid( CursorContext cursorTracer )
    {
        return Optional.ofNullable( databaseId );
    }

    @Override
    public void checkpoint( FileFlushEvent.FileFlushEventProvider flushEvent, AsyncBlockAccessor asyncBlockAccessor, CursorContext cursorContext )
    {
        // The tree checkpoint runs inside a file flush event, and try-with-resources closes that
        // event even when the checkpoint fails.
        try ( var fileFlushEvent = flushEvent.beginFileFlush() )
        {
            tree.checkpoint( fileFlushEvent, asyncBlockAccessor, cursorContext );
        }
    }

    @Override
    public boolean consistencyCheck( ReporterFactory reporterFactory, CursorContextFactory contextFactory, int numThreads,
            ProgressMonitorFactory progressMonitorFactory )
    {
        return tree.consistencyCheck( reporterFactory, contextFactory, numThreads, progressMonitorFactory );
    }

    @Override
    public StoreFile storeFile()
    {
        return storeFile;
    }

    @Override
    public void close() throws IOException
    {
        // A store that is not standalone is left to the caller to checkpoint, and a read-only
        // store has nothing to flush; the tree is closed in every case.
        if ( standalone && !readOnly )
        {
            try ( var cursorContext = contextFactory.create( "Auto checkpoint on close" ) )
            {
                checkpoint( pageCacheTracer, AsyncBlockAccessor.EMPTY_ASYNC_BLOCK_ACCESSOR, cursorContext );
            }
        }
        tree.close();
    }

    /**
     * Stores the size as a 4-byte value with no checkpoint; the value reaches disk at the next
     * checkpoint.
     */
    public void setX1NodeRecordUnitSize( int x1NodeRecordUnitSize )
    {
        this.writeValueUnchecked( ID_X1_NODE_RECORD_UNIT_SIZE, new MDValue().set( intToByteArray( x1NodeRecordUnitSize ) ) );
    }

    public OptionalInt getX1NodeRecordUnitSize()
    {
        // Empty when the key was never written; otherwise the stored bytes are decoded with
        // byteArrayToInt.
        return readValueUnchecked( ID_X1_NODE_RECORD_UNIT_SIZE ).stream().mapToInt( v -> byteArrayToInt( v.data ) ).findFirst();
    }

    public void setX1RelationshipRecordUnitSize( int x1RelationshipRecordUnitSize )
    {
        this.writeValueUnchecked( ID_X1_RELATIONSHIP_RECORD_UNIT_SIZE, new MDValue().set( intToByteArray( x1RelationshipRecordUnitSize ) ) );
    }

    public OptionalInt getX1RelationshipRecordUnitSize()
    {
        return readValueUnchecked( ID_X1_RELATIONSHIP_RECORD_UNIT_SIZE ).stream().mapToInt( v -> byteArrayToInt( v.data ) ).findFirst();
    }

    public void setXdNodeRecordUnitSize( int xdNodeRecordUnitSize )
    {
        this.writeValueUnchecked( ID_XD_NODE_RECORD_UNIT_SIZE, new MDValue().set( intToByteArray( xdNodeRecordUnitSize ) ) );
    }

    public OptionalInt getXdNodeRecordUnitSize()
    {
        return readValueUnchecked( ID_XD_NODE_RECORD_UNIT_SIZE ).stream().mapToInt( v -> byteArrayToInt( v.data ) ).findFirst();
    }

    public void setXdRelationshipRecordUnitSize( int xdRelationshipRecordUnitSize )
    {
        this.writeValueUnchecked( ID_XD_RELATIONSHIP_RECORD_UNIT_SIZE, new MDValue().set( intToByteArray( xdRelationshipRecordUnitSize ) ) );
    }

    public OptionalInt getXdRelationshipRecordUnitSize()
    {
        return readValueUnchecked( ID_XD_RELATIONSHIP_RECORD_UNIT_SIZE ).stream().mapToInt( v -> byteArrayToInt( v.data ) ).findFirst();
    }

    /**
     * Stored as an 8-byte value and read back with byteArrayToLong.
     */
    public void setStoreSegmentSize( long storeSegmentSize )
    {
        this.writeValueUnchecked( ID_STORE_SEGMENT_SIZE, new MDValue().set( longToByteArray( storeSegmentSize ) ) );
    }

    public OptionalLong getStoreSegmentSize()
    {
        return readValueUnchecked( ID_STORE_SEGMENT_SIZE ).stream().mapToLong( v -> byteArrayToLong( v.data ) ).findFirst();
    }

    /**
     * Byte order here comes from BlockByteBuffer, not from the store's byteOrder field, so these
     * helpers and the UUID helpers may encode differently.
     */
    public static byte[] intToByteArray( int value )
    {
        var bytes = new byte[4];
        BlockByteBuffer.wrap( bytes ).putInt( value );
        return bytes;
    }

    /**
     * Reads the first four bytes; a shorter array cannot be decoded.
     */
    public static int byteArrayToInt( byte[] bytes )
    {
        return BlockByteBuffer.wrap( bytes ).getInt();
    }

    public static byte[] longToByteArray( long value )
    {
        var bytes = new byte[8];
        BlockByteBuffer.wrap( bytes ).putLong( value );
        return bytes;
    }

    public static long byteArrayToLong( byte[] bytes )
    {
        return BlockByteBuffer.wrap( bytes ).getLong();
    }

    /**
     * Mutable key holding a single byte id; set returns this so a key can be built and used in one
     * expression.
     */
    private static class MDKey implements Comparable<MDKey>
    {
        static final int SIZE = 1;
        private byte id;

        MDKey set( byte id )
        {
            this.id = id;
            return this;
        }

        @Override
        public int compareTo( MDKey other )
        {
            // Signed comparison, so -128 sorts first and 127 last, matching initializeAsLowest and
            // initializeAsHighest.
            return Byte.compare( this.id, other.id );
        }
    }

    /**
     * Holds the caller's array as it is, and valueSize takes its length from that array.
     */
    private static class MDValue
    {
        private byte[] data;

        MDValue set( byte[] data )
        {
            this.data = data;
            return this;
        }
    }

    private static class MDLayout extends Layout.Adapter<MDKey,MDValue>
    {
        MDLayout()
        {
            // The tree layout is identified by these constants, so changing them changes what the
            // tree expects on disk.
            super( false, 192837L, 0, 2 );
        }

        @Override
        public MDKey newKey()
        {
            return new MDKey();
        }

        @Override
        public MDKey copyKey( MDKey from, MDKey into )
        {
            // Only the id is copied, since a key carries nothing else.
            into.set( from.id );
            return into;
        }

        @Override
        public MDValue newValue()
        {
            return new MDValue();
        }

        private MDValue newValue( byte[] data )
        {
            return newValue().set( data );
        }

        @Override
        public int keySize( MDKey mdKey )
        {
            return MDKey.SIZE;
        }

        @Override
        public int valueSize( MDValue mdValue )
        {
            // Variable-length values: the tree stores exactly as many bytes as the array holds.
            return mdValue.data.length;
        }

        @Override
        public void writeKey( PageCursor cursor, MDKey key )
        {
            cursor.putByte( key.id );
        }

        @Override
        public void writeValue( PageCursor cursor, MDValue value )
        {
            cursor.putBytes( value.data );
        }

        @Override
        public void readKey( PageCursor cursor, MDKey into, int keySize )
        {
            // Every key is one byte, so the keySize argument is not needed.
            into.set( cursor.getByte() );
        }

        @Override
        public void readValue( PageCursor cursor, MDValue into, int valueSize )
        {
            // A stored size below one is treated as corrupt and reported through the cursor
            // exception instead of reading bytes.
            if ( valueSize < 1 )
            {
                cursor.setCursorException( "Invalid value size:" + valueSize );
                return;
            }
            // A new array is allocated on each read, so returned values do not share buffers.
            byte[] data = new byte[valueSize];
            cursor.getBytes( data );
            into.set( data );
        }

        @Override
        public void initializeAsLowest( MDKey key )
        {
            // Lowest possible signed byte, used by the tree as the bound below every real key.
            key.id = Byte.MIN_VALUE;
        }

        @Override
        public void initializeAsHighest( MDKey key )
        {
            key.id = Byte.MAX_VALUE;
        }

        @Override
        public int compare( MDKey o1, MDKey o2 )
        {
            return o1.compareTo( o2 );
        }
    }

    public interface OnCreationHook
    {
        /**
         * Called once, only when the tree has no store id yet, before the new ids are written; the
         * store passed in is not fully constructed at that point.
         */
        void onCreation( GBPTreeMetaDataStore metaDataStore );
    }
}
