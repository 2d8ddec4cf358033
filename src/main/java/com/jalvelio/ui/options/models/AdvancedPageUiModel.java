/*
 * Backs the advanced options page by lazily fetching several server models over REST: service
 * settings, VSS, VSS CBT, index and volume snapshot configuration. For settings and CBT it keeps
 * both the fetched copy and an edited local copy. LVM and JFS2 snapshot sub-models are built from
 * provider JSON nodes inside the volume snapshot model, and their edits are folded back into that
 * model's provider config before it is saved. commit saves the volume snapshot configuration, then
 * CBT and service settings only when they differ from the fetched copy, and reports each REST save
 * to telemetry. invalidateCachedModels drops caches so the getters fetch again.
 */
package com.jalvelio.ui.options.models;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.cache.IndexInfoDto;
import com.jalvelio.dto.cbt.VssCbtTransferModel;
import com.jalvelio.dto.service.ServiceSettingsTransferModel;
import com.jalvelio.dto.volsnap.Providers;
import com.jalvelio.dto.volsnap.VolumeSnapshotAnnotatedTransferModel;
import com.jalvelio.dto.volsnap.VolumeSnapshotTransferModel;
import com.jalvelio.dto.volsnaps.jfs2.Jfs2ProviderAnnotatedTransferModel;
import com.jalvelio.dto.volsnaps.jfs2.Jfs2ProviderTransferModel;
import com.jalvelio.dto.volsnaps.lvm.LvmProviderAnnotatedTransferModel;
import com.jalvelio.dto.volsnaps.lvm.LvmProviderTransferModel;
import com.jalvelio.dto.vss.VssModelDto;
import com.jalvelio.ui.RestService;
import com.jalvelio.ui.UiPreconditions;
import com.jalvelio.ui.options.CouldNotSaveOptionsException;
import com.jalvelio.ui.options.TelemetryTracker;
import com.jalvelio.ui.options.pages.FeatureStatusService;
import com.jalvelio.ui.options.pages.advanced.Jfs2SnapshotUi;
import com.jalvelio.ui.options.pages.advanced.LvmSnapshotUi;
import com.jalvelio.ui.rest.RestErrorInfoUtilities;
import com.jalvelio.ui.settings.UiSettings;
import com.jalvelio.ui.settings.UiVssEnabledSetting;
import com.jalvelio.validation.response.ErrorInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.HttpStatusCodeException;

