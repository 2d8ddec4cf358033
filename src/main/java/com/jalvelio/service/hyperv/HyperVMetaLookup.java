/*
 * Reads the Hyper-V model stored in a backup's metadata and pairs it with a default-include flag.
 * It also exposes the default-include setting for a setting store. findModel checks that the model
 * entry exists, deserializes it with the injected ObjectMapper, and wraps it with the flag.
 */
package com.jalvelio.service.hyperv;

import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.hyperv.HyperVBackupModel;
import com.jalvelio.dto.hyperv.HyperVTransferModel;
import com.jalvelio.service.fsr.common.FsrEnabledInBackupCheck;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeHyperVSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class HyperVMetaLookup {
    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    private final FsrEnabledInBackupCheck fsrEnabledInBackupCheck;
    private final ProfileMetaLookup profileMetaLookup;
    private final DefaultIncludeHyperVSetting defaultIncludeHyperVSetting;

    @Autowired
    HyperVMetaLookup(ObjectMapper objectMapper, TreePathFactory treePathFactory,
                     FsrEnabledInBackupCheck fsrEnabledInBackupCheck,
                     ProfileMetaLookup profileMetaLookup,
                     DefaultIncludeHyperVSetting defaultIncludeHyperVSetting) {
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.fsrEnabledInBackupCheck = fsrEnabledInBackupCheck;
        this.profileMetaLookup = profileMetaLookup;
        this.defaultIncludeHyperVSetting = defaultIncludeHyperVSetting;
    }

    public Optional<HyperVBackupModel> findModel(final MetaInput backupMetaInput) throws IOException {
        TreePath modelPath = treePathFactory.create(HyperVMetaInfo.MODEL_NAME);
        // A backup without this metadata entry yields an empty result rather than an error.
        if (!backupMetaInput.listMeta().contains(modelPath))
            return Optional.empty();

        byte[] bytes = backupMetaInput.readMeta(modelPath);
        // Read and parse failures reach the caller as IOException.
        HyperVTransferModel model = objectMapper.readValue(bytes, HyperVTransferModel.class);
        // True when FSR is enabled for the backup, or else when the profile model looked up from
        // the same metadata turns default include on. The || short-circuits, so the profile is not
        // read when FSR is enabled.
        final boolean defaultInclude =
                fsrEnabledInBackupCheck.isEnabled(backupMetaInput) ||
                        defaultIncludeHyperVSetting.getValue(profileMetaLookup.getModel(backupMetaInput));

        return Optional.of(new HyperVBackupModel(model, defaultInclude));
    }

    /**
     * This and the next method query the setting against a live setting store instead of backup
     * metadata.
     */
    public boolean isProfiled(SettingStore settingStore) {
        return defaultIncludeHyperVSetting.isProfiled(settingStore);
    }

    public boolean getIncSettingValue(SettingStore settingStore) {
        return defaultIncludeHyperVSetting.getValue(settingStore);
    }
}
