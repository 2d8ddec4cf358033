package com.jalvelio.service.fsr.common;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

public interface FsrFeature extends IdentifiableFeature {
    /**
     * Null-object used where FSR is unsupported: queries report disabled or empty, while model
     * operations throw UnsupportedOperationException.
     */
    FsrFeature DISABLED = new FsrFeature() {
        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public FsrModel getModel(SettingStore settingStore) {
            throw new UnsupportedOperationException();
        }

        @Override
        public FsrTransferModel createTransferModel(FsrModel model) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setTransferModel(FsrTransferModel transferModel, Path configPath) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<FsrModel> getFsrModel(Path configLocation) {
            return Optional.empty();
        }

        @Override
        public Optional<FsrTransferModel> loadFromBackup(BackupInfo backupInfo) {
            return Optional.empty();
        }

        @Override
        public boolean isEnabled(SettingStore setting) {
            return false;
        }
    };

    /**
     * Checks whether full system recovery is enabled for the passed settings
     * @param store setting store
     * @return true if full system recovery is enabled, false otherwise
     */
    boolean isEnabled(SettingStore store);

    /**
     * Get model from backup.
     * @param backupInfo backup information
     * @return when successfully loaded a non empty option will be returned, otherwise an empty optional is returned
     * @throws IOException if an error while loading bytes from disk or mapping model failed.
     */
    Optional<FsrTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException;

    /**
     * Checks whether fsr is supported on the current machine.
     */
    @Override
    boolean isSupported();

    /**
     * Builds the model for the given settings.
     */
    FsrModel getModel(SettingStore settingStore);

    FsrTransferModel createTransferModel(FsrModel model);

    /**
     * May throw IOException when writing the model under configPath.
     */
    void setTransferModel(FsrTransferModel transferModel, Path configPath) throws IOException;

    /**
     * Returns empty when no model can be obtained from the location.
     */
    Optional<FsrModel> getFsrModel(Path configLocation);

    @Override
    default int getId() {
        return FeatureType.FSR.getId();
    }

    @Override
    default String getInternalName() {
        return FeatureType.FSR.getName();
    }
}
