package com.talrotro.volsnap.service;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.settings.SettingStore;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.talrotro.volsnap.config.ModelChangedEvent;
import com.talrotro.volsnap.config.VolumeSnapshotConfigService;
import com.talrotro.volsnap.config.VolumeSnapshotIntegratedConfig;
import com.talrotro.volsnap.spi.ProviderIntegratedConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;
import com.sun.jna.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Offers features and modifies settings for feature <b>Volume Snapshot</b>.
 *
 */
@Component
public class VolumeSnapshotFeatureServiceImpl implements VolumeSnapshotFeatureService {

    private static final Logger log = LoggerFactory.getLogger(VolumeSnapshotFeatureServiceImpl.class);
    private final VolumeSnapshotConfigService configService;

    private final VolumeSnapshotProviderRegistry registry;

    /**
     * Creates the feature service and configures all registered providers.
     *
     * @param configService - the configuration service (injected)
     * @param registry      - the provider registry (injected)
     * @param eventBus      - the event bus, that the instance will register at (injected)
     */
    @Autowired
    public VolumeSnapshotFeatureServiceImpl(VolumeSnapshotConfigService configService, VolumeSnapshotProviderRegistry registry, EventBus eventBus) {
        this.configService = configService;
        this.registry = registry;
        // Providers are configured before registering on the bus, so a change event can never
        // reach a provider that has not yet had its first configuration.
        configureProviders();
        // Registering in the constructor lets modelChanged run as soon as construction returns, on
        // whatever thread posts to the bus.
        eventBus.register(this);
    }


    /**
     * The cast from the raw provider type to its integrated config class is unchecked; each
     * provider's declared class must match what the integrated config returns for its name.
     */
    @SuppressWarnings("unchecked")
    private void configureProviders() {
        VolumeSnapshotIntegratedConfig integratedConfig = configService.getIntegratedConfig();
        // Every registered provider is configured, whether or not it is available, and
        // configuration runs again in full on each model change.
        registry.forEach(provider -> {
            ProviderIntegratedConfig providerConfig = integratedConfig.getProviderConfig(provider.getName(), provider.getIntegratedConfigClass());
            log.debug("Initializing provider {} with {}", provider.getName(), integratedConfig);
            provider.configure(integratedConfig, providerConfig);
        });
    }


    /**
     * Invoked by event bus, if model data has changed.
     *
     * @param event - the event, to be handled
     */
    @Subscribe
    public void modelChanged(ModelChangedEvent event) {
        // A change to any model reconfigures all providers from a freshly read integrated config,
        // not just the provider that changed.
        configureProviders();
        log.debug("Loaded changed model from {}", event.getModelName());
    }

    /**
     * Returns the internal feature id as defined in {@link FeatureType}.
     */
    @Override
    public int getId() {
        return FeatureType.VOLUME_SNAPSHOT.getId();
    }


    /**
     * Returns the internal name of the feature.
     */
    @Override
    public String getInternalName() {
        return FeatureType.VOLUME_SNAPSHOT.getName();
    }


    /**
     * Returns whether this feature is supported on the current platform.
     * <p>
     * Not supported on Windows.
     * </p>
     */
    @Override
    public boolean isSupported() {
        // Decided by the JNA platform check, so the result is fixed for the life of the process.
        return !Platform.isWindows();
    }


    /**
     * Returns if the <b>Volume Snapshot</b> feature is enabled.
     */
    @Override
    public boolean isEnabled(SettingStore store) {
        // The store argument is ignored; the answer always comes from the integrated config.
        return configService.getIntegratedConfig().isEnabled();
    }


    /**
     * @return Always true.
     */
    @Override
    public boolean isEmpty(SettingStore store) {
        return true;
    }


    /**
     * @return Always false.
     */
    @Override
    public boolean isReady(StringResource strRes, SettingStore store, IssueHandler issueHandler) {
        return false;
    }


    /**
     * Cleans up leftover snapshots by the available providers.
     */
    @Override
    public void cleanup() {
        // Providers that are not available are skipped, so their leftover snapshots stay until a
        // later cleanup when they are available.
        registry.stream()
                .filter(VolumeSnapshotProvider::isAvailable)
                .forEach(VolumeSnapshotProvider::cleanup);
    }


}
