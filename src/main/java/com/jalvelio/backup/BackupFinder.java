/*
 * Locates the backup that a BackupDescriptor describes. It lists the layouts under the
 * descriptor's path, picks the first whose backup date equals the descriptor's date, and loads its
 * BackupInfo chain with a newly created DecryptionService. A load that fails with
 * TransportKeyException or InvalidUserKeyException yields empty instead of an exception. A loaded
 * LOCAL backup without metadata is also dropped as invalid, while other IOExceptions propagate to
 * the caller.
 */
package com.jalvelio.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.TransportKeyException;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.StringResource;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;

public class BackupFinder {

    private final StringResource strRes;
    private final SecurityServiceProvider securityServiceProvider;
    private final LayoutService layouts;
    private final BackupInfoFactory backupInfoFactory;

    public BackupFinder(final StringResource strRes,
                        @SuppressWarnings("SameParameterValue") final SecurityServiceProvider securityServiceProvider,
                        final LayoutService layouts,
                        final BackupInfoFactory backupInfoFactory) {
        this.strRes = strRes;
        this.securityServiceProvider = securityServiceProvider;
        this.layouts = layouts;
        this.backupInfoFactory = backupInfoFactory;
    }

    public Optional<BackupInfo> find(final SecureKey userKey,
                                     final BackupDescriptor backupDescriptor,
                                     final SettingStore settingStore,
                                     final AccountCredentials accountCredentials) throws IOException {
        Preconditions.checkNotNull(userKey, "userKey");
        Preconditions.checkNotNull(backupDescriptor, "descriptor");
        // Only the first layout with a matching date is tried; later layouts with the same date
        // are never examined, even when loading the first one gives empty.
        for (final LayoutInfo layoutInfo : layouts.listLayouts(Paths.get(backupDescriptor.getPath()), strRes)) {
            if (layoutInfo.getLayout().getBackupDateInSeconds() == backupDescriptor.getDateInSeconds()) {
                return load(userKey, layoutInfo, backupDescriptor, settingStore, accountCredentials).filter(this::valid);
            }
        }
        return Optional.empty();
    }

    /**
     * Non-LOCAL backups pass regardless of metadata. For example, a LOCAL backup whose getMetadata
     * is empty is filtered out, while a backup of another type with empty metadata is kept.
     */
    private boolean valid(final BackupInfo backupInfo) {
        final Optional<BackupMetadata> metadataOptional = backupInfo.getMetadata();
        return metadataOptional.isPresent() ||
                backupInfo.getDescriptor().getType() != StoragePlatformBackupType.LOCAL;
    }


    @SuppressFBWarnings(value = "RCN_REDUNDANT_NULLCHECK_OF_NULL_VALUE",
            justification = "false positive")
    private Optional<BackupInfo> load(final SecureKey userKey,
                                      final LayoutInfo layoutInfo,
                                      final BackupDescriptor backupDescriptor,
                                      final SettingStore settingStore,
                                      final AccountCredentials accountCredentials) throws IOException {
        // Try-with-resources closes the decryption service once the chain is loaded or the key
        // exception has been swallowed.
        try (final DecryptionService decryptionService = securityServiceProvider.create()) {
            try {
                // Passes this finder into the chain loader; a wrong user key or a transport key
                // problem turns into an empty result rather than an error.
                return Optional.of(
                        backupInfoFactory.loadBackupInfoChain(decryptionService,
                                userKey,
                                layoutInfo,
                                backupDescriptor,
                                settingStore,
                                accountCredentials,
                                this));
            } catch (final TransportKeyException | InvalidUserKeyException ignored) {
            }
        }
        return Optional.empty();
    }
}
