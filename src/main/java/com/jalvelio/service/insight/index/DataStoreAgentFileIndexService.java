/*
 * Accepts file index records one at a time and, as an AutoCloseable, has a close step for
 * finishing buffered work.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.service.insight.index.models.DataStoreAgentFileIndexRecord;

public interface DataStoreAgentFileIndexService extends AutoCloseable {
  void addRecord(DataStoreAgentFileIndexRecord record);
}