public class AdvancedPageUiModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdvancedPageUiModel.class);
    private final StringResource stringResource;
    private final UiPreconditions uiPreconditions;
    private final RestService restService;
    private final RestErrorInfoUtilities.Parser restErrorInfoParser;
    private final UiVssEnabledSetting uiVssEnabledSetting;
    private final UiSettings settings;
    private final ObjectMapper objectMapper;
    private final FeatureStatusService.FeatureStatus featureStatus;
    private final TelemetryTracker telemetry;

    private VssModelDto vssModel;
    private IndexInfoDto indexModel;

    /**
     * This is the annotated volume snapshot model from volsnap/model. Both snapshot sub-models
     * read from it, and commit reuses its volume and provider data.
     */
    private VolumeSnapshotAnnotatedTransferModel volSnapshotRxTransferModel;

    private LvmSnapshotUiModel lvmSnapshotUiModel;
    private Jfs2SnapshotUiModel jfs2SnapshotUiModel;

    /**
     * A Boolean, so that null can mean not yet read, as distinct from false.
     */
    private Boolean vssEnabled;
    /**
     * This holds the cached result of isVssCbtEnabled, which is computed once.
     */
    private Boolean cbtEnabled;
    
    /**
     * The local copy is the edited one and the remote copy is as fetched; commit saves only when
     * they are not equal.
     */
    private ServiceSettingsTransferModel localSettingsModel;
    private ServiceSettingsTransferModel remoteSettingsModel;
    
    private VssCbtTransferModel localVssCbtModel;
    private VssCbtTransferModel remoteVssCbtModel;

    public AdvancedPageUiModel(StringResource stringResource, UiPreconditions uiPreconditions,
            RestService restService, RestErrorInfoUtilities restErrorInfoUtilities,
            UiVssEnabledSetting uiVssEnabledSetting, UiSettings settings,
            ObjectMapper objectMapper, FeatureStatusService.FeatureStatus featureStatus, TelemetryTracker telemetry) {
        this.stringResource = stringResource;
        this.uiPreconditions = uiPreconditions;
        this.restService = restService;
        this.restErrorInfoParser = restErrorInfoUtilities.parser();
        this.uiVssEnabledSetting = uiVssEnabledSetting;
        this.settings = settings;
        this.objectMapper = objectMapper;
        this.featureStatus = featureStatus;
        this.telemetry = telemetry;
    }

    public ServiceSettingsTransferModel getSettingsModel() {
        if (localSettingsModel == null) {
            // Both fields start as the same instance, so serviceChanged stays false until
            // setSettingsModel supplies a different value.
            remoteSettingsModel = restService.getForObject(
                    "service/settings", ServiceSettingsTransferModel.class);
            localSettingsModel = remoteSettingsModel;
        }
        return localSettingsModel;
    }

    public VssModelDto getVssModel() {
        if (vssModel == null) {
            vssModel = restService.getForObject("vss", VssModelDto.class);
        }
        return vssModel;
    }

    /**
     * Deserializes a provider JSON node into the given annotated type. A read failure is logged
     * and yields empty, so callers treat an unreadable provider as absent rather than failing.
     */
    private <T> Optional<T> readProviderAnnotatedTransferModel(ObjectNode jsonNode, Class<T> klass) {
        try {
            ObjectReader objectReader = objectMapper.readerFor(klass);
            T model = objectReader.readValue(jsonNode);
            return Optional.of(model);
        } catch (IOException ex) {
            LOGGER.error(stringResource.getString(
                    "ui.advanced.volsnap.could.not.read.provider.transfer.model"), ex);
            return Optional.empty();
        }
    }

    private Optional<LvmProviderAnnotatedTransferModel> readLvmProviderAnnotatedTransferModel(
            ObjectNode jsonNode) {
        return readProviderAnnotatedTransferModel(jsonNode, LvmProviderAnnotatedTransferModel.class);
    }

    private Optional<Jfs2ProviderAnnotatedTransferModel> readJfs2ProviderAnnotatedTransferModel(
            ObjectNode jsonNode) {
        return readProviderAnnotatedTransferModel(jsonNode, Jfs2ProviderAnnotatedTransferModel.class);
    }

    private void createVolsnapRxTransferModel() {
        // The model is fetched only once, and the thread check runs only on that first, fetching
        // call.
        if (volSnapshotRxTransferModel == null) {
            uiPreconditions.checkBackgroundThread();
            volSnapshotRxTransferModel = restService.getForObject(
                    "volsnap/model", VolumeSnapshotAnnotatedTransferModel.class);
        }
    }

    /**
     * Gives the snapshot sub-models live access to the enclosing page's volume snapshot model, so
     * they always see the current field value.
     */
    class UiModelVolumeSnapshotDataImpl implements UiModelVolumeSnapshotData {

        @Override
        public boolean areEnabled() {
            // Reports false while no volume snapshot model is loaded; otherwise
            // VolsnapUiModelUtils combines the enabled annotation with the enabled flag.
            return volSnapshotRxTransferModel != null
                    ? VolsnapUiModelUtils.getValueHelper(volSnapshotRxTransferModel.getEnabledAnnotation(),
                    volSnapshotRxTransferModel.isEnabled())
                    : false;
        }

        @Override
        public boolean areProfiled() {
            // Unlike areEnabled, this requires the volume snapshot model to be loaded. It is true
            // if either the enabled annotation or the default provider annotation is profiled.
            return VolsnapUiModelUtils.isProfiled(volSnapshotRxTransferModel.getEnabledAnnotation())
                    || VolsnapUiModelUtils.isProfiled(volSnapshotRxTransferModel.getDefaultProviderAnnotation());
        }
    }

    public LvmSnapshotUi.LvmModel getLvmModel() {
        createVolsnapRxTransferModel();
        // The LVM sub-model is built once from the LVM entry of the provider config. A missing or
        // unreadable entry passes a null provider to the builder, and the sub-model is still
        // created.
        if (lvmSnapshotUiModel == null) {
            Optional<ObjectNode> providerConfig = Optional.ofNullable(
                    volSnapshotRxTransferModel.getProviderConfig()
                            .get(Providers.LVM.getProviderName()));
            LvmProviderAnnotatedTransferModel lvmProviderTransferModel =
                    providerConfig.flatMap(this::readLvmProviderAnnotatedTransferModel)
                    .orElse(null);
            lvmSnapshotUiModel =
                    LvmSnapshotUiModel.builder(new UiModelVolumeSnapshotDataImpl())
                            .withProvider(lvmProviderTransferModel).build();
        }
        return lvmSnapshotUiModel;
    }

    public Jfs2SnapshotUi.Jfs2Model getJfs2Model() {
        createVolsnapRxTransferModel();
        // This mirrors getLvmModel, using the JFS2 entry and builder instead.
        if (jfs2SnapshotUiModel == null) {
            Optional<ObjectNode> providerConfig = Optional.ofNullable(
                    volSnapshotRxTransferModel.getProviderConfig()
                            .get(Providers.JFS2.getProviderName()));
            Jfs2ProviderAnnotatedTransferModel providerTransferModel =
                    providerConfig.flatMap(this::readJfs2ProviderAnnotatedTransferModel)
                            .orElse(null);
            jfs2SnapshotUiModel = Jfs2SnapshotUiModel.builder(new UiModelVolumeSnapshotDataImpl())
                    .withProvider(providerTransferModel).build();
        }
        return jfs2SnapshotUiModel;
    }

    public VssCbtTransferModel getVssCbtModel() {
        if (localVssCbtModel == null) {
            // Local is assigned first here, but both fields still refer to the same fetched
            // instance, so cbtChanged starts false.
            localVssCbtModel = restService.getForObject("vss/cbt", VssCbtTransferModel.class);
            remoteVssCbtModel = localVssCbtModel;
        }
        return localVssCbtModel;
    }

    public boolean isVssCbtEnabled() {
        if (cbtEnabled == null) {
            Boolean supported = restService.getForObject("vss/cbt/supported", Boolean.class);
            // CBT counts as enabled only when the server reports support and the current CBT model
            // is enabled. The result is cached, so a later setVssCbtModel does not change it.
            cbtEnabled = supported && getVssCbtModel().isEnabled();
        }
        return cbtEnabled;
    }
    
    public void setVssCbtModel(VssCbtTransferModel model) {
        // Replaces only the local copy. commit sends it if it is not equal to the fetched copy,
        // including when nothing was ever fetched.
        localVssCbtModel = model;
    }

    public IndexInfoDto getIndexModel() {
        if (indexModel == null) {
           indexModel = restService.getForObject("cache/indexSettings", IndexInfoDto.class);
        }
        return indexModel;
    }

    public void setSettingsModel(ServiceSettingsTransferModel model) {
        localSettingsModel = model;
    }

    public void setVssEnabled(boolean selected) {
        vssEnabled = selected;
    }

    public boolean isVssEnabled() {
        // The VSS setting is read from the UI settings on the first call, unless setVssEnabled has
        // already stored a choice.
        if (vssEnabled == null) {
            vssEnabled = uiVssEnabledSetting.getValue(settings);
        }
        return vssEnabled;
    }

    public boolean isSnapshotFunctionEnabled() {
        // By operator precedence this means (VSS supported and enabled) or (LVM supported and the
        // LVM model enabled). The LVM side runs only when the VSS side is false, and it may then
        // fetch the volume snapshot model.
        return featureStatus.isVssSupported() && isVssEnabled()
                || featureStatus.isLvmSnapshotsSupported() && getLvmModel().isEnabled();
    }

    /**
     * Assembles the model to save. The enabled flag and default provider come from the UI
     * configuration, each volume is reduced to its enabled flag and provider, and the converted
     * provider config is passed in as given.
     */
    private VolumeSnapshotTransferModel makeVolumeSnapshotTransferModel(
            VolsnapUiConfiguration volsnapUiConfiguration,
            Map<String, ObjectNode> providerConfig) {
        return new VolumeSnapshotTransferModel(volsnapUiConfiguration.enabled,
                volsnapUiConfiguration.provider,
                volSnapshotRxTransferModel.getVolumeConfig().entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, this::toVolumeTransferModel)),
                providerConfig);
    }

    private VolumeSnapshotTransferModel.VolumeTransferModel toVolumeTransferModel(
            Map.Entry<String, VolumeSnapshotAnnotatedTransferModel.VolumeAnnotatedTransferModel> mapEntry) {
        return new VolumeSnapshotTransferModel.VolumeTransferModel(mapEntry.getValue().isEnabled(),
                mapEntry.getValue().getProvider());
    }

    private Optional<Map<String, ObjectNode>> getVolsnapProviderConfig() {
        // Returns empty when the volume snapshot model was never loaded, and commit then skips the
        // volume snapshot save.
        if (volSnapshotRxTransferModel == null) {
            return Optional.empty();
        }
        return Optional.of(volSnapshotRxTransferModel.getProviderConfig().entrySet().stream()
                .map(this::toSnapshotProviderConfigEntry)
                .filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    }

    private LvmProviderTransferModel adaptToLvmSnapshotUiModel(LvmProviderTransferModel model) {
        // Once the LVM sub-model exists, its edited state replaces the value converted from the
        // server node.
        if (lvmSnapshotUiModel != null) {
            return lvmSnapshotUiModel.toTransferModel();
        }
        return model;
    }

    private Jfs2ProviderTransferModel adaptToJfs2SnapshotUiModel(Jfs2ProviderTransferModel model) {
        // Once the JFS2 sub-model exists, its edits likewise override the converted server value.
        if (jfs2SnapshotUiModel != null) {
            return jfs2SnapshotUiModel.toTransferModel();
        }
        return model;
    }

    /**
     * LVM and JFS2 nodes follow the same path. Each is read as an annotated model, converted to
     * the plain transfer model, overlaid with the sub-model's edits, and turned back into a JSON
     * tree.
     */
    private Map.Entry<String, ObjectNode> toSnapshotProviderConfigEntry(
            Map.Entry<String, ObjectNode> volumeAnnotatedProviderConfigEntry) {
        ObjectNode providerNode = volumeAnnotatedProviderConfigEntry.getValue();
        if (volumeAnnotatedProviderConfigEntry.getKey().equals(Providers.LVM.getProviderName())) {
            Optional<ObjectNode> node = readLvmProviderAnnotatedTransferModel(providerNode)
                    .map(VolsnapConversionUtils::lvmProviderAnnotatedToNormal)
                    .map(this::adaptToLvmSnapshotUiModel)
                    .map(objectMapper::valueToTree);
            return new AbstractMap.SimpleEntry<>(volumeAnnotatedProviderConfigEntry.getKey(),
                    node.orElse(null));
        } else if (volumeAnnotatedProviderConfigEntry.getKey().equals(Providers.JFS2.getProviderName())) {
            Optional<ObjectNode> node = readJfs2ProviderAnnotatedTransferModel(providerNode)
                    .map(VolsnapConversionUtils::jfs2ProviderAnnotatedToNormal)
                    .map(this::adaptToJfs2SnapshotUiModel)
                    .map(objectMapper::valueToTree);
            return new AbstractMap.SimpleEntry<>(volumeAnnotatedProviderConfigEntry.getKey(),
                    node.orElse(null));
        }
        // Any other provider maps to null, which getVolsnapProviderConfig filters out.
        return new AbstractMap.SimpleEntry<>(volumeAnnotatedProviderConfigEntry.getKey(), null);
    }

    private VolsnapUiConfiguration getVolsnapUiConfiguration() {
        // LVM takes precedence: if both sub-models are loaded, only the LVM one supplies the
        // enabled flag and provider.
        if (lvmSnapshotUiModel != null) {
            return VolsnapUiConfiguration.from(lvmSnapshotUiModel);
        }
        if (jfs2SnapshotUiModel != null) {
            return VolsnapUiConfiguration.from(jfs2SnapshotUiModel);
        }
        // Neither sub-model was opened, so an empty configuration makes commitVolsnapConfiguration
        // skip the save.
        return VolsnapUiConfiguration.empty();
    }

    private void commitVolsnapConfiguration() {
        VolsnapUiConfiguration volsnapUiConfiguration = getVolsnapUiConfiguration();
        if (!volsnapUiConfiguration.isEmpty()) {
            getVolsnapProviderConfig()
                    .map(providerConfig -> makeVolumeSnapshotTransferModel(volsnapUiConfiguration,
                            providerConfig))
                    .ifPresent(model -> saveSetting(model, "volsnap/model"));
        }
    }

    /**
     * Saves in a fixed order: volume snapshot, then CBT, then the VSS enabled UI setting, then
     * service settings. A failed REST save throws CouldNotSaveOptionsException, so the steps after
     * it are not run.
     */
    void commit() {
        commitVolsnapConfiguration();

        if (cbtChanged()) {
            saveSetting(localVssCbtModel, "vss/cbt");
        }

        // This is written whenever isVssEnabled or setVssEnabled has set it, even if the value is
        // unchanged.
        if (vssEnabled != null) {
            uiVssEnabledSetting.setValue(settings, vssEnabled);
        }
        if (serviceChanged()) {
            try {
                restService.put("service/settings", localSettingsModel);
                telemetry.track("service", localSettingsModel);
            } catch (HttpStatusCodeException ex) {
                // A response the parser cannot turn into ErrorInfo becomes a RuntimeException
                // carrying the status code. Otherwise the error's title and detail are surfaced to
                // the page.
                ErrorInfo errorInfo = restErrorInfoParser
                        .parse(ex).orElseThrow(
                                () -> new RuntimeException(ex.getStatusCode().toString(), ex));
                throw new CouldNotSaveOptionsException(errorInfo.getTitle(), errorInfo.getDetail(),
                        ex);
            }
        }
    }

    private boolean serviceChanged() {
        // This compares with equals, not identity, so a local model replaced by an equal value
        // counts as unchanged.
        return localSettingsModel != null && !localSettingsModel.equals(remoteSettingsModel);
    }

    private boolean cbtChanged() {
        return localVssCbtModel != null && !localVssCbtModel.equals(remoteVssCbtModel);
    }
    
    /**
     * This PUT-and-track step is shared by the volume snapshot and CBT saves. A null model is
     * skipped, and HTTP errors are converted as in the service settings save.
     */
    private <T> void saveSetting(T model, String path) {
        if (model != null) {
            try {
                restService.put(path, model);
                telemetry.track(path, model);
            } catch (HttpStatusCodeException ex) {
                ErrorInfo errorInfo = restErrorInfoParser
                        .parse(ex).orElseThrow(
                                () -> new RuntimeException(ex.getStatusCode().toString(), ex));
                throw new CouldNotSaveOptionsException(errorInfo.getTitle(), errorInfo.getDetail(),
                        ex);
            }
        }
    }

    /**
     * Drops the cached models so the getters fetch again. The remote copies, vssEnabled and
     * cbtEnabled are kept.
     */
    public void invalidateCachedModels() {
        this.localSettingsModel = null;
        this.vssModel = null;

        this.volSnapshotRxTransferModel = null;

        this.lvmSnapshotUiModel = null;
        this.jfs2SnapshotUiModel = null;
        
        this.localVssCbtModel = null;
        
        this.indexModel = null;
    }

    public FeatureStatusService.FeatureStatus getFeatureStatus() {
        return featureStatus;
    }

    /**
     * These let callers tell whether the JFS2 or LVM model was built, without triggering a fetch.
     */
    public boolean jfs2ModelLoaded() {
        return jfs2SnapshotUiModel != null;
    }

    public boolean lvmModelLoaded() {
        return lvmSnapshotUiModel != null;
    }
}
