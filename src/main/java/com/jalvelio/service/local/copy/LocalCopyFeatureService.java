/*
 * Manages the local-copy settings. It reads and writes the stored LocalCopyModel through
 * LocalCopyIOService, layers profile settings over it, converts to and from the transfer model
 * exchanged with callers, and keeps the matching credentials in CredentialsManagerService. There
 * are two views: getOnDiskModel is the stored model with a default path filled in, and getModel
 * adds the profile overrides. Editing, validation, transfer and metadata use the stored view,
 * while enablement, credential lookup and base lookup use the overridden one. The stored model is
 * also exposed and restored as metadata under LocalCopyModel.json.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.SettingsMapper;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.file.FileTesterService;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.NetworkPath;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.credentials.CredentialTransferModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.credentials.CredentialsType;
import com.jalvelio.dto.localcopy.LocalCopyBaseModel;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.service.credentials.CredentialsManagerService;
import com.jalvelio.service.credentials.NoCredentialPasswordException;
import com.jalvelio.service.features.ConfigurableFeature;
import com.jalvelio.service.locations.InvalidPathException;
import com.jalvelio.service.locations.LocalCopyLocationIO;
import com.jalvelio.service.locations.LocationModelValidationService;
import com.jalvelio.settings.SettingStore;
import com.talrotro.meta.MetaDataUtils;
import com.sun.jna.Platform;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Getter/setter for the {@link LocalCopyModel}.
 */
