/*
 * Reads the system state model stored in a backup's meta data and decides whether system state is
 * included by default. findModel looks up the file named by SystemStateMetaInfo.MODEL_NAME and
 * parses it as JSON into a transfer model. It pairs that model with a default-include flag derived
 * from the FSR check and the profile's settings. The other two methods expose the same include
 * setting for a profile on disk or for an already loaded setting store.
 */
package com.jalvelio.service.systemstate;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.systemstate.SystemStateTransferModel;
import com.jalvelio.service.fsr.common.FsrEnabledInBackupCheck;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeSystemStateSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

@org.springframework.stereotype.Component
class SystemStateMetaLookup {

    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    private final FsrEnabledInBackupCheck fsrEnabledInBackupCheck;
    private final ProfileMetaLookup profileMetaLookup;
    private final DefaultIncludeSystemStateSetting defaultIncludeSystemStateSetting;
    private final FileService fileService;

    public SystemStateMetaLookup(ObjectMapper objectMapper, TreePathFactory treePathFactory, FsrEnabledInBackupCheck fsrEnabledInBackupCheck,
                                 ProfileMetaLookup profileMetaLookup, DefaultIncludeSystemStateSetting defaultIncludeSystemStateSetting,
                                 FileService fileService) {
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.fsrEnabledInBackupCheck = fsrEnabledInBackupCheck;
        this.profileMetaLookup = profileMetaLookup;
        this.defaultIncludeSystemStateSetting = defaultIncludeSystemStateSetting;
        this.fileService = fileService;
    }

    public Optional<SystemStateBackupModel> findModel(MetaInput metaInput) throws IOException {
        TreePath modelPath = treePathFactory.create(SystemStateMetaInfo.MODEL_NAME);

        // A backup without the model file yields an empty result rather than an error, while read
        // and Jackson parse failures propagate as IOException.
        if (!metaInput.listMeta().contains(modelPath)) {
            return Optional.empty();
        }

        byte[] bytes = metaInput.readMeta(modelPath);

        SystemStateTransferModel model = objectMapper.readValue(bytes, SystemStateTransferModel.class);
        // Default include is true when FSR is enabled in the backup and otherwise follows the
        // profile setting. The || skips reading the profile model when FSR is enabled.
        boolean defaultInclude = fsrEnabledInBackupCheck.isEnabled(metaInput) ||
                defaultIncludeSystemStateSetting.getValue(
                        profileMetaLookup.getModel(metaInput));

        return Optional.of(new SystemStateBackupModel(model, defaultInclude));
    }

    public boolean isProfiled(Path path) throws IOException {
        // Loads the profile settings stored at path through fileService and asks the include
        // setting whether it is profiled in that store.
        SettingStore settingStore = profileMetaLookup.getModel(path, fileService);
        return defaultIncludeSystemStateSetting.isProfiled(settingStore);
    }

    public boolean getIncSettingValue(SettingStore settingStore) {
        return defaultIncludeSystemStateSetting.getValue(settingStore);
    }

}
