/*
 * Builds the integrated LVM config as a view over the annotated one: the enabled flag and mount
 * root are passed through, and each volume's snapshot size percent comes from its own entry or
 * from the default.
 */
package com.talrotro.volsnaps.lvm.backup;

import com.talrotro.volsnap.config.VolumeSnapshotConfig;
import com.talrotro.volsnap.spi.ProviderConfigIntegrator;
import com.talrotro.volsnaps.lvm.config.LvmProviderAnnotatedConfig;
import com.talrotro.volsnaps.lvm.config.LvmProviderConfig;

import java.nio.file.Path;
import java.util.Optional;

class LvmConfigIntegrator implements ProviderConfigIntegrator<LvmProviderAnnotatedConfig, LvmProviderIntegratedConfig> {

    @Override
    public LvmProviderIntegratedConfig integrateConfiguration(VolumeSnapshotConfig parent,
                                                              LvmProviderAnnotatedConfig annotatedConfig) {
        return new LvmProviderIntegratedConfig() {
            public boolean isEnabled() {
                return annotatedConfig.isEnabled();
            }

            @Override
            public Path getSnapshotMountRoot() {
                return annotatedConfig.getSnapshotMountRoot();
            }

            @Override
            public VolumeConfig getVolumeConfig(String volumeName) {
                final Optional<? extends LvmProviderConfig.VolumeConfig> volumeConfig =
                        annotatedConfig.getVolumeConfig(volumeName);
                if (volumeConfig.isPresent()) {
                    // The percent is looked up on each call; an entry without its own percent uses
                    // the default, so an override of 10 gives 10, while no override with a default
                    // of 20 gives 20.
                    return () -> volumeConfig.get().getSnapshotSizePercent()
                            .orElse(annotatedConfig.getDefaultSnapshotSizePercent());
                }
                // Volumes with no entry at all get the default.
                return annotatedConfig::getDefaultSnapshotSizePercent;
            }
        };
    }
}
