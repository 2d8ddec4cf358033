/*
 * Converts the volume snapshot configuration between the config service's layered form and the
 * transfer models the UI exchanges. getAnnotatedTransferModel copies the per-volume settings and
 * has each registered provider convert its own annotated section into a DTO, serialized as a JSON
 * tree. It also adds the current storage system's volumes together with the providers that support
 * each one. setTransferModel goes the other way: it reads each provider's tree as that provider's
 * DTO class, converts it to the stored form, and saves everything as a single version-0 model.
 */
package com.talrotro.volsnap.config;

import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.dto.volsnap.VolumeSnapshotAnnotatedTransferModel;
import com.jalvelio.dto.volsnap.VolumeSnapshotAnnotatedTransferModel.VolumeAnnotatedTransferModel;
import com.jalvelio.dto.volsnap.VolumeSnapshotAnnotatedTransferModel.VolumeSupport;
import com.jalvelio.dto.volsnap.VolumeSnapshotTransferModel;
import com.jalvelio.scan.Volume;
import com.jalvelio.settings.SettingStore;
import com.talrotro.volsnap.config.model.VolumeSnapshotConfigModelV0;
import com.talrotro.volsnap.config.model.VolumeSnapshotConfigModelV0.VolumeConfigModel;
import com.talrotro.volsnap.service.VolumeSnapshotProviderRegistry;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The volume snapshot configuration as the UI reads and writes it: the annotated configuration
 * (default, stored and profiled layers) with the volumes each provider can snapshot, and the stored
 * model built from what the UI sends. Each provider converts its own part through its DTO classes.
 */
@Service
public class VolumeSnapshotTransferService {

    private final VolumeSnapshotConfigService configService;
    private final VolumeSnapshotProviderRegistry registry;
    private final StorageSystemService storageSystemService;
    private final SettingStore settingStore;
    /**
     * The mapper works in both directions: it turns DTO and stored objects into JSON trees and
     * turns incoming trees back into DTO objects.
     */
    private final ObjectMapper objectMapper;

    @Autowired
    public VolumeSnapshotTransferService(VolumeSnapshotConfigService configService, VolumeSnapshotProviderRegistry registry,
                                         StorageSystemService storageSystemService, SettingStore settingStore,
                                         ObjectMapper objectMapper) {
        this.configService = configService;
        this.registry = registry;
        this.storageSystemService = storageSystemService;
        this.settingStore = settingStore;
        this.objectMapper = objectMapper;
    }

    @SuppressWarnings("unchecked")
    public VolumeSnapshotAnnotatedTransferModel getAnnotatedTransferModel() {
        VolumeSnapshotAnnotatedConfig config = configService.getAnnotatedConfig();
        Map<String, VolumeAnnotatedTransferModel> volumeConfig = new LinkedHashMap<>();
        // The LinkedHashMap keeps volumes in the order the annotated config yields them; a volume
        // without a provider is sent with a null provider.
        config.getVolumeConfig().forEach((volume, volumeCfg) -> volumeConfig.put(volume, new VolumeAnnotatedTransferModel(
                volumeCfg.isEnabled(), volumeCfg.getEnabledAnnotation().toDto(),
                volumeCfg.getProvider().orElse(null), volumeCfg.getProviderAnnotation().toDto())));
        Map<String, ObjectNode> providerConfig = new LinkedHashMap<>();
        // Each provider reads its section typed by its annotated config class and converts it
        // itself. The result becomes a plain ObjectNode, so the response map holds every
        // provider's section the same way.
        registry.forEach(provider -> providerConfig.put(provider.getName(), objectMapper.valueToTree(
                provider.configToDto(config.getAnnotatedProviderConfig(provider.getName(), provider.getAnnotatedConfigClass())))));
        // The available volumes are listed afresh from the storage system on every call.
        return new VolumeSnapshotAnnotatedTransferModel(getAvailableVolumes(), config.isEnabled(),
                config.getEnabledAnnotation().toDto(), config.getDefaultProvider().orElse(null),
                config.getDefaultProviderAnnotation().toDto(), volumeConfig, providerConfig);
    }

    /**
     * Stores the model; a provider's part is read as that provider's DTO and stored in its current
     * model version.
     *
     * @throws IllegalArgumentException for a provider that is not registered here
     */
    @SuppressWarnings("unchecked")
    public void setTransferModel(VolumeSnapshotTransferModel model) throws IOException {
        Map<String, VolumeConfigModel> volumeConfig = new LinkedHashMap<>();
        model.getVolumeConfig().forEach((volume, volumeCfg) ->
                volumeConfig.put(volume, new VolumeConfigModel(volumeCfg.isEnabled(), volumeCfg.getProvider())));
        Map<String, ObjectNode> providerConfig = new LinkedHashMap<>();
        // An unknown provider name throws before setConfig runs. A model that names one registered
        // provider and one unregistered provider therefore stores nothing.
        for (Map.Entry<String, ObjectNode> entry : model.getProviderConfig().entrySet()) {
            VolumeSnapshotProvider provider = registry.getProvider(entry.getKey())
                    .orElseThrow(() -> new IllegalArgumentException("Unknown volume snapshot provider " + entry.getKey()));
            // treeToValue throws a JsonProcessingException, which is an IOException, when the tree
            // does not fit the DTO class; this also stops the save.
            Object dto = objectMapper.treeToValue(entry.getValue(), provider.getDtoClass());
            // The stored form is turned back into a tree, so the config model holds each
            // provider's section without knowing its class.
            providerConfig.put(entry.getKey(), objectMapper.valueToTree(provider.dtoToStored(dto)));
        }
        configService.setConfig(new VolumeSnapshotConfigModelV0(model.isEnabled(), model.getDefaultProvider(),
                volumeConfig, providerConfig));
    }

    private List<VolumeSupport> getAvailableVolumes() {
        // Each volume carries its mount points as display paths built with the platform file
        // separator. It also carries the set of registered provider names whose isVolumeSupported
        // accepts it, and that set is empty when no provider does.
        return storageSystemService.getStorageSystem(settingStore).listVolumes().stream()
                .map(volume -> new VolumeSupport(volume.getName(),
                        volume.getMountPoints().stream()
                                .map(mountPoint -> mountPoint.getTreePath().getDisplayPath(File.separator))
                                .collect(Collectors.toList()),
                        registry.stream()
                                .filter(provider -> provider.isVolumeSupported(volume))
                                .map(VolumeSnapshotProvider::getName)
                                .collect(Collectors.toSet())))
                .collect(Collectors.toList());
    }
}