public class LocalCopyFeatureService implements IdentifiableFeature, ConfigurableFeature, MetaDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyFeatureService.class);

    private final LocalCopyIOService localCopyIOService;

    private final StringResource strRes;

    private final TreePathFactory treePathFactory;

    private final ProfileSettingsFactory profileSettingsFactory;

    private final LocalCopyBaseFinder localCopyBaseFinder;

    /**
     * Used as the path when nothing is stored or the stored path is null, and, made absolute, as
     * the target written by reset.
     */
    private final Path defaultLocalCopyTargetPath;

    private final CredentialsManagerService credentialsManagerService;

    private final LocalCopyPatchChainValidator localCopyPatchChainValidator;

    private final LocationModelValidationService modelValidationService;

    private final FileTesterService.AccessAspect fileAccessAspect;

    private final MetaDataUtils metaDataUtils;

    public LocalCopyFeatureService(LocalCopyIOService localCopyIOService, StringResource strRes, TreePathFactory treePathFactory,
                                   ProfileSettingsFactory profileSettingsFactory,
                                   LocalCopyBaseFinder localCopyBaseFinder, Path defaultLocalCopyTargetPath,
                                   CredentialsManagerService credentialsManagerService,
                                   LocationModelValidationService modelValidationService,
                                   FileService fileService,
                                   BackupMetadataService backupMetadataService,
                                   FileTesterService.AccessAspect fileAccessAspect,
                                   MetaDataUtils metaDataUtils) {
        this.localCopyIOService = localCopyIOService;
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.profileSettingsFactory = profileSettingsFactory;
        this.localCopyBaseFinder = localCopyBaseFinder;
        this.defaultLocalCopyTargetPath = defaultLocalCopyTargetPath;
        this.credentialsManagerService = credentialsManagerService;
        this.modelValidationService = modelValidationService;
        this.fileAccessAspect = fileAccessAspect;
        this.metaDataUtils = metaDataUtils;
        // Built after every other field is set, and it receives this service, so the validator can
        // call back into it.
        this.localCopyPatchChainValidator = new LocalCopyPatchChainValidator(backupMetadataService, this, fileService);
    }

    @Override
    public void reset() {
        // Writes a disabled model at the absolute default path; every other field takes the
        // builder's defaults, so no credentials id is kept. A save failure is logged and not
        // thrown.
        LocalCopyModel.Builder modelBuilder = new LocalCopyModel.Builder()
                .enabled(false)
                .path(defaultLocalCopyTargetPath.toAbsolutePath().toString());

        try {
            localCopyIOService.setModel(modelBuilder.build());
        } catch (IOException e) {
            LOGGER.error(strRes.format("could.not.save.0.1", "LocalCopyModel.json", e.getMessage()), e);
        }
    }

    public Optional<CredentialsModel> getCredentials() {
        // The credentials id comes from the overridden model, whose id is the stored one because
        // no profile setting maps to it. The result is empty when no id is stored or the manager
        // has no entry for it.
        return getModel().getCredentialsId().flatMap(credentialsManagerService::getCredentialModel);
    }

    public void validateModel(LocalCopyTransferModel localCopyTransferModel) throws InvalidPathException {
        // The id passed is the one stored on disk, not one carried in the transfer model.
        modelValidationService.validateModel(
                localCopyTransferModel,
                this.getOnDiskModel().getCredentialsId(), fileAccessAspect);

    }

    public void setModel(LocalCopyTransferModel localCopyTransferModel) throws IOException {
        String path = localCopyTransferModel.getPath();

        LocalCopyModel.Builder builder = new LocalCopyModel.Builder()
                .enabled(localCopyTransferModel.isEnabled())
                .path(path)
                .copiesToKeep(localCopyTransferModel.getCopiesToKeep())
                .globalThreshold(localCopyTransferModel.getGlobalThreshold());

        // The previous id is read before the new model is written, so updateCredentialSettings can
        // reuse it for new credentials or delete it when none are given.
        Optional<UUID> oldId = this.getOnDiskModel().getCredentialsId();
        Optional<CredentialsModel> credentials = localCopyTransferModel.getCredentials();

        updateCredentialSettings(credentials, builder, oldId);

        // Credentials are saved before the model, so if that step throws, the model on disk is
        // left unchanged.
        localCopyIOService.setModel(builder.build());
    }

    public LocalCopyTransferModel getTransferModel() {
        LocalCopyModel model = getOnDiskModel();

        String path = model.getPath();

        // The network flag is derived from the stored path on each call and is not itself stored.
        LocalCopyTransferModel.Builder builder = new LocalCopyTransferModel.Builder()
                .path(path)
                .copiesToKeep(model.getCopiesToKeep())
                .enabled(model.isEnabled())
                .globalThreshold(model.getGlobalThreshold())
                .networkPath(NetworkPath.isNetworkPath(path));

        // Only the username is copied into the returned credentials. An id whose credentials the
        // manager no longer has produces no credentials in the result.
        model.getCredentialsId().ifPresent(id -> credentialsManagerService.getCredentialModel(id)
                .ifPresent(credentials -> builder.credentials(new CredentialsModel(credentials.getUsername()))));

        return builder.build();
    }

    public LocalCopyModel getModel() {
        // Each profile setting that is present replaces the stored value. For example,
        // localcopy.retention "5" sets copiesToKeep to 5. localcopy.enabled goes through
        // Boolean.parseBoolean, so any value other than a case-insensitive "true" disables local
        // copy. A non-numeric retention or threshold throws NumberFormatException from every
        // caller, isEnabled included.
        LocalCopyModel.Builder builder = new LocalCopyModel.Builder(getOnDiskModel());

        Map<String, String> profileSettings = profileSettingsFactory.get();

        SettingsMapper.getSetting(profileSettings, "localcopy.enabled")
                .ifPresent(isEnabledSetting -> builder.enabled(Boolean.parseBoolean(isEnabledSetting)));

        SettingsMapper.getSetting(profileSettings, "localcopy.path")
                .ifPresent(builder::path);

        SettingsMapper.getSetting(profileSettings, "localcopy.retention")
                .ifPresent(valueToKeep -> builder.copiesToKeep(Integer.parseInt(valueToKeep)));

        SettingsMapper .getSetting(profileSettings, "localcopy.global.threshold")
                .ifPresent(globalThreshold -> builder.globalThreshold(Long.parseLong(globalThreshold)));

        return builder.build();
    }

    @Override
    public int getId() {
        return FeatureType.LOCAL_COPY.getId();
    }

    @Override
    public String getInternalName() {
        return FeatureType.LOCAL_COPY.getName();
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public boolean isNetworkShareSupported() {
        // Network shares are reported as supported only when JNA detects Windows.
        return Platform.isWindows();
    }

    public boolean isEnabled(SettingStore store) {
        return isEnabled();
    }

    public boolean isEnabled() {
        // Reflects the profile override of localcopy.enabled, not just the stored flag.
        return getModel().isEnabled();
    }

    @Override
    public List<MetaDataItem> metaData(CancellationToken cancellationToken) {
        // A model that toBytes cannot serialise produces an empty list; otherwise there is one
        // item keyed by LocalCopyModel.json.
        return localCopyIOService.toBytes(getOnDiskModel())
                .map(l -> Collections.singletonList(
                        new MetaDataItem(treePathFactory.create(new String[]{"LocalCopyModel.json"}), l)))
                .orElse(Collections.emptyList());
    }

    public Optional<LocalCopyBaseModel> findLocalBase(UUID accountId, String backupDate) {
        // Uses the overridden model, so profile values for the path and for enabled decide where
        // and whether a base is looked for.
        return localCopyBaseFinder.getLocalCopyBaseModel(getModel(), accountId, backupDate, localCopyPatchChainValidator);
    }

    public void restoreMetaData(Map<TreePath, byte[]> metaData) {
        // Restores under the same LocalCopyModel.json key that metaData writes.
        metaDataUtils.restoreMeta(metaData, treePathFactory.create(new String[]{"LocalCopyModel.json"}));
    }

    private LocalCopyModel getOnDiskModel() {
        Optional<LocalCopyModel> model = localCopyIOService.getModel();
        if (model.isPresent()) {
            LocalCopyModel localCopyModel = model.get();
            LocalCopyModel.Builder builder = new LocalCopyModel.Builder(localCopyModel);

            // A stored model without a path gets the default path as given. reset, by contrast,
            // stores it made absolute.
            if (localCopyModel.getPath() == null) {
                builder.path(defaultLocalCopyTargetPath.toString());
            }

            return builder.build();
        }

        // Only reached when nothing is stored. The result is the default path with the builder's
        // defaults for every other field.
        return model.orElseGet(() -> new LocalCopyModel.Builder()
                .path(defaultLocalCopyTargetPath.toString())
                .build());
    }

    public void setLocationSetting(LocalCopyLocationIO.Setting localCopySetting) throws IOException {
        LocalCopyModel onDiskModel = getOnDiskModel();

        // The new location is made absolute and the copy is force-enabled; retention and threshold
        // are kept from the stored model.
        String path = localCopySetting.getLocationPath().toAbsolutePath().toString();

        LocalCopyModel.Builder builder = new LocalCopyModel.Builder()
                .enabled(true)
                .path(path)
                .copiesToKeep(onDiskModel.getCopiesToKeep())
                .globalThreshold(onDiskModel.getGlobalThreshold());

        Optional<UUID> oldId = this.getOnDiskModel().getCredentialsId();

        Optional<CredentialsModel> credentials = localCopySetting.getCredentials();

        updateCredentialSettings(credentials, builder, oldId);

        localCopyIOService.setModel(builder.build());
    }

    /**
     * With new credentials, the old id is reused, or a random one is made when there was none; the
     * entry is added or replaced, and the id is set on the builder. Without them, the builder gets
     * no id and the old entry is deleted, with a deletion failure only logged. A missing password
     * is logged with its cause and rethrown as an IOException that carries only the localized
     * message.
     */
    private void updateCredentialSettings(Optional<CredentialsModel> newCredentials, LocalCopyModel.Builder builder, Optional<UUID> oldCredentialId) throws IOException {
        try {
            if (newCredentials.isPresent()) {
                UUID credentialsId = oldCredentialId.orElse(UUID.randomUUID());

                credentialsManagerService.addOrReplaceCredentialsModel(
                        new CredentialTransferModel(credentialsId, CredentialsType.LOCAL_COPY, newCredentials.get()));

                builder.credentialsId(credentialsId);
            } else {
                oldCredentialId.ifPresent(id -> {
                    try {
                        credentialsManagerService.removeCredentialModel(id);
                    } catch (IOException e) {
                        LOGGER.debug("Could not remove old local copy credentials");
                    }
                });
            }
        } catch (NoCredentialPasswordException e) {
            String msg = strRes.getString("localcopy.could.not.save.credentials");
            LOGGER.error(msg, e);
            throw new IOException(msg);
        }
    }
}
