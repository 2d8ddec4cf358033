/*
 * Converts the FSR model between its domain form and the transfer DTO, and serializes the user
 * part as JSON. load and save copy field by field in memory. createMetaDataItem packs the JSON
 * into a backup metadata entry, while loadApplicationModel and saveApplicationModel read and write
 * the same JSON in a directory. Only the user part is ever written as JSON; the profile part lives
 * only in memory and in transfer models.
 */
package com.jalvelio.service.fsr.common;

import com.jalvelio.common.file.FileService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FsrModelIO {
    private static final Logger LOGGER = LoggerFactory.getLogger(FsrModelIO.class);
    private final FileService fileService;
    private final ObjectMapper objectMapper;
    private final TreePathFactory treePathFactory;

    @Autowired
    public FsrModelIO(FileService fileService,
                      ObjectMapper objectMapper,
                      TreePathFactory treePathFactory) {
        this.fileService = fileService;
        this.objectMapper = objectMapper;
        this.treePathFactory = treePathFactory;
    }

    /**
     * Copies both parts; an empty profile Optional stays empty.
     */
    public FsrModel load(FsrTransferModel transferModel) {
        return new FsrModel(toUserDomainModel(transferModel.getUserModel()), toProfileDomainModel(transferModel.getProfileModel()));
    }

    public FsrTransferModel save(FsrModel model) {
        return new FsrTransferModel(toUserTransferModel(model.getUserModel()), toProfileTransferModel(model.getProfileModel()));
    }

    private FsrModel.UserModel toUserDomainModel(FsrTransferModel.UserModel userModel) {
        return new FsrModel.UserModel(userModel.isEnabled());
    }

    private Optional<FsrModel.ProfileModel> toProfileDomainModel(Optional<FsrTransferModel.ProfileModel> transferModel) {
        return transferModel.map(profile -> new FsrModel.ProfileModel(profile.isEnabled()));
    }

    private FsrTransferModel.UserModel toUserTransferModel(FsrModel.UserModel model) {
        return new FsrTransferModel.UserModel(model.isEnabled());
    }

    private Optional<FsrTransferModel.ProfileModel> toProfileTransferModel(Optional<FsrModel.ProfileModel> model) {
        return model.map(profile -> new FsrTransferModel.ProfileModel(profile.isEnabled()));
    }

    /**
     * Only the user model goes into the metadata. When reading back, FsrMetaLookup derives the
     * profile part again from the backup's profile settings.
     */
    public MetaDataItem createMetaDataItem(FsrModel model) throws IOException {
        byte[] data = getBytes(model.getUserModel());
        return new MetaDataItem(treePathFactory.create(FsrMetaInfo.MODEL_NAME), data);
    }

    FsrModel.UserModel loadApplicationModel(Path modelDirPath) {
        Path modelPath = modelDirPath.resolve(FsrMetaInfo.MODEL_NAME);
        // A missing file is treated as a first run and gives a disabled user model.
        if (!fileService.exists(modelPath)) {
            return new FsrModel.UserModel();
        }
        try {
            byte[] valueAsBytes = fileService.readAllBytes(modelPath);
            FsrTransferModel.UserModel userModel =
                objectMapper.readValue(valueAsBytes, FsrTransferModel.UserModel.class);
            return toUserDomainModel(userModel);
        } catch (IOException e) {
            LOGGER.error("Error loading full system recovery model", e);
            return new FsrModel.UserModel();
        }

    }

    /**
     * Writes the same JSON that loadApplicationModel reads back; unlike loading, failures
     * propagate to the caller.
     */
    public void saveApplicationModel(FsrModel.UserModel model, Path modelDirPath) throws IOException {
        byte[] bytes = getBytes(model);
        fileService.write(modelDirPath.resolve(FsrMetaInfo.MODEL_NAME), bytes);
    }

    /**
     * Serializes through the transfer DTO so the JSON matches what readers deserialize into
     * FsrTransferModel.UserModel.
     */
    byte[] getBytes(FsrModel.UserModel model) throws IOException {
        return objectMapper.writeValueAsBytes(toUserTransferModel(model));
    }
}
