/*
 * Decodes a binary backup index from an IndexDataInput. readHeader parses the header fields in a
 * fixed order. Once the caller passes a header to setHeader, readEntryType reports which of
 * readNode, readItem, readLink or readNodeListingStart to call next. The entry readers share
 * readCommonFields, which builds each entry's path by appending the stored name to the parent path
 * the caller supplies. The header version decides which optional fields exist (change time from
 * version 9 on, link target data only in version 8), and for versions up to 10 it can enable
 * marking reparse-point items as CHANGED_PROCESS_ERROR.
 */
package com.jalvelio.indexio;

import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.link.TargetType;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

abstract class AbstractIndexReader<T extends IndexDataInput> implements Closeable
{
   /**
    * Accepted format versions; checkVersion rejects every other value, and readChangeTime and
    * ignoreTargetTypeAndPath switch on these numbers.
    */
   private static final int           VERSION_8  = 8;
   private static final int           VERSION_9  = 9;
   private static final int           VERSION_10 = 10;
   private static final int           VERSION_11 = 11;

   protected final T                  input;
   final ExtraMapReader               extraMapReader;
   /**
    * Null until setHeader is called; readChangeTime, readItem and ignoreTargetTypeAndPath all read
    * the version or the data formats from it.
    */
   private IndexHeader                header;
   /**
    * Created by readHeader from the header's case-sensitivity flag; used there for the index path
    * and later to skip version 8 link target paths.
    */
   private TreePathFactory            treePathFactory;
   /**
    * Set by setHeader; when true, readItem passes each item through reprocessReparsePoints.
    */
   private boolean                    reprocessReparsePoints;

   AbstractIndexReader( T input, ExtraMapReader extraMapReader )
   {
      this.input = input;
      this.extraMapReader = extraMapReader;
   }

   IndexHeader getHeader()
   {
      return header;
   }

   /**
    * If setHeader already ran, this returns the stored header without reading anything. Otherwise
    * it parses a header but does not store it, so the caller must still hand the result to
    * setHeader before reading entries. The fields are read strictly in stream order, so reordering
    * any read here shifts every later one.
    */
   IndexHeader readHeader() throws IOException
   {
      if ( header != null ) {
         return header;
      }
      int version = input.readInt32();
      // The version is validated before anything else is read, so an unsupported file fails with
      // InvalidIndexVersionException instead of misreading the bytes that follow.
      checkVersion( version );
      UUID indexId = input.readUuid();
      UUID accountId = input.readUuid();

      String comparator = input.readString();

      boolean pathCaseSensitive = input.readBoolean();
      // The factory must exist before the index path is read, because readTreePath needs it to
      // know whether names compare case-sensitively.
      treePathFactory = new TreePathFactory( pathCaseSensitive );

      TreePath indexPath = input.readTreePath( treePathFactory );
      long backupDate = input.readInt64();
      String operatingSystem = input.readString();

      ImmutableList<String> dataFormats = readDataFormats();

      // This key list also drives setHeader, which scans it for WIN32_REPARSE_ID_MICROSOFT when
      // deciding whether to reprocess reparse points.
      ImmutableList<ExtraKeyInfo> extraKeys = extraMapReader.readExtraMapKeys( input );
      ExtraMap extra = extraMapReader.readExtraMap( input );
      UUID backupSet = input.readUuid();

      ImmutableList<BackupSetInfo> backupSets = readBackupSets();

      return new IndexHeader( version, indexId, accountId, comparator, pathCaseSensitive, indexPath,
                              backupDate, operatingSystem, dataFormats, extraKeys, extra, backupSet,
                              backupSets );
   }

   void setHeader( IndexHeader header )
   {
      // Computed once per header rather than per item. For example, a version 10 header without
      // the WIN32_REPARSE_ID_MICROSOFT key enables it, and a version 11 header never does.
      reprocessReparsePoints = determineIfReparsePointsReprocessingShouldBeEnabled( header );
      this.header = header;
   }

   private void checkVersion( int version ) throws InvalidIndexVersionException
   {
      switch ( version )
      {
         case VERSION_8:
         case VERSION_9:
         case VERSION_10:
         case VERSION_11:
            return;
         default:
            throw new InvalidIndexVersionException( version );
      }
   }

   private ImmutableList<String> readDataFormats() throws IOException
   {
      final ImmutableList.Builder<String> builder = ImmutableList.builder();
      // The count is a signed 16-bit value, so zero or a negative value yields an empty list.
      // Positions in this list are the data format ids that readItem resolves.
      short count = input.readInt16();
      for( int i = 0; i < count; i++ )
      {
         String name = input.readString();
         builder.add( name );
      }
      return builder.build();
   }

