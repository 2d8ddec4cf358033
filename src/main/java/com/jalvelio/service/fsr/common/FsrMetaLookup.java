/*
 * Builds an FsrTransferModel from either a backup's metadata or a directory on disk. Both variants
 * read the user model from the FsrModel.json entry. Both take the profile part from the
 * full-system-backup setting in the profile settings found at that source. They differ when the
 * JSON is missing: the backup variant returns empty, while the directory variant derives both
 * parts from the profile value.
 */
package com.jalvelio.service.fsr.common;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.service.profile.ProfileMetaLookup;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.FullSystemBackupEnabledProfileSetting;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FsrMetaLookup {
    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;
    private final ProfileMetaLookup profileMetaLookup;
    private final FullSystemBackupEnabledProfileSetting fullSystemBackupEnabledProfileSetting;
    private final FileService fileService;

    @Autowired
    public FsrMetaLookup(ObjectMapper objectMapper,
                         TreePathFactory treePathFactory,
                         ProfileMetaLookup profileMetaLookup,
                         FullSystemBackupEnabledProfileSetting fullSystemBackupEnabledProfileSetting,
                         FileService fileService) {
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
        this.profileMetaLookup = profileMetaLookup;
        this.fullSystemBackupEnabledProfileSetting = fullSystemBackupEnabledProfileSetting;
        this.fileService = fileService;
    }

    public Optional<FsrTransferModel> findModel(MetaInput backupMetaInput) throws IOException {
        TreePath modelPath = treePathFactory.create(FsrMetaInfo.MODEL_NAME);
        Set<TreePath> metaList = backupMetaInput.listMeta();
        // Without the model entry the backup holds no FSR data, so empty is returned even if the
        // profile setting is present.
        if (!metaList.contains(modelPath)) {
            return Optional.empty();
        }
        SettingStore store = profileMetaLookup.getModel(backupMetaInput);
        // An absent profile setting leaves the profile part empty, leaving the user model as the
        // only source of the enabled state.
        Optional<Boolean> value = fullSystemBackupEnabledProfileSetting.getValue(store);
        byte[] bytes = backupMetaInput.readMeta(modelPath);
        FsrTransferModel.UserModel userModel = objectMapper.readValue(bytes, FsrTransferModel.UserModel.class);

        return Optional.of(new FsrTransferModel(userModel, value.map(FsrTransferModel.ProfileModel::new)));
    }

    public Optional<FsrTransferModel> findModel(Path path) throws IOException {
        SettingStore store = profileMetaLookup.getModel(path, fileService);
        Optional<Boolean> value = fullSystemBackupEnabledProfileSetting.getValue(store);
        Path modelPath = path.resolve(FsrMetaInfo.MODEL_NAME);
        // With no JSON on disk, a present profile value is reused as the user value as well. A
        // profile value of true yields user true and profile true; no profile value yields empty.
        if (!fileService.exists(modelPath)) {
            return value.map(v -> new FsrTransferModel(new FsrTransferModel.UserModel(v), Optional.of(new FsrTransferModel.ProfileModel(v))));
        }
        byte[] bytes = fileService.readAllBytes(modelPath);
        FsrTransferModel.UserModel userModel = objectMapper.readValue(bytes, FsrTransferModel.UserModel.class);

        return Optional.of(new FsrTransferModel(userModel, value.map(FsrTransferModel.ProfileModel::new)));
    }
}
