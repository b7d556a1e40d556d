/*
 * Keeps two fixed-size parts, one for nodes and one for relationships, side by side inside each
 * record of a single store file, so that one id addresses both parts. The constructor sizes every
 * record as the sum of the two part sizes and hands out one Accessor per part; the node part
 * starts at byte 0 and the relationship part starts right after it. Each Accessor finds its part
 * by taking the store's page and record offset for an id and adding its own offset, then reads,
 * writes or deletes X1Record data there. Writes mark the id as used and deletes mark it as unused
 * through the given IdUpdateListener, and only after the page cursor has been checked.
 */
package org.neo4j.internal.blockformat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.OpenOption;

import org.eclipse.collections.api.set.ImmutableSet;
import org.neo4j.configuration.Config;
import org.neo4j.exceptions.UnderlyingStorageException;
import org.neo4j.internal.id.IdGeneratorFactory;
import org.neo4j.internal.id.IdSlotDistribution;
import org.neo4j.io.pagecache.PageCache;
import org.neo4j.io.pagecache.PageCursor;
import org.neo4j.io.pagecache.context.CursorContext;
import org.neo4j.io.pagecache.context.CursorContextFactory;
import org.neo4j.io.pagecache.impl.muninn.StoreFile;
import org.neo4j.storageengine.api.cursor.StoreCursors;
import org.neo4j.storageengine.util.IdUpdateListener;

public class SharedStore extends BareBoneSingleFileStore {
   public final Accessor node;
   public final Accessor relationships;

   private SharedStore(
           String databaseName,
           StoreFile storeFile,
           PageCache pageCache,
           IdGeneratorFactory idGeneratorFactory,
           boolean readOnly,
           int nodeRecordUnitSize,
           int relationshipsRecordUnitSize,
           CursorContextFactory contextFactory,
           Config config,
           Monitor monitor,
           ImmutableSet<OpenOption> openOptions,
           BlockLayoutVersion blockLayoutVersion)
           throws IOException {
      // Record size and alignment are both the summed part size; with node size 32 and
      // relationship size 96 each record takes 128 bytes.
      super(
              databaseName,
              storeFile,
              pageCache,
              idGeneratorFactory,
              BlockStoreIdType.X1,
              281474976710655L,
              IdSlotDistribution.SINGLE_IDS,
              readOnly,
              nodeRecordUnitSize + relationshipsRecordUnitSize,
              nodeRecordUnitSize + relationshipsRecordUnitSize,
              BlockCursorTypes.X1_CURSOR,
              contextFactory,
              config,
              monitor,
              openOptions);
      // The node part starts at byte 0 of the record, so in the example above it covers bytes 0 to
      // 31.
      this.node = new Accessor(nodeRecordUnitSize, 0, blockLayoutVersion);
      // The relationship part starts where the node part ends, so in the example above it covers
      // bytes 32 to 127.
      this.relationships = new Accessor(relationshipsRecordUnitSize, nodeRecordUnitSize, blockLayoutVersion);
   }

   static SharedStore create(
           String databaseName,
           StoreFile storeFile,
           PageCache pageCache,
           IdGeneratorFactory idGeneratorFactory,
           boolean readOnly,
           int nodeRecordUnitSize,
           int relationshipsRecordUnitSize,
           CursorContextFactory contextFactory,
           Config config,
           Monitor monitor,
           ImmutableSet<OpenOption> openOptions,
           BlockLayoutVersion blockLayoutVersion)
           throws IOException {
      return new SharedStore(
              databaseName,
              storeFile,
              pageCache,
              idGeneratorFactory,
              readOnly,
              nodeRecordUnitSize,
              relationshipsRecordUnitSize,
              contextFactory,
              config,
              monitor,
              openOptions,
              blockLayoutVersion);
   }

   /**
    * An id counts as existing only when the cursor can be positioned on its node part and the
    * in-use state read there is set; a failed positioning returns false instead of throwing.
    */
   public boolean exists(StoreCursors storeCursors, long id) {
      PageCursor pageCursor = this.readCursor(storeCursors);
      if (!this.node.positionCursor(pageCursor, id)) {
         return false;
      } else {
         try {
            return X1Record.inUse(pageCursor);
         } catch (IOException e) {
            throw new UncheckedIOException(e);
         }
      }
   }

