/*
 * Builds EntityDownloader instances that fetch an archive for a given date on demand. create
 * captures the settings, server, credentials, progress, cancellation token and telemetry session
 * in a Downloader. Each download call then builds a fresh ArchiveDownloadContext for that date,
 * resolves the history folder from the settings and hands the work to ArchiveDownloadService.
 * Downloaders keep no state between calls beyond these captured values.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ArchiveServer;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.locations.ArchiveHistoryLocation;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.Progress;
import com.talrotro.telemetry.TelemetrySession;

import java.nio.file.Path;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchiveEntityDownloaderService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchiveEntityDownloaderService.class);

    private final StringResource strRes;
    private final ArchiveHistoryLocation historyLocation;
    private final ArchiveDownloadService downloadService;

    @Autowired
    ArchiveEntityDownloaderService(StringResource strRes,
                                   ArchiveHistoryLocation historyLocation,
                                   ArchiveDownloadService downloadService) {
        this.strRes = strRes;
        this.historyLocation = historyLocation;
        this.downloadService = downloadService;
    }

    EntityStoreFactory.EntityDownloader<ArchiveInfo> create(SettingStore settings,
                                                            ArchiveServer server,
                                                            AccountCredentials credentials,
                                                            Progress progress,
                                                            CancellationToken cancellationToken,
                                                            TelemetrySession telemetrySession) {

        // No work happens here; nothing is contacted until download is called on the returned
        // object.
        return new Downloader(settings, server, credentials, progress, cancellationToken, telemetrySession);
    }

    /**
     * An inner, non-static class, so it can use the outer logger, string resources, history
     * location and download service while keeping per-caller values in its own fields.
     */
    private class Downloader implements EntityStoreFactory.EntityDownloader<ArchiveInfo> {
        private final SettingStore settings;
        private final ArchiveServer server;
        private final AccountCredentials credentials;
        private final Progress progress;
        private final CancellationToken cancellationToken;
        private final TelemetrySession telemetrySession;

        Downloader(SettingStore settings,
                   ArchiveServer server,
                   AccountCredentials credentials,
                   Progress progress,
                   CancellationToken cancellationToken,
                   TelemetrySession telemetrySession) {
            this.settings = settings;
            this.server = server;
            this.credentials = credentials;
            this.progress = progress;
            this.cancellationToken = cancellationToken;
            this.telemetrySession = telemetrySession;
        }

        @Override
        public ArchiveInfo download(Instant date) {
            LOGGER.info(strRes.getString("archive.not.found.retrieving"));
            // The date is cut to whole seconds by ArchiveDate.fromInstant, so two instants within
            // the same second address the same archive. Retries are disabled for this context, and
            // the retry manager reaches only the transport-key request.
            ArchiveDownloadContext
                    context = new ArchiveDownloadContext(
                    credentials,
                    server,
                    ArchiveDate.fromInstant(date),
                    cancellationToken,
                    RetryManager.disabled(),
                    telemetrySession
            );

            // The path is resolved on each call rather than captured when the downloader is
            // created.
            Path historyPath = historyLocation.resolvePath(settings);
            // The same Progress object is passed on every call; ArchiveDownloadService resets it
            // to the new total before downloading the indexes.
            return downloadService.download(credentials, historyPath, context, progress);
        }
    }
}
