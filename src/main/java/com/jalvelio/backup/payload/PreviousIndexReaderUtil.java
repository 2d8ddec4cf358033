package com.jalvelio.backup.payload;

import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.IndexEntryReader;
import com.jalvelio.indexio.PreviousIndexIdLookupReader;

import java.io.IOException;

/**
 * does lookups into the previous index without keeping all entries in memory at once.
 */
public class PreviousIndexReaderUtil {

  private final PreviousIndexIdLookupReader listIndexIdReader;
  private final IndexEntryReader previousIndexEntryReader;

  PreviousIndexReaderUtil(PreviousIndexIdLookupReader listIndexIdReader, IndexEntryReader previousIndexEntryReader) {
    this.listIndexIdReader = listIndexIdReader;
    this.previousIndexEntryReader = previousIndexEntryReader;
  }

  /**
   * note: the previous index is only read forward, so lookups must happen in increasing previous id order;
   * otherwise IllegalStateException is thrown.
   */
  IndexItemCommonEntry getPreviousEntry(int accountId){
    try {
      // -1 means the item had no previous entry, giving a null result.
      int id=listIndexIdReader.getPreviousId(accountId);
      if(id==-1){
        return null;
      }
      return getPreviousEntryInReader(id);
    } catch (IOException e) {
      throw new PreviousIndexLookupException(e);
    }
  }

  private IndexItemCommonEntry getPreviousEntryInReader(int previousId) throws IOException {
    // Entries read past here are used up, so an earlier id cannot be found by a later lookup.
    for (IndexEntry entry; (entry = previousIndexEntryReader.readEntry()) != null;) {
      if(entry instanceof IndexItemCommonEntry) {
        IndexItemCommonEntry itemCommonEntry = (IndexItemCommonEntry) entry;
        if(itemCommonEntry.getId() == previousId){
          return itemCommonEntry;
        }
      }
    }
    // Reaching the end without the id means lookups came out of order or the id is missing.
    throw new IllegalStateException("Previous Index lookup id not found in previous index:" + previousId);
  }
}
