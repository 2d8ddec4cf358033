/*
 * Buffers file index records and passes them to DataStoreAgentIndexService in batches of 500, then
 * clears the list; close sends whatever is left. If 1,200 records are added, batches go out on the
 * 500th and 1,000th add, and close sends the last 200.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.service.insight.index.models.DataStoreAgentFileIndexRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataStoreAgentFileIndexServiceImpl implements DataStoreAgentFileIndexService {

  private final DataStoreAgentIndexService dataStoreAgentIndexService;
  private final List<DataStoreAgentFileIndexRecord> batchList = Collections.synchronizedList(new ArrayList<>());
  
  public DataStoreAgentFileIndexServiceImpl(
      DataStoreAgentIndexService dataStoreAgentIndexService) {
    this.dataStoreAgentIndexService = dataStoreAgentIndexService;
  }

  @Override
  public void addRecord(DataStoreAgentFileIndexRecord record) {
    batchList.add(record);
    if (batchList.size() >= 500) {
      // The size check above runs outside the list's lock;
      // hold the lock while indexing and clearing the batch.
      synchronized(batchList) {
        // indexRecords gets this same list object, which is cleared right after it returns, so it
        // must be done with the collection by then.
        dataStoreAgentIndexService.indexRecords(batchList);
        batchList.clear();
      }
    }
  }

  @Override
  public void close() {
    if (batchList.isEmpty()) {
      return;
    }
    dataStoreAgentIndexService.indexRecords(batchList);
    batchList.clear();
  }
}
