/*
 * Builds per-run RehydrationService objects that first make sure the local rehydration service is
 * installed and current, and then report the volumes it supports. create captures the start time,
 * setting store, cancellation token and mock switches in a Factory. Factory.install builds an
 * Instance and runs an InstallationFlow before handing the Instance back, so a failed installation
 * throws instead of returning a service. The flow opens one client and decides whether an install
 * is needed. If so, it downloads the installer from the storage server into the downloads
 * location, verifies it and runs it; it then rechecks the installation status and registers the
 * account. The mock switches can skip installation, verification or the installer run, or replace
 * the volume list with computed values.
 */
package com.talrotro.archiving;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.DownloadStreamSource;
import com.jalvelio.cloud.Downloader;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.log.LogLineType;
import com.jalvelio.settings.SettingStore;
import com.google.common.collect.ImmutableList;
import com.talrotro.locations.DownloadsLocation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component holding the shared collaborators; each create call returns a separate Factory
 * that uses them together with its own per-run state.
 */
@Component
public class RehydrationServiceContextService {
    private static final Logger LOGGER = LoggerFactory.getLogger(RehydrationServiceContextService.class);
    private final StringResource strRes;
    private final FileService fileService;
    private final DownloadsLocation downloadsLocation;
    private final RehydrationServiceClientFactory clientFactory;
    private final RehydrationServiceInstallerFactory installerFactory;

