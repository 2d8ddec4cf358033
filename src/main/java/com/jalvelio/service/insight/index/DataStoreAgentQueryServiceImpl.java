/*
 * Sends search, latest-scan and supported-version requests through a DataStoreAgentClient supplied
 * by the caller and maps the JSON replies with Jackson. query streams its reply through an
 * InputStreamResponseListener with a five-minute timeout and resends on timeout while its
 * RetryTracker allows. The other two calls send blocking GETs whose content is buffered. Checked
 * I/O, execution, interruption and timeout failures are logged and rethrown as
 * DataStoreQueryException with a message from StringResource.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.cloud.RetryTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.insight.index.models.QueryResultModel;
import com.jalvelio.service.insight.index.models.SupportedVersionModel;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataStoreAgentQueryServiceImpl implements DataStoreAgentQueryService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataStoreAgentQueryServiceImpl.class);
  /**
   * 300000 ms, five minutes, used both as the client idle timeout for the search POST and as the
   * wait for response headers.
   */
  private static final int QUERY_IDLE_TIMEOUT_MILLIS = 300000;

  private final StringResource strRes;
  private final ObjectMapper objectMapper;

  @Autowired
  DataStoreAgentQueryServiceImpl(StringResource strRes, ObjectMapper objectMapper) {
    this.strRes = strRes;
    this.objectMapper = objectMapper;
  }

  @Override
  public QueryResultModel query(
      Object queryContent, DataStoreAgentClient client, String accountId, String scanId)
      throws DataStoreQueryException {
    LOGGER.debug("Querying information for account: " + accountId);
    try {
      Request.Content content = client.formatEntity(queryContent);
      // Each query builds a new tracker, so retries are never shared between queries.
      QueryResponse queryResponse = queryResponse(client, accountId, scanId, content, new RetryTracker(1));

      int status = queryResponse.response.getStatus();
      // A 404 has its body closed unread and ends in an exception that carries only the status
      // code. Any other non-200 status has its body read as an ErrorModel, so the agent's message
      // goes into the exception.
      if (status != HttpStatus.OK_200) {
        if (status != HttpStatus.NOT_FOUND_404) {
          byte[] entity = readBytes(queryResponse.listener);
          if (entity != null) {
            String message = objectMapper.readValue(entity, ErrorModel.class).getMessage();
            throw new DataStoreQueryException(strRes.format("datastore.query.failed.0", message));
          }
        } else {
          queryResponse.listener.getInputStream().close();
        }
        // DataStoreQueryException is not among the caught types, so it leaves the method unlogged
        // and not wrapped again.
        throw new DataStoreQueryException(strRes.format("datastore.query.failed.status.0", status));
      }

      byte[] entity = readBytes(queryResponse.listener);
      return objectMapper.readValue(entity, QueryResultModel.class);
    } catch (InterruptedException | ExecutionException | TimeoutException | IOException ex) {
      // Jackson parse errors arrive here as IOException, including a body that does not fit
      // ErrorModel or QueryResultModel.
      String message = strRes.format("datastore.query.failed.0", ex.getMessage());
      LOGGER.error(message, ex);
      throw new DataStoreQueryException(message);
    }
  }

  /**
   * Reads the whole remaining body into memory, then closes the stream.
   */
  private byte[] readBytes(InputStreamResponseListener listener) throws IOException {
    try(InputStream input = listener.getInputStream()) {
      return ByteStreams.toByteArray(input);
    }
  }

  /**
   * Sends the search POST asynchronously and waits up to five minutes for the response headers,
   * leaving the body in the listener. On TimeoutException it calls itself with the same content
   * and tracker while acquire returns true, and rethrows the timeout once acquire returns false.
   */
  private QueryResponse queryResponse(
      DataStoreAgentClient client, 
      String accountId, 
      String scanId, 
      Request.Content content,
      RetryTracker retryTracker) 
      throws InterruptedException, ExecutionException, TimeoutException {
    try {
      InputStreamResponseListener listener = new InputStreamResponseListener();
      client
         .POST("/search/" + accountId + "/" + scanId, QUERY_IDLE_TIMEOUT_MILLIS)
         .headers(h -> h.put("Accept", "application/json"))
         .body(content)
         .send(listener);
  
      Response response = listener.get(QUERY_IDLE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
      return new QueryResponse(listener, response);
    } catch(TimeoutException ex) {
      if (retryTracker.acquire()) {
        LOGGER.warn(strRes.format("datastore.query.retry.0", retryTracker.getRetryCount()));
        return queryResponse(client, accountId, scanId, content, retryTracker);
      }
      throw ex;
    }
  }

  @Override
  public Optional<String> latestScanId(DataStoreAgentClient client, String accountId)
      throws DataStoreQueryException {
    LOGGER.debug("Getting latest index for account: " + accountId);
    try {
      ContentResponse response = client.GET("/search/" + accountId + "/latest")
          .headers(h -> h.put("Accept", "application/json"))
          .send();

      // 200 means the body is a JSON string holding the scan id, 404 gives an empty Optional, and
      // any other status throws.
      int status = response.getStatus();
      if (status == HttpStatus.OK_200) {
        return Optional.of(objectMapper.readValue(response.getContent(), String.class));
      } else if (status == HttpStatus.NOT_FOUND_404) {
        return Optional.empty();
      } else {
        throw new DataStoreQueryException(
            strRes.format("datastore.latest.index.failed.status.0", status));
      }
    } catch (InterruptedException | ExecutionException | TimeoutException | IOException ex) {
      String message = strRes.format("datastore.latest.index.failed.0", ex.getMessage());
      LOGGER.error(message, ex);
      throw new DataStoreQueryException(message);
    }
  }

  @Override
  public SupportedVersionModel supportedVersions(DataStoreAgentClient client)
      throws DataStoreQueryException {
    LOGGER.debug("Getting supported versions");
    try {
      // The status is not checked: the body is parsed as SupportedVersionModel whatever the
      // status, and a body that does not fit appears as IOException below.
      ContentResponse response = client.GET("/search/versions")
          .headers(h -> h.put("Accept", "application/json"))
          .send();
      return objectMapper.readValue(response.getContent(), SupportedVersionModel.class);
    } catch (InterruptedException | ExecutionException | TimeoutException | IOException ex) {
      String message = strRes.format("datastore.index.supported.version.failed.0", ex.getMessage());
      LOGGER.error(message, ex);
      throw new DataStoreQueryException(message);
    }
  }

  private static final class ErrorModel {

    private final String message;

    public ErrorModel(@JsonProperty("message") String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }
  }
  
  /**
   * Pairs the response, used for its status, with the listener whose stream still holds the unread
   * body, so query can either read that body or close it.
   */
  public static final class QueryResponse {

    private final InputStreamResponseListener listener;
    private final Response response;

    public QueryResponse(InputStreamResponseListener listener, Response response) {
      this.listener = listener;
      this.response = response;
    }
  }
}
