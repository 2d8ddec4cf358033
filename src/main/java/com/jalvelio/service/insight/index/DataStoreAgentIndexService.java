package com.jalvelio.service.insight.index;

import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;

import java.util.Collection;

/**
 * One indexing session: start it, index records and volume info, then commit or invalidate.
 */
public interface DataStoreAgentIndexService extends AutoCloseable {

  /**
   * @param timestamp the timestamp
   * @param accountId the account identifier
   * @param scanId the scan identifier
   * @param fields list of supported fields for indexing
   * @return true if session started successfully otherwise false
   */
  <T> boolean startSession(long timestamp, String accountId, String scanId, Collection<T> fields);

  /**
   * Index the given records.
   *
   * @param objects records to be indexed
   */
  <T> void indexRecords(Collection<T> objects);
  
  /**
   * Index volume information.
   *
   * @param objects volume records to be created
   */
  void addVolumeInfo(Collection<DataStoreAgentVolumeIndexRecord> objects);

  /**
   * Commit all indexed objects added to this session.
   */
  void commit();

  /**
   * Invalidates the running session
   */
  void invalidate();

  static class FieldsModifyException extends Exception {}
}
