package com.jalvelio.backup.localcopy;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.MountPointBackupOutput;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.PayloadTypeId;
import com.jalvelio.backup.snapshot.GlobalContainerService;
import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.backup.snapshot.SnapshotBackupLocationFactory;
import com.jalvelio.backup.snapshot.SnapshotMountPointBackupOutputFactory;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.DiskBackupOutput;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.layout.Layout;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the local copy of one backup run as a second, non-critical snapshot output: payloads,
 * indexes and layout go to {@code <localCopyPath>/<accountId>/<backupDate>}, large items to the
 * shared {@code .global} folder next to it. The copy is incremental on the local copy of the last
 * backup when that copy is a valid base with the same global threshold, else full.
 */
public class LocalCopyBackupFactoryImpl implements LocalCopyBackupFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyBackupFactoryImpl.class);

    private final StringResource strRes;
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final SecurityServiceProvider securityServiceProvider;
    private final GlobalContainerService globalContainerService;
    private final BackupMetadataService backupMetadataService;
    private final SnapshotBackupLocationFactory locationFactory;
    private final Path localCopyPath;
    private final GlobalThreshold globalThreshold;
    private final BiFunction<UUID, String, Optional<LocalCopyBaseModel>> baseFinder;
    private final ExtraDataKeyFilter extraDataKeyFilter;
    /**
     * Null until getBaseBackupInfo runs, and replaced by each later call;
     * getMountPointBackupOutputFactory refuses to run while it is null.
     */
    private BaseBackupInfo baseBackupInfo;

    /**
     * @param backupHistoryPath the root of the backup's index folders; the copy's mount outputs read
     *                          the index the primary output writes there
     * @param baseFinder        the valid local copy base of an account at a backup date
     */
    public LocalCopyBackupFactoryImpl(StringResource strRes, FileService fileService, ObjectMapper objectMapper,
                                      SecurityServiceProvider securityServiceProvider,
                                      GlobalContainerService globalContainerService,
                                      BackupMetadataService backupMetadataService, Path backupHistoryPath,
                                      Path localCopyPath, long globalThreshold,
                                      BiFunction<UUID, String, Optional<LocalCopyBaseModel>> baseFinder,
                                      ExtraDataKeyFilter extraDataKeyFilter) {
        this.strRes = strRes;
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.securityServiceProvider = securityServiceProvider;
        this.globalContainerService = globalContainerService;
        this.backupMetadataService = backupMetadataService;
        // A single FailureToken is created per factory, so failures of any copy it writes land on
        // the same token.
        this.locationFactory = new SnapshotBackupLocationFactory(backupHistoryPath, new Channel(localCopyPath, false),
                new FailureToken());
        this.localCopyPath = localCopyPath;
        // Kept as a GlobalThreshold, but compared and written back as bytes, so a base written
        // with a different byte count is never reused.
        this.globalThreshold = GlobalThreshold.fromBytes(globalThreshold);
        this.baseFinder = baseFinder;
        this.extraDataKeyFilter = extraDataKeyFilter;
    }

    /**
     * Decides full or incremental and records it in the copy's metadata.json; the answer is also
     * the base the mount outputs of this run compare against.
     */
    @Override
    public BaseBackupInfo getBaseBackupInfo(UUID accountId, BackupDate backupDate, Optional<BackupDate> lastBackupOptional) {
        Path backupPath = backupPath(accountId, backupDate);
        // A base needs a last backup, a model from baseFinder for that date, and an equal global
        // threshold; if any is missing the copy is full.
        Optional<LocalCopyBaseModel> base = lastBackupOptional
                .flatMap(last -> baseFinder.apply(accountId, last.asString()))
                .filter(model -> model.getGlobalThreshold() == globalThreshold.toBytes());
        try {
            if (base.isPresent()) {
                // lastBackupOptional is always present here, because base can only be present when
                // it was.
                backupMetadataService.writeIncremental(backupPath, lastBackupOptional.get(), globalThreshold.toBytes());
                baseBackupInfo = new LocalCopyBaseBackupInfo(strRes, fileService, Paths.get(base.get().getPath()));
            } else {
                backupMetadataService.writeFull(backupPath, globalThreshold.toBytes());
                // With no base, every item is treated as missing, so all data is copied again.
                baseBackupInfo = BaseBackupInfo.ALL_ITEMS_MISSING;
            }
        } catch (IOException e) {
            // The interface method declares no IOException, so metadata write failures leave here
            // unchecked and stop the run.
            throw new UncheckedIOException(e);
        }
        LOGGER.info("Local copy {} to {}", base.isPresent() ? "incremental" : "full", backupPath);
        return baseBackupInfo;
    }

    /**
     * A secondary output on the local copy channel; its failures go to the failure token instead
     * of failing the backup, and a failed copy gets no layout, so it is never taken as a base.
     */
    @Override
    public Optional<MountPointBackupOutputFactory> getMountPointBackupOutputFactory(UUID accountId, SecureKey backupKey,
            boolean caseSensitive, long backupDateInSeconds, UUID backupSetId,
            ImmutableList<BackupSetInfo> backupSetInfoList, StorageSystem storageSystem) {
        // Fails with IllegalStateException when called before getBaseBackupInfo on this instance.
        Preconditions.checkState(baseBackupInfo != null, "getBaseBackupInfo must come first");
        BackupDate backupDate = new BackupDate(backupDateInSeconds);
        Path backupPath = backupPath(accountId, backupDate);
        FailureToken failureToken = locationFactory.getFailureToken();
        // Index and payload both go under the local copy location for this account and backup
        // date.
        DiskBackupOutput output = new DiskBackupOutput(locationFactory.getIndexDirectoryPath(accountId, backupDate),
                locationFactory.getPayloadDirectoryPath(accountId, backupDate), backupDate.asString(), fileService,
                objectMapper, failureToken, storageSystem);
        // Uses the base chosen by the latest getBaseBackupInfo call and writes large items through
        // a container factory rooted at this backup's path.
        MountPointBackupOutputFactory copy = new SnapshotMountPointBackupOutputFactory(strRes, securityServiceProvider,
                false, PayloadTypeId.LOCAL_COPY_ID, output, accountId, backupKey, caseSensitive, backupDateInSeconds,
                backupSetId, backupSetInfoList, baseBackupInfo, failureToken,
                globalContainerService.createContainerFactory(false, backupPath, globalThreshold), extraDataKeyFilter);
        return Optional.of(new MountPointBackupOutputFactory() {
            @Override
            public MountPointBackupOutput openOutput(TreePath mountPoint, UUID mountId, Optional<UUID> previousMountId,
                                                     TelemetrySession telemetrySession) {
                return copy.openOutput(mountPoint, mountId, previousMountId, telemetrySession);
            }

            @Override
            public void done(Layout layout) throws IOException {
                // Skipping copy.done is what leaves a failed copy without a layout.
                if (failureToken.isFailed()) {
                    // The failure is the last argument and has no placeholder, so SLF4J logs it as
                    // the exception with its stack trace; null logs only the message.
                    LOGGER.warn("The local copy in {} is incomplete and left without a layout", backupPath,
                            failureToken.getFailure().orElse(null));
                    return;
                }
                copy.done(layout);
            }
        });
    }

    @Override
    public Optional<Path> getLocalCopyPath() {
        // Always present for this implementation.
        return Optional.of(localCopyPath);
    }

    private Path backupPath(UUID accountId, BackupDate backupDate) {
        // Throws IllegalStateException when the location factory gives no payload directory.
        return locationFactory.getPayloadDirectoryPath(accountId, backupDate)
                .orElseThrow(IllegalStateException::new).getLocation();
    }
}
