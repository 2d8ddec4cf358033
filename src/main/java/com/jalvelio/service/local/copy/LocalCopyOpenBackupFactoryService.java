/*
 * Builds a LocalCopyBackupTracker for one mount of a backup folder on local disk. The folder name
 * is parsed as a UTC timestamp to form a BackupDescriptor. BackupFinder then resolves that
 * descriptor to a BackupInfo using the account's encryption key. The mount's index id comes from
 * the backup's layout file, decrypted with the backup key. That id opens both a payload reader
 * provider and a sequential index reader. These are wrapped, with the backup's stored metadata, in
 * the returned tracker.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.snapshot.LocalCopyBackupTracker;
import com.jalvelio.backup.snapshot.LocalCopyOpenBackupFactory;
import com.jalvelio.backup.snapshot.LocalCopyPayloadReader;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.restore.NoMorePayloadsException;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.restore.snapshot.SnapshotPayloadReaderProvider;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.snapshot.PayloadReader;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * Opens a {@link LocalCopyBackupTracker} for a mount of a local copy backup, given the path to
 * the backup, the mount path and the account credentials.
 */
public class LocalCopyOpenBackupFactoryService implements LocalCopyOpenBackupFactory {
    private final BackupMetadataService backupMetadataService;
    private final FileService fileService;
    private final LayoutService layoutService;
    private final StringResource stringResource;

    public LocalCopyOpenBackupFactoryService(BackupMetadataService backupMetadataService, FileService fileService,
                                             LayoutService layoutService, StringResource stringResource) {
        this.backupMetadataService = backupMetadataService;
        this.fileService = fileService;
        this.layoutService = layoutService;
        this.stringResource = stringResource;
    }

    /**
     * Open a backup tracker for the mount of the backup that matches the given mount path. The file
     * name of the backup path is its backup time (yyyyMMddHHmmss, UTC); the mount is looked up in the
     * backup's layout file.
     *
     * @param backup the path to the backup to open
     * @param mountPath the mount path within the backup to open
     * @param accountCredentials the associated account with the local copy
     * @return a backup tracker to use to restore content from
     * @throws IOException on IO failures
     */
    @Override
    public LocalCopyBackupTracker openNewBackupTracker(Path backup,
                                                       TreePath mountPath,
                                                       AccountCredentials accountCredentials,
                                                       SecurityService securityService,
                                                       SettingStore settingStore,
                                                       CancellationToken cancellationToken,
                                                       BackupFinder backupFinder) throws IOException {

        // getFileName returns null only for a path with no elements, such as a root. The backup
        // path must therefore end in the timestamp-named folder.
        Path fileName = backup.getFileName();
        if (fileName == null) {
            throw new IllegalStateException("Parent file name cannot be null");
        }
        String fileTime = fileName.toString();

        // The pattern carries no zone, so withZone(UTC) is what lets Instant.from succeed. A name
        // that is not exactly fourteen matching digits throws DateTimeParseException out of this
        // method.
        TemporalAccessor time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                .withLocale(Locale.UK).withZone(ZoneOffset.UTC).parse(fileTime);
        BackupDescriptor descriptor = new BackupDescriptor(StoragePlatformBackupType.LOCAL,
                backup.toString(), Instant.from(time));

        // The key string from the credentials unlocks the backup lookup. The returned BackupInfo
        // supplies the backup key used for every later decryption step.
        BackupInfo backupInfo = this.locateBackup(accountCredentials.getEncryptionKey(), descriptor,
                settingStore, accountCredentials, backupFinder);

        SecureKey backupKey = backupInfo.getBackupKey();

        // Throws NoMorePayloadsException when no mount in the layout matches, so nothing has been
        // opened yet at that point.
        UUID mountId = this.getMountId(backup, securityService, backupKey, mountPath, fileTime);

        // Collects the resources handed to the tracker to close; the payload reader provider is
        // added right after it is created.
        List<Closeable> closeables = Lists.newArrayList();

        PayloadReaderProvider targetPayloadReaderProvider = this.createPayloadReaderProvider(securityService, backupInfo,
                backupKey, backup, mountId);
        closeables.add(targetPayloadReaderProvider);

        // One reader is obtained here and shared with LocalCopyPayloadReader alongside the index
        // reader.
        PayloadReader payloadReader = targetPayloadReaderProvider.from(0, 0, 0);

        // The mount's index channel is read through DataPackInputChannel with the backup key and
        // security service. It is then parsed sequentially with the default extra-data key filter.
        SeekableByteChannel targetIndexByteChannel = backupInfo.getMountInput(mountId).openIndexChannel();
        DataPackInputChannel targetInputChannel = new DataPackInputChannel(IndexHeader.MAGIC,
                targetIndexByteChannel, backupKey, securityService);
        IndexSequentialReader indexReader = new IndexSequentialReader(new SequentialIndexDataInput(ExtraDataKeyFilter.DEFAULT,
                targetInputChannel, stringResource));

        // Metadata is read from the same backup folder and passed to the tracker unchanged.
        BackupMetadata backupMetadataOld = backupMetadataService.getBackupMetadata(backup);

        return new LocalCopyBackupTracker(indexReader, closeables, backupMetadataOld,
                new LocalCopyPayloadReader(payloadReader, indexReader), backup, backupKey);

    }

