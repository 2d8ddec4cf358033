package com.jalvelio.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.applicationinsights.telemetry.Duration;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.talrotro.telemetry.TelemetryPathSanitizer;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.client.ProxyConfiguration.Proxy;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;

/**
 * Client used to access a platform based on StoragePlatform.
 */
public class StoragePlatformClient {
    /** Name of the HTTP header holding the current idle timeout */
    private static final String IDLE_TIMEOUT = "IdleTimeout";
    /** Name of the HTTP header holding CPU information */
    private static final String CPU_INFO = "CpuInfo";

    /**
     * All four collaborators are fixed at construction; the HTTP connection itself is fetched
     * fresh from connectionService for each request.
     */
    private final ClientUserAgent userAgent;
    private final StoragePlatformEndPoint storagePlatformEndPoint;
    private final ConnectionService connectionService;
    private final ObjectMapper jsonMapper;

    /**
     * Constructs a StoragePlatform client.
     *
     * @param userAgent - user agent and CPU information sent with each request
     * @param storagePlatformEndPoint - the platform host and base URI
     * @param connectionService - to construct outbound connections
     * @param jsonMapper - to encode/decode JSON entities
     */
    public StoragePlatformClient(
            ClientUserAgent userAgent,
            StoragePlatformEndPoint storagePlatformEndPoint,
            ConnectionService connectionService,
            ObjectMapper jsonMapper) {
        this.userAgent = userAgent;
        this.storagePlatformEndPoint = storagePlatformEndPoint;
        this.connectionService = connectionService;
        this.jsonMapper = jsonMapper;
    }

    /**
     * Constructs a POST request with no credentials.
     *
     * @param path the path
     * @return a POST
     * @see #POST(String, Credentials)
     */
    public Request POST(String path) {
        return newRequest(HttpMethod.POST, path, new NoCredentials());
    }

    /**
     * Constructs a POST request with {@link Credentials}.
     *
     * @param path the path
     * @param credentials the creds
     * @return a POST
     */
    public Request POST(String path, Credentials credentials) {
        return newRequest(HttpMethod.POST, path, credentials);
    }

    /**
     * Constructs a POST request with Basic Authentication.
     *
     * @param path the path
     * @param username the user
     * @param password the password
     * @return a POST
     * @see #POST(String, Credentials)
     */
    public Request POST(String path, String username, String password) {
        return newRequest(HttpMethod.POST, path, new BasicCredentials(username, password));
    }

    /**
     * Constructs a PUT request with {@link Credentials}.
     *
     * @param path the path
     * @param credentials the creds
     * @return a PUT
     */
    public Request PUT(String path, Credentials credentials) {
        return newRequest(HttpMethod.PUT, path, credentials);
    }

    /**
     * Constructs a PATCH request with {@link Credentials}.
     *
     * @param path the path
     * @param credentials the creds
     * @return a PATCH
     */
    public Request PATCH(String path, Credentials credentials) {
        // Jetty's HttpMethod has no PATCH entry here, so the method is passed as a raw string.
        return newRequest("PATCH", path, credentials);
    }

    /**
     * Constructs a HEAD request with {@link Credentials}.
     *
     * @param path the path
     * @param credentials the creds
     * @return a HEAD
     */
    public Request HEAD(String path, Credentials credentials) {
        return newRequest(HttpMethod.HEAD, path, credentials);
    }

    /**
     * Constructs a GET with no credentials.
     *
     * @param path the path
     * @return a GET
     * @see #GET(String, Credentials)
     */
    public Request GET(String path) {
        return newRequest(HttpMethod.GET, path, new NoCredentials());
    }

    /**
     * Constructs a GET with {@link Credentials}.
     *
     * @param path the path
     * @param credentials the creds
     * @return a GET
     */
    public Request GET(String path, Credentials credentials) {
        return newRequest(HttpMethod.GET, path, credentials);
    }

    /**
     * Constructs a GET with Basic Authentication.
     *
     * @param path the path
     * @param username the user
     * @param password the password
     * @return a GET
     * @see #GET(String, Credentials)
     */
    public Request GET(String path, String username, String password) {
        return newRequest(HttpMethod.GET, path, new BasicCredentials(username, password));
    }