   @Override
   int freeIdsInPage(PageCursor pageCursor, long baseId, long[] freeIdsScratchSpace) throws IOException {
      int freeIdsCursor = 0;
      int offset = 0;

      for(int recordIndex = 0; recordIndex < this.recordUnitsPerPage; offset += this.recordAlignment) {
         pageCursor.setOffset(offset);
         if (!X1Record.inUse(pageCursor)) {
            // The id is baseId plus the slot index, so with baseId 640 the third slot gives id 642.
            long id = baseId + (long) recordIndex;
            freeIdsScratchSpace[freeIdsCursor++] = id;
         }

         ++recordIndex;
      }

      return freeIdsCursor;
   }

   @Override
   public String toString() {
      return String.format("SharedStore[highId:%d,%s]", this.getHighId(), this.storeFile);
   }

   /**
    * View on one part of each shared record, starting at {@code offset} within the record and spanning {@code size} bytes.
    */
   public final class Accessor {
      private final int size;
      private final int offset;
      private final BlockLayoutVersion blockLayoutVersion;

      private Accessor(int size, int offset, BlockLayoutVersion blockLayoutVersion) {
         this.size = size;
         this.offset = offset;
         this.blockLayoutVersion = blockLayoutVersion;
      }

      public boolean read(StoreCursors storeCursors, X1Record record, long id) {
         PageCursor pageCursor = SharedStore.this.readCursor(storeCursors);
         // The record is reset before positioning, so if false is returned the caller still holds
         // a cleared record for this id.
         record.reset(id);
         if (!this.positionCursor(pageCursor, id)) {
            return false;
         } else {
            try {
               // Reads exactly this part's size, starting at the offset the cursor was positioned
               // on.
               record.read(id, pageCursor, pageCursor.getOffset(), this.size, this.blockLayoutVersion);
               return true;
            } catch (IOException e) {
               throw new UncheckedIOException(e);
            }
         }
      }

      public void write(
              long id,
              BlockFormatVersion payloadVersion,
              long xdId,
              byte[] payload,
              PageCursor pageCursor,
              IdUpdateListener idUpdateListener,
              CursorContext cursorContext) throws IOException {
         // Writes the whole array by passing its length as the payload size.
         this.write(id, payloadVersion, xdId, payload, payload.length, pageCursor, idUpdateListener, cursorContext);
      }

      public void write(
              long id,
              BlockFormatVersion blockVersion,
              long xdId,
              byte[] payload,
              int payloadSize,
              PageCursor pageCursor,
              IdUpdateListener idUpdateListener,
              CursorContext cursorContext) throws IOException {
         // The payload must be at least one byte smaller than the part; a 32-byte part takes at
         // most 31 payload bytes. This is only checked when assertions are enabled.
         assert payloadSize <= this.size - 1;

         if (!this.positionCursor(pageCursor, id)) {
            throw new UnderlyingStorageException("X1 ID " + id + " does not exist");
         } else {
            X1Record.write(blockVersion, xdId, payload, payloadSize, pageCursor);
            // The cursor is checked before the id is marked as used, so a failed write does not
            // reach the id listener.
            PageCursorUtil.checkPageCursorAfterInteraction(pageCursor, id);
            idUpdateListener.markIdAsUsed(SharedStore.this.idGenerator(), id, 1, cursorContext);
         }
      }

      public void delete(long id, BlockFormatVersion blockVersion, PageCursor pageCursor, IdUpdateListener idUpdateListener, CursorContext cursorContext) throws IOException {
         if (!this.positionCursor(pageCursor, id)) {
            throw new UnderlyingStorageException("X1 ID " + id + " does not exist");
         } else {
            // Clears the record through X1Record.delete, then checks the cursor before the id is
            // released.
            X1Record.delete(blockVersion, pageCursor);
            PageCursorUtil.checkPageCursorAfterInteraction(pageCursor, id);
            idUpdateListener.markIdAsUnused(SharedStore.this.idGenerator(), id, 1, cursorContext);
         }
      }

      int idOffset(long id) {
         // Adds the part's offset to the record's offset within its page; with record offset 256
         // the relationship part above starts at byte 288.
         return SharedStore.this.idOffset(id) + this.offset;
      }

      public int offsetInRecord() {
         return this.offset;
      }

      public int recordUnitSize() {
         return this.size;
      }

      public boolean positionCursor(PageCursor cursor, long id) {
         // Uses the store's page for the id together with this part's offset, so the same id
         // reaches different bytes through each Accessor.
         return SharedStore.this.positionCursor(cursor, SharedStore.this.idPage(id), this.idOffset(id));
      }

      public X1Record newRecord() {
         // New records are sized to this part and not to the whole shared record.
         return X1Record.create(this.size);
      }
   }
}
