/*
 * Presents one scanned Linux disk item as metadata and content. readMeta folds each item meta
 * reader's result into an extra map and counts the readers that fail, and readHardLink decodes
 * stored hard-link info. readStream returns the streams from UnixItemMetaStream first and then at
 * most one data stream holding the file's bytes. The swapFile flag is set from the item's extras
 * and from any meta stream seen; it suppresses the data stream, as links and zero-size items do.
 */
package com.jalvelio.disk.linux;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.DiskItemDataStream;
import com.jalvelio.disk.DiskItemInput;
import com.jalvelio.disk.unix.ExtraItem;
import com.jalvelio.disk.unix.UnixHardLink;
import com.jalvelio.disk.unix.UnixItemMetaReader;
import com.jalvelio.disk.unix.UnixItemMetaStream;
import com.jalvelio.scan.HardLink;
import com.jalvelio.scan.ItemDataStream;
import com.jalvelio.scan.ItemMetaStream;
import com.jalvelio.scan.ItemStream;
import com.jalvelio.scan.ItemStreamBooleanVisitor;
import com.jalvelio.scan.MetaResult;
import com.jalvelio.scan.ScanItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LinuxItemInput extends DiskItemInput {

  private static final Logger LOG = LoggerFactory.getLogger(LinuxItemInput.class);

  private UnixItemMetaStream metaStream;
  private final List<UnixItemMetaReader> itemMetaReaders;
  private final DecoupledStreamProvider decoupledStreamProvider;
  private final StringResource strRes;
  /**
   * Set just before the content stream is opened, so every later call returns empty.
   */
  private boolean dataRead;
  /**
   * Starts from the scanned item's extras and can afterwards only turn true, through the |= in
   * readStream.
   */
  private boolean swapFile;

  LinuxItemInput(
      ScanItem item,
      DecoupledStreamProvider decoupledStreamProvider,
      List<UnixItemMetaReader> itemMetaReaders,
      StringResource strRes
  ) {
    super(item, decoupledStreamProvider);
    this.itemMetaReaders = itemMetaReaders;
    this.decoupledStreamProvider = decoupledStreamProvider;
    this.strRes = strRes;
    this.swapFile = isSwapFile(item.getExtra());
  }

  public MetaResult readMeta() {
    ExtraMap extraMap = ExtraMap.empty();
    int failureCount = 0;

    for (UnixItemMetaReader reader : itemMetaReaders) {
      try {
        Optional<ExtraItem> extraItem = reader.read(this.item);
        if (extraItem.isPresent()) {
          // put's return value is reassigned, so the map grows through this variable from one
          // reader to the next.
          extraMap = extraMap.put(extraItem.get().key, extraItem.get().value);
        }
      } catch (IOException ex) {
        // A failing reader is logged and counted but does not stop the remaining ones. Example:
        // with three readers and one throwing, the other two still add their entries and the count
        // is 1.
        LOG.error(reader.createErrorMessage(this.item, strRes), ex);
        failureCount++;
      }
    }

    return new MetaResult(extraMap, failureCount);
  }

  public Optional<HardLink> readHardLink() {
    ExtraData data = item.getExtra().get("UNIX_HARDLINK_INFO");
    if (data != null) {
      return Optional.of(UnixHardLink.decode(data.getData()));
    } else {
      return Optional.empty();
    }
  }

  public Optional<ItemStream> readStream() throws IOException {
    if (metaStream == null) {
      // Created lazily on the first call and then reused, so each later call continues where the
      // previous one stopped.
      metaStream = new UnixItemMetaStream(item, itemMetaReaders, strRes);
    }

    Optional<ItemStream> nextItem = metaStream.readStream();
    if (nextItem.isPresent()) {
      this.swapFile |= isSwapFile(nextItem.get());
      return nextItem;
    } else if (item.isLink() || item.getSize() == 0 || swapFile) {
      return Optional.empty();
    } else if (dataRead) {
      return Optional.empty();
    } else {
      // The flag is set before the FileInputStream is opened, so even a failure to open ends
      // content reading for this item.
      dataRead = true;
      InputStream inputStream = decoupledStreamProvider
          .getStream(item.getSize(), new FileInputStream(item.getPhysicalPath()));
      return Optional.of(new DiskItemDataStream(inputStream));
    }
  }

  private boolean isSwapFile(ItemStream s) throws IOException {
    // Only meta streams are inspected. The visitor applies the stream to an empty map and checks
    // the resulting extras for LINUX_SWAPFILE_INFO.
    if (s.isMeta()) {
      return s.accept(new ItemStreamBooleanVisitor() {

        public boolean visit(ItemDataStream dataStream) {
          return false;
        }

        public boolean visit(ItemMetaStream metaStream) throws IOException {
          MetaResult metaResult = metaStream.applyTo(ExtraMap.empty());
          return isSwapFile(metaResult.getExtraMap());
        }
      });
    } else {
      return false;
    }
  }

  private boolean isSwapFile(ExtraMap extra) {
    return extra.containsKey("LINUX_SWAPFILE_INFO");
  }
}