    /**
     * Constructs a DELETE request with {@link Credentials}.
     *
     * @param path the path
     * @param credentials the creds
     * @return a DELETE
     */
    public Request DELETE(String path, Credentials credentials) {
        return newRequest(HttpMethod.DELETE, path, credentials);
    }

    private Request newRequest(HttpMethod method, String path, Credentials credentials) {
        return newRequest(method.asString(), path, credentials);
    }

    /**
     * Every request targets the base URI plus the path, sends an explicit Host header for the
     * endpoint, and reports the connection idle timeout in milliseconds. The credentials are
     * applied first, and the method, agent and headers are set on the request they return.
     */
    private Request newRequest(String method, String path, Credentials credentials) {
        // The same connection supplies both the request and the idle timeout header, so the two
        // always agree.
        HttpClient connection = getConnection();
        Request request = credentials
                .apply(connection.newRequest(resolveUri(path)))
                .method(method)
                .agent(userAgent.getAgent())
                .headers(h -> h
                        .put(HttpHeader.HOST, storagePlatformEndPoint.getHost())
                        .put(IDLE_TIMEOUT, Long.toString(connection.getIdleTimeout())));
        // The CPU header is added only when the user agent has CPU information, so it is absent
        // otherwise.
        userAgent.getCpuInfo().ifPresent(info -> request.headers(h -> h.put(CPU_INFO, info)));
        return request;
    }

    /**
     * Decodes a JSON entity.
     *
     * @param <T> the entity class
     * @param content the JSON buffer
     * @param entityClass the entity actual class
     * @return a POJO
     * @throws IOException
     */
    public <T> T parseJsonEntity(byte[] content, Class<T> entityClass)
            throws IOException {
        return jsonMapper.readValue(content, entityClass);
    }

    /**
     * Decodes a JSON entity.
     *
     * @param <T> the entity class
     * @param response the response to decode
     * @param entityClass the entity actual class
     * @return a POJO
     * @throws IOException
     */
    public <T> T parseJsonEntity(ContentResponse response, Class<T> entityClass)
            throws IOException {
        return jsonMapper.readValue(response.getContent(), entityClass);
    }

    /**
     * Decodes a JSON entity that <em>should</em> be a {@link List}.
     * <pre>{@code
     *  List<C> res = parseJsonEntityList(response, C.class);
     * }</pre>
     *
     * @param <T> the entity class
     * @param response the response to decode
     * @param entityClass the entity actual class
     * @return a list of POJOs
     * @throws IOException
     */
    public <T> List<T> parseJsonEntityList(ContentResponse response, Class<T> entityClass)
            throws IOException {
        // The collection type keeps the element class at runtime, so the entries become typed
        // POJOs and not maps.
        return jsonMapper.readValue(
                response.getContent(),
                jsonMapper.getTypeFactory().constructCollectionType(List.class, entityClass));
    }

    /**
     * Encodes an entity to JSON.
     *
     * @param <T> the entity class
     * @param entity the entity
     * @return a new Request.Content
     * @throws IOException
     */
    public <T> Request.Content formatJsonEntity(T entity)
            throws IOException {
        return new BytesRequestContent(
                MimeTypes.Type.APPLICATION_JSON.asString(),
                jsonMapper.writeValueAsBytes(entity));
    }

