/*
 * Reads, validates and stores the snapshot export and import settings. Each side has an enabled
 * flag, a path and optional network-share credentials, and export also has a full-mode flag. Reads
 * and writes hold the setting store's monitor, so the settings of one side are read together and
 * written with a single commit. Credentials live in the credentials manager under a UUID that is
 * kept as a string setting, and the inner Target class keeps that id and the manager entry in
 * step. Validation goes to the model validation service, together with the side's stored
 * credential id and its file-access check.
 */
package com.jalvelio.service.locations;

import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.dto.snapshot.SnapshotExportTransferModel;
import com.jalvelio.dto.snapshot.SnapshotImportTransferModel;
import com.jalvelio.dto.snapshot.SnapshotTransferModel;
import com.jalvelio.service.account.ConfigSettingStore;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.shared.settings.BackupFullModeSetting;
import com.jalvelio.shared.settings.SnapshotBackupEnabledSetting;
import com.jalvelio.shared.settings.SnapshotExportCredentialIdSetting;
import com.jalvelio.shared.settings.SnapshotExportCredentialUsedSetting;
import com.jalvelio.shared.settings.SnapshotExportPathSetting;
import com.jalvelio.shared.settings.SnapshotImportCredentialIdSetting;
import com.jalvelio.shared.settings.SnapshotImportCredentialUsedSetting;
import com.jalvelio.shared.settings.SnapshotImportEnabledSetting;
import com.jalvelio.shared.settings.SnapshotImportPathSetting;
import com.sun.jna.Platform;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * The snapshot export target (seed backup to disk) and import source, kept in the "dr." settings;
 * credentials of a share are kept in the credentials store under the id the settings name.
 */
@Component
public class SnapshotLocationService {

    private final ConfigSettingStore settingStore;
    private final CredentialsManagerService credentialsManagerService;
    private final LocationModelValidationService modelValidationService;
    private final SnapshotDiskBackupLocation exportLocation;
    private final SnapshotImportLocation importLocation;
    /**
     * These access checks are passed to validation: the export side uses the bean qualified as
     * SnapshotFileAccessAspect, and the import side uses the read-access check.
     */
    private final FileTesterService.AccessAspect exportAccess;
    private final FileTesterService.AccessAspect importAccess;
    /**
     * Groups each side's enabled, credential-used and credential-id settings so both sides share
     * one read and write path; the path settings stay apart because only export also writes the
     * full-mode flag.
     */
    private final Target exportTarget;
    private final Target importTarget;
    private final SnapshotExportPathSetting exportPathSetting;
    private final SnapshotImportPathSetting importPathSetting;
    private final BackupFullModeSetting fullModeSetting;

    @Autowired
    public SnapshotLocationService(ConfigSettingStore settingStore, CredentialsManagerService credentialsManagerService,
            LocationModelValidationService modelValidationService, SnapshotDiskBackupLocation exportLocation,
            SnapshotImportLocation importLocation,
            @Qualifier("SnapshotFileAccessAspect") FileTesterService.AccessAspect exportAccess,
            @Qualifier("FileReadAccess") FileTesterService.FileReadAccess importAccess,
            SnapshotBackupEnabledSetting exportEnabled, SnapshotExportCredentialUsedSetting exportCredentialUsed,
            SnapshotExportCredentialIdSetting exportCredentialId, SnapshotExportPathSetting exportPathSetting,
            BackupFullModeSetting fullModeSetting, SnapshotImportEnabledSetting importEnabled,
            SnapshotImportCredentialUsedSetting importCredentialUsed, SnapshotImportCredentialIdSetting importCredentialId,
            SnapshotImportPathSetting importPathSetting) {
        this.settingStore = settingStore;
        this.credentialsManagerService = credentialsManagerService;
        this.modelValidationService = modelValidationService;
        this.exportLocation = exportLocation;
        this.importLocation = importLocation;
        this.exportAccess = exportAccess;
        this.importAccess = importAccess;
        this.exportPathSetting = exportPathSetting;
        this.importPathSetting = importPathSetting;
        this.fullModeSetting = fullModeSetting;
        this.exportTarget = new Target(exportEnabled, exportCredentialUsed, exportCredentialId);
        this.importTarget = new Target(importEnabled, importCredentialUsed, importCredentialId);
    }

    /**
     * Network shares are offered only when JNA reports a Windows platform.
     */
    public boolean isNetworkShareSupported() {
        return Platform.isWindows();
    }