    /**
     * Parses the encryption key string into a SecureKey and asks the finder for a matching backup.
     * An absent result becomes an IllegalStateException rather than an empty value.
     */
    private BackupInfo locateBackup(String encryptionKey, BackupDescriptor descriptor,
                                            SettingStore settingStore,
                                            AccountCredentials accountCredentials,
                                           BackupFinder backupFinder)
            throws IOException {
        SecureKey userKey = SecureKey.fromString(encryptionKey);
        Optional<BackupInfo> optional = backupFinder.find(userKey, descriptor,
                settingStore, accountCredentials);

        return optional.orElseThrow(() -> new IllegalStateException("could not get backup info"));
    }

    /**
     * The layout file sits inside the backup folder and is named after it; for a folder ending in
     * X the file is X/X.layout. Mounts are decrypted with the backup key and scanned in order. The
     * first one whose path equals the expected path, as adjusted by getMountPath, supplies the
     * index id.
     */
    private UUID getMountId(Path backupPath, DecryptionService decryptionService, SecureKey backupKey,
                            TreePath mountPoint, String backupTime) throws IOException {

        Path layoutPath = backupPath.resolve(backupPath.getFileName() + ".layout");

        LayoutInfo layoutInfo = layoutService.loadLayoutInfo(layoutPath);

        ImmutableList<MountEntry> mounts = layoutInfo.getMounts(decryptionService, backupKey);

        for (MountEntry mount : mounts) {
            if (mount.getPath().equals(this.getMountPath(mount, mountPoint, backupTime))) {
                return mount.getIndexId();
            }
        }

        throw new NoMorePayloadsException("Could not find mount Id");
    }

    /**
     * Only META mounts at the same depth as the requested path are rewritten. The requested path
     * must end in "meta" and have at least two elements above it, or checkState throws
     * IllegalStateException. The element before "meta" is replaced by this backup's time. For
     * example, id/D/meta becomes id/T/meta, where T is the folder name, so a meta path naming
     * another backup's time still matches this one's entry. Every other mount compares against the
     * requested path as given.
     */
    private TreePath getMountPath(MountEntry entry, TreePath mountPath, String backupTime) {
        if (entry.getType() == MountType.META &&
                entry.getPath().getElementCount() == mountPath.getElementCount()) {
            String metaName = "meta";
            Preconditions.checkState(mountPath.getName().equals(metaName), "Meta mount point invalid");
            Optional<TreePath> pathToDate = mountPath.getParent();
            Preconditions.checkState(pathToDate.isPresent(), "Meta mount point invalid");
            Optional<TreePath> pathToId = pathToDate.get().getParent();
            Preconditions.checkState(pathToId.isPresent(), "Meta mount point invalid");
            return pathToId.get().append(backupTime).append(metaName);
        }

        return mountPath;
    }

    /**
     * The supplier factory reads payload containers from the paths listed in the backup info, and
     * the mapping function passes each value through unchanged. The provider is bound to the
     * backup folder and the chosen mount id.
     */
    private PayloadReaderProvider createPayloadReaderProvider(SecurityService securityService,
                                                              BackupInfo backupInfo, SecureKey backupKey,
                                                              Path backupPath,
                                                              UUID mountId) throws IOException {
        SnapshotReferencedPayloadReaderSupplierFactory payloadSupplier =
                new SnapshotReferencedPayloadReaderSupplierFactory(fileService, backupKey,
                        backupInfo.getPayloadContainerPaths(), (c -> c));

        return new SnapshotPayloadReaderProvider(backupPath, mountId, payloadSupplier, securityService,
                backupKey, fileService);
    }
}
