/*
 * Gives random access by item id to the fixed 20-byte records of an index payload stream. header
 * parses the stream header once, checks that it is an index kind, and stores where the records
 * begin and the total input size. readEntry calls header first, then seeks straight to the
 * requested record. Only reference records yield a result, and only after their checksum matches.
 */
package com.jalvelio.snapshot;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;
import java.util.zip.CRC32;

public class PayloadIndexReader implements Closeable
{
  // 2 bytes short + 8 bytes long + 8 bytes long + 1 byte type + 1 byte crc32(long) = 20 bytes
  private static final long PAYLOAD_INDEX_RECORD_SIZE = 20;

  /**
   * These type bytes have the same values as the matching constants in PayloadReader.
   */
  private static final int REFERENCE = 1;

  private static final int END_OF_ENTRIES = 2;

  // 2 bytes short + 8 bytes long + 8 bytes long + 1 byte, all zeroed = 19 bytes
  private static final int PADDING = 4;

  private final SnapshotDataInput input;
  private PayloadHeader header;
  private long contentOffset;
  private long contentLength;

  /**
   * Reused for every reference record; it holds the 19 bytes that follow the type byte.
   */
  private final byte[] referenceEntry;

  public PayloadIndexReader(SnapshotDataInput input)
  {
    this.input = Preconditions.checkNotNull(input, "input");
    referenceEntry = new byte[(int) PAYLOAD_INDEX_RECORD_SIZE - 1];
  }

  /**
   * contentLength is the whole input size rather than the bytes left, because readEntry compares
   * it against absolute positions.
   */
  public PayloadHeader header() throws IOException
  {
    if (header == null) {
      header = PayloadHeader.parse(input);
      contentOffset = input.position();
      contentLength = input.size();
      Preconditions.checkState(header.getType() == ContainerType.A5PI, "payload type not A5PI");
    }

    return header;
  }

  /**
   * Example: with records starting at 40 and an input of 100 bytes, id 2 spans 80 to 100 and is
   * read, while id 3 would end at 120 and returns empty. Padding and the end marker also return
   * empty, so empty alone does not mean the id is past the end.
   */
  public Optional<ReferenceEntry> readEntry(int id) throws IOException
  {
    header();

    long position = contentOffset + id * PAYLOAD_INDEX_RECORD_SIZE;
    if (position + PAYLOAD_INDEX_RECORD_SIZE > contentLength) {
      return Optional.empty();
    }

    input.seek(position);
    byte dataType = input.readInt8();
    switch (dataType) {
      case REFERENCE:
        return Optional.of(readDataReferenceEntry(position));
      case PADDING:
        readPaddingEntry(position);
        return Optional.empty();
      case END_OF_ENTRIES:
        return Optional.empty();
      default:
        throw new InvalidPayloadDataTypeException(dataType);
    }
  }

  /**
   * Consumes the 19 bytes after the type byte and throws IllegalStateException if any of them is
   * non-zero.
   */
  private void readPaddingEntry(long position) throws IOException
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
  }

  /**
   * The item id is recovered from the position, and since readEntry derived that position from an
   * id, the alignment check holds on this path. The 19 bytes hold a container id, an offset, a
   * chunk stream length and a checksum byte. The checksum must equal the low 8 bits of the CRC32
   * of the first 18 bytes, otherwise InvalidPayloadReferenceEntryException is thrown. The chunk
   * stream length is checked but not returned.
   */
  private ReferenceEntry readDataReferenceEntry(long position) throws IOException
  {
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

    return new ReferenceEntry(position, itemId, containerId, offset);
  }

  @Override
  public void close() throws IOException
  {
    input.close();
  }

  /**
   * Where a referenced payload lives: the container id and the offset within it, plus the record's
   * position and item id.
   */
  public static class ReferenceEntry
  {
    private final long position;
    private final int itemId;
    private final short containerId;
    private final long offset;

    private ReferenceEntry(long position, int itemId, short containerId, long offset)
    {
      this.position = position;
      this.itemId = itemId;
      this.containerId = containerId;
      this.offset = offset;
    }

    public long getPosition()
    {
      return position;
    }

    public int getItemId()
    {
      return itemId;
    }

    public short getContainerId()
    {
      return containerId;
    }

    public long getOffset()
    {
      return offset;
    }
  }
}
