/*
 * Serializes an index as a forward-only byte stream through IndexDataOutput, using a State field
 * to enforce the call order: header, then node-listing blocks holding nodes, items and links, then
 * end-of-entries, footer and close. Each entry starts with a type byte, then a common part (times,
 * name, state, extra map), then fields specific to its type. The extra-map key cache built from
 * the header is shared by every later extra-map write. An IndexCallback is told the stream
 * positions of the header, nodes, listing starts and footer. Item ids pass a pluggable ItemIdCheck
 * before any byte of the item is written.
 */
package com.jalvelio.indexio;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

public class IndexWriter implements IndexOutput {

  /**
   * Validates each item id in write order and throws IllegalArgumentException to reject one;
   * implementations keep their own last-id state, so sharing one instance carries that state
   * across writers.
   */
  public interface ItemIdCheck {
    void checkItemId(int itemId);

    static ItemIdCheck newStrictCheck() {
      return new StrictItemIdCheck();
    }

    static ItemIdCheck newPreIndexCheck() {
      return new PreIndexItemIdCheck();
    }
  }

  static final int INDEX_VERSION = 11;

  /**
   * Accepts -1 at any time without changing state, and otherwise requires ids to strictly
   * increase, with gaps allowed; for example 3, -1, 7 passes, while 7 followed by 5 fails.
   */
  private static class PreIndexItemIdCheck implements ItemIdCheck {
    private int lastItemId = -1;

    @Override
    public void checkItemId(int itemId) {
      if (itemId == -1) {
        return;
      }
      checkArgument(itemId > lastItemId, "item id %s must be larger than last item id %s", itemId, lastItemId);
      lastItemId = itemId;
    }
  }

  /**
   * Requires the ids 0, 1, 2, ... with no gaps or repeats; the first id must be 0 because
   * lastItemId starts at -1.
   */
  private static class StrictItemIdCheck implements ItemIdCheck {
    private int lastItemId = -1;

    @Override
    public void checkItemId(int itemId) {
      checkArgument(itemId == lastItemId + 1, "item id %s must be one larger than last item id %s", itemId,
          lastItemId);
      lastItemId = itemId;
    }
  }

  private enum State {
    EXPECT_HEADER, EXPECT_CONTROL, EXPECT_ENTRIES, EXPECT_FOOTER, EXPECT_CLOSE, END
  }

  /**
   * Each public write sets this only after all its bytes are written, so a call that throws midway
   * leaves the state unchanged.
   */
  private State state = State.EXPECT_HEADER;
  private final IndexCallback callback;
  private final IndexDataOutput output;
  private final ItemIdCheck itemIdCheck;

  /**
   * Built from the header's extra-map keys in writeHeader and passed to every later writeExtraMap
   * call, so no extra map can be written before the header.
   */
  private ExtraMapCache extraCache;
  private IndexHeader header;
  /**
   * Next node id to hand out; ids run 0, 1, 2 in write order.
   */
  private int nodeId = 0;
  /**
   * Counts written items; read only by isEmpty.
   */
  private int itemCount = 0;

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Unset options fall back to the no-op callback and, through the three-argument constructor, to
   * the strict item-id check.
   */
  public static class Builder {
    private IndexCallback callback = NoOpIndexCallback.INSTANCE;
    private ItemIdCheck itemIdCheck = null;

    private Builder() {
    }

    public Builder callback(IndexCallback callback) {
      this.callback = callback;
      return this;
    }

    public IndexWriter build(IndexDataOutput output) {
      return new IndexWriter(output, callback, itemIdCheck);
    }

    public Builder itemIdCheck(ItemIdCheck itemIdCheck) {
      this.itemIdCheck = itemIdCheck;
      return this;
    }
  }

  public IndexWriter(IndexDataOutput output) {
    this(output, NoOpIndexCallback.INSTANCE);
  }

  public IndexWriter(IndexDataOutput output, IndexCallback callback) {
    this(output, callback, null);
  }

  public IndexWriter(IndexDataOutput output, IndexCallback callback, ItemIdCheck itemIdCheck) {
    this.output = checkNotNull(output, "output");
    this.callback = checkNotNull(callback, "callback");
    // A null check means ids must be exactly 0, 1, 2, ...
    this.itemIdCheck = itemIdCheck == null ? ItemIdCheck.newStrictCheck() : itemIdCheck;
  }