    @Autowired
    RehydrationServiceContextService(StringResource strRes, FileService fileService, DownloadsLocation downloadsLocation,
                                 RehydrationServiceClientFactory clientFactory, RehydrationServiceInstallerFactory installerFactory) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.downloadsLocation = downloadsLocation;
        this.clientFactory = clientFactory;
        this.installerFactory = installerFactory;
    }

    /**
     * Does no work itself; installation happens later in Factory.install, so the mock passed here
     * governs every service that factory installs.
     */
    public RehydrationServiceFactory create(Instant startTime, SettingStore settingStore, CancellationToken cancellationToken, RehydrationServiceMock serviceMock) {
        return new Factory(
                startTime, settingStore, cancellationToken, serviceMock);
    }

    /**
     * Inner class, so it uses the outer service's file service and its client and installer
     * factories; its own fields stay fixed for every service it installs.
     */
    private class Factory implements RehydrationServiceFactory {
        private final Instant startTime;
        private final SettingStore settingStore;
        private final CancellationToken cancellationToken;
        private final RehydrationServiceMock mock;

        public Factory(Instant startTime, SettingStore settingStore, CancellationToken cancellationToken, RehydrationServiceMock mock) {
            this.startTime = startTime;
            this.settingStore = settingStore;
            this.cancellationToken = cancellationToken;
            this.mock = mock;
        }

        @Override
        public RehydrationService install(AccountCredentials credentials, String accountServer, StorageServer storageServer, LogLineType issueLogLineType) {
            // Installation runs before the Instance is returned, so any exception from the flow
            // propagates and the caller gets no service.
            final Instance instance = new Instance(credentials, accountServer, storageServer);
            instance.install(issueLogLineType);
            return instance;
        }

        private class Instance implements RehydrationService {
            private final AccountCredentials credentials;
            private final String accountServer;
            private final StorageServer storageServer;

            private Instance(AccountCredentials credentials, String accountServer, StorageServer storageServer) {
                this.credentials = credentials;
                this.accountServer = accountServer;
                this.storageServer = storageServer;
            }

            /**
             * With bypassInstallation set, no account is built and no client is opened here at
             * all.
             */
            public void install(LogLineType issueLogLineType) {
                if (mock.isBypassInstallation()) {
                    LOGGER.warn("Rehydration Service installation bypassed.");
                } else {
                    final RehydrationServiceAccount account = RehydrationServiceAccount.from(accountServer, credentials);
                    // A new flow is created for each install call, so its version logger starts
                    // with no remembered versions.
                    InstallationFlow flow = new InstallationFlow(settingStore, account, storageServer, cancellationToken, mock, issueLogLineType);
                    flow.run();
                }
            }

            @Override
            public List<RehydrationServiceVolume> getSupportedVolumes() {
                // Mocked volumes replace the client entirely, so no connection is made and
                // last-access updating is left untouched.
                if (mock.getVolumes().isPresent()) {
                    LOGGER.warn("Rehydration Service volumes mocked.");
                    final List<OnDiskArchivingModel.Volume> volumes = mock.getVolumes().get();
                    return getMockSupportedVolumes(volumes);
                }
                // try-with-resources closes the client after the volumes are read, and also when a
                // call throws.
                try (RehydrationServiceClient client = clientFactory.createClient(settingStore)) {
                    // Side effect: asking for volumes turns last-access updating on in the service
                    // if it was off, before the volume list is read.
                    if (!client.isLastAccessUpdateEnabled()) {
                        client.setLastAccessUpdateEnabled(true);
                    }
                    return client.getVolumes();
                }
            }

            /**
             * Converts mocked volumes in order, keeping each id and monitored flag and turning a
             * day count into an absolute time measured back from startTime.
             */
            private List<RehydrationServiceVolume> getMockSupportedVolumes(List<OnDiskArchivingModel.Volume> volumes) {
                ImmutableList.Builder<RehydrationServiceVolume> builder = ImmutableList.builder();
                for (OnDiskArchivingModel.Volume volume : volumes) {
                    Optional<Instant> lastAccessUpdateEnabledTime;
                    final OptionalInt lastAccessUpdateDaysEnabled = volume.getLastAccessUpdateDaysEnabled();
                    if (lastAccessUpdateDaysEnabled.isPresent()) {
                        // Example: with 3 days the enabled time is startTime minus 72 hours; a
                        // missing count gives an empty Optional. Because startTime is fixed for
                        // the factory, repeated calls with the same mock give the same times.
                        lastAccessUpdateEnabledTime = Optional.of(startTime.minus(Duration.ofDays(lastAccessUpdateDaysEnabled.getAsInt())));
                    } else {
                        lastAccessUpdateEnabledTime = Optional.empty();
                    }
                    builder.add(new RehydrationServiceVolume(volume.getId(), volume.isMonitored(), lastAccessUpdateEnabledTime));
                }
                return builder.build();
            }
        }
    }

    /**
     * Runs one installation attempt through run; the other methods are the private steps it calls.
     */
    private class InstallationFlow {
        private final SettingStore settingStore;
        private final RehydrationServiceAccount account;
        private final StorageServer storageServer;
        private final CancellationToken cancellationToken;
        private final RehydrationServiceMock mock;
        private final RehydrationServiceVersionLogger rehydrationServiceVersionLogger;
        private final LogLineType issueLogLineType;

        InstallationFlow(SettingStore settingStore, RehydrationServiceAccount account, StorageServer storageServer, CancellationToken cancellationToken, RehydrationServiceMock mock, LogLineType issueLogLineType) {
            this.settingStore = settingStore;
            this.account = account;
            this.storageServer = storageServer;
            this.cancellationToken = cancellationToken;
            this.mock = mock;
            this.issueLogLineType = issueLogLineType;
            rehydrationServiceVersionLogger = new RehydrationServiceVersionLogger();
        }

        /**
         * Asks the storage server's agents manager for the installer stream, stores it in
         * downloadsPath under the file name the source reports, and wraps that file in an
         * installer. Storage or I/O failures become RehydrationServiceInstallationFailedException
         * with the original as cause.
         */
        private RehydrationServiceInstaller downloadInstaller(Path downloadsPath) {
            try {
                DownloadStreamSource source = storageServer.getAgentsManager().downloadRehydrationServiceInstaller();
                final Path installerPath = downloadsPath.resolve(source.getFileName());
                fileService.deleteIfExists(installerPath); // Clean up before trying to do anything.
                copy(source, installerPath);
                return installerFactory.create(installerPath, issueLogLineType);

            } catch (IOException | StoragePlatformException ex) {
                throw new RehydrationServiceInstallationFailedException(strRes.format("rehydration.service.could.not.download.installer.from.sp"), ex);
            }
        }

        /**
         * Streams the source into the file, honouring the flow's cancellation token; on
         * IOException the partial file is deleted and the wrapped error is thrown.
         */
        private void copy(DownloadStreamSource source, Path installerPath) {
            try {
                // The output stream is closed before the catch block runs, so the delete below
                // acts on a closed file.
                try (OutputStream outputStream = fileService.newOutputStream(installerPath)) {
                    final Downloader downloader = new Downloader.Builder()
                            .source(source)
                            .outputStream(outputStream)
                            .cancellationToken(cancellationToken)
                            .build();
                    downloader.download();
                }
            } catch (IOException ex) {
                final RehydrationServiceInstallationFailedException exception = new RehydrationServiceInstallationFailedException(
                        strRes.format("rehydration.service.could.not.download.installer.to.0", installerPath),
                        ex);
                try {
                    // Clean up on error, keeping any failure as a suppressed exception.
                    fileService.deleteIfExists(installerPath);
                } catch (IOException ex2) {
                    exception.addSuppressed(ex2);
                }
                throw exception;
            }
        }

        /**
         * Returns the configured downloads directory, creating it and any missing parents first; a
         * creation failure is wrapped with the path in its message.
         */
        private Path prepareDownloadsPath() {
            final Path path = downloadsLocation.getValue();
            try {
                fileService.createDirectories(path);
            } catch (IOException ex) {
                throw new RehydrationServiceInstallationFailedException(
                        strRes.format("rehydration.service.could.not.create.downloads.path", path), ex);
            }
            return path;
        }

        /**
         * One client serves the whole run. After an install, the status is read again so that the
         * check and registration use the new installation's state; register is reached only when
         * checkInstallationStatus throws nothing.
         */
        public void run() {
            try (RehydrationServiceClient client = clientFactory.createClient(settingStore)) {
                if (isUpdateRequired(client)) {
                    install();
                }
                // Read even when no install happened; in that case the version logger skips a
                // repeat log line if nothing changed.
                RehydrationServiceClient.InstallationStatus status = client.getInstallationStatus(account);
                rehydrationServiceVersionLogger.log(status);
                // Throws if the service is still incompatible or still needs an update after any
                // install, so registration is skipped.
                checkInstallationStatus(status);
                client.register(account);
            }
        }

        /**
         * Order matters: the directory must exist before the download, and verification comes
         * before the installer runs. The mock flags only skip verification or the run; the
         * download always happens.
         */
        private void install() {
            final Path downloadsPath = prepareDownloadsPath();
            LOGGER.info(strRes.getString("rehydration.service.downloading.installer"));
            final RehydrationServiceInstaller installer = downloadInstaller(downloadsPath);
            if (mock.isDoNotVerify()) {
                LOGGER.warn("Rehydration Service installer not verified (disabled)");
            } else {
                installer.verify();
            }
            LOGGER.info(strRes.getString("rehydration.service.running.installer"));
            if (mock.isDoNotInstall()) {
                LOGGER.warn("Rehydration Service installer not installed (disabled)");
            } else {
                installer.run(cancellationToken);
            }
        }

        /**
         * Returns true when the end point is unknown, the service is not running, or its status
         * asks for an update. When the service is running and current, the status is checked here
         * too, so an incompatible service throws before any install is attempted.
         */
        private boolean isUpdateRequired(RehydrationServiceClient client) {
            if (client.isEndPointKnown()) {
                if (client.isRunning()) {
                    LOGGER.info(strRes.getString("rehydration.service.installed.and.running"));
                    RehydrationServiceClient.InstallationStatus status = client.getInstallationStatus(account);
                    rehydrationServiceVersionLogger.log(status);
                    if (status.isUpdateRequired()) {
                        return true;
                    } else {
                        checkInstallationStatus(status);
                        LOGGER.info(strRes.getString("rehydration.service.up.to.date"));
                        return false;
                    }
                } else {
                    LOGGER.info(strRes.getString("rehydration.service.installed.but.not.running"));
                    return true;
                }
            } else {
                LOGGER.info(strRes.getString("rehydration.service.not.installed"));
                return true;
            }
        }

        /**
         * Checks run in a fixed order: isCompatibleSP, then isCompatibleStubFormat, then
         * isUpdateRequired. The first failing check throws and the later ones are not reached.
         */
        private void checkInstallationStatus(RehydrationServiceClient.InstallationStatus status) {
            if (!status.isCompatibleSP()) {
                throw new RehydrationServiceInstallationFailedException(strRes.getString("rehydration.service.incompatible.sp"));
            }
            if (!status.isCompatibleStubFormat()) {
                throw new RehydrationServiceInstallationFailedException(strRes.getString("rehydration.service.incompatible.stub.format"));
            }
            if (status.isUpdateRequired()) {
                throw new RehydrationServiceInstallationFailedException(strRes.getString("rehydration.service.update.required"));
            }
        }
    }

    /**
     * Remembers the last version pair seen by one flow, so repeated status reads log a version
     * line only when something changed.
     */
    private class RehydrationServiceVersionLogger {

        private String previousVersion = null;
        private String previousDriverVersion = null;

        private void log(RehydrationServiceClient.InstallationStatus status) {
            // Logs only when either version differs from the previous call. Example: a first call
            // with A and B logs, a second with A and B stays quiet, and A with C logs again. A
            // first call where both values are null logs nothing, because null equals the initial
            // null.
            if (!(Objects.equals(previousVersion, status.getVersion())
                    && Objects.equals(previousDriverVersion, status.getDriverVersion()))) {
                LOGGER.info(strRes.format("rehydration.service.version.0.and.driver.version.1",
                        status.getVersion(),
                        status.getDriverVersion()));
                previousVersion = status.getVersion();
                previousDriverVersion = status.getDriverVersion();
            }
        }
    }
}