   private ImmutableList<BackupSetInfo> readBackupSets() throws IOException
   {
      final ImmutableList.Builder<BackupSetInfo> builder = ImmutableList.builder();
      // The count is a signed byte, so at most 127 backup sets can be read; a negative value never
      // enters the loop.
      byte count = input.readInt8();
      for( int i = 0; i < count; i++ )
      {
         String name = input.readString();
         UUID uuid = input.readUuid();
         ExtraMap extra = extraMapReader.readExtraMap( input );
         builder.add( new BackupSetInfo( name, uuid, extra ) );
      }
      return builder.build();
   }

   /**
    * Maps the one-byte tag in front of each entry to its type. Tags outside 0 to 6 throw
    * InvalidIndexEntryTypeException, which stops reading at a corrupt or misaligned position.
    */
   IndexEntryType readEntryType() throws IOException
   {
      final byte type = input.readInt8();
      switch ( type )
      {
         case 0:
            return IndexEntryType.NODE;
         case 1:
            return IndexEntryType.NODE_LISTING_START;
         case 2:
            return IndexEntryType.NODE_LISTING_END;
         case 3:
            return IndexEntryType.NODE_END;
         case 4:
            return IndexEntryType.ITEM;
         case 5:
            return IndexEntryType.LINK;
         case 6:
            return IndexEntryType.END_OF_ENTRIES;
         default:
            throw new InvalidIndexEntryTypeException( type );
      }
   }

   /**
    * Holds the fields that node, item and link entries share, so each reader can pass them on to
    * its own entry constructor.
    */
   private static class CommonFields
   {
      private final TreePath          path;
      private final long              changeTime;
      private final long              lastModified;
      private final long              lastAccessed;
      private final IndexEntryState   state;
      private final ExtraMap          extra;

      CommonFields( TreePath path, long changeTime, long lastModified, long lastAccessed,
            IndexEntryState state, ExtraMap extra )
      {
         this.path = path;
         this.changeTime = changeTime;
         this.lastModified = lastModified;
         this.lastAccessed = lastAccessed;
         this.state = state;
         this.extra = extra;
      }
   }

   /**
    * Reads the prefix shared by node, item and link entries: the optional change time, the
    * last-modified time, the name, the state byte and the extra map. The name becomes the last
    * element below the caller's parent path.
    */
   private CommonFields readCommonFields( TreePath parentPath ) throws IOException
   {
      Preconditions.checkNotNull( parentPath, "parentPath" );
      long changeTime = readChangeTime();
      long lastModified = input.readInt64();
      String name = input.readString();
      final IndexEntryState state = readEntryState();
      final ExtraMap extra = extraMapReader.readExtraMap( input );
      // The last-accessed time is not read from the stream, so every entry built here gets 0.
      final long lastAccessed = 0;
      TreePath path = parentPath.append( name );
      return new CommonFields( path, changeTime, lastModified, lastAccessed, state, extra );
   }

   /**
    * Version 8 entries carry no change time, so 0 is returned without consuming any bytes;
    * versions 9 to 11 read an eight-byte value. setHeader must have been called first.
    */
   private long readChangeTime() throws IOException
   {
      long changeTime;
      switch ( header.getVersion() )
      {
         case VERSION_9:
         case VERSION_10:
         case VERSION_11:
            changeTime = input.readInt64();
            break;
         default:
            changeTime = 0;
            break;
      }
      return changeTime;
   }

   /**
    * A listing start marker carries only an extra map; its path comes from the caller rather than
    * from the stream.
    */
   IndexNodeListingStartMarkerEntry readNodeListingStart( TreePath path ) throws IOException
   {
      final ExtraMap extra = extraMapReader.readExtraMap( input );
      return new IndexNodeListingStartMarkerEntry( path, extra );
   }

   IndexNodeCommonEntry readNode( TreePath parentPath ) throws IOException
   {
      CommonFields common = readCommonFields( parentPath );
      final int nodeId = input.readInt32();

      return new IndexNodeCommonEntry( nodeId, common.path, common.changeTime, common.lastModified,
                                       common.lastAccessed, common.extra ).state( common.state );
   }