    /**
     * Sends a request and lets the error manager wrap any transport
     * failures. Telemetry will be recorded according to the result.
     *
     * @param errorManager error manager
     * @param request request to send
     * @param telemetry parent tracking context
     * @return a {@link ContentResponse}
     * @throws StoragePlatformRequestFailedException
     * @throws StoragePlatformRequestInterruptedException
     * @see RequestManager#sendRequestWithRetries
     */
    public ContentResponse send(
            ErrorManager errorManager,
            Request request,
            TelemetrySession telemetry)
                throws StoragePlatformRequestFailedException, StoragePlatformRequestInterruptedException {
        // The path is sanitised before it becomes the telemetry operation name, so identifiers in
        // the path are not recorded as they are.
        String path = TelemetryPathSanitizer.getSanitizedPath(request.getPath());

        String operationName = request.getMethod() + " " + path;
        RemoteDependencyTelemetry dependencyTelemetry = new RemoteDependencyTelemetry(operationName);
        Instant startTime = Instant.now();
        try {
            // The tracing headers are added only when the session has the IDs; they let the server
            // link this call to the parent operation.
            telemetry.getParentId().ifPresent(parentId -> request.headers(h -> h.put("x-ms-request-root-id", parentId)));
            telemetry.getOperationId().ifPresent(operationId -> request.headers(h -> h.put("x-ms-request-id", operationId)));
            ContentResponse response = request.send();
            int status = response.getStatus();
            // Any status of 400 or above is recorded as a failure. The response is still returned,
            // and the caller decides how to treat the status.
            dependencyTelemetry.setSuccess(status < 400);
            dependencyTelemetry.setResultCode(Integer.toString(status));
            return response;
        } catch (InterruptedException e) {
            // Each transport failure becomes the error manager's exception type; the catch blocks
            // only wrap, they never retry.
            throw errorManager.handleRequestInterrupted(request, e);
        } catch (TimeoutException e) {
            throw errorManager.handleRequestTimeout(request, e);
        } catch (ExecutionException e) {
            throw errorManager.handleRequestException(request, e);
        } finally {
            dependencyTelemetry.setDuration(new Duration(java.time.Duration.between(startTime, Instant.now()).toMillis()));
            telemetry.trackDependency(dependencyTelemetry);
        }
    }

    /**
     * Constructs a bare {@link Request} object to the endpoint.
     *
     * @param method the HTTP method
     * @param url the path
     * @return a bare Request
     * @see Request#send()
     */
    public Request bareRequest(final HttpMethod method, final String url) {
        return bareRequest(method.asString(), url, new NoCredentials());
    }

    /**
     * Constructs a bare {@link Request} object to the endpoint.
     *
     * @param method the HTTP method
     * @param url the path
     * @return a bare Request
     * @see Request#send()
     */
    public Request bareRequest(final String method, final String url) {
        return bareRequest(method, url, new NoCredentials());
    }

    /**
     * Unlike newRequest, the URL is used exactly as given, without the base URI or a Host header,
     * so it must be absolute.
     */
    private Request bareRequest(
            final String method,
            final String url,
            final Credentials credentials) {
        return credentials
                .apply(getConnection().newRequest(url))
                .method(method)
                .agent(userAgent.getAgent())
                .headers(h -> h.put(IDLE_TIMEOUT, Long.toString(getConnection().getIdleTimeout())));
    }


    public String getHost() {
        return storagePlatformEndPoint.getHost();
    }

    public String getUserAgent() {
        return userAgent.getAgent();
    }

    public boolean isProxyConfigured() {
        return connectionService.isProxyConfigured();
    }

    /**
     * True only when a proxy is configured and the first proxy does not match the platform's
     * scheme and host. Port 0 is passed because only the host is compared.
     */
    private boolean isProxyBypassed() {
        if (!isProxyConfigured()) {
            return false;
        }
        List<Proxy> proxies = getConnection().getProxyConfiguration().getProxies();
        URI uri = URI.create(storagePlatformEndPoint.getBaseUri());
        final Origin platformOrigin = new Origin(uri.getScheme(), new Origin.Address(uri.getHost(), 0));
        return !proxies.isEmpty() && !proxies.get(0).matches(platformOrigin);
    }

    public String selectProxyMessage(String proxyBypassed, String proxyOn, String proxyDisabled) {
        if (isProxyConfigured()) {
            return isProxyBypassed() ? proxyBypassed : proxyOn;
        } else {
            return proxyDisabled;
        }
    }

    /**
     * Reports the first proxy address. It throws if a proxy is said to be configured but the list
     * is empty, and returns an empty string when no proxy is configured.
     */
    public String getProxy() {
        return isProxyConfigured()
                ? getConnection()
                    .getProxyConfiguration()
                    .getProxies()
                    .stream()
                    .map(Proxy::getAddress)
                    .map(Origin.Address::toString)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Expected proxy configuration"))
                : "";
    }

    public long getConnectionTimeout() {
        return connectionService.getTimeoutInMillis();
    }

    private HttpClient getConnection() {
        return connectionService.get();
    }

    public String resolveUri(String path) {
        return storagePlatformEndPoint.getBaseUri() + path;
    }

}
