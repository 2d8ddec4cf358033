/*
 * Drives one index session at a time against the data store agent over HTTP. startSession posts
 * the scan's identity and field list and keeps the id the agent returns; indexRecords and
 * addVolumeInfo post batches under that id; commit or invalidate end it. The session id is the
 * only shared state. Starting a new session first drops any session still open, and close does the
 * same. Posting with no open session, a non-2xx answer or a transport error all end in
 * IllegalStateException.
 */
package com.jalvelio.service.insight.index;

import com.jalvelio.service.insight.index.models.DataStoreAgentMetaInfo;
import com.jalvelio.service.insight.index.models.DataStoreAgentVolumeIndexRecord;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.talrotro.telemetry.TelemetrySession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * One scan's indexing through the data store agent: each session names an index of the scan
 * (account and scan time), collects its records at the agent, and becomes visible only when
 * committed; an invalidated session, or one still open at close, is dropped by the agent.
 */
public class DataStoreAgentIndexServiceImpl implements DataStoreAgentIndexService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DataStoreAgentIndexServiceImpl.class);
  /**
   * Applies to every request here, the drop of a session included; a request that waits longer
   * fails.
   */
  private static final long TIMEOUT_SECONDS = 300;

  private final DataStoreAgentClient client;
  private final ObjectMapper objectMapper;
  /**
   * Id the agent gave the open session, or null when none is open; volatile, so a session ended on
   * one thread is seen as ended on another.
   */
  private volatile String sessionId;

  DataStoreAgentIndexServiceImpl(DataStoreAgentClient client, ObjectMapper objectMapper) {
    this.client = client;
    this.objectMapper = objectMapper;
  }

  @Component
  public static class Provider implements DataStoreAgentIndexServiceProvider {
    private final ObjectMapper objectMapper;

    @Autowired
    public Provider(ObjectMapper objectMapper) {
      this.objectMapper = objectMapper;
    }

    @Override
    public DataStoreAgentIndexService get(DataStoreAgentClient client, TelemetrySession session) {
      // The telemetry session is not used. Each call gets a new service with no open session, so
      // two services never share a session id.
      return new DataStoreAgentIndexServiceImpl(client, objectMapper);
    }
  }

  /**
   * Ends the session before, unless it was committed.
   */
  @Override
  public <T> boolean startSession(long timestamp, String accountId, String scanId, Collection<T> fields) {
    endOpenSession();
    try {
      ContentResponse response = send(client.POST("/index/sessions"), ImmutableMap.of(
          "timestamp", timestamp, "accountId", accountId, "scanId", scanId, "fields", fields));
      // Integer division keeps the status class: 201 / 100 is 2 and is accepted, while 409 / 100
      // is 4 and is refused. A refusal is logged and reported as false, not thrown.
      if (response.getStatus() / 100 != 2) {
        LOGGER.error("The data store agent refused the {} session: {} {}", scanId, response.getStatus(),
            response.getContentAsString());
        return false;
      }
      // The answer must be a JSON object with an id field. Without one, get returns null and
      // asText throws; the catch below reports that as a failed start, and sessionId stays null.
      sessionId = objectMapper.readTree(response.getContent()).get("id").asText();
      return true;
    } catch (Exception e) {
      LOGGER.error("The data store agent could not start the {} session", scanId, e);
      return false;
    }
  }

  @Override
  public <T> void indexRecords(Collection<T> objects) {
    // A copy, as the caller may go on filling its collection.
    call("records", new ArrayList<>(objects));
  }

  @Override
  public void addVolumeInfo(Collection<DataStoreAgentVolumeIndexRecord> objects) {
    // Volume records are sent together with the volume index's field list from
    // DataStoreAgentMetaInfo.
    call("volumes", ImmutableMap.of("fields", DataStoreAgentMetaInfo.getVolumeIndex(), "records", objects));
  }

  @Override
  public void commit() {
    call("commit", ImmutableMap.of());
    // Cleared only once the agent accepted the commit. When call throws, the id stays set, so a
    // later invalidate or close still drops the session.
    sessionId = null;
  }

  @Override
  public void invalidate() {
    // The id is read and cleared before the request, so the session counts as ended even when the
    // agent cannot be reached; that failure is only logged.
    String id = sessionId;
    sessionId = null;
    if (id != null) {
      try {
        client.DELETE("/index/sessions/" + id).timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS).send();
      } catch (Exception e) {
        LOGGER.warn("The data store agent could not drop session {}", id, e);
      }
    }
  }

  @Override
  public void close() {
    endOpenSession();
  }

  private void endOpenSession() {
    if (sessionId != null) {
      invalidate();
    }
  }

  /**
   * A failed call fails the scan: its callers invalidate the session on a runtime exception.
   */
  private void call(String action, Object body) {
    // Read once, so the check and the URL use the same id even if another thread clears the field
    // meanwhile.
    String id = sessionId;
    Preconditions.checkState(id != null, "No data store session is open");
    try {
      ContentResponse response = send(client.POST("/index/sessions/" + id + "/" + action), body);
      if (response.getStatus() / 100 != 2) {
        throw new IllegalStateException("The data store agent answered " + response.getStatus() + " to "
            + action + ": " + response.getContentAsString());
      }
    } catch (IllegalStateException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("The data store agent could not take the " + action + " of session " + id, e);
    }
  }

  private ContentResponse send(Request request, Object body) throws Exception {
    // Every body is serialised by the client's formatEntity, and every request asks for JSON back.
    return request.timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .headers(h -> h.put("Accept", "application/json"))
        .body(client.formatEntity(body))
        .send();
  }
}