   /**
    * Maps the stored state byte, 0 to 11, to an IndexEntryState; any other value throws
    * InvalidIndexEntryStateException.
    */
   private IndexEntryState readEntryState() throws IOException
   {
      byte state = input.readInt8();
      switch ( state )
      {
         case 0:
            return IndexEntryState.UNCHANGED;
         case 1:
            return IndexEntryState.CHANGED;
         case 2:
            return IndexEntryState.UNCHANGED_SCAN_ERROR;
         case 3:
            return IndexEntryState.CHANGED_PROCESS_ERROR;
         case 4:
            return IndexEntryState.SERVER_ERROR;
         case 5:
            return IndexEntryState.META;
         case 6:
            return IndexEntryState.UNCHANGED_META_ERROR;
         case 7:
            return IndexEntryState.ADDED;
         case 8:
            return IndexEntryState.ADDED_SCAN_ERROR;
         case 9:
            return IndexEntryState.ADDED_META_ERROR;
         case 10:
            return IndexEntryState.CHANGED_META_ERROR;
         case 11:
            return IndexEntryState.ADDED_PROCESS_ERROR;
         default:
            throw new InvalidIndexEntryStateException( state );
      }
   }

   IndexItemCommonEntry readItem( TreePath parentPath ) throws IOException
   {
      // The header is needed both to resolve the data format id and to choose whether a change
      // time is present.
      Preconditions.checkNotNull( header, "header" );

      CommonFields common = readCommonFields( parentPath );
      final int id = input.readInt32();
      final long scannedSize = input.readInt64();
      final byte dataFormatId = input.readInt8();
      // The id is a signed byte used as an index into the header's data format list; an id outside
      // the list makes get throw IndexOutOfBoundsException.
      final String dataFormat = header.getDataFormats().get( dataFormatId );
      final Thumbprint dataThumbprint = input.readThumbprint();

      return reprocessReparsePoints( new IndexItemCommonEntry( id, common.path, common.changeTime,
                                                               common.lastModified,
                                                               common.lastAccessed, scannedSize,
                                                               dataFormat, dataThumbprint,
                                                               common.extra ).state( common.state ) );
   }

   private boolean determineIfReparsePointsReprocessingShouldBeEnabled( IndexHeader header )
   {
      // Version 11 and newer indexes are never reprocessed
      if ( header.getVersion() > VERSION_10 ) {
         return false;
      }

      // Older indexes that already carry the Microsoft reparse id key need no reprocessing
      for( ExtraKeyInfo info : header.getExtraMapKeys() )
      {
         if ( info.getKey().equals( "WIN32_REPARSE_ID_MICROSOFT" ) ) {
            return false;
         }
      }
      return true;
   }

   /**
    * Only items whose extra map contains WIN32_REPARSE_POINT are marked. All other items, and
    * every item when the flag is off, pass through unchanged.
    */
   private IndexItemCommonEntry reprocessReparsePoints( IndexItemCommonEntry item )
   {
      if ( !reprocessReparsePoints ) {
         return item;
      }

      if ( item.getExtra().containsKey( "WIN32_REPARSE_POINT" ) ) {
         item = item.state( IndexEntryState.CHANGED_PROCESS_ERROR );
      }

      return item;
   }

   IndexLinkCommonEntry readLink( TreePath parentPath ) throws IOException
   {
      CommonFields common = readCommonFields( parentPath );
      final IndexLinkCommonEntry.LinkType linkType = readLinkType();
      // Must run even though its result is discarded. In version 8 the target type and path follow
      // the link type, and consuming them keeps the stream aligned for the next entry.
      ignoreTargetTypeAndPath();

      return new IndexLinkCommonEntry( linkType, common.path, common.changeTime, common.lastModified,
                                          common.lastAccessed, common.extra ).state( common.state );
   }

   /**
    * Reads and drops a version 8 link's target type byte and target path; later versions store
    * neither, so nothing is consumed. It uses the treePathFactory that readHeader creates.
    */
   private void ignoreTargetTypeAndPath() throws IOException
   {
      switch ( header.getVersion() )
      {
         case VERSION_8:
            readTargetType();
            input.readTreePath( treePathFactory );
            break;
         default:
            // NOP
      }
   }

   private IndexLinkCommonEntry.LinkType readLinkType() throws IOException
   {
      byte type = input.readInt8();
      switch ( type )
      {
         case 0:
            return IndexLinkCommonEntry.LinkType.ITEM;
         // both values map to NODE
         case 1:
         case 2:
            return IndexLinkCommonEntry.LinkType.NODE;
         default:
            throw new InvalidIndexEntryLinkTypeException( type );
      }
   }

   /**
    * The target type byte is checked even though the caller discards the result, so a value other
    * than 0 or 1 still throws InvalidIndexEntryTargetTypeException.
    */
   private TargetType readTargetType() throws IOException
   {
      byte type = input.readInt8();
      switch ( type )
      {
         case 0:
            return TargetType.ABSOLUTE;
         case 1:
            return TargetType.RELATIVE;
         default:
            throw new InvalidIndexEntryTargetTypeException( type );
      }
   }
}