    public SnapshotExportTransferModel getExportModel() {
        // Holding the store's monitor stops this read from seeing a half-done write by
        // setExportModel, which locks the same object.
        synchronized (settingStore) {
            String path = exportLocation.resolvePath(settingStore).toString();
            // The network flag is derived from the resolved path string, so it follows whatever
            // the location resolves to rather than a stored flag.
            return new SnapshotExportTransferModel(exportTarget.enabled.getValue(settingStore), path,
                    NetworkPath.isNetworkPath(path), exportTarget.credentialUsed.getValue(settingStore),
                    exportTarget.credentials(), fullModeSetting.getValue(settingStore));
        }
    }

    public SnapshotImportTransferModel getImportModel() {
        synchronized (settingStore) {
            String path = importLocation.resolvePath(settingStore).toString();
            return new SnapshotImportTransferModel(importTarget.enabled.getValue(settingStore), path,
                    NetworkPath.isNetworkPath(path), importTarget.credentialUsed.getValue(settingStore),
                    importTarget.credentials());
        }
    }

    /**
     * Not synchronised: it reads the stored credential id without the store's lock and passes it
     * (empty when none is stored) along with the export access check.
     */
    public void validateExportModel(SnapshotExportTransferModel model) throws InvalidPathException {
        modelValidationService.validateModel(model, exportTarget.credentialsId(), exportAccess);
    }

    public void validateImportModel(SnapshotImportTransferModel model) throws InvalidPathException {
        modelValidationService.validateModel(model, importTarget.credentialsId(), importAccess);
    }

    public void setExportModel(SnapshotExportTransferModel model) throws IOException {
        synchronized (settingStore) {
            // Credentials and flags are written first, then the path and full-mode settings;
            // nothing is committed until commit runs, still under the lock.
            exportTarget.set(model);
            exportPathSetting.setValue(settingStore, model.getPath());
            fullModeSetting.setValue(settingStore, model.isForceFullEnabled());
            settingStore.commit();
        }
    }

    public void setImportModel(SnapshotImportTransferModel model) throws IOException {
        synchronized (settingStore) {
            importTarget.set(model);
            importPathSetting.setValue(settingStore, model.getPath());
            // Import has no full-mode flag, so only its path follows the Target update before the
            // commit.
            settingStore.commit();
        }
    }

    /**
     * The settings one side (export or import) shares: enabled, and the credentials of its share.
     */
    private final class Target {
        private final BooleanSetting enabled;
        private final BooleanSetting credentialUsed;
        private final StringSetting credentialId;

        Target(BooleanSetting enabled, BooleanSetting credentialUsed, StringSetting credentialId) {
            this.enabled = enabled;
            this.credentialUsed = credentialUsed;
            this.credentialId = credentialId;
        }

        /**
         * An empty setting means no credentials; any other value must parse as a UUID, or
         * UUID.fromString throws IllegalArgumentException.
         */
        Optional<UUID> credentialsId() {
            String id = credentialId.getValue(settingStore);
            return id.isEmpty() ? Optional.empty() : Optional.of(UUID.fromString(id));
        }

        /**
         * Only the user name travels back; the password stays in the store.
         */
        Optional<CredentialsModel> credentials() {
            // Empty when no id is stored or the manager returns nothing for that id.
            return credentialsId().flatMap(credentialsManagerService::getCredentialTransferModel);
        }

        /**
         * New credentials replace the stored entry under the same id (a new id the first time);
         * without credentials the stored entry is removed.
         */
        void set(SnapshotTransferModel model) throws IOException {
            Optional<UUID> oldId = credentialsId();
            // Credentials count only when the model both enables them and carries them; a model
            // that enables them but gives none is treated as disabled.
            Optional<CredentialsModel> credentials = model.isCredentialsEnabled() ? model.getCredentials() : Optional.empty();
            if (credentials.isPresent()) {
                // Reusing the stored id replaces the existing entry in place, so no old entry is
                // left behind; a random UUID is drawn only when none is stored yet.
                UUID id = oldId.orElseGet(UUID::randomUUID);
                credentialsManagerService.addOrReplaceCredentials(id, CredentialsType.NETWORK, credentials.get());
                credentialId.setValue(settingStore, id.toString());
            }
            else {
                if (oldId.isPresent()) {
                    credentialsManagerService.removeCredentialModel(oldId.get());
                }
                // Reset after the removal so the setting never names an entry that no longer
                // exists; with no old id this only resets the setting.
                credentialId.reset(settingStore);
            }
            enabled.setValue(settingStore, model.isEnabled());
            // Stores whether credentials were actually kept, not the model's own flag: a model
            // with the flag on but no credentials ends with false here.
            credentialUsed.setValue(settingStore, credentials.isPresent());
        }
    }
}
