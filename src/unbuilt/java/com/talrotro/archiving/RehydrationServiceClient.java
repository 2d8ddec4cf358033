/*
 * Talks over HTTP to a local rehydration service whose base URL is read from the HKLM registry on
 * every call, so each request uses the BaseURL value current at that moment. isEndPointKnown
 * checks only that the value exists and does not contact the service. isRunning and the
 * compatibility check go through the shared RetryTemplate: they turn transport and registry
 * failures into RetryableException so they are retried, and a recovery callback handles the case
 * where attempts run out. The other calls make one attempt and map both an unexpected status and
 * any caught failure to a service exception. The nested types are the JSON bodies sent and
 * received, and close stops the HttpClient the instance holds.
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

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.retry.support.RetryTemplate;

public class RehydrationServiceClient implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(RehydrationServiceClient.class);
    /**
     * Together with the value name below, this key locates the BaseURL string. isEndPointKnown and
     * getEndPoint use the same pair, so the existence check matches the value that is later read.
     */
    private static final String REHYDRATION_SERVICE_REGISTRY_KEY = "SOFTWARE\\Talrotro\\InstantData\\Service";
    private static final String REHYDRATION_SERVICE_BASE_URL_VALUE = "BaseURL";

    /**
     * Shared by isRunning and the compatibility check; its retry and back-off policies are set by
     * whoever builds the client, not here.
     */
    private final RetryTemplate retryTemplate;
    private final WindowsRegistryService windowsRegistryService;
    /**
     * Must already be started when passed in, since requests are sent on it directly; close stops
     * it, after which this instance cannot send requests.
     */
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;
    private final StringResource strRes;

    RehydrationServiceClient(RetryTemplate retryTemplate,
                             WindowsRegistryService windowsRegistryService,
                             HttpClient httpClient,
                             ObjectMapper objectMapper,
                             StringResource strRes) {
        this.retryTemplate = retryTemplate;
        this.windowsRegistryService = windowsRegistryService;
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
    }

    /**
     * Only tests that the registry value is present, not that it holds a usable URL or that the
     * service answers.
     */
    public boolean isEndPointKnown() {
        return windowsRegistryService.valueExists(WindowsRegistryRoot.HKLM, REHYDRATION_SERVICE_REGISTRY_KEY, REHYDRATION_SERVICE_BASE_URL_VALUE);
    }

    /**
     * Reads the registry again on each call instead of caching, so a changed BaseURL is picked up
     * by the next request; a failure of the read propagates into the calling method's catch block.
     */
    private RehydrationServiceEndPoint getEndPoint() {
        String baseUrl = windowsRegistryService.getStringValue(WindowsRegistryRoot.HKLM, REHYDRATION_SERVICE_REGISTRY_KEY, REHYDRATION_SERVICE_BASE_URL_VALUE);
        return new RehydrationServiceEndPoint(baseUrl);
    }

    public boolean isRunning() {
        // Only exceptions are retried: a reply with any status other than 200 returns false at
        // once, without another attempt. If every attempt throws, the recovery callback logs the
        // last cause at debug level and reports false, so these failures give false rather than an
        // exception.
        return retryTemplate.execute(context -> {
            try {
                final RehydrationServiceEndPoint endPoint = getEndPoint();
                final ContentResponse response = httpClient.GET(endPoint.resolveUrl("/status"));
                return response.getStatus() == HttpStatus.OK_200;
            } catch (Win32Exception | InterruptedException | ExecutionException | TimeoutException ex) {
                // Wrapping in an unchecked type lets the checked Jetty and registry exceptions
                // leave the lambda, where the retry policy sees the failure and schedules another
                // attempt.
                throw new RetryableException(ex);
            }
        }, context -> {
            LOGGER.debug(strRes.getString("rehydration.service.not.running"), context.getLastThrowable());
            return false;
        });
    }

    public InstallationStatus getInstallationStatus(RehydrationServiceAccount account) {
        // Builds the request body from the account, with the stub format version fixed at 3, and
        // hands it to the retried request below.
        return getInstallationStatus(VersionCompatibilityRequestModel.from(account));
    }

    private InstallationStatus getInstallationStatus(VersionCompatibilityRequestModel model) {
        // Each attempt re-reads the endpoint, posts the model as JSON with an Accept of
        // application/json, and parses the reply into InstallationStatus.
        return retryTemplate.execute(context -> {
                    try {
                        final RehydrationServiceEndPoint endPoint = getEndPoint();
                        final ContentResponse response = httpClient
                                .POST(endPoint.resolveUrl("/versions/compatibility"))
                                .header(HttpHeader.ACCEPT, "application/json")
                                .content(new BytesContentProvider(objectMapper.writeValueAsBytes(model)), "application/json")
                                .send();

                        // A 502 reply is turned into an exception so that it is retried like a
                        // transport failure; the body text becomes the reason when present,
                        // otherwise a localized default. No other status is checked, so its body
                        // is parsed as is, and an unparsable body raises IOException, which is
                        // retried too.
                        if (response.getStatus() == HttpStatus.BAD_GATEWAY_502) {
                            final String message = response.getContentAsString();
                            final String reason = Strings.isNullOrEmpty(message)
                                    ? strRes.getString("rehydration.service.bad.gateway.response")
                                    : message;
                            throw new RehydrationServiceRequestBadGatewayException(reason);
                        }

                        return objectMapper.readValue(response.getContent(), InstallationStatus.class);
                    } catch (Win32Exception | InterruptedException | IOException | ExecutionException | TimeoutException
                            | RehydrationServiceRequestBadGatewayException ex) {
                        throw new RetryableException(ex);
                    }
                },
                context -> {
                    // Reached only after all attempts have thrown. The last RetryableException is
                    // kept as the cause, so the original failure sits one level further down the
                    // cause chain.
                    throw new RehydrationServiceInstallationFailedException(
                            strRes.getString("rehydration.service.could.not.check.version.compatibility"),
                            context.getLastThrowable());
                });
    }

    /**
     * Makes a single attempt with no retry. Success is strictly 204 No Content, so a 200 or any
     * other status is reported as a failed registration; request and serialization failures are
     * wrapped with the same message.
     */
    public void register(RehydrationServiceAccount account) {
        LOGGER.info(strRes.getString("rehydration.service.registering.backup.account"));
        try {
            final RehydrationServiceEndPoint endPoint = getEndPoint();
            final ContentResponse response = httpClient
                    .POST(endPoint.resolveUrl("/accounts"))
                    .header(HttpHeader.ACCEPT, "application/json")
                    .content(new BytesContentProvider(objectMapper.writeValueAsBytes(account)), "application/json")
                    .send();

            if (response.getStatus() != HttpStatus.NO_CONTENT_204) {
                throw new RehydrationServiceInstallationFailedException(
                        strRes.getString("rehydration.service.could.not.register.backup.account"));
            }
        } catch (InterruptedException | TimeoutException | JsonProcessingException | ExecutionException e) {
            throw new RehydrationServiceInstallationFailedException(
                    strRes.getString("rehydration.service.could.not.register.backup.account"), e);
        }
    }

    @Override
    public void close() {
        try {
            // Stopping is bounded by the client's stop timeout. Exceptions thrown by stop are
            // logged as a warning and not propagated, so close can be called during cleanup
            // without masking an earlier failure.
            httpClient.stop();
        } catch (Exception ex) {
            LOGGER.warn(strRes.getString("rehydration.service.error.encountered.while.stopping.httpclient"), ex);
        }
    }

    /**
     * Single attempt: any status other than 200 throws RehydrationServiceRequestFailedException. A
     * 200 body is read into an object whose enabled field gives the result.
     */
    boolean isLastAccessUpdateEnabled() {
        try {
            final RehydrationServiceEndPoint endPoint = getEndPoint();
            final ContentResponse response = httpClient.GET(endPoint.resolveUrl("/lastaccessupdate"));

            if (response.getStatus() != HttpStatus.OK_200) {
                throw new RehydrationServiceRequestFailedException(
                        strRes.getString("rehydration.service.could.not.get.last.access.update.enabled.state"));
            }

            LastAccessUpdateDto dto = objectMapper.readValue(response.getContent(), LastAccessUpdateDto.class);
            return dto.isEnabled();
        } catch (Win32Exception | InterruptedException | IOException | ExecutionException | TimeoutException ex) {
            throw new RehydrationServiceRequestFailedException(
                    strRes.getString("rehydration.service.could.not.get.last.access.update.enabled.state"), ex);
        }
    }

    void setLastAccessUpdateEnabled(boolean enabled) {
        try {
            final RehydrationServiceEndPoint endPoint = getEndPoint();
            // The body is the bare JSON literal true or false, produced by Boolean.toString and
            // sent as UTF-8; the change counts as done only on a 204 reply.
            final ContentResponse response = httpClient
                    .newRequest(endPoint.resolveUrl("/lastaccessupdate/enabled"))
                    .method(HttpMethod.PUT)
                    .content(new StringContentProvider(Boolean.toString(enabled), StandardCharsets.UTF_8), "application/json")
                    .send();

            if (response.getStatus() != HttpStatus.NO_CONTENT_204) {
                throw new RehydrationServiceRequestFailedException(
                        strRes.getString("rehydration.service.could.not.set.last.access.update.enabled.state"));
            }
        } catch (Win32Exception | InterruptedException | ExecutionException | TimeoutException ex) {
            throw new RehydrationServiceRequestFailedException(
                    strRes.getString("rehydration.service.could.not.set.last.access.update.enabled.state"), ex);
        }
    }

    /**
     * Single attempt: a 200 body is read as a JSON array of volumes, and any other status throws.
     * The element type is built from the mapper's type factory because a generic List class
     * literal cannot be written in Java.
     */
    List<RehydrationServiceVolume> getVolumes() {
        try {
            final RehydrationServiceEndPoint endPoint = getEndPoint();
            final ContentResponse response = httpClient.GET(endPoint.resolveUrl("/volumes"));

            if (response.getStatus() != HttpStatus.OK_200) {
                throw new RehydrationServiceRequestFailedException(
                        strRes.getString("rehydration.service.could.not.get.supported.volumes"));
            }

            return objectMapper.readValue(
                    response.getContent(),
                    objectMapper.getTypeFactory().constructCollectionType(List.class, RehydrationServiceVolume.class));
        } catch (Win32Exception | InterruptedException | IOException | ExecutionException | TimeoutException ex) {
            throw new RehydrationServiceRequestFailedException(
                    strRes.getString("rehydration.service.could.not.get.supported.volumes"), ex);
        }
    }

    /**
     * Unchecked wrapper thrown inside the retry callbacks; the recovery callbacks read it back
     * through context.getLastThrowable().
     */
    static class RetryableException extends RuntimeException {
        RetryableException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Request body for the compatibility check. The account id is serialized under the name
     * accountGuid, while the other fields keep their own names. Equality and hashing cover all
     * five fields.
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

        VersionCompatibilityRequestModel(@JsonProperty("server") String server,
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
            if (this == o) { return true; }
            if (!(o instanceof VersionCompatibilityRequestModel)) { return false; }
            VersionCompatibilityRequestModel that = (VersionCompatibilityRequestModel) o;
            return port == that.port &&
                    stubFormatVersion == that.stubFormatVersion &&
                    Objects.equals(server, that.server) &&
                    Objects.equals(accountId, that.accountId) &&
                    Objects.equals(encryptionKey, that.encryptionKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(server, port, accountId, encryptionKey, stubFormatVersion);
        }

        /**
         * Copies server, port, account id and encryption key from the account; the stub format
         * version is always 3 here, whatever the account holds.
         */
        static VersionCompatibilityRequestModel from(RehydrationServiceAccount account) {
            return new VersionCompatibilityRequestModel(
                    account.getServer(),
                    account.getPort(),
                    account.getAccountId(),
                    account.getEncryptionKey(),
                    3
            );
        }
    }

    /**
     * Reply of the compatibility check, built through the annotated creator; extra JSON fields are
     * ignored, so replies carrying additional fields still parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class InstallationStatus {
        private final boolean compatibleSP;
        private final boolean compatibleStubFormat;
        private final boolean updateRequired;
        private final String version;
        private final String driverVersion;

        @JsonCreator
        InstallationStatus(@JsonProperty("compatibleSP") boolean compatibleSP,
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

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }
            InstallationStatus that = (InstallationStatus) o;
            return compatibleSP == that.compatibleSP &&
                    compatibleStubFormat == that.compatibleStubFormat &&
                    updateRequired == that.updateRequired &&
                    Objects.equals(version, that.version) &&
                    Objects.equals(driverVersion, that.driverVersion);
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
                    ", version='" + version + '\'' +
                    ", driverVersion='" + driverVersion + '\'' +
                    '}';
        }
    }

    /**
     * Body of the last-access-update reply; only the enabled flag is read and other fields are
     * ignored.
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
            if (this == o) { return true; }
            if (o == null || getClass() != o.getClass()) { return false; }
            LastAccessUpdateDto that = (LastAccessUpdateDto) o;
            return enabled == that.enabled;
        }

        @Override
        public int hashCode() {
            // Returns 1 or 0, so equal flags hash equally, matching equals, which compares only
            // enabled.
            return enabled ? 1 : 0;
        }
    }
}
