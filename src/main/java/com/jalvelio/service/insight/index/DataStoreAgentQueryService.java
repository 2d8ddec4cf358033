/*
 * Declares the agent's search calls: running a query for an account and scan, finding an account's
 * latest scan id, and reading supported versions. Each call takes the client to send through and
 * reports failure as the checked DataStoreQueryException, whose constructor is package-private.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.service.insight.index.models.QueryResultModel;
import com.jalvelio.service.insight.index.models.SupportedVersionModel;

import java.util.Optional;

public interface DataStoreAgentQueryService {

  QueryResultModel query(
      Object queryContent, DataStoreAgentClient client, String accountId, String scanId)
      throws DataStoreQueryException;

  Optional<String> latestScanId(DataStoreAgentClient client, String accountId)
      throws DataStoreQueryException;

  SupportedVersionModel supportedVersions(DataStoreAgentClient client)
      throws DataStoreQueryException;

  class DataStoreQueryException extends Exception {
    DataStoreQueryException(String message) {
      super(message);
    }
  }
}
