/*
 * Turns change events into selection statistics on a shared accumulator. Each handled event
 * records its path as the last path and bumps the matching counter. Item events with data or
 * metadata changes also pass the scan item to itemConsumer. Added, deleted and unchanged scan
 * entries, removed index entries, and errors without an index entry are dispatched to helper
 * visitors built over the same accumulator. Subclasses decide how missing items are handled.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.change.AddedChangeEvent;
import com.jalvelio.change.ChangeEventVisitor;
import com.jalvelio.change.DeletedChangeEvent;
import com.jalvelio.change.ErrorChangeEvent;
import com.jalvelio.change.ItemDataChangeEvent;
import com.jalvelio.change.ItemMetaChangeEvent;
import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.change.LinkMetaChangeEvent;
import com.jalvelio.change.NoChangeEvent;
import com.jalvelio.change.RemovedChangeEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.index.AbstractIndexEntryVisitor;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.scan.ScanItem;

import java.util.Optional;
import java.util.function.Consumer;

public abstract class AbstractAccumulatorChangeEventVisitor implements ChangeEventVisitor {
  private final Consumer<ScanItem> itemConsumer;
  private final AddedScanEntryAccumulator addedEntryVisitor;
  private final RemovedIndexEntryAccumulator removedEntryVisitor;
  private final UnchangedScanEntryAccumulator unchangedScanEntryVisitor;
  private final SelectionStatisticsAccumulator accumulator;

  /**
   * All three helper visitors share this accumulator; the added and unchanged helpers also share
   * itemConsumer, so items counted there reach the same consumer.
   */
  protected AbstractAccumulatorChangeEventVisitor(Consumer<ScanItem> itemConsumer, SelectionStatisticsAccumulator accumulator, StringResource strRes) {
    this.itemConsumer = itemConsumer;
    this.accumulator = accumulator;
    this.addedEntryVisitor = new AddedScanEntryAccumulator(accumulator, itemConsumer);
    this.removedEntryVisitor = new RemovedIndexEntryAccumulator(accumulator, strRes);
    unchangedScanEntryVisitor = new UnchangedScanEntryAccumulator(accumulator, itemConsumer);
  }

  @Override
  public void visit(NoChangeEvent noChangeEvent) {
    // The unchanged helper picks the counter by the scan entry's own type.
    noChangeEvent.getScanEntry().accept(unchangedScanEntryVisitor);
  }

  @Override
  public void visit(ItemMetaChangeEvent metaChangeEvent) {
    TreePath path = metaChangeEvent.getScanItem().getPath();
    accumulator.setLastPath(path);
    accumulator.metaChangedItem(metaChangeEvent.getScanItem().getSize());
    itemConsumer.accept(metaChangeEvent.getScanItem());
  }

  @Override
  public void visit(LinkMetaChangeEvent metaChangeEvent) {
    TreePath path = metaChangeEvent.getScanLink().getPath();
    accumulator.setLastPath(path);
    // Link metadata changes are counted only; no scan item is forwarded.
    accumulator.metaChangedLink();
  }

  @Override
  public void visit(ItemDataChangeEvent dataChangeEvent) {
    TreePath path = dataChangeEvent.getScanItem().getPath();
    accumulator.setLastPath(path);
    accumulator.changedItem(dataChangeEvent.getScanItem().getSize());
    itemConsumer.accept(dataChangeEvent.getScanItem());
  }

  @Override
  public void visit(AddedChangeEvent addedChangeEvent) {
    addedChangeEvent.getScanEntry().accept(addedEntryVisitor);
  }

  @Override
  public void visit(DeletedChangeEvent deletedChangeEvent) {
    // Deleted entries go through the same visitor as added ones, so they are counted as additions.
    deletedChangeEvent.getScanEntry().accept(addedEntryVisitor);
  }

  @Override
  public abstract void visit(ItemMissingChangeEvent itemMissingChangeEvent);

  @Override
  public void visit(RemovedChangeEvent removedChangeEvent) {
    removedChangeEvent.getIndexEntry().accept(removedEntryVisitor);
  }

  @Override
  public void visit(final ErrorChangeEvent errorChangeEvent) {
    // An error with an index entry is counted by that entry's kind; item errors also add the size
    // taken from the index thumbprint.
    Optional<IndexEntry> indexOptional = errorChangeEvent.getIndexEntry();
    if (indexOptional.isPresent()) {
      IndexEntry indexEntry = indexOptional.get();
      indexEntry.accept(new AbstractIndexEntryVisitor() {
        @Override
        public void visit(IndexItemCommonEntry entry) {
          accumulator.setLastPath(entry.getPath());
          accumulator.addItemError(errorChangeEvent.getScanError(), entry.getThumbprint().getSize());
        }

        @Override
        public void visit(IndexLinkCommonEntry entry) {
          accumulator.setLastPath(entry.getPath());
          accumulator.addLinkError(errorChangeEvent.getScanError());
        }

        @Override
        public void visit(IndexNodeCommonEntry entry) {
          accumulator.setLastPath(entry.getPath());
          accumulator.addNodeError(errorChangeEvent.getScanError());
        }
      });
    } else {
      // Without an index entry, the scan error itself is visited, and the added helper records it
      // through addScanError.
      errorChangeEvent.getScanError().accept(addedEntryVisitor);
    }
  }
}
