/*
 * Represents one open backup session against the storage platform and issues the session-scoped
 * requests of a backup run. openPayloadOutput builds a stream factory for each payload upload.
 * getStatus and getMissingFiles query per-mount state with the session id in the query string, and
 * sendSettings patches the session's settings. The session, credentials, retry manager and error
 * manager come from AbstractEntitySession and are shared by these calls, and one Throttle lives
 * for the session's lifetime.
 */
package com.jalvelio.cloud;

import com.jalvelio.cloud.backuppayload.ConfigurableBackupPayloadOutputStreamFactory;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.throttle.Throttle;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupSession extends AbstractEntitySession {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupSession.class);

    private final MissingFilesManager missingFilesManager;
    /**
     * Nothing in this class reads the throttle; getThrottle hands it out.
     */
    private final Throttle throttle = new Throttle();
    @Nonnull
    private final SettingStore settings;
    @Nonnull
    private final ProxySupplier proxySupplier;

    public BackupSession(StoragePlatformClient client, RequestManager requestManager, ErrorManager errorManager, RetryManager retryManager, AccountCredentials credentials, Session session, String backupDateText, @Nonnull StringResource strRes, @Nonnull FileService fileService, @Nonnull SettingStore settings, @Nonnull ProxySupplier proxySupplier, MissingFilesManager missingFilesManager, TelemetrySession telemetrySession) {
        super(client, requestManager, errorManager, retryManager, credentials, session, strRes, backupDateText, fileService, telemetrySession);
        this.settings = settings;
        this.proxySupplier = proxySupplier;
        this.missingFilesManager = missingFilesManager;
    }

    /**
     * Builds a UTC timestamp, with a new SimpleDateFormat on each call because that class is not
     * thread-safe. For example, 0 gives 1970-01-01T00:00:00Z and 90061 gives 1970-01-02T01:01:01Z.
     */
    private static String formatBackupDate(long dateInSeconds) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(dateInSeconds * 1000L));
    }

    public OutputStream openPayloadOutput(
            BackupPayloadDescriptor payloadDescriptor,
            int transmissionWindowSize,
            OioConnectionParameters oioConnectionParameters,
            long smallFileThreshold,
            RetryManager retryManager,
            TimeoutTimer heartbeatTimer,
            TimeoutTimer progressTimer,
            CancellationToken cancellationToken,
            AbortionToken abortionToken,
            AtomicInteger stopItemId,
            BackupProgressCallback progressCallback,
            TelemetrySession telemetrySession) throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        // A fresh factory is built on every call. The two timers become one check that is true
        // once either has expired. heartbeatTimer.reset goes in as a callback, and stopItemId::set
        // lets the stream store an item id in the caller's AtomicInteger.
        return new ConfigurableBackupPayloadOutputStreamFactory(client, this, strRes, errorManager, settings, proxySupplier)
                .openPayloadOutput(
                        payloadDescriptor,
                        transmissionWindowSize,
                        smallFileThreshold,
                        retryManager,
                        () -> heartbeatTimer.expired() || progressTimer.expired(),
                        heartbeatTimer::reset,
                        cancellationToken,
                        abortionToken,
                        stopItemId::set,
                        progressCallback,
                        oioConnectionParameters,
                        telemetrySession);
    }

    /**
     * Uses bareRequest without credentials; the path is <entity
     * location>/<mountId>/status?session=<id>, and the request asks for JSON.
     */
    private Request createStatusRequest(UUID mountId) {
        String path = getEntityLocation() + "/" + mountId.toString() + "/status?session=" + session.getId();
        LOGGER.debug("Get status '{}'", path);
        Request request = client.bareRequest("GET", path);
        request.headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));
        return request;
    }

    /**
     * Only 200 yields a parsed status; any other status is turned into an exception by
     * errorManager.resolve and thrown.
     */
    public BackupPayloadStatus getStatus(UUID mountId, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        Request request = createStatusRequest(mountId);
        ContentResponse response = client.send(errorManager, request, telemetrySession);
        int status = response.getStatus();
        if (status == HttpStatus.OK_200) {
            return client.parseJsonEntity(response, BackupPayloadStatus.class);
        }
        throw errorManager.resolve(status, response);
    }

    public RangeList getMissingFiles(long backupDateInSeconds, UUID indexId, boolean deduplicateMissing, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        // The session location is followed directly by the formatted date; for date 0 and dedupe
        // false the URI contains 1970-01-01T00:00:00Z/<indexId>/missing?session=<id>&dedupe=false.
        // Credentials go in as null, and the session's retry manager is used.
        String uri = getSessionLocation() + formatBackupDate(backupDateInSeconds) + "/" + indexId + "/missing?session=" + session.getId() + "&dedupe=" + deduplicateMissing;
        LOGGER.debug("Get missing files '{}'", uri);
        return missingFilesManager.getMissingFiles(uri, retryManager, null, telemetrySession);
    }

    /**
     * The parameter shadows the settings field, so here settings is the BackupSessionSettings sent
     * as the JSON body of a PATCH to /client/sessions/<id>, with credentials.
     */
    public void sendSettings(BackupSessionSettings settings, TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        String path = "/client/sessions/" + session.getId();
        LOGGER.debug("Send settings '{}'", path);
        Request request = client.PATCH(path, credentials)
                .headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()))
                .body(client.formatJsonEntity(settings));
        ContentResponse response = client.send(errorManager, request, telemetrySession);
        int status = response.getStatus();
        // Both 200 and 204 count as success; any other status is resolved into an exception and
        // thrown.
        if (status != HttpStatus.OK_200 && status != HttpStatus.NO_CONTENT_204) {
            throw errorManager.resolve(status, response);
        }
    }

    @Override
    public String toString() {
        return "BackupSession[sessionId = " + session.getId() + "]";
    }

    public Throttle getThrottle() {
        return throttle;
    }

}
