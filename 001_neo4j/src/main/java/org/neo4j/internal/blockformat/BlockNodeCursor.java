/*
 * Gives a storage-engine cursor over node records kept in a block layout: each node has a fixed X1
 * record, optionally linked to a dynamic XD record, with labels and properties that can also sit
 * in a separate huge-entity store. scan, scanRange, scanBatch or single choose which ids next()
 * visits, and load positions the X1 page cursor and caches the record header plus the first
 * inlined label bytes. Label and property reads go through accessDataPage, which feeds the record
 * bytes to a small DataReader strategy and retries until X1 and XD were read consistently. The
 * result falls back to the reader's default when nothing is found. Relationship work goes to a
 * lazily created traversal cursor.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ArrayUtils;
import org.neo4j.common.EntityType;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.memory.MemoryTracker;
import org.neo4j.storageengine.api.AllNodeScan;
import org.neo4j.storageengine.api.Degrees;
import org.neo4j.storageengine.api.LongReference;
import org.neo4j.storageengine.api.PropertySelection;
import org.neo4j.storageengine.api.Reference;
import org.neo4j.storageengine.api.RelationshipSelection;
import org.neo4j.storageengine.api.StorageNodeCursor;
import org.neo4j.storageengine.api.StoragePropertyCursor;
import org.neo4j.storageengine.api.StorageRelationshipTraversalCursor;
import org.neo4j.storageengine.api.cursor.StoreCursors;

public class BlockNodeCursor implements StorageNodeCursor
{
    /**
     * Upper bound used by LABELS_ACCESSOR to reject a decoded label count before allocating the
     * array; a count above it, or a negative one, is treated as a bad read.
     */
    private static final int MAX_REASONABLE_NUM_LABELS = 4094;
    /**
     * Identity sentinel that accessDataPage returns, as the default value, when the X1 record is
     * not in use; it is compared with == and never built anywhere else, so an ordinary marker with
     * null labels is not mistaken for it.
     */
    private static final LabelsAndPropertiesMarker EMPTY_LABELS_AND_PROPERTIES_MARKER =
            new LabelsAndPropertiesMarker( null, false );
    /**
     * Answers whether one label id is present and returns null when the record holds no inline
     * labels, so accessDataPage moves on to huge or XD data. For huge labels it asks the
     * huge-entity store directly.
     */
    private static final BlockNodeCursor.DataReader<Boolean,Integer,Void> HAS_LABEL_ACCESSOR =
            new BlockNodeCursor.DataReader<>()
            {
                @Override
                public Boolean read( Boolean result, long id, int labelsSize, int propertiesSize, ReadBuffer buffer,
                                     Integer lbl, Void ignore )
                {
                    if ( labelsSize > 0 )
                    {
                        LabelsFormat.Reader labelsReader = new LabelsFormat.Reader();
                        labelsReader.initialize( buffer, labelsSize );
                        while ( labelsReader.next() )
                        {
                            // The early FALSE assumes labels come out in ascending order: when
                            // looking for 7 in 3,5,9, reaching 9 ends the search without reading
                            // further.
                            if ( labelsReader.label() > lbl )
                            {
                                return Boolean.FALSE;
                            }
                            if ( labelsReader.label() == lbl )
                            {
                                return Boolean.TRUE;
                            }
                        }
                        return Boolean.FALSE;
                    }
                    return null;
                }

                @Override
                public Boolean readHugeLabels( Boolean result, long id, Stores stores, CursorContext cursorContext,
                                               Integer lbl )
                {
                    return stores.hugeEntityStore.hasNodeLabel( id, lbl, cursorContext );
                }
            };

    /**
     * Only checks the size of the label data, never decodes it, so a record with any label bytes
     * answers TRUE at once.
     */
    private static final BlockNodeCursor.DataReader<Boolean,Void,Void> HAS_AT_LEAST_ONE_LABEL_ACCESSOR =
            new BlockNodeCursor.DataReader<>()
            {
                @Override
                public Boolean read( Boolean result, long id, int labelsSize, int propertiesSize, ReadBuffer buffer,
                                     Void extraData, Void extraData2 )
                {
                    return labelsSize > 0 ? Boolean.TRUE : null;
                }

                @Override
                public Boolean readHugeLabels( Boolean result, long id, Stores stores, CursorContext cursorContext,
                                               Void extraData )
                {
                    return stores.hugeEntityStore.hasNodeLabels( id, cursorContext );
                }
            };

    /**
     * Decides property presence from the size field alone; a null result from X1 lets
     * accessDataPage try huge properties and then the XD record.
     */
    private static final BlockNodeCursor.DataReader<Boolean,Stores,CursorContext> HAS_PROPERTIES_ACCESSOR =
            new BlockNodeCursor.DataReader<>()
            {
                @Override
                public Boolean read( Boolean result, long id, int labelsSize, int propertiesSize, ReadBuffer buffer,
                                     Stores stores, CursorContext cursorContext )
                {
                    return propertiesSize > 0 ? Boolean.TRUE : null;
                }

                @Override
                public Boolean readHugeProperties( Boolean result, long id, Stores stores,
                                                   CursorContext cursorContext )
                {
                    return stores.hugeEntityStore.hasProperties( id, EntityType.NODE, cursorContext );
                }

                @Override
                public Boolean readHugeLabels( Boolean result, long id, Stores stores, CursorContext cursorContext,
                                               Stores extraData )
                {
                    // Huge labels say nothing about properties; keep the result so far and continue
                    return result;
                }
            };
    /**
     * Decodes labels into a fresh int array; a null return means no label bytes in this record,
     * which keeps accessDataPage looking in huge and XD data.
     */
    private static final BlockNodeCursor.DataReader<int[],Void,Void> LABELS_ACCESSOR =
            new BlockNodeCursor.DataReader<>()
            {
                @Override
                public int[] read( int[] result, long id, int labelsSize, int propertiesSize, ReadBuffer buffer,
                                   Void ignore1, Void ignore2 )
                {
                    if ( labelsSize > 0 )
                    {
                        LabelsFormat.Reader labelsReader = new LabelsFormat.Reader();
                        int numLabels = labelsReader.initialize( buffer, labelsSize );
                        // Reports the bad count on the buffer and returns null so the retry loop
                        // in accessDataPage can reread the record instead of allocating an array
                        // of that size.
                        if ( numLabels > MAX_REASONABLE_NUM_LABELS || numLabels < 0 )
                        {
                            buffer.handleException( "Invalid number of labels:" + numLabels );
                            return null;
                        }
                        int[] labels = new int[numLabels];
                        int index = 0;
                        while ( labelsReader.next() )
                        {
                            labels[index++] = labelsReader.label();
                        }
                        // If the reader produced fewer labels than its header announced, the array
                        // is trimmed. For example, 4 announced but 3 read returns a copy of length
                        // 3.
                        return index == numLabels ? labels : Arrays.copyOf( labels, index );
                    }
                    return null;
                }

                @Override
                public int[] readHugeLabels( int[] result, long nodeId, Stores stores, CursorContext cursorContext,
                                             Void x )
                {
                    return stores.hugeEntityStore.readNodeLabels( nodeId, cursorContext );
                }
            };

    /**
     * Loads the selected property values into the given cursor, which must be a
     * BlockPropertyCursor because of the cast. TRUE marks that properties were found.
     */
    private static final BlockNodeCursor.DataReader<Boolean,StoragePropertyCursor,PropertySelection> PROPERTIES_ACCESSOR =
            new BlockNodeCursor.DataReader<>()
            {
                @Override
                public Boolean read( Boolean result, long id, int labelsSize, int propertiesSize, ReadBuffer buffer,
                                     StoragePropertyCursor propCursor, PropertySelection selection )
                {
                    if ( propertiesSize > 0 )
                    {
                        // Skip past labels data in buffer since we're not interested in those
                        buffer.skip( labelsSize );
                        // The buffer now sits at the start of the property bytes, because the
                        // label bytes in front of them were skipped.
                        var blockPropertyCursor = (BlockPropertyCursor) propCursor;
                        blockPropertyCursor.readPropertyValuesFrom( id, EntityType.NODE, selection, buffer );
                        return Boolean.TRUE;
                    }
                    // No properties here, leave the property cursor empty
                    propCursor.reset();
                    return null;
                }

                @Override
                public Boolean readHugeProperties( Boolean result, long id, StoragePropertyCursor propCursor,
                                                   PropertySelection selection )
                {
                    var blockPropertyCursor = (BlockPropertyCursor) propCursor;
                    blockPropertyCursor.readHugePropertyValues( id, EntityType.NODE, selection );
                    return Boolean.TRUE;
                }
            };

    /**
     * Collects both labels and properties in one walk over X1, huge data and XD, carrying a
     * partial LabelsAndPropertiesMarker from one pass to the next. done only stops the walk once
     * both parts are known or the record was not in use.
     */
    private static final BlockNodeCursor.DataReader<LabelsAndPropertiesMarker,StoragePropertyCursor,PropertySelection>
            LABELS_AND_PROPERTIES_ACCESSOR = new BlockNodeCursor.DataReader<>()
            {
                @Override
                public LabelsAndPropertiesMarker read( LabelsAndPropertiesMarker result, long id, int labelsSize,
                                                       int propertiesSize, ReadBuffer buffer,
                                                       StoragePropertyCursor extraData, PropertySelection extraData2 )
                {
                    // Labels and properties may be found in separate passes (X1, then XD); only read what is still missing
                    if ( (result == null || result.labels == null) && labelsSize > 0 )
                    {
                        // The label read moves the buffer, so its position is saved and restored;
                        // PROPERTIES_ACCESSOR then skips labelsSize itself from the original
                        // start.
                        int position = buffer.position();
                        int[] labels = LABELS_ACCESSOR.read( null, id, labelsSize, propertiesSize, buffer, null, null );
                        result = new LabelsAndPropertiesMarker( labels, result != null && result.propertiesRead );
                        buffer.position( position );
                    }
                    // Properties are read at most once across passes: a marker with propertiesRead
                    // already true from X1 skips this block in the XD pass, and any labels found
                    // earlier are kept in the new marker.
                    if ( (result == null || !result.propertiesRead) && propertiesSize > 0 )
                    {
                        PROPERTIES_ACCESSOR.read( null, id, labelsSize, propertiesSize, buffer, extraData, extraData2 );
                        result = new LabelsAndPropertiesMarker( result != null ? result.labels : null, true );
                    }
                    return result;
                }

                @Override
                public LabelsAndPropertiesMarker readHugeProperties( LabelsAndPropertiesMarker result, long id,
                                                                     StoragePropertyCursor cursor,
                                                                     PropertySelection selection )
                {
                    PROPERTIES_ACCESSOR.readHugeProperties( null, id, cursor, selection );
                    return new LabelsAndPropertiesMarker( result != null ? result.labels : null, true );
                }

                @Override
                public LabelsAndPropertiesMarker readHugeLabels( LabelsAndPropertiesMarker result, long id,
                                                                 Stores stores, CursorContext cursorContext,
                                                                 StoragePropertyCursor x )
                {
                    return new LabelsAndPropertiesMarker(
                            LABELS_ACCESSOR.readHugeLabels( null, id, stores, cursorContext, null ),
                            result != null && result.propertiesRead() );
                }

                // A marker with null labels but properties read is not done. This lets a node
                // whose labels live only in XD or huge storage continue to those sources.
                @Override
                public boolean done( LabelsAndPropertiesMarker result )
                {
                    return result != null && (result.labels != null && result.propertiesRead ||
                            result == EMPTY_LABELS_AND_PROPERTIES_MARKER);
                }
            };

    private final Stores stores;
    private final CursorAccessPatternTracer.ThreadAccess cursorAccessTracer;
    private final CursorAccessPatternTracer cursorAccessPatternTracer;
    private final StoreCursors storeCursors;
    private final CursorContext cursorContext;
    private final MemoryTracker memoryTracker;
    private final SharedStore x1Store;
    private final DynamicStore dynamicStore;

    /**
     * Holds the next id to visit during a scan, or the single id waiting for next(); -1 means
     * nothing is pending.
     */
    private long singleId;
    /**
     * Exclusive upper id bound for the scan; -1 means not yet read from the store, so scanRange
     * fetches the high id on its next call.
     */
    private long highMark = -1;
    private boolean inScan;
    /**
     * When true, next() keeps the clamped range end instead of refreshing highMark from the store
     * once it is reached.
     */
    private boolean scanningRange;
    private BlockRelationshipTraversalCursor relationshipsCursor;
    /**
     * Created on the first load and reused; ensureX1Cursor replaces it only when the
     * transaction-visibility setting changes.
     */
    private PageCursor x1Cursor;
    private PageCursor dynamicCursor;
    /**
     * The node id that is currently in focus, set when a node is loaded.
     * If {@code =-1} then this cursor isn't associated with a specific node.
     */
    private long currentNodeId = -1;
    /**
     * Read-buffer views over the X1 and XD page cursors that the DataReaders consume; they are
     * re-pointed whenever the underlying cursor is replaced.
     */
    private final ReadBuffer.PageCursorReadBuffer wrappedX1BlockByteBuffer = new ReadBuffer.PageCursorReadBuffer();
    private final ReadBuffer.PageCursorReadBuffer wrappedDynamicBlockByteBuffer =
            new ReadBuffer.PageCursorReadBuffer();

    /**
     * Version of block format layout, used to validate the record headers read by this cursor.
     */
    private final BlockLayoutVersion blockLayoutVersion;
    private RelationshipTypeBloomFilter relTypeFilter;
    /**
     * 64bits starting with a two byte header followed by 6 bytes of inlined label data in {@link LabelsFormat}
     */
    private long x1HeaderAndLabelData;
    /**
     * Chooses whether newly created page cursors see this transaction's changes; reset sets it
     * back to true and scan sets it afterwards.
     */
    private boolean includeChangesFromThisTransaction = true;
    private final BlockCursorType cursorType;
    private boolean closed;

    /**
     * Shows up only in the messages of check(), to tell which kind of user holds a closed or
     * uninitialised cursor.
     */
    public enum BlockCursorType
    {
        CURSOR_FACTORY,
        PROPERTY,
        IMPORT,
        SPD
    }

    /**
     * Caches the X1 store, the dynamic node store and the layout version from stores; no page
     * cursor is opened here, that happens on the first load or XD access.
     */
    public BlockNodeCursor( Stores stores, CursorAccessPatternTracer cursorAccessPatternTracer,
                            CursorContext cursorContext, StoreCursors storeCursors, MemoryTracker memoryTracker,
                            BlockCursorType cursorType )
    {
        this.stores = stores;
        this.cursorAccessTracer = cursorAccessPatternTracer.access();
        this.cursorAccessPatternTracer = cursorAccessPatternTracer;
        this.storeCursors = storeCursors;
        this.cursorContext = cursorContext;
        this.memoryTracker = memoryTracker;
        this.x1Store = stores.x1Store;
        this.dynamicStore = stores.dynamicNodeStore;
        this.blockLayoutVersion = stores.layoutVersion();
        this.cursorType = cursorType;
    }

    /**
     * @param reader reader which navigates through labels/properties and has callbacks for extracting the wanted data.
     * @param defaultValue the default value to return if no data was found, i.e. the reader's reads for the wanted data
     * returned {@code null}.
     */
    private <T, X, X2> T accessDataPage( BlockNodeCursor.DataReader<T,X,X2> reader, T defaultValue, X extraData,
                                         X2 extraData2, boolean onlyInterestedInLabels )
    {
        // Requires a node loaded by load (currentNodeId not -1) and a non-null default, since null
        // is how readers say nothing was found.
        assert defaultValue != null;
        try
        {
            T result = null;
            // dynamicId stays -1 when the X1 record has no XD link; later code uses that value to
            // return without touching the dynamic store.
            long dynamicId = -1L;
            boolean forceRetry = false;
            int forcedRetries = 0;
            do
            {
                forceRetry = false;
                // X1-DATA
                assert currentNodeId != -1L;
                // The X1 record is positioned afresh rather than relying on the offset left by
                // load, because earlier reads may have moved the shared x1Cursor.
                if ( !x1Store.node.positionCursor( x1Cursor, currentNodeId ) )
                {
                    throw new IOException( "X1 page does not exist for node " + currentNodeId );
                }
                // The mark lets every retry of the inner loop restart from the first byte of the
                // record.
                x1Cursor.mark();
                short x1DataHeader = 0;
                do
                {
                    // Rewind to the start of the record for every (re)try
                    x1Cursor.setOffsetToMark();

                    // An invalid layout version records the problem on the cursor and skips the
                    // read for this attempt, leaving result unchanged.
                    byte layoutHeader = x1Cursor.getByte();
                    BlockFormatVersion version = blockLayoutVersion.versionOrUnknown( layoutHeader );
                    if ( !blockLayoutVersion.validVersion( version ) )
                    {
                        x1Cursor.setCursorException(
                                version + " is not a valid version. Id: " + currentNodeId + ", offset: " +
                                        x1Cursor.getOffset() );
                        continue;
                    }
                    // A record that is not in use yields the default directly; since the default
                    // is non-null, the default done() check returns it just after the loop.
                    if ( !X1Record.inUse( layoutHeader ) )
                    {
                        result = defaultValue;
                        continue;
                    }
                    // The XD id, when there is one, is read before the data header, so the header
                    // is found only after it; the sizes in the header say how many label and
                    // property bytes follow.
                    dynamicId = X1Record.hasXd( layoutHeader ) ? X1Record.readDynamicId( x1Cursor ) : -1;
                    x1DataHeader = NodeFormat.readNodeX1DataHeader( x1Cursor );
                    int labelsSize = NodeFormat.nodeX1HeaderLabelsSize( x1DataHeader );
                    int propertiesSize = NodeFormat.nodeX1HeaderPropertiesSize( x1DataHeader );
                    // Passing null as the previous result makes each X1 attempt start fresh, so a
                    // torn read from an earlier attempt leaves nothing behind.
                    result = doDataRead( null, reader, labelsSize, propertiesSize, x1Cursor,
                            wrappedX1BlockByteBuffer, extraData, extraData2 );
                }
                while ( x1Cursor.shouldRetry() );
                PageCursorUtil.checkPageCursorAfterInteraction( x1Cursor, currentNodeId );
                // Readers that found everything in X1 stop here without touching huge or XD
                // storage.
                if ( reader.done( result ) )
                {
                    return result;
                }

                // Check for huge properties/labels and return that data as fallback if nothing else was found
                if ( NodeFormat.nodeX1HeaderHasHugeProperties( x1DataHeader ) )
                {
                    // Huge properties are consulted before huge labels, and each reader merges the
                    // new data with the result so far or ignores it.
                    result = reader.readHugeProperties( result, currentNodeId, extraData, extraData2 );
                    if ( reader.done( result ) )
                    {
                        return result;
                    }
                }
                if ( NodeFormat.nodeX1HeaderHasHugeLabels( x1DataHeader ) )
                {
                    result = reader.readHugeLabels( result, currentNodeId, stores, cursorContext, extraData );
                    if ( reader.done( result ) )
                    {
                        return result;
                    }
                }

                // With no XD link nothing more exists. A labels-only read also stops here when the
                // header says XD holds no labels, avoiding a second page access.
                if ( dynamicId == -1 || onlyInterestedInLabels && !NodeFormat.nodeX1HeaderNodeHasXLabels( x1DataHeader ) )
                {
                    return result != null ? result : defaultValue;
                }

                // XD
                ensureDynamicCursor();
                // A failed positioning usually means X1 pointed at an XD id that is being changed,
                // so the whole X1+XD read is repeated. The counter is compared before
                // incrementing: 1001 failures are tolerated and the 1002nd throws.
                if ( !dynamicStore.positionCursor( dynamicCursor, dynamicId ) )
                {
                    // The XD record could not be positioned, retry the whole read
                    forceRetry = true;
                    // Once more than 1000 retries have already been counted, the read gives up and
                    // throws.
                    if ( forcedRetries++ > 1_000 )
                    {
                        throw new RuntimeException(
                                "Unable to read consistent X1->XD link " + currentNodeId + "->" + dynamicId );
                    }
                }
                else
                {
                    // The exception is cleared so a problem left over from an earlier outer
                    // attempt doesn't fail this fresh XD read.
                    dynamicCursor.mark();
                    dynamicCursor.clearCursorException();
                    T xdReadResult = null;
                    do
                    {
                        dynamicCursor.setOffsetToMark();

                        byte recordHeader = dynamicCursor.getByte();
                        if ( (recordHeader & 0x80) == 0 )
                        {
                            dynamicCursor.setCursorException( "XD not in use " + dynamicId );
                            continue;
                        }
                        int xdDataHeader = NodeFormat.readNodeXDDataHeader( dynamicCursor );
                        long ownerId = DynamicRecord.readOwnerId( dynamicCursor );
                        // The owner check catches an XD record reused by another node between
                        // reading X1 and XD; marking the cursor lets shouldRetry or the later
                        // check handle it.
                        if ( ownerId != currentNodeId )
                        {
                            dynamicCursor.setCursorException( "Node " + currentNodeId + " is pointing to XD(" +
                                    dynamicId + ") which has another owner " + ownerId );
                        }
                        int labelsSize = NodeFormat.nodeXDHeaderLabelsSize( xdDataHeader );
                        int propertiesSize = NodeFormat.nodeXDHeaderPropertiesSize( xdDataHeader );
                        // The X1 result is passed in so readers can merge XD data with what X1
                        // already provided.
                        xdReadResult = doDataRead( result, reader, labelsSize, propertiesSize, dynamicCursor,
                                wrappedDynamicBlockByteBuffer, extraData, extraData2 );
                    }
                    while ( dynamicCursor.shouldRetry() );
                    // Assigned only after the XD retry loop, so a partial result from a torn XD
                    // attempt never replaces the X1 result in the middle of the loop.
                    result = xdReadResult;
                }
            }
            while ( forcedRetryAfterXDRead( forceRetry ) );
            // Only reached after an XD read, because every path without an XD id has returned
            // earlier, so dynamicCursor is non-null here.
            PageCursorUtil.checkPageCursorAfterInteraction( dynamicCursor, dynamicId );
            return result != null ? result : defaultValue;
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Decides whether accessDataPage must repeat both reads: either the XD record could not be
     * positioned or the X1 page changed while XD was being read.
     */
    private boolean forcedRetryAfterXDRead( boolean forceRetry ) throws IOException
    {
        // Bad or inconsistent read of X1 --> retry
        if ( forceRetry || x1Cursor.shouldRetry() )
        {
            // clear out any cursor exception set during the last run, because this
            // may be an exception caused by concurrent change which we'll retry.
            dynamicCursor.clearCursorException();
            return true;
        }
        return false;
    }

    /**
     * Wraps a reader call so that any exception or assertion error from decoding a possibly torn
     * page becomes a cursor exception and a null result. The caller's shouldRetry loop can then
     * try again instead of failing.
     */
    private <T, X, X2> T doDataRead( T result, BlockNodeCursor.DataReader<T,X,X2> reader, int labelsSize,
                                     int propertiesSize, PageCursor cursor, ReadBuffer.PageCursorReadBuffer readBuffer,
                                     X extraData, X2 extraData2 )
    {
        try
        {
            return reader.read( result, currentNodeId, labelsSize, propertiesSize, readBuffer, extraData, extraData2 );
        }
        catch ( Exception | AssertionError e )
        {
            // Exceptions and assertion errors at this point are very likely caused by reading of corrupt data
            // as a consequence of reading inconsistent data. Mark this as being a problem and break out of the data
            // read loop to try again.
            cursor.setCursorException( "Unknown and hopefully temporary bad read: " + (e.getMessage() != null ? e.getMessage() : e) );
            // Null here means nothing found, so if the page turns out stable the caller falls back
            // to huge data, XD or the default.
            return null;
        }
    }

    //
    // Labels
    //

    @Override
    public int[] labels()
    {
        // All three label queries go through readLabels, which can answer from the header copied
        // by load; the tracer records the access first.
        cursorAccessTracer.registerNodeLabels();
        return readLabels( LABELS_ACCESSOR, ArrayUtils.EMPTY_INT_ARRAY, null );
    }

    public boolean hasLabel( int label )
    {
        cursorAccessTracer.registerNodeLabels();
        return readLabels( HAS_LABEL_ACCESSOR, Boolean.FALSE, label );
    }

    public boolean hasLabel()
    {
        cursorAccessTracer.registerNodeLabels();
        return readLabels( HAS_AT_LEAST_ONE_LABEL_ACCESSOR, Boolean.FALSE, null );
    }

    /**
     * Works out from the header cached by load where labels live. With none anywhere it returns
     * the default, with at most five inline bytes it decodes them from the cached long, and
     * otherwise it reads the record pages.
     */
    private <T, X, X2> T readLabels( BlockNodeCursor.DataReader<T,X,X2> reader, T defaultValue, X extraData )
    {
        // The cached long was read with the cursor's byte order, and the header and label
        // extraction below assume little-endian, with the header in the low 16 bits.
        assert ByteOrder.LITTLE_ENDIAN.equals( x1Cursor.getByteOrder() );
        // Header and inlined label data were copied when the node was loaded, so small label sets
        // can be read here without touching the page again.
        short dataHeader = dataHeaderFromX1Data( x1HeaderAndLabelData );
        // A size of zero can still mean labels stored in XD or in the huge store, which is checked
        // before giving up.
        int labelsSize = NodeFormat.nodeX1HeaderLabelsSize( dataHeader );
        if ( labelsSize == 0 )
        {
            if ( !NodeFormat.nodeX1HeaderNodeHasXLabels( dataHeader ) &&
                 !NodeFormat.nodeX1HeaderHasHugeLabels( dataHeader ) )
            {
                // No inlined, XD or huge labels
                return defaultValue;
            }
        }
        else if ( labelsSize <= 5 )
        {
            // The reader gets id -1 because the inline path never calls the huge-label reads that
            // need a real id.
            ReadBuffer buffer = LabelsFormat.Reader.compactLabelBuffer( labelDataFromX1Data( x1HeaderAndLabelData ) );
            return reader.read( null, -1, labelsSize, 0, buffer, extraData, null );
        }
        // Otherwise the labels have to be read from the record pages
        return accessDataPage( reader, defaultValue, extraData, null, true );
    }

    /**
     * Reads labels and fills propertyCursor in one pass over the node's storage, returning an
     * empty array rather than null when no labels were found.
     */
    public int[] labelsAndProperties( StoragePropertyCursor propertyCursor, PropertySelection selection )
    {
        // The sentinel default is returned only when the X1 record is not in use, which lets the
        // check below tell that case apart from a record with no properties.
        LabelsAndPropertiesMarker labelsAndMarker =
                accessDataPage( LABELS_AND_PROPERTIES_ACCESSOR, EMPTY_LABELS_AND_PROPERTIES_MARKER, propertyCursor,
                        selection, false );
        // Leave the property cursor empty if no properties were read
        boolean empty = labelsAndMarker == EMPTY_LABELS_AND_PROPERTIES_MARKER;
        // A property cursor that received no values is reset, so stale values from an earlier node
        // are not exposed.
        if ( empty || !labelsAndMarker.propertiesRead )
        {
            propertyCursor.reset();
        }
        return empty || labelsAndMarker.labels == null ? ArrayUtils.EMPTY_INT_ARRAY : labelsAndMarker.labels;
    }

    /**
     * Relationships are addressed by the node id itself; -1 when no node is loaded.
     */
    public long relationshipsReference()
    {
        return currentNodeId;
    }

    public void relationships( StorageRelationshipTraversalCursor traversalCursor, RelationshipSelection selection,
                               boolean includeChangesFromThisTransaction )
    {
        traversalCursor.init( entityReference(), relationshipsReference(), selection, includeChangesFromThisTransaction );
    }

    public boolean supportsFastRelationshipsTo()
    {
        return true;
    }

    /**
     * Tries a direct lookup of relationships between the current node and the neighbour; the cast
     * requires the block traversal cursor implementation.
     */
    public void relationshipsTo( StorageRelationshipTraversalCursor traversalCursor, RelationshipSelection selection,
                                 long neighbourNodeReference )
    {
        BlockRelationshipTraversalCursor cursor = (BlockRelationshipTraversalCursor) traversalCursor;
        if ( !cursor.initTo( currentNodeId, selection, neighbourNodeReference ) )
        {
            // Fall back to traversing from the neighbour in the reverse direction
            cursor.init( neighbourNodeReference, selection.reverse(), currentNodeId, -1L, false );
        }
    }

    /**
     * Both relationshipTypes and degrees use the lazily created internal cursor, so the caller
     * needs no traversal cursor of its own.
     */
    public int[] relationshipTypes()
    {
        return relationshipCursor().relationshipTypes( entityReference() );
    }

    @Override
    public void degrees( RelationshipSelection selection, Degrees.Mutator degrees )
    {
        relationshipCursor().degrees( entityReference(), selection, degrees );
    }

    /**
     * Created once and kept until close; reset only resets it, so later nodes reuse the same
     * instance.
     */
    private BlockRelationshipTraversalCursor relationshipCursor()
    {
        if ( relationshipsCursor == null )
        {
            relationshipsCursor =
                    new BlockRelationshipTraversalCursor( stores, cursorAccessPatternTracer, cursorContext,
                            storeCursors, memoryTracker );
        }
        return relationshipsCursor;
    }

    public boolean supportsFastDegreeLookup()
    {
        return true;
    }

    /**
     * Throws if the cursor was closed or never loaded a node, since without a loaded node the X1
     * page cursor doesn't exist yet.
     */
    public void check()
    {
        if ( closed )
        {
            throw new IllegalStateException( "Node cursor of type " + cursorType + "is already closed." );
        }
        if ( x1Cursor == null )
        {
            throw new IllegalStateException( "Node cursor of type " + cursorType + " is not initialized property. " +
                    "CurrentNodeId: " + currentNodeId );
        }
    }

    /**
     * Starts a full scan from id 0 up to the current high id; next() refreshes the bound when it
     * is reached, so nodes created during the scan can still be visited.
     */
    public void scan( boolean includeChangesFromThisTransaction )
    {
        // ~= reset the state of this cursor
        reset();

        inScan = true;
        scanningRange = false;
        singleId = 0;
        // Read after reset, which set highMark back to -1.
        highMark = x1Store.getHighId();
        // Set after reset because reset always restores true.
        this.includeChangesFromThisTransaction = includeChangesFromThisTransaction;
    }

    @Override
    public boolean scanBatch( AllNodeScan scan, long sizeHint )
    {
        // ~= reset the state of this cursor
        reset();
        return ((BatchScanState) scan).scanBatch( sizeHint, this );
    }

    /**
     * Narrows scanning to [start, stopExclusive) clipped at the store's high id. Returns false
     * only when start is negative or past the high id. For example, with high id 100,
     * scanRange(90, 120) visits 90 to 99, while scanRange(100, 200) returns false.
     */
    public boolean scanRange( long start, long stopExclusive )
    {
        if ( highMark == -1 )
        {
            // Only read the high id if it isn't already known
            highMark = x1Store.getHighId();
        }
        // If start >= highMark then we're out of range here
        if ( start < 0 || start >= highMark )
        {
            reset();
            return false;
        }
        // An empty or inverted range still returns true with nothing to visit, so a batch caller
        // isn't told that the scan has ended.
        if ( start >= stopExclusive )
        {
            reset();
            return true;
        }

        // next() will iterate from start up to highMark
        inScan = true;
        scanningRange = true;
        singleId = start;
        highMark = Math.min( stopExclusive, highMark );
        return true;
    }

    /**
     * Only queues the id; load happens on the next call to next(), which visits this one id and
     * then reports exhaustion.
     */
    @Override
    public void single( long reference )
    {
        singleId = reference;
        inScan = false;
    }

    /**
     * Checks X1, then huge data, then XD for any property bytes, with FALSE when the record is not
     * in use or has none.
     */
    public boolean hasProperties()
    {
        return accessDataPage( HAS_PROPERTIES_ACCESSOR, Boolean.FALSE, stores, cursorContext, false );
    }

    /**
     * The reference wraps the node id; with no loaded node it is the null reference.
     */
    public Reference propertiesReference()
    {
        return entityReference() != -1L ? BlockReference.nodeReference( entityReference() ) : LongReference.NULL_REFERENCE;
    }

    @Override
    public void properties( StoragePropertyCursor propertyCursor, PropertySelection propertySelection )
    {
        // An empty selection clears the property cursor without validating this cursor, so it
        // works even before any node is loaded.
        if ( propertySelection.isEmpty() )
        {
            propertyCursor.reset();
            return;
        }

        check();
        accessDataPage( PROPERTIES_ACCESSOR, Boolean.FALSE, propertyCursor, propertySelection, false );
    }

    @Override
    public long entityReference()
    {
        return currentNodeId;
    }

    /**
     * Walks scan ids skipping records not in use, or loads the one queued single id; on exhaustion
     * all position state is cleared and false is returned.
     */
    @Override
    public boolean next()
    {
        if ( inScan )
        {
            // In a full scan the bound is re-read once reached; in range mode highMark is the
            // range end and stays fixed.
            if ( !scanningRange && singleId >= highMark )
            {
                // Refresh high id when we've exhausted the current amount,
                // because that's what happens when doing a full scan over a potentially concurrently updated store.
                highMark = x1Store.getHighId();
            }
            // load returns false for missing pages and unused records, so those ids are skipped
            // without returning.
            while ( singleId < highMark )
            {
                if ( load( singleId++ ) )
                {
                    return true;
                }
            }
            inScan = false;
            singleId = -1;
            highMark = -1;
            currentNodeId = -1; // a.k.a. "no longer loaded"
        }
        else if ( singleId >= 0 )
        {
            // -1 marks that no single node is pending anymore
            long id = singleId;
            singleId = -1;
            return load( id );
        }

        reset();
        return false;
    }

    /**
     * Positions on the X1 record for the id and caches its header and first data bytes for
     * readLabels. It returns true and sets currentNodeId only when the record is in use.
     */
    @SuppressWarnings( "BooleanMethodIsAlwaysInverted" )
    boolean load( long singleId )
    {
        cursorAccessTracer.registerNode( singleId );
        ensureX1Cursor();
        // A missing page leaves currentNodeId unchanged and returns false; next() treats that like
        // an unused id.
        if ( !x1Store.node.positionCursor( x1Cursor, singleId ) )
        {
            return false;
        }
        try
        {
            // Header and data are reread from the mark until the page read is stable; a cursor
            // exception is then thrown or cleared after the loop.
            x1Cursor.mark();
            boolean inUse;
            do
            {
                x1Cursor.setOffsetToMark();

                byte header = X1Record.readRecordHeader( x1Cursor );
                inUse = X1Record.inUse( header );
                // Read the first 8 bytes of data under the assumption that if we're inlining labels we also want some of their data
                x1HeaderAndLabelData = X1Record.hasXd( header ) ? x1Cursor.getLong( x1Cursor.getOffset() + 6 ) : x1Cursor.getLong();
            }
            while ( x1Cursor.shouldRetry() );
            x1Cursor.checkAndClearCursorException();
            // An unused record clears currentNodeId, so later accessDataPage calls, which assert a
            // loaded node, cannot read from it.
            currentNodeId = inUse ? singleId : -1;
            return inUse;
        }
        catch ( IOException e )
        {
            throw new UncheckedIOException( e );
        }
    }

    /**
     * Replaces the page cursor when there is none or its visibility of this transaction's changes
     * differs from the current setting, and re-wraps the read buffer so the DataReaders read
     * through the new cursor.
     */
    private void ensureX1Cursor()
    {
        if ( x1Cursor == null ||
             x1Cursor.includesChangesFromThisTransaction() != includeChangesFromThisTransaction )
        {
            x1Cursor = x1Store.readCursor( storeCursors, includeChangesFromThisTransaction );
            wrappedX1BlockByteBuffer.with( x1Cursor );
        }
    }

    /**
     * The XD cursor is created only when a node actually has an XD link, following the same
     * visibility rule as the X1 cursor.
     */
    private void ensureDynamicCursor()
    {
        if ( dynamicCursor == null ||
             dynamicCursor.includesChangesFromThisTransaction() != includeChangesFromThisTransaction  )
        {
            dynamicCursor = dynamicStore.readCursor( storeCursors, includeChangesFromThisTransaction );
            wrappedDynamicBlockByteBuffer.with( dynamicCursor );
        }
    }

    /**
     * Clears scan and load state but keeps the page cursors for reuse; the relationship cursor is
     * reset, not closed.
     */
    public void reset()
    {
        singleId = -1;
        highMark = -1;
        inScan = false;
        currentNodeId = -1L;
        includeChangesFromThisTransaction = true;

        if ( relationshipsCursor != null )
        {
            relationshipsCursor.reset();
        }
    }

    /**
     * After close, check() fails and the page cursors are dropped; the relationship cursor is
     * closed and cleared so it is not reused.
     */
    @Override
    public void close()
    {
        closed = true;
        if ( relationshipsCursor != null )
        {
            relationshipsCursor.close();
            relationshipsCursor = null;
        }
        x1Cursor = null;
        dynamicCursor = null;
    }

    /**
     * Strategy that accessDataPage calls on each data source in turn: read for X1 and XD bytes,
     * then the huge-data hooks. done decides when to stop, and null always means nothing found
     * yet.
     */
    private interface DataReader<T, X, X2>
    {
        /**
         * The buffer starts at labelsSize bytes of label data followed by propertiesSize bytes of
         * property data; result is the value from an earlier pass, or null.
         */
        T read( T result, long id, int labelsSize, int propertiesSize, ReadBuffer buffer, X extraData, X2 extraData2 );

        /**
         * Reads properties stored in huge data form.
         *
         * @param result the result of the read.
         * @return {@code null} if nothing was found, otherwise non-null result.
         */
        default T readHugeProperties( T result, long id, X extraData, X2 extraData2 )
        {
            return null;
        }

        /**
         * Reads labels stored in huge data form.
         *
         * @param result the result of the read.
         * @return {@code null} if nothing was found, otherwise non-null result.
         */
        default T readHugeLabels( T result, long id, Stores stores, CursorContext cursorContext, X extraData )
        {
            return null;
        }

        /**
         * The default stops at the first non-null result; readers that gather several parts
         * override it.
         */
        default boolean done( T result )
        {
            return result != null;
        }
    }

    /**
     * Partial result of LABELS_AND_PROPERTIES_ACCESSOR: labels is null until some labels were
     * decoded, and propertiesRead records whether the property cursor was filled.
     */
    private record LabelsAndPropertiesMarker( int[] labels, boolean propertiesRead )
    {
    }

    /**
     * Shared state of a parallel batch scan: each scanBatch claims the next block of ids for the
     * calling cursor. For example, with size hint 1000 the first claims [0, 1000) and the next
     * [1000, 2000).
     */
    static class BatchScanState implements AllNodeScan
    {
        /**
         * Atomic so that cursors in different threads never claim the same start.
         */
        private final AtomicLong nextStart = new AtomicLong( 0 );

        boolean scanBatch( long sizeHint, BlockNodeCursor nodeCursor )
        {
            // The claimed start and the new shared value come from one atomic update, so each
            // block goes to exactly one caller; scanRange returns false once start passes the high
            // id, ending the batches.
            long start = nextStart.getAndUpdate( operand -> overflowSafeAdd( operand, sizeHint ) );
            long stop = overflowSafeAdd( start, sizeHint );
            return nodeCursor.scanRange( start, stop );
        }

        /**
         * Clamps a sum that wraps negative to Long.MAX_VALUE, so a huge size hint near the top of
         * the id range ends the scan instead of wrapping round to negative ids.
         */
        private long overflowSafeAdd( long a, long b )
        {
            long result = a + b;
            return result >= 0 ? result : Long.MAX_VALUE;
        }
    }

    /**
     * Takes the low 16 bits of the value cached by load as the X1 data header.
     */
    private static short dataHeaderFromX1Data( long x1HeaderAndLabelData )
    {
        return (short) (x1HeaderAndLabelData & 0xFFFF);
    }

    /**
     * Unsigned shift leaves the upper six bytes, the inline label data, with zero fill at the top.
     */
    private static long labelDataFromX1Data( long x1HeaderAndLabelData )
    {
        return x1HeaderAndLabelData >>> Short.SIZE;
    }
}
