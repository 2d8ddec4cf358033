/*
 * Builds the snapshot set for one backup on systems where NotWindowsCondition holds. The
 * integrated configuration is read once, and each selected volume is matched to at most one
 * provider. Volumes are grouped by provider name, and each group goes to that provider's builder.
 * The built sets become the delegates of a DelegatingBackupSnapshotSet, together with the
 * volume-name index used for mount point redirection.
 */
package com.talrotro.volsnap.delegating;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.scan.Volume;
import com.talrotro.volsnap.config.VolumeSnapshotConfigService;
import com.talrotro.volsnap.config.VolumeSnapshotIntegratedConfig;
import com.talrotro.volsnap.service.VolumeSnapshotProviderRegistry;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.talrotro.volsnap.snapshot.SnapshotSetFactory;
import com.talrotro.volsnap.spi.BackupSnapshotSetBuilder;
import com.talrotro.volsnap.spi.ProviderIntegratedConfig;
import com.talrotro.volsnap.spi.VolumeSnapshotProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(NotWindowsCondition.class)
public class DelegatingBackupSnapshotSetFactory implements SnapshotSetFactory {
    // Class logger
    private static final Logger log = LoggerFactory.getLogger(DelegatingBackupSnapshotSetFactory.class);

    // Volume snapshot provider registry service
    private final VolumeSnapshotProviderRegistry registry;

    // Volume snapshot configuration service
    private final VolumeSnapshotConfigService volumeSnapshotConfigService;

    @Autowired
    public DelegatingBackupSnapshotSetFactory(VolumeSnapshotProviderRegistry registry, VolumeSnapshotConfigService volumeSnapshotConfigService) {
        this.registry = registry;
        this.volumeSnapshotConfigService = volumeSnapshotConfigService;
    }

    // Create a snapshot set for the current backup
    @Override
    public BackupSnapshotSet create(List<Volume> volumesWithSelections, String backupDate) throws CalculationExecutionException {
        // Use configuration and find providers for requested volumes
        final VolumeSnapshotIntegratedConfig config = volumeSnapshotConfigService.getIntegratedConfig();
        // The map is empty when snapshots are disabled globally or no volume matched a usable
        // provider. The returned set then has no delegates, and every redirection is the identity.
        final Map<String, List<Volume>> volumesByProvider = findProvidersForVolumes(config, volumesWithSelections);

        // Initialize the snapshot set builders (selecting the appropriate provider builder for each volume)
        final List<BackupSnapshotSet> delegates = new ArrayList<>();
        final Map<String, BackupSnapshotSet> delegatesByVolume = new HashMap<>();
        for (Map.Entry<String, List<Volume>> entry : volumesByProvider.entrySet()) {
            final String providerName = entry.getKey();

            // If the registry returns nothing for the name, the group is skipped without logging
            // and its volumes get no delegate.
            Optional<VolumeSnapshotProvider> provider = registry.getProvider(providerName);
            if (provider.isPresent()) {

                final List<Volume> volumes = entry.getValue();

                BackupSnapshotSetBuilder builder = provider.get().newBuilder(backupDate);
                // All of a provider's volumes go into one builder, so each provider yields exactly
                // one snapshot set per backup.
                volumes.forEach(builder::addVolume);

                final BackupSnapshotSet delegate = builder.build();
                // Every volume in the group maps to the one shared delegate; for example, volumes
                // a and b with provider p both map to p's set.
                volumesByProvider.get(providerName).forEach(vol -> {
                    delegatesByVolume.put(vol.getName(), delegate);
                });
                // List order follows HashMap iteration, so the order in which providers start does
                // not follow the input volume order.
                delegates.add(delegate);
            }
        }

        // Finally - build the snapshot set for the current backup
        return new DelegatingBackupSnapshotSet(delegates, delegatesByVolume);
    }

    // Use the supplied configuration to find a suitable provider for each volume
    private Map<String, List<Volume>> findProvidersForVolumes(VolumeSnapshotIntegratedConfig config, List<Volume> volumesWithSelections) {
        // This is the return value - a map of providers to volumes
        final Map<String, List<Volume>> volumesByProvider = new HashMap<>();

        // First - check the global setting for snapshot support
        if (!config.isEnabled()) {
            log.debug("Volume snapshots disabled");
        }
        else {
            log.debug("Volume snapshots enabled");

            // Check each volume for supported providers
            for (Volume volume : volumesWithSelections) {
                VolumeSnapshotProvider provider = findProviderForVolume(config, volume);
                if (provider != null) {
                    // Volumes are grouped by provider name; a volume with no usable provider is
                    // left out of the map entirely.
                    volumesByProvider.computeIfAbsent(provider.getName(), k -> new ArrayList<>()).add(volume);
                }
            }

        }

        return volumesByProvider;
    }

    /**
     * Returns the provider named in the volume's configuration only if the volume is enabled, the
     * provider is available, its integrated config is enabled and it supports the volume;
     * otherwise it returns null. The configured name is compared with each registered provider, so
     * a name with no registered provider falls through to the final log.
     */
    private VolumeSnapshotProvider findProviderForVolume(VolumeSnapshotIntegratedConfig config, Volume volume) {
        // The provider named in the volume configuration is selected
        // Otherwise no snapshot will be provided for this volume
        for (VolumeSnapshotProvider provider : registry.getAllProviders()) {
            // getVolumeConfig must return a non-null VolumeConfig for any volume name, including
            // unconfigured ones, or this throws.
            final VolumeSnapshotIntegratedConfig.VolumeConfig volumeConfig = config.getVolumeConfig(volume.getName());

            if (volumeConfig.getProvider().isPresent() && provider.getName().equals(volumeConfig.getProvider().get())) {
                final String selectedProviderName = volumeConfig.getProvider().get();
                final ProviderIntegratedConfig providerConfig = config.getProviderConfig(selectedProviderName, ProviderIntegratedConfig.class);

                // The checks run in this order, so only the first failing reason is logged; a
                // disabled volume whose provider is also unavailable logs only the disabled
                // message.
                if (!volumeConfig.isEnabled()) {
                    log.info("No snapshot will be taken of volume {} because snapshots are disabled on this volume", volume.getName());
                }
                else if (!provider.isAvailable()) {
                    log.warn("No snapshot will be taken of volume {} because selected volume snapshot provider {} is not available on this system", volume.getName(), provider.getName());
                }
                else if (!providerConfig.isEnabled()) {
                    log.info("No snapshot will be taken of volume {} because selected volume snapshot provider {} is disabled", volume.getName(), provider.getName());
                }
                else {
                    if (provider.isVolumeSupported(volume)) {
                        log.debug("Using selected volume snapshot provider {} for volume {}", provider.getName(), volume.getName());
                        return provider;
                    }
                    else {
                        log.warn("No snapshot will be taken of volume {} because selected volume snapshot provider {} does not support this volume", volume.getName(), provider.getName());
                    }
                }
                // Once the named provider is found, the search ends here even on rejection; no
                // other provider is tried as a fallback.
                return null;
            }
        }
        // Reached when the volume names no provider, or names one that is not among the registered
        // providers.
        log.debug("No snapshot will be taken of volume {} because no provider was configured", volume.getName());

        return null;
    }
}
