package com.jalvelio.cloud;

import com.jalvelio.common.PossibleNullPointerDereferenceException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.file.Path;

import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.InputStreamRequestContent;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;

/**
 * Base class for sessions that upload entity data.
 */
class AbstractEntitySession extends SessionClosable {
    private static final String INDEX_EXT = ".index";

    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    private final String entityDateText;
    private final FileService fileService;

    /**
     * Creates an object of AbstractEntitySession.
     *
     * @param client            SP client
     * @param requestManager    HTTP request manager
     * @param errorManager      error manager
     * @param retryManager      the retry manager
     * @param credentials       credentials
     * @param session           session
     * @param strRes            string resources
     * @param entityDateText    text representation of the entity date as defined in ISO8601.
     * @param fileService       file service used to read index files
     * @param telemetrySession  telemetry session
     */
    AbstractEntitySession(
            StoragePlatformClient client,
            RequestManager requestManager,
            ErrorManager errorManager,
            RetryManager retryManager,
            AccountCredentials credentials,
            Session session, @Nonnull StringResource strRes, String entityDateText,
            FileService fileService,
            TelemetrySession telemetrySession) {
        super(client, requestManager, errorManager, retryManager, credentials, session, strRes, telemetrySession);

        this.entityDateText = entityDateText;
        this.fileService = fileService;
    }

    /**
     * Returns the STS location of the entity related to the session.
     *
     * @return the STS location of the entity related to the session
     */
    public String getEntityLocation() {
        // The entity date text is appended directly to the session location, so that location must
        // end with a separator.
        return getSessionLocation() + entityDateText;
    }

    /**
     * Uploads a layout file to a SP service.
     *
     * @param layoutData the layout file data
     * @throws StoragePlatformException if an SP error occurs
     * @throws IOException          if an I/O error occurs
     */
    public void sendLayout(final byte[] layoutData, RetryManager retryManager,
                           CancellationCheck cancellationCheck,
                           TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        // Create the request URI.
        String uri = getSessionLocation() + entityDateText + "/layout?session=" + session.getId();

        // If the request fails, then we will need to create a new request.
        SingleServerRequestFactory requestFn =
                new SingleServerRequestFactory() {
                    @Override
                    public Request create() {
                        // The same byte array is wrapped anew on each retry, so the content can be
                        // sent again.
                        return client
                                .bareRequest(HttpMethod.PUT, uri)
                                .body(new BytesRequestContent(APPLICATION_OCTET_STREAM, layoutData))
                                .headers(
                                        h ->
                                                h.put(
                                                        HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));
                    }

                    @Override
                    public String getContextErrorKey() {
                        // Message key whose placeholder takes the host returned below.
                        return "could.not.send.layout.file.to.storageserver.on.0";
                    }

                    @Override
                    public String[] getContextErrorArguments() {
                        return new String[]{client.getHost()};
                    }
                };

        // Start the request.
        requestManager.sendRequestWithRetries(
                requestFn, RequestManager.OK_200_OR_NO_CONTENT_204_CODE, retryManager, cancellationCheck,
                telemetrySession);
    }

    /**
     * Uploads an index file to a SP service.
     *
     * @param indexPath    the index file path
     * @param payloadIndex zero-based index, identifying the position of the current stream within the
     *                     list of multipart message segments
     * @param payloadCount the estimated total number of indices in the list of multipart message
     *                     segments
     * @throws StoragePlatformException if an SP error occurs
     * @throws IOException          if an I/O error occurs
     */
    public void sendIndex(final Path indexPath, int payloadIndex, int payloadCount,
                          RetryManager retryManager,
                          CancellationCheck cancellationCheck,
                          TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        // Build the request URI.
        StringBuilder uri = new StringBuilder();

        Path indexPathFileName = indexPath.getFileName();
        // getFileName returns null for a root path, which has no index name.
        if (indexPathFileName == null) {
            throw new PossibleNullPointerDereferenceException("indexPathFileName");
        }

        String filename = indexPathFileName.toString();
        // Only names ending in ".index" are accepted, so the ID below is never the whole name.
        Preconditions.checkArgument(filename.endsWith(INDEX_EXT), "Index file name expected to end with %s", INDEX_EXT);
        // The ID is the name without the trailing extension; "abc.index" yields "abc".
        String indexId = filename.substring(0, filename.length() - INDEX_EXT.length());
        String sessionId = session.getId();

        // Append the index identifier to the index path.
        uri.append(getSessionLocation()).append(entityDateText).append('/').append(indexId)
                .append("?session=").append(sessionId);

        // Append the multipart message segment index (one-based).
        uri.append("&payloadIndex=").append(payloadIndex + 1);

        // Append estimated total number of indices (in the list of multipart message segments).
        uri.append("&payloadCount=").append(payloadCount);

        // If the request fails, then we will need to create a new request.
        SingleServerRequestFactory requestFn =
                new SingleServerRequestFactory() {
                    @Override
                    public Request create() throws IOException {
                        // Create a new content provider.
                        InputStreamRequestContent contentProvider =
                                new InputStreamRequestContent(
                                        APPLICATION_OCTET_STREAM, fileService.newInputStream(indexPath));

                        // Get the size of the index file.
                        long contentLength = fileService.size(indexPath);

                        // Create the request.
                        return client
                                .bareRequest(HttpMethod.PUT, uri.toString())
                                .headers(h -> h.put(HttpHeader.CONTENT_LENGTH, Long.toString(contentLength)))
                                .body(contentProvider);
                    }

                    @Override
                    public String getContextErrorKey() {
                        return "could.not.send.index.to.storageserver.on.0";
                    }

                    @Override
                    public String[] getContextErrorArguments() {
                        return new String[]{client.getHost()};
                    }
                };

        // Start the request.
        requestManager.sendRequestWithRetries(
                requestFn, RequestManager.OK_200_OR_NO_CONTENT_204_CODE, retryManager, cancellationCheck,
                telemetrySession);
    }

    /**
     * Returns the session ID of this session
     *
     * @return the session ID
     */
    public String getSessionId() {
        return session.getId();
    }
}
