/*
 * Assembles BackupInfo objects from a layout and descriptor and links each one to the backup it
 * builds on. loadBackupInfoChain is the entry point: it unlocks the backup key, decrypts the mount
 * list with it, builds the BackupInfo through loadBackupInfo, then looks up the base backup.
 * loadBackupInfo picks the meta input by backup type and, for SNAPSHOT and LOCAL types, attaches
 * metadata read from the backup directory. That metadata is what later names the base backup date,
 * so the order of these steps matters.
 */
package com.jalvelio.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.TransportKeyException;
import com.jalvelio.TransportKeyProvider;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.meta.LocalMetaInput;
import com.jalvelio.backup.meta.SnapshotMetaInput;
import com.jalvelio.backup.payload.Payloads;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountType;
import com.jalvelio.restore.snapshot.SnapshotPayloadInput;
import com.jalvelio.restore.snapshot.SnapshotPayloadInputFactory;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VssMetaInputStorageService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class BackupInfoFactory {
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final FileService fileService;
    private final SecurityServiceProvider securityServiceProvider;
    private final Payloads payloads;
    private final VssMetaInputStorageService vssMetaInputStorageService;
    private final TransportKeyProvider transportKeyProvider;
    private final SnapshotPayloadInputFactory snapshotPayloadInputFactory;
    private final BackupMetadataService backupMetadataService;

    public BackupInfoFactory(final StringResource strRes,
                             final TreePathFactory treePathFactory,
                             final FileService fileService,
                             final SecurityServiceProvider securityServiceProvider,
                             final Payloads payloads,
                             final VssMetaInputStorageService vssMetaInputStorageService,
                             final TransportKeyProvider transportKeyProvider,
                             final SnapshotPayloadInputFactory snapshotPayloadInputFactory,
                             final BackupMetadataService backupMetadataService) {
        // Stores the collaborators as given, without null checks.
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.fileService = fileService;
        this.securityServiceProvider = securityServiceProvider;
        this.payloads = payloads;
        this.vssMetaInputStorageService = vssMetaInputStorageService;
        this.transportKeyProvider = transportKeyProvider;
        this.snapshotPayloadInputFactory = snapshotPayloadInputFactory;
        this.backupMetadataService = backupMetadataService;
    }

    public BackupInfo loadBackupInfo(final SecureKey backupKey,
                                     final LayoutInfo layoutInfo,
                                     final BackupDescriptor descriptor,
                                     final ImmutableList<MountEntry> mounts) throws IOException {
        // Only META mounts carry the meta index; the full mount list, other types included, still
        // goes to BackupInfo unchanged.
        final List<MountEntry> mountMetaEntries = mounts.stream()
                .filter(m -> m.getType() == MountType.META)
                .collect(Collectors.toList());

        final BackupInfo backupInfo = new BackupInfo(
                strRes,
                treePathFactory,
                backupKey,
                layoutInfo,
                mounts,
                descriptor,
                payloads,
                vssMetaInputStorageService);

        if (mountMetaEntries.isEmpty()) {
            // Without a meta mount there is no meta input.
            backupInfo.setMetaInput(MetaInput.EMPTY);
            return backupInfo;
        }

        // Exactly one META mount is expected; getOnlyElement throws IllegalArgumentException when
        // there are two or more.
        final MountEntry metaEntry = Iterables.getOnlyElement(mountMetaEntries);
        final StoragePlatformBackupType type = descriptor.getType();
        // SNAPSHOT and LOCAL backups use SnapshotMetaInput over the descriptor path; any other
        // type falls to the LocalMetaInput branch below.
        if (type == StoragePlatformBackupType.SNAPSHOT || type == StoragePlatformBackupType.LOCAL) {
            final Path snapshotPath = Paths.get(descriptor.getPath());
            // Metadata is attached before the payload input factory receives backupInfo; a missing
            // metadata.json just leaves it unset, while a read error propagates as IOException.
            backupMetadataService.findBackupMetadata(snapshotPath).ifPresent(backupInfo::setMetadata);
            final SnapshotPayloadInput input = snapshotPayloadInputFactory.create(backupInfo);

            backupInfo.setMetaInput(new SnapshotMetaInput(snapshotPath,
                                                          metaEntry.getIndexId(),
                                                          metaEntry.getPath(),
                                                          backupKey,
                                                          input,
                                                          strRes,
                                                          fileService,
                                                          securityServiceProvider));
        } else {
            // This branch reads no metadata, so for these types loadBaseBackupInfo finds none and
            // no base backup is linked.
            final Path backupPath = Paths.get(descriptor.getPath());
            backupInfo.setMetaInput(new LocalMetaInput(backupPath,
                                                       metaEntry.getIndexId(),
                                                       metaEntry.getPath(),
                                                       backupKey,
                                                       fileService,
                                                       securityServiceProvider,
                                                       strRes));
        }

        return backupInfo;
    }

    public BackupInfo loadBackupInfoChain(final DecryptionService decryption,
                                          final SecureKey userKey,
                                          final LayoutInfo layoutInfo,
                                          final BackupDescriptor descriptor,
                                          SettingStore settingStore,
                                          final AccountCredentials accountCredentials,
                                          final BackupFinder backupFinder) throws IOException, TransportKeyException, InvalidUserKeyException {

        // Fails with InvalidUserKeyException, before any mount is decrypted, when neither the user
        // key nor a transport key opens the layout.
        final SecureKey backupKey = getBackupKey(decryption, userKey, layoutInfo, accountCredentials);

        // Mounts come from the layout decrypted with the backup key, not the user key.
        final ImmutableList<MountEntry> mounts = layoutInfo.getMounts(decryption, backupKey);
        final BackupInfo backupInfo = loadBackupInfo(backupKey, layoutInfo, descriptor, mounts);
        // The base is resolved after loadBackupInfo because it depends on the metadata that step
        // attached.
        loadBaseBackupInfo(backupInfo, userKey, descriptor, settingStore, accountCredentials, backupFinder);

        return backupInfo;
    }

    private void loadBaseBackupInfo(final BackupInfo backupInfo,
                                    final SecureKey userKey,
                                    final BackupDescriptor descriptor,
                                    final SettingStore settingStore,
                                    final AccountCredentials accountCredentials,
                                    final BackupFinder backupFinder) throws IOException {
        // Without metadata nothing says whether this backup has a base, so none is linked.
        Optional<BackupMetadata> metadataOptional = backupInfo.getMetadata();
        if (!metadataOptional.isPresent()) {
            return;
        }

        BackupMetadata metadata = metadataOptional.get();
        Optional<String> baseBackupDateOptional = metadata.getBaseBackupDate();
        // A missing base date marks a backup with no base, such as one written by writeFull.
        if (!baseBackupDateOptional.isPresent()) {
            return;
        }

        Path backupPath = Paths.get(descriptor.getPath());
        // The base backup is expected beside this one, in a directory named by the base date
        // string: a backup at root/X whose metadata names base date D is looked up at root/D.
        Path basePath = backupPath.resolveSibling(baseBackupDateOptional.get());
        // The base descriptor keeps this backup's type and takes its date from parsing the same
        // string.
        BackupDescriptor baseDescriptor = new BackupDescriptor(
                descriptor.getType(),
                basePath.toString(),
                BackupDate.getDate(baseBackupDateOptional.get()));

        // The user key, not this backup's key, goes to the finder; if the finder returns nothing,
        // the base stays unset.
        backupFinder.find(userKey, baseDescriptor, settingStore, accountCredentials)
                .ifPresent(backupInfo::setBaseBackup);
    }

    private SecureKey getBackupKey(final DecryptionService decryption, final SecureKey userKey, final LayoutInfo layoutInfo, final AccountCredentials accountCredentials) throws IOException, TransportKeyException, InvalidUserKeyException {
        // First try: the user key opens the layout's backup key directly.
        Optional<SecureKey> backupKeyOptional = layoutInfo.getBackupKey(decryption, userKey);
        if (!backupKeyOptional.isPresent()) {
            // Fallback: fetch a transport key for the account at the layout's backup time in epoch
            // seconds, and try to open the backup key with that.
            Optional<SecureKey> transportKey = transportKeyProvider.getSecureKey(accountCredentials, layoutInfo.getLayout().getBackupDate().getEpochSecond());
            if (transportKey.isPresent()) {
                backupKeyOptional = layoutInfo.getBackupKey(decryption, transportKey.get());
            }
        }
        if (!backupKeyOptional.isPresent()) {
            // Reached when the transport key is absent or also fails to open the backup key; the
            // message comes from the string resource entry "key.user.key".
            throw new InvalidUserKeyException(strRes.getString("key.user.key"));
        }

        return backupKeyOptional.get();
    }
}
