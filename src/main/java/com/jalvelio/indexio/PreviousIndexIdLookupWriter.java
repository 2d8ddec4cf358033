package com.jalvelio.indexio;

import java.io.Closeable;
import java.io.IOException;
import java.util.UUID;

/**
 * Writes out the previous index id per current entry, so it can later be
 * consulted when comparing with the previous index.
 */
public interface PreviousIndexIdLookupWriter extends Closeable
{
  /**
   * Write a previous entry id corresponding to the <b>next</b> current entry id
   * 
   * In other words as a replacement for
   * 
   * <pre>
   * previousIndexIdLookup[currentIndexId] = previousIndexId;
   * </pre>
   * 
   * use
   * 
   * <pre>
   * writeId(previousIndexId)
   * </pre>
   * 
   * This will write out the mapping for each current index id in increasing order.
   * Also this assumes that the currentIndexId corresponds to the index that is being produced and
   * that the current id is the <b>next</b> current entry consulted. For this reason, it is important
   * that the ids written are individually the previous id for the <b>next</b> current id (in the respective
   * order).
   */
  void writeId(int previousIndexId) throws IOException;

  /**
   * Write the previous index id lookup header
   */
  void writeHeader(UUID indexId) throws IOException;
}
