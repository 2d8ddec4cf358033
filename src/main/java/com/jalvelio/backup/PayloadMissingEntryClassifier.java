/*
 * Decides, for an index item and its scan item, whether the item is missing from the primary
 * source or from any source, and which change event describes that.
 */
package com.jalvelio.backup;

import com.jalvelio.change.ItemMissingChangeEvent;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.scan.ScanItem;

public interface PayloadMissingEntryClassifier {
  Result classify(IndexItemCommonEntry indexItem, ScanItem scanItem);

  interface Result {
    /**
     * Shared result that reports nothing missing; callers must test the flags first, because
     * asking it for the change event throws IllegalStateException.
     */
    Result ALL_PRESENT = new Result() {
      @Override
      public boolean isMissingFromPrimary() {
        return false;
      }

      @Override
      public boolean isMissingFromAny() {
        return false;
      }

      @Override
      public ItemMissingChangeEvent getMissingChangeEvent() {
        throw new IllegalStateException("all present");
      }
    };

    boolean isMissingFromPrimary();
    boolean isMissingFromAny();
    ItemMissingChangeEvent getMissingChangeEvent();
  }

  /**
   * Classifier that returns the all-present result for every item, whatever its inputs.
   */
  PayloadMissingEntryClassifier ALL_PRESENT = (indexItem, scanItem) -> Result.ALL_PRESENT;
}
