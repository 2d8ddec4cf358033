/*
 * Supplies the host and the base URI that DataStoreAgentClient puts before each request path.
 */
package com.jalvelio.service.insight.index;

public interface DataStoreAgentEndPoint {
  String getHost();

  String getBaseUri();
}
