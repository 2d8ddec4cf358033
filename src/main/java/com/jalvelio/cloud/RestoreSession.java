package com.jalvelio.cloud;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.microsoft.applicationinsights.telemetry.Duration;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetryPathSanitizer;
import com.talrotro.telemetry.TelemetrySession;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.util.thread.SerializedInvoker;

/** A window for server interaction that only allows file download. */
public class RestoreSession extends SessionClosable {
  private final String backupDateText;
  private final TelemetrySession telemetrySession;

  /**
   * @param telemetrySession the parent telemetry session
   * @param client the storage platform client to talk to
   * @param requestManager the request manager to send requests
   * @param errorManager the error manager to help resolve exceptions
   * @param retryManager the manager responsible for how to retry
   * @param credentials credentials to use when talking to the server
   * @param session an active session in the RESTORE mode
   * @param backupDateText the <code>backupDateText</code> passed when the session was started
   * @param strRes the string resources for messages
   */
  RestoreSession(
      TelemetrySession telemetrySession,
      StoragePlatformClient client,
      RequestManager requestManager,
      ErrorManager errorManager,
      RetryManager retryManager,
      AccountCredentials credentials,
      Session session,
      String backupDateText,
      @Nonnull StringResource strRes) {
    super(
        client,
        requestManager,
        errorManager,
        retryManager,
        credentials,
        session,
        strRes,
        false,
        telemetrySession);
    Preconditions.checkNotNull(backupDateText, "backupDateText");
    this.telemetrySession = telemetrySession;
    this.backupDateText = backupDateText;
  }

  /**
   * Get a stream of the payload index specified. Closing the stream aborts the request.
   *
   * @param payloadIndex the zero-based index of the payload.
   * @param payloadCount <code>int</code> representing total number of payloads of this activity.
   * @param mountId the mount ID of the path
   * @param payloadSize <code>long</code> sent to the server as the total size.
   * @param rangeList the ranges of items to download; sent as the request body.
   * @param firstItemStorageID the first item to be downloaded into this payload stream.
   * @param firstItemOffset the offset within the first item.
   * @return an inputstream of data from server
   */
  public InputStream getPayload(
      int payloadIndex,
      int payloadCount,
      UUID mountId,
      long payloadSize,
      RangeList rangeList,
      int firstItemStorageID,
      long firstItemOffset)
      throws IOException, StoragePlatformException {
    // The server's payloadIndex is one-based; index 0 is sent as payloadIndex=1. No URL encoding
    // is applied to the values.
    String url =
        getSessionLocation()
            + backupDateText
            + "/"
            + mountId.toString()
            + "/files?session="
            + session.getId()
            + "&totalsize="
            + payloadSize
            + "&payloadIndex="
            + (payloadIndex + 1)
            + "&payloadCount="
            + payloadCount
            + "&firstItemOffset="
            + firstItemOffset;

    // A GET carrying a JSON body of the range list, with octet-stream data expected back.
    Request request =
        client
            .bareRequest(HttpMethod.GET, url)
            .headers(h -> h.put(HttpHeader.ACCEPT, "application/octet-stream"))
            .body(
                new RangeListContentProvider(rangeList, firstItemStorageID));

    String path = TelemetryPathSanitizer.getSanitizedPath(request.getPath());
    String operationName = request.getMethod() + " " + path;
    // Ending the telemetry operation when the method returns does not close the returned stream;
    // the caller owns the stream.
    try (TelemetryOperations telemetry = telemetrySession.startOperation(operationName)) {
      RemoteDependencyTelemetry dependencyTelemetry = new RemoteDependencyTelemetry(operationName);
      InputStreamResponseListener listener = new InputStreamResponseListener();
      telemetry.getParentId().ifPresent(id -> request.headers(h -> h.put("x-ms-request-root-id", id)));
      telemetry.getOperationId().ifPresent(id -> request.headers(h -> h.put("x-ms-request-id", id)));
      int status;
      String reason;
      Instant start = Instant.now();
      // The send is asynchronous; listener.get waits for headers only, bounded by the client's
      // connection timeout in milliseconds.
      request.send(listener);
      try {
        Response response = listener.get(client.getConnectionTimeout(), TimeUnit.MILLISECONDS);
        status = response.getStatus();
        reason = response.getReason();
        // Only 200 counts as success here; any other status, 204 included, is resolved as an error
        // below without retry.
        dependencyTelemetry.setSuccess(status == 200);
        dependencyTelemetry.setResultCode(Integer.toString(status));
      } catch (InterruptedException e) {
        throw errorManager.handleRequestInterrupted(request, e);
      } catch (TimeoutException e) {
        throw errorManager.handleRequestTimeout(request, e);
      } catch (ExecutionException e) {
        throw errorManager.handleRequestException(request, e);
      } finally {
        dependencyTelemetry.setDuration(
            new Duration(java.time.Duration.between(start, Instant.now()).toMillis()));
        telemetry.trackDependency(dependencyTelemetry);
      }
      if (status != 200) {
        request.abort(new RestorePayloadAbortedException(strRes));
        throw errorManager.resolve(status, reason, null);
      }

      InputStream stream = listener.getInputStream();

      // Closing the stream also aborts the request, so a partial download releases its connection.
      // The abort runs even if the inner close throws.
      return new FilterInputStream(stream) {
        @Override
        public void close() throws IOException {
          try {
            super.close();
          } finally {
            request.abort(new RestorePayloadAbortedException(strRes));
          }
        }
      };
    }
  }