  @Override
  public void writeHeader(IndexHeader header) throws IOException {
    checkState(state == State.EXPECT_HEADER, "%s expected, but state is %s", State.EXPECT_HEADER, state);

    // The header returned by persisted(INDEX_VERSION) replaces the argument, so the written
    // fields, the stored header and the one passed to the callback all come from it.
    header = header.persisted(IndexWriter.INDEX_VERSION);
    this.header = header;
    // The header layout is exactly this sequence of writes, so reordering them changes the format.
    output.writeInt32(header.getVersion());
    output.writeUuid(header.getIndexId());
    output.writeUuid(header.getAccountId());
    output.writeString(header.getComparator());
    output.writeBoolean(header.isPathCaseSensitive());
    output.writeStringArray(header.getIndexPath().toStringArray());
    output.writeInt64(header.getBackupDateInSeconds());
    output.writeString(header.getOperatingSystem());
    writeDataFormats(header.getDataFormats());
    // The key cache must exist before the header's own extra map and the backup sets' maps are
    // written below.
    extraCache = writeExtraMapKeys(header.getExtraMapKeys());
    output.writeExtraMap(header.getExtra(), extraCache);
    output.writeUuid(header.getBackupSet());
    writeBackupSets(header.getBackupSets());

    // The callback runs only after every header byte has been written.
    callback.header(header);

    state = State.EXPECT_CONTROL;
  }

  @Override
  public boolean isEmpty() {
    // Links don't count, so an index holding only links still reports empty.
    return nodeId == 0 && itemCount == 0;
  }

  /**
   * Writes an int16 count, then each format string; items later refer to a format by its position
   * in this list.
   */
  private void writeDataFormats(ImmutableList<String> dataFormats) throws IOException {
    output.writeInt16((short) dataFormats.size());
    for (String df : dataFormats) {
      output.writeString(df);
    }
  }

  private ExtraMapCache writeExtraMapKeys(ImmutableList<ExtraKeyInfo> extraMapKeys) throws IOException {
    ExtraMapCache.Builder cacheBuilder = ExtraMapCache.builder();
    output.writeInt16((short) extraMapKeys.size());
    for (ExtraKeyInfo key : extraMapKeys) {
      cacheBuilder.add(key);
      output.writeString(key.getKey());
      output.writeBoolean(key.isDeduplicated());
    }
    return cacheBuilder.build();
  }

  private void writeBackupSets(ImmutableList<BackupSetInfo> backupSets) throws IOException {
    // Allows 1 to 31 sets, so the count fits in the single byte written next.
    checkArgument(backupSets.size() > 0, "empty backup set list");
    checkArgument(backupSets.size() < 32, "number of backup sets must be less than 32");
    output.writeInt8((byte) backupSets.size());
    for (BackupSetInfo bsi : backupSets) {
      output.writeString(bsi.getName());
      output.writeUuid(bsi.getUuid());
      output.writeExtraMap(bsi.getExtra(), extraCache);
    }
  }

  private void writeEntryType(IndexEntryType indexEntryType) throws IOException {
    output.writeInt8(indexEntryType.getId());
  }

  /**
   * Each state maps to a fixed byte code taken from this switch rather than from the enum order,
   * so reordering the enum leaves the format unchanged.
   */
  private void writeEntryState(IndexEntryState indexEntryState) throws IOException {
    switch (indexEntryState) {
    case UNCHANGED:
      output.writeInt8((byte) 0);
      break;
    case CHANGED:
      output.writeInt8((byte) 1);
      break;
    case UNCHANGED_SCAN_ERROR:
      output.writeInt8((byte) 2);
      break;
    case CHANGED_PROCESS_ERROR:
      output.writeInt8((byte) 3);
      break;
    case SERVER_ERROR:
      output.writeInt8((byte) 4);
      break;
    case META:
      output.writeInt8((byte) 5);
      break;
    case UNCHANGED_META_ERROR:
      output.writeInt8((byte) 6);
      break;
    case ADDED:
      output.writeInt8((byte) 7);
      break;
    case ADDED_SCAN_ERROR:
      output.writeInt8((byte) 8);
      break;
    case ADDED_META_ERROR:
      output.writeInt8((byte) 9);
      break;
    case CHANGED_META_ERROR:
      output.writeInt8((byte) 10);
      break;
    case ADDED_PROCESS_ERROR:
      output.writeInt8((byte) 11);
      break;
    default:
      throw new IllegalStateException("unknown entry state: " + indexEntryState);
    }
  }

  /**
   * Prefix shared by nodes, items and links after their type byte: change time, last modified,
   * name, state byte, extra map.
   */
  private void writeCommonEntry(IndexCommonEntry commonEntry) throws IOException {
    output.writeInt64(commonEntry.getChangeTime());
    output.writeInt64(commonEntry.getLastModified());
    output.writeString(commonEntry.getName());
    writeEntryState(commonEntry.getState());
    output.writeExtraMap(commonEntry.getExtra(), extraCache);
  }

