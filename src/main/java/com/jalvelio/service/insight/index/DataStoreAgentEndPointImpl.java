package com.jalvelio.service.insight.index;

import com.google.common.base.Preconditions;

public class DataStoreAgentEndPointImpl implements DataStoreAgentEndPoint {

  private final String host;
  private final String baseUri;

  public DataStoreAgentEndPointImpl(String host, int port) {
    // A null host fails here with NullPointerException, while the port is stored as given.
    Preconditions.checkNotNull(host, "host");
    this.host = host;
    this.baseUri = "http://" + host + ":" + port;
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public String getBaseUri() {
    return baseUri;
  }
}