  /** Talking directly to the jetty {@link Request.Content}. */
  private static class RangeListContentProvider implements Request.Content {
    private final RangeList rangeList;
    private final int fromId;
    private final SerializedInvoker invoker = new SerializedInvoker(RangeListContentProvider.class);
    private Iterator<ByteBuffer> chunks;
    private Throwable failure;

    RangeListContentProvider(RangeList rangeList, int fromId) {
      this.rangeList = rangeList;
      this.fromId = fromId;
    }

    @Override
    public long getLength() {
      // Adds 2 for the opening and closing quote around the range bytes; this must match what
      // iterator yields, or the declared Content-Length is wrong.
      return rangeList.getLengthInBytes(fromId) + 2; /* 2 = 2 " */
    }

    @Override
    public String getContentType() {
      return "application/json";
    }

    /** Hands out the buffers of {@link #iterator()} one by one, the last one flagged as such. */
    @Override
    public synchronized Content.Chunk read() {
      if (failure != null) {
        return Content.Chunk.from(failure);
      }
      if (chunks == null) {
        chunks = iterator();
      }
      if (!chunks.hasNext()) {
        return Content.Chunk.EOF;
      }
      ByteBuffer buffer = chunks.next();
      return Content.Chunk.from(buffer, !chunks.hasNext());
    }

    /** The content is always at hand, so demand is met at once (serialized, never re-entrant). */
    @Override
    public void demand(Runnable demandCallback) {
      invoker.run(demandCallback);
    }

    @Override
    public synchronized void fail(Throwable failure) {
      if (this.failure == null) {
        this.failure = failure;
      }
    }

    /** The buffers are made again from the range list, so the content can be sent again. */
    @Override
    public synchronized boolean rewind() {
      chunks = null;
      failure = null;
      return true;
    }

    public Iterator<ByteBuffer> iterator() {
      // The same quote array object is emitted twice; the buffers only wrap it and do not change
      // it.
      byte[] quote = ("\"").getBytes(Charsets.UTF_8);

      // using concat here to avoid copying the content on large lists
      Iterator<byte[]> content =
          Iterators.concat(
              Iterators.singletonIterator(quote),
              rangeList.toBytes(fromId).iterator(),
              Iterators.singletonIterator(quote));
      // Wraps each chunk as a buffer, so the range bytes reach the request without being joined
      // into one array.
      return Iterators.transform(content, ByteBuffer::wrap);
    }
  }
}
