/*
 * Talks HTTP to a local rehydration service whose base URL is reread from a registry value under
 * HKLM on every request. Status and compatibility checks run under the injected RetryTemplate:
 * transient failures are wrapped in RetryableException so the template retries them, and its
 * recovery callback either returns false or throws. Registration, last-access and volume calls
 * make a single attempt and turn failures into service-specific exceptions. Closing the client
 * stops its Jetty HttpClient, and the nested types are the JSON shapes sent to and read from the
 * service.
 */
package com.talrotro.archiving;

import com.jalvelio.common.StringResource;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.sun.jna.platform.win32.Win32Exception;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.support.RetryTemplate;

public class RehydrationServiceClient implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(RehydrationServiceClient.class);
    /**
     * The key and value name locate the base URL; because each call reads it again, a changed URL
     * takes effect on the next request.
     */
    private static final String REHYDRATION_SERVICE_REGISTRY_KEY = "SOFTWARE\\Talrotro\\InstantData\\Service";
    private static final String REHYDRATION_SERVICE_BASE_URL_VALUE = "BaseURL";

    /**
     * Built by the factory with five attempts and a fixed back-off, and used by isRunning and the
     * compatibility check.
     */
    private final RetryTemplate retryTemplate;
    private final WindowsRegistryService windowsRegistryService;
    /**
     * Already started by the factory; close stops it.
     */
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final StringResource strRes;

    RehydrationServiceClient(RetryTemplate retryTemplate, WindowsRegistryService windowsRegistryService, HttpClient httpClient, ObjectMapper objectMapper, StringResource strRes) {
        this.retryTemplate = retryTemplate;
        this.windowsRegistryService = windowsRegistryService;
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
    }

    /**
     * Only checks that the value exists, not that it holds a usable URL.
     */
    public boolean isEndPointKnown() {
        return windowsRegistryService.valueExists(
                WindowsRegistryRoot.HKLM,
                REHYDRATION_SERVICE_REGISTRY_KEY,
                REHYDRATION_SERVICE_BASE_URL_VALUE
        );
    }

    /**
     * Wraps the raw base URL so each call can resolve its own path, such as /status, against it.
     */
    private RehydrationServiceEndPoint getEndPoint() {
        var baseUrl = windowsRegistryService.getStringValue(
                WindowsRegistryRoot.HKLM,
                REHYDRATION_SERVICE_REGISTRY_KEY,
                REHYDRATION_SERVICE_BASE_URL_VALUE);
        return new RehydrationServiceEndPoint(baseUrl);
    }

    public boolean isRunning() {
        // Each attempt rereads the endpoint and GETs /status. A reply other than 200 returns false
        // at once without a retry, while registry errors, interruption, execution failures and
        // timeouts are wrapped and retried. Once the attempts run out, the recovery callback logs
        // the last failure at debug and returns false.
        return retryTemplate.execute(retryContext -> {
            try {
                var endPoint = getEndPoint();
                var response = httpClient.GET(endPoint.resolveUrl("/status"));
                return response.getStatus() == HttpStatus.OK_200;
            } catch (Win32Exception | InterruptedException | ExecutionException | TimeoutException ex) {
                throw new RetryableException(ex);
            }
        }, retryContext -> {
            LOGGER.debug(strRes.getString("rehydration.service.not.running"), retryContext.getLastThrowable());
            return false;
        });
    }

    public InstallationStatus getInstallationStatus(RehydrationServiceAccount account) {
        // The request model adds a fixed stub format version of 3 to the account fields.
        return getInstallationStatus(VersionCompatibilityRequestModel.from(account));
    }

    private InstallationStatus getInstallationStatus(VersionCompatibilityRequestModel requestModel) {
        // POSTs the model as JSON to /versions/compatibility and retries every failure listed in
        // the catch. When the attempts run out, it throws
        // RehydrationServiceInstallationFailedException with the last failure as the cause.
        return retryTemplate.execute(retryContext -> {
                    try {
                        var endPoint = getEndPoint();
                        var response = httpClient.POST(endPoint.resolveUrl("/versions/compatibility"))
                                .headers(headers -> headers.add(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()))
                                .body(new BytesRequestContent(MimeTypes.Type.APPLICATION_JSON.asString(), objectMapper.writeValueAsBytes(requestModel)))
                                .send();

                        // a bad gateway response is retried, carrying the response body (if any) as the reason
                        if (response.getStatus() == HttpStatus.BAD_GATEWAY_502) {
                            var proxyResponse = response.getContentAsString();
                            // A null or empty proxy body falls back to the localized bad gateway
                            // message.
                            var message = Strings.isNullOrEmpty(proxyResponse)
                                    ? strRes.getString("rehydration.service.bad.gateway.response")
                                    : proxyResponse;
                            // Thrown inside the try, so the multi-catch below wraps it and it is
                            // retried like a network failure.
                            throw new RehydrationServiceRequestBadGatewayException(message);
                        }

                        // Any other non-success status fails with an IOException that is retried.
                        if (!HttpStatus.isSuccess(response.getStatus())) {
                            throw new IOException(
                                    strRes.getString("rehydration.service.could.not.check.version.compatibility"));
                        }

                        // A success reply is parsed as InstallationStatus, and a body that does
                        // not parse fails with an IOException that is retried.
                        return objectMapper.readValue(response.getContent(), InstallationStatus.class);

                    } catch (Win32Exception | InterruptedException | IOException | ExecutionException | TimeoutException | RehydrationServiceRequestBadGatewayException ex) {
                        // The unchecked wrapper lets checked exceptions leave the lambda, and the
                        // original failure stays reachable as its cause.
                        throw new RetryableException(ex);
                    }
                },
                retryContext -> {
                    throw new RehydrationServiceInstallationFailedException(
                            strRes.getString("rehydration.service.could.not.check.version.compatibility"),
                            retryContext.getLastThrowable());
                });
    }

    /**
     * Makes a single attempt with no retry, and only 204 counts as success, so even a 200 reply is
     * reported as a failed registration. A Win32Exception from reading the registry is not in the
     * catch list and propagates unchanged.
     */
    public void register(RehydrationServiceAccount account) {
        LOGGER.info(strRes.getString("rehydration.service.registering.backup.account"));

        try {
            var endPoint = getEndPoint();
            var response = httpClient.POST(endPoint.resolveUrl("/accounts"))
                    .headers(headers -> headers.add(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()))
                    .body(new BytesRequestContent(MimeTypes.Type.APPLICATION_JSON.asString(), objectMapper.writeValueAsBytes(account)))
                    .send();

            if (response.getStatus() != HttpStatus.NO_CONTENT_204) {
                throw new RehydrationServiceInstallationFailedException(
                        strRes.getString("rehydration.service.could.not.register.backup.account"));
            }
        } catch (InterruptedException | TimeoutException | JsonProcessingException | ExecutionException ex) {
            throw new RehydrationServiceInstallationFailedException(
                    strRes.getString("rehydration.service.could.not.register.backup.account"), ex);
        }
    }

    /**
     * Stop failures are logged as warnings, not thrown, so leaving a try-with-resources block
     * never raises from here.
     */
    @Override
    public void close() {
        try {
            httpClient.stop();
        } catch (Exception ex) {
            LOGGER.warn(strRes.getString("rehydration.service.error.encountered.while.stopping.httpclient"), ex);
        }
    }

    /**
     * GETs /lastaccessupdate, requires exactly 200, and reads the body's "enabled" flag.
     * Transport, registry and parse failures are rethrown as
     * RehydrationServiceRequestFailedException with the original as the cause.
     */
    boolean isLastAccessUpdateEnabled() {
        try {
            var endPoint = getEndPoint();
            var response = httpClient.GET(endPoint.resolveUrl("/lastaccessupdate"));

            if (response.getStatus() != HttpStatus.OK_200) {
                throw new RehydrationServiceRequestFailedException(
                        strRes.getString("rehydration.service.could.not.get.last.access.update.enabled.state"));
            }

            var model = objectMapper.readValue(response.getContent(), LastAccessUpdateDto.class);
            return model.isEnabled();
        } catch (Win32Exception | InterruptedException | IOException | ExecutionException | TimeoutException ex) {
            throw new RehydrationServiceRequestFailedException(
                    strRes.getString("rehydration.service.could.not.get.last.access.update.enabled.state"),
                    ex);
        }
    }

    void setLastAccessUpdateEnabled(boolean enabled) {
        try {
            var endPoint = getEndPoint();

            // The PUT body is a bare JSON boolean, the text true or false, and only a 204 reply
            // counts as success.
            var response = httpClient.newRequest(endPoint.resolveUrl("/lastaccessupdate/enabled"))
                    .method(HttpMethod.PUT)
                    .body(new StringRequestContent(MimeTypes.Type.APPLICATION_JSON.asString(), Boolean.toString(enabled), StandardCharsets.UTF_8))
                    .send();

            if (response.getStatus() != HttpStatus.NO_CONTENT_204) {
                throw new RehydrationServiceRequestFailedException(
                        strRes.getString("rehydration.service.could.not.set.last.access.update.enabled.state"));
            }
        } catch (Win32Exception | InterruptedException | ExecutionException | TimeoutException ex) {
            throw new RehydrationServiceRequestFailedException(
                    strRes.getString("rehydration.service.could.not.set.last.access.update.enabled.state"),
                    ex);
        }
    }

    List<RehydrationServiceVolume> getVolumes() {
        try {
            var endPoint = getEndPoint();
            var response = httpClient.GET(endPoint.resolveUrl("/volumes"));

            if (response.getStatus() != HttpStatus.OK_200) {
                throw new RehydrationServiceRequestFailedException(
                        strRes.getString("rehydration.service.could.not.get.supported.volumes"));
            }

            // The body must be a JSON array; the collection type built from the type factory makes
            // Jackson create RehydrationServiceVolume elements rather than untyped maps.
            return objectMapper.readValue(
                    response.getContent(),
                    objectMapper
                            .getTypeFactory()
                            .constructCollectionType(List.class, RehydrationServiceVolume.class));

        } catch (Win32Exception | InterruptedException | IOException | ExecutionException | TimeoutException ex) {
            throw new RehydrationServiceRequestFailedException(
                    strRes.getString("rehydration.service.could.not.get.supported.volumes"),
                    ex);
        }
    }

    /**
     * With ignoreUnknown, extra fields in the service's compatibility reply do not make parsing
     * fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InstallationStatus {
        private final boolean compatibleSP;
        private final boolean compatibleStubFormat;
        private final boolean updateRequired;
        private final String version;
        private final String driverVersion;

        @JsonCreator
        InstallationStatus(
                @JsonProperty("compatibleSP") boolean compatibleSP,
                @JsonProperty("compatibleStubFormat") boolean compatibleStubFormat,
                @JsonProperty("updateRequired") boolean updateRequired,
                @JsonProperty("version") String version,
                @JsonProperty("driverVersion") String driverVersion) {
            this.compatibleSP = compatibleSP;
            this.compatibleStubFormat = compatibleStubFormat;
            this.updateRequired = updateRequired;
            this.version = version;
            this.driverVersion = driverVersion;
        }

        boolean isCompatibleSP() {
            return compatibleSP;
        }

        boolean isCompatibleStubFormat() {
            return compatibleStubFormat;
        }

        boolean isUpdateRequired() {
            return updateRequired;
        }

        public String getVersion() {
            return version;
        }

        public String getDriverVersion() {
            return driverVersion;
        }

        /**
         * All five fields take part, matching hashCode below.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            InstallationStatus that = (InstallationStatus) o;
            return compatibleSP == that.compatibleSP
                    && compatibleStubFormat == that.compatibleStubFormat
                    && updateRequired == that.updateRequired
                    && Objects.equals(version, that.version)
                    && Objects.equals(driverVersion, that.driverVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(compatibleSP, compatibleStubFormat, updateRequired, version, driverVersion);
        }

        @Override
        public String toString() {
            return "InstallationStatus{" +
                    "compatibleSP=" + compatibleSP +
                    ", compatibleStubFormat=" + compatibleStubFormat +
                    ", updateRequired=" + updateRequired +
                    ", version=\'" + version + '\'' +
                    ", driverVersion=\'" + driverVersion + '\'' +
                    '}';
        }
    }

    /**
     * The field annotations set the JSON keys, so accountId is sent under the key accountGuid.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class VersionCompatibilityRequestModel {
        @JsonProperty("server")
        private final String server;
        @JsonProperty("port")
        private final int port;
        @JsonProperty("accountGuid")
        private final UUID accountId;
        @JsonProperty("encryptionKey")
        private final String encryptionKey;
        @JsonProperty("stubFormatVersion")
        private int stubFormatVersion;

        VersionCompatibilityRequestModel(
                @JsonProperty("server") String server,
                @JsonProperty("port") int port,
                @JsonProperty("accountGuid") UUID accountId,
                @JsonProperty("encryptionKey") String encryptionKey,
                @JsonProperty("stubFormatVersion") int stubFormatVersion) {
            this.server = server;
            this.port = port;
            this.accountId = accountId;
            this.encryptionKey = encryptionKey;
            this.stubFormatVersion = stubFormatVersion;
        }

        public String getServer() {
            return server;
        }

        public int getPort() {
            return port;
        }

        public UUID getAccountId() {
            return accountId;
        }

        public String getEncryptionKey() {
            return encryptionKey;
        }

        public int getStubFormatVersion() {
            return stubFormatVersion;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VersionCompatibilityRequestModel)) return false;
            var that = (VersionCompatibilityRequestModel) o;
            return port == that.port
                    && stubFormatVersion == that.stubFormatVersion
                    && Objects.equals(server, that.server)
                    && Objects.equals(accountId, that.accountId)
                    && Objects.equals(encryptionKey, that.encryptionKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(server, port, accountId, encryptionKey, stubFormatVersion);
        }

        /**
         * Copies the four account fields and pins stubFormatVersion at 3, the only value this
         * class sends.
         */
        static VersionCompatibilityRequestModel from(RehydrationServiceAccount account) {
            return new VersionCompatibilityRequestModel(
                    account.getServer(),
                    account.getPort(),
                    account.getAccountId(),
                    account.getEncryptionKey(),
                    3);    // stub format version
        }
    }

    /**
     * Unchecked so it can leave a RetryCallback lambda while carrying a checked cause.
     */
    static class RetryableException extends RuntimeException {
        RetryableException(Throwable ex) {
            super(ex);
        }
    }

    /**
     * Shape of the /lastaccessupdate reply; unknown fields are ignored.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class LastAccessUpdateDto {
        private final boolean enabled;

        @JsonCreator
        LastAccessUpdateDto(@JsonProperty("enabled") boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LastAccessUpdateDto that = (LastAccessUpdateDto) o;
            return enabled == that.enabled;
        }

        @Override
        public int hashCode() {
            // Maps true to 1 and false to 0, which is consistent with equals comparing only this
            // flag.
            return (enabled ? 1 : 0);
        }
    }
}
