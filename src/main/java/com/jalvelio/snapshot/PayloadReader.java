/*
 * Reads a payload stream in sequence: the stream header first, then one typed entry per readEntry
 * call until the end marker. A three-state machine enforces that order. Data entries come back as
 * readers over the stream, which decrypt with chunk stream keys unwrapped by the container key.
 * Reference records are either opened through the supplied reader or reported by container id.
 * Thumbprint, padding, heartbeat and cancel entries are handled inline, and the scratch buffers
 * are allocated once and reused across entries.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.channel.DataIntegrityService;
import com.jalvelio.datapack.channel.InvalidChunkStreamKeyListCountException;
import com.jalvelio.payload.EndOfEntriesResult;
import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.HeartbeatResult;
import com.jalvelio.payload.PaddingResult;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.payload.PayloadReadEntry;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.payload.ReferenceResult;
import com.jalvelio.payload.ThumbprintResult;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayloadReader implements PayloadReadEntry
{
  /**
   * Produces the exception that readEntry throws when the stream holds a cancel entry.
   */
  public interface CancelEntryHandler
  {
    /**
     * For readers that don't expect a cancel entry; cancel throws UnsupportedOperationException
     * itself instead of returning.
     */
    static CancelEntryHandler UNSUPPORTED = () -> {
      throw new UnsupportedOperationException("cancel entry unsupported");
    };

    InterruptedIOException cancel();

    /**
     * Cancels the token with the storage platform as source and returns, rather than throws, an
     * InterruptedIOException with the localized message.
     */
    static CancelEntryHandler defaultHandler(StringResource strRes, CancellationToken cancellationToken)
    {
      return () -> {
        cancellationToken.cancel(CancellationSource.STORAGE_PLATFORM);
        return new InterruptedIOException(strRes.getString("restore.cancelled.by.storage.platform"));
      };
    }
  }

  private static enum State
  {
    EXPECT_HEADER, EXPECT_ENTRIES, DONE
  }

  /**
   * Required both in the stream header, via PayloadHeader.readVersion, and as the one-byte chunk
   * stream version of full and patch entries.
   */
  static final int SNAPSHOT_VERSION = 8;
  private static final int ANC1 = 1095648049;

  private static final Logger LOGGER = LoggerFactory.getLogger(PayloadReader.class);

  /**
   * Reference records are laid out at this stride after the header; the stride turns a position
   * back into an item id.
   */
  static final long PAYLOAD_INDEX_RECORD_SIZE = 20;

  private static final int _32KB = 32 * 1024;

  /**
   * Payload kinds inside a data entry, read right after the item id.
   */
  static final int FULL = 0;
  static final int PATCH = 1;
  static final int MISSING = 2;

  /**
   * Both values introduce an inline data entry and are handled the same way.
   */
  static final int LARGE_PAYLOAD = 0;
  static final int SMALL_PAYLOAD = 6;

  /**
   * Entry type bytes, read at the start of each entry.
   */
  static final int REFERENCE = 1;
  static final int END_OF_ENTRIES = 2;
  private static final int HEARTBEAT = 3;
  static final int PADDING = 4;
  private static final int THUMBPRINT = 5;
  private static final int CANCEL = 7;

  private final DecryptionService decryption;
  private final SnapshotDataInput input;
  private final SnapshotReferencedPayloadReaderSupplier readerSupplier;
  private final CancelEntryHandler cancelEntryHandler;
  private final SecureKey containerKey;
  private final DataIntegrityService dataIntegrityService;

  private PayloadHeader header;
  private long contentOffset;
  private State state = State.EXPECT_HEADER;

  /**
   * True when a supplier was given; reference entries are then opened through it instead of being
   * reported by container id.
   */
  private final boolean dereference;
  /**
   * compressedChunk and encryptedChunk are the same arrays handed to every
   * InlinePayloadEntryReader, and encryptedChunk is also overwritten when thumbprints and key
   * lists are read.
   */
  private final byte [] compressedChunk;
  private final byte [] encryptedChunk;
  private final byte [] thumbprintIv;
  private final byte [] thumbprintTag;
  private final byte [] thumbprintData;
  private final byte [] referenceEntry;

  public PayloadReader(SecureKey containerKey,
                       DecryptionService decryption,
                       SnapshotDataInput input,
                       SnapshotReferencedPayloadReaderSupplier readerSupplier,
                       CancelEntryHandler cancelEntryHandler)
  {
    this.containerKey = Preconditions.checkNotNull(containerKey, "containerKey");
    this.decryption = Preconditions.checkNotNull(decryption, "decryption");
    this.input = Preconditions.checkNotNull(input, "input");
    this.readerSupplier = readerSupplier;
    this.cancelEntryHandler = cancelEntryHandler;
    this.compressedChunk = new byte[65536];
    this.encryptedChunk = new byte[65536];
    this.thumbprintIv = new byte[12];
    this.thumbprintTag = new byte[16];
    // 8-byte data length, 1-byte hash type and 32-byte hash, 41 bytes in all.
    this.thumbprintData = new byte[Long.BYTES + 1 + 32];
    this.referenceEntry = new byte[(int) PAYLOAD_INDEX_RECORD_SIZE - 1];
    this.dataIntegrityService = new DataIntegrityService();
    this.dereference = readerSupplier != null;
  }

  /**
   * Works only before any entry has been read; after that it returns the cached header.
   * contentOffset is the position just after the header, where the first entry begins.
   */
  public PayloadHeader header() throws IOException
  {
    if (header == null) {
      Preconditions.checkState(state == State.EXPECT_HEADER, "%s expected, but state was %s", State.EXPECT_HEADER,
                               state);
      header = PayloadHeader.parse(input);
      contentOffset = input.position();
      state = State.EXPECT_ENTRIES;
    }

    return header;
  }

  /**
   * The position is captured before the type byte so that references can derive their item id from
   * it. Once the end marker sets DONE, every later call throws IllegalStateException.
   */
  public PayloadEntryReaderResult readEntry() throws IOException
  {
    if (state == State.EXPECT_HEADER) {
      header();
    }
    Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state was %s", State.EXPECT_ENTRIES,
                             state);

    long position = input.position();
    byte dataType = input.readInt8();
    switch (dataType) {
      case LARGE_PAYLOAD:
      case SMALL_PAYLOAD:
        return new EntryResult(readDataEntry(position));
      case REFERENCE:
        DataReferenceContext drc = readDataReferenceEntry(position);
        return dereference ? dereferenceDataReference(drc) : resolveDataReference(drc);
      case PADDING:
        return readPaddingEntry(position);
      case THUMBPRINT:
        Thumbprint thumbprint = readThumbprint();
        return new ThumbprintResult(thumbprint);
      case HEARTBEAT:
        LOGGER.debug("Received heartbeat payload entry");
        return HeartbeatResult.INSTANCE;
      case CANCEL:
        // The handler returns the exception and it is thrown here, so this branch never returns
        // normally.
        throw cancelEntryHandler.cancel();
      case END_OF_ENTRIES:
        state = State.DONE;
        return EndOfEntriesResult.INSTANCE;
      default:
        throw new InvalidPayloadDataTypeException(dataType);
    }
  }

  /**
   * The same 19 zero bytes as an index padding record; any non-zero byte throws
   * IllegalStateException.
   */
  private PayloadEntryReaderResult readPaddingEntry(long position) throws IOException
  {
    short reserved0 = input.readInt16();
    long reserved1 = input.readInt64();
    long reserved2 = input.readInt64();
    byte reserved3 = input.readInt8();
    if (reserved0 != 0 || reserved1 != 0 || reserved2 != 0 || reserved3 != 0) {
      Preconditions.checkState(false,
                               "padding entry not zeroed (contentOffset=%s, position=%s, reserved0=%s, reserved1=%s, reserved2=%s, reserved3=%s)",
                               contentOffset, position, reserved0, reserved1, reserved2, reserved3);
    }
    return PaddingResult.INSTANCE;
  }

  /**
   * After the length byte come a 12-byte GCM IV, a 16-byte tag and the ciphertext, which is
   * decrypted with the container key into thumbprintData. The length byte and the plaintext length
   * must both be 41. The plaintext holds a big-endian data length, a hash type whose low four bits
   * must be 4, and 32 hash bytes, which are passed to Hash.compound with 32 KB.
   */
  private Thumbprint readThumbprint() throws IOException
  {
    byte thumbprintLength = input.readInt8();
    if (thumbprintLength != thumbprintData.length) {
      throw new InvalidThumbprintLengthException(thumbprintLength, (byte)thumbprintData.length);
    }

    // read thumbprint
    input.readData(thumbprintIv);
    input.readData(thumbprintTag);
    input.readData(encryptedChunk, thumbprintLength);
    int decryptedLength = decryption
        .decryptGCM(containerKey, thumbprintIv, thumbprintTag, encryptedChunk, 0, thumbprintLength, thumbprintData, 0);
    Preconditions.checkState(decryptedLength == thumbprintData.length, "thumbprint length %s must be %s", decryptedLength, thumbprintData.length);

    // parse thumbprint
    ByteBuffer buffer = ByteBuffer.wrap(thumbprintData);
    long dataLength = buffer.getLong();
    byte hashType = buffer.get();
    Preconditions
        .checkState((hashType & 0x0F) == 4, "only compound hash supported, but hash type %s found",
                    hashType);
    byte [] hashData = new byte[32];
    buffer.get(hashData);
    Hash hash = Hash.compound(hashData, _32KB);

    return new Thumbprint(dataLength, hash);
  }

  private PayloadEntryReader readDataEntry(long position) throws IOException
  {
    PayloadEntryHeader entry = readPayloadEntry();
    return new InlinePayloadEntryReader(position, input, entry, decryption, encryptedChunk, compressedChunk, dataIntegrityService);
  }

  /**
   * After the int32 item id and the kind byte, FULL needs the chunk stream signature, a one-byte
   * version equal to SNAPSHOT_VERSION and the key list. PATCH reads an encrypted thumbprint before
   * those same fields and is allowed only when the header's payload type is PARTIAL; on an index
   * header getPayloadType itself throws. MISSING carries nothing more, and an unknown kind throws
   * InvalidPayloadEntryTypeException.
   */
  private PayloadEntryHeader readPayloadEntry() throws IOException
  {
    PayloadEntryHeader entry;
    int itemId = input.readInt32();
    byte payloadType = input.readInt8();
    switch (payloadType) {
      case FULL:
        int signature = input.readInt32();
        Preconditions.checkState(signature == ANC1, "expected chunk stream signature 'ANC1'");
        byte version = input.readInt8();
        Preconditions.checkState(version == SNAPSHOT_VERSION, "unsupported chunk stream version: " + version);
        ImmutableList<SecureKey> chunkStreamKeys = readChunkStreamKeys();
        entry = PayloadEntryHeader.full(itemId, chunkStreamKeys);
        break;
      case PATCH:
        Preconditions.checkState(header.getPayloadType() == PayloadType.PARTIAL,
                                 "patch payload entries only supported when payload type = 'Partial'");
        Thumbprint thumbprint = readThumbprint();
        signature = input.readInt32();
        Preconditions.checkState(signature == ANC1, "expected chunk stream signature 'ANC1'");
        version = input.readInt8();
        Preconditions.checkState(version == SNAPSHOT_VERSION, "unsupported chunk stream version: " + version);
        chunkStreamKeys = readChunkStreamKeys();
        entry = PayloadEntryHeader.patch(itemId, chunkStreamKeys, thumbprint);
        break;
      case MISSING:
        entry = PayloadEntryHeader.missing(itemId);
        break;
      default:
        throw new InvalidPayloadEntryTypeException(payloadType);
    }

    return entry;
  }

  /**
   * A count of zero or less throws before anything more is read. Example: 3 keys take 28 + 3 * 32
   * = 124 bytes, which the decryption service turns into 3 keys.
   */
  private ImmutableList<SecureKey> readChunkStreamKeys() throws IOException
  {
    short keyCount = input.readInt16();
    if (keyCount <= 0) {
      throw new InvalidChunkStreamKeyListCountException(keyCount);
    }

    // 28 byte cipher header followed by 32 bytes per key
    input.readData(encryptedChunk, 28 + 32 * keyCount);
    return decryption.decryptKeyList(containerKey, encryptedChunk, keyCount);
  }

  /**
   * Only index streams hold references. The item id is the record's distance from contentOffset in
   * 20-byte units. With contentOffset 40, position 100 gives item 3, but position 105 also gives
   * 3, and 3 * 20 + 40 = 100 differs from 105, so the check fails. The checksum is the low byte of
   * the CRC32 over the first 18 of the 19 bytes.
   */
  private DataReferenceContext readDataReferenceEntry(long position) throws IOException
  {
    Preconditions.checkState(header.getType() == ContainerType.A5PI,
                             "reference payload entries only supported by A5PI");
    int itemId = (int) ((position - contentOffset) / PAYLOAD_INDEX_RECORD_SIZE);
    if (itemId * PAYLOAD_INDEX_RECORD_SIZE + contentOffset != position) {
      Preconditions.checkState(false, "incorrect reference entry (itemId=%s, contentOffset=%s, position=%s)", itemId,
                               contentOffset, position);
    }

    input.readData(referenceEntry);
    ByteArraySnapshotDataInput entryInput = new ByteArraySnapshotDataInput(referenceEntry);
    short containerId = entryInput.readInt16();
    long offset = entryInput.readInt64();
    long chunkStreamLength = entryInput.readInt64();
    byte checksum = entryInput.readInt8();
    CRC32 crc32 = new CRC32();
    crc32.update(referenceEntry, 0, referenceEntry.length - 1);
    byte actual = (byte) (crc32.getValue() & 0xFF);
    if (actual != checksum) {
      throw new InvalidPayloadReferenceEntryException(position, containerId, offset, chunkStreamLength, checksum,
                                                      actual);
    }

    return new DataReferenceContext(position, itemId, containerId, offset);
  }

  /**
   * Takes the position just after the record before asking the supplier's reader for the entry at
   * the referenced container and offset. The wrapper receives both positions, the stream and the
   * item id.
   */
  private PayloadEntryReaderResult dereferenceDataReference(final DataReferenceContext dataReferenceContext)
    throws IOException
  {
    long nextEntryPosition = input.position();
    PayloadEntryReader delegate = readerSupplier.get()
                                                .readEntry(dataReferenceContext.containerId, dataReferenceContext
                                                    .offset);
    ReferencedPayloadEntryReader referencedPayloadEntryReader = new ReferencedPayloadEntryReader(
        dataReferenceContext.position, nextEntryPosition, input, dataReferenceContext.itemId, delegate);
    return new EntryResult(referencedPayloadEntryReader);
  }

  /**
   * Reports only the container id; the offset and item id are dropped.
   */
  private PayloadEntryReaderResult resolveDataReference(DataReferenceContext dataReferenceContext)
  {
    return new ReferenceResult(dataReferenceContext.containerId);
  }

  public void close() throws IOException
  {
    input.close();
  }

  private static class DataReferenceContext
  {
    private final long position;
    private final int itemId;
    private final short containerId;
    private final long offset;

    private DataReferenceContext(long position, int itemId, short containerId, long offset)
    {
      this.position = position;
      this.itemId = itemId;
      this.containerId = containerId;
      this.offset = offset;
    }
  }
}