  @Override
  public void writeNode(IndexNodeCommonEntry nodeCommonEntry) throws IOException {
    checkState(state == State.EXPECT_ENTRIES, "%s expected, but state is %s", State.EXPECT_ENTRIES, state);

    // Captured before the type byte so the callback gets the offset where this node entry starts.
    long position = output.position();
    writeEntryType(IndexEntryType.NODE);
    writeCommonEntry(nodeCommonEntry);
    // Post-increment, so the first node gets id 0.
    int nid = nodeId++;
    output.writeInt32(nid);

    callback.node(position, nodeCommonEntry, nid);
  }

  @Override
  public void writeItem(IndexItemCommonEntry itemCommonEntry) throws IOException {
    checkState(state == State.EXPECT_ENTRIES, "%s expected, but state is %s", State.EXPECT_ENTRIES, state);

    // Checked before any byte is written, so a rejected id leaves the output untouched.
    checkItemId(itemCommonEntry.getId());
    writeEntryType(IndexEntryType.ITEM);
    writeCommonEntry(itemCommonEntry);
    output.writeInt32(itemCommonEntry.getId());
    output.writeInt64(itemCommonEntry.getScannedSize());
    // Writes the format's position in the header list; with formats [a, b], an item in format b
    // writes 1.
    output.writeInt8(getDataFormatId(itemCommonEntry.getDataFormat()));
    output.writeThumbprint(itemCommonEntry.getThumbprint());

    itemCount++;
  }

  @Override
  public void writeLink(IndexLinkCommonEntry linkCommonEntry) throws IOException {
    checkState(state == State.EXPECT_ENTRIES, "entries expected, but state is %s", state);

    // Link entries carry no id and change neither nodeId nor itemCount.
    writeEntryType(IndexEntryType.LINK);
    writeCommonEntry(linkCommonEntry);
    writeLinkType();
  }

  @Override
  public void writeNodeListingStart(IndexNodeListingStartMarkerEntry marker) throws IOException {
    checkState(state == State.EXPECT_CONTROL, "%s expected, but state is %s", State.EXPECT_CONTROL, state);

    // Offset of the marker's type byte, which is reported to the callback.
    long position = output.position();
    writeEntryType(IndexEntryType.NODE_LISTING_START);
    output.writeExtraMap(marker.getExtra(), extraCache);

    callback.nodeListingStart(position);

    // Nodes, items and links are accepted only between this call and writeNodeListingEnd.
    state = State.EXPECT_ENTRIES;
  }

  @Override
  public void writeNodeListingEnd() throws IOException {
    checkState(state == State.EXPECT_ENTRIES, "%s expected, but state is %s", State.EXPECT_ENTRIES, state);

    writeEntryType(IndexEntryType.NODE_LISTING_END);

    state = State.EXPECT_CONTROL;
  }

  @Override
  public void writeNodeEnd() throws IOException {
    checkState(state == State.EXPECT_CONTROL, "%s expected, but state is %s", State.EXPECT_CONTROL, state);

    writeEntryType(IndexEntryType.NODE_END);

    // The state stays control, so a listing start, another node end or end-of-entries may follow.
    state = State.EXPECT_CONTROL;
  }

  /**
   * header is non-null here because writeItem needs the entries state, which is reachable only
   * after writeHeader; a format missing from the list throws IllegalStateException.
   */
  private byte getDataFormatId(String dataFormat) {
    int index = header.getDataFormats().indexOf(dataFormat);
    if (index == -1) {
      throw new IllegalStateException("unknown data format: " + dataFormat);
    }
    return (byte) index;
  }

  private void checkItemId(int id) {
    itemIdCheck.checkItemId(id);
  }

  private void writeLinkType() throws IOException {
    output.writeInt8((byte) 2);
  }

  @Override
  public void writeEndOfEntries() throws IOException {
    checkState(state == State.EXPECT_CONTROL, "%s expected, but state is %s", State.EXPECT_CONTROL, state);

    writeEntryType(IndexEntryType.END_OF_ENTRIES);

    state = State.EXPECT_FOOTER;
  }

  @Override
  public void writeFooter(IndexFooter footer) throws IOException {
    checkState(state == State.EXPECT_FOOTER, "%s expected, but state is %s", State.EXPECT_FOOTER, state);

    // Position where the footer's extra map starts; the callback receives it together with the key
    // cache.
    long position = output.position();
    output.writeExtraMap(footer.getExtra(), extraCache);

    callback.footer(position, footer, extraCache);

    state = State.EXPECT_CLOSE;
  }

  @Override
  public void close() throws IOException {
    // Repeated close calls return at once.
    if (state == State.END) {
      return;
    }
    try {
      // The output is closed before the state check, so closing an unfinished writer still closes
      // the output and then throws IllegalStateException; the finally block moves to END either
      // way.
      output.close();
      checkState(state == State.EXPECT_CLOSE, "%s expected, but state is %s", State.EXPECT_CLOSE, state);
    } finally {
      state = State.END;
    }
  }

}
