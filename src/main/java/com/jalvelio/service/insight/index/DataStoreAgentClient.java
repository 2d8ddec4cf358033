/*
 * Builds Jetty HTTP requests to the data store agent: each POST, GET or DELETE call fetches an
 * HttpClient from ConnectionService, puts the endpoint's base URI before the relative path, and
 * returns the request unsent. Callers add headers and a body, usually from formatEntity, then send
 * it themselves.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.cloud.ConnectionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.OptionalLong;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;

public class DataStoreAgentClient {

  private final DataStoreAgentEndPoint dataStoreAgentEndPoint;
  private final ConnectionService connectionService;
  private final ObjectMapper jsonMapper;

  public DataStoreAgentClient(
      DataStoreAgentEndPoint dataStoreAgentEndPoint,
      ConnectionService connectionService,
      ObjectMapper jsonMapper) {
    this.dataStoreAgentEndPoint = dataStoreAgentEndPoint;
    this.connectionService = connectionService;
    this.jsonMapper = jsonMapper;
  }

  public Request POST(String relativePath) {
    return newRequest(HttpMethod.POST, relativePath);
  }

  public Request POST(String relativePath, long idleTimeoutMillis) {
    return newRequest(HttpMethod.POST, relativePath, idleTimeoutMillis);
  }

  public Request GET(String relativePath) {
    return newRequest(HttpMethod.GET, relativePath);
  }

  public Request DELETE(String relativePath) {
    return newRequest(HttpMethod.DELETE, relativePath);
  }

  private Request newRequest(HttpMethod method, String path, long idleTimeoutMillis) {
    return newRequest(method.asString(), path, OptionalLong.of(idleTimeoutMillis));
  }

  private Request newRequest(HttpMethod method, String path) {
    return newRequest(method.asString(), path, OptionalLong.empty());
  }
  
  /**
   * Every overload ends here. An empty OptionalLong writes the client's current idle timeout back,
   * so it keeps the timeout it already has.
   */
  private Request newRequest(String method, String relativePath, OptionalLong idleTimeoutMillis) {
    HttpClient connection = getConnection();
    // The timeout is set on the HttpClient object rather than on the request. A value such as
    // 300000 therefore stays on that client for requests made after this one.
    connection.setIdleTimeout(idleTimeoutMillis.orElseGet(connection::getIdleTimeout));
    return connection.newRequest(resolveUri(relativePath)).method(method);
  }

  /**
   * Serializes the entity to JSON bytes at once, so a Jackson failure appears here as an
   * IOException and not when the request is sent.
   */
  public <T> Request.Content formatEntity(T entity) throws IOException {
    return new BytesRequestContent("application/json", jsonMapper.writeValueAsBytes(entity));
  }

  public String getBaseUri() {
    return dataStoreAgentEndPoint.getBaseUri();
  }

  private HttpClient getConnection() {
    return connectionService.get();
  }

  private String resolveUri(String relativePath) {
    return dataStoreAgentEndPoint.getBaseUri() + relativePath;
  }
}
