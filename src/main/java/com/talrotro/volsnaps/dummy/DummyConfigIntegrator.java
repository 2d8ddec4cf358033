/*
 * Turns the annotated dummy config into the integrated form by forwarding each of the four
 * settings and dropping the annotation getters. Nothing is copied: each getter calls the annotated
 * config on every use, so the integrated view returns whatever that config resolves at the moment
 * of the call.
 */
package com.talrotro.volsnaps.dummy;

import com.talrotro.volsnap.config.VolumeSnapshotConfig;
import com.talrotro.volsnap.spi.ProviderConfigIntegrator;
import com.talrotro.volsnaps.dummy.config.DummyProviderAnnotatedConfig;
import com.talrotro.volsnaps.dummy.config.DummyProviderIntegratedConfig;

import java.util.Set;

class DummyConfigIntegrator implements ProviderConfigIntegrator<DummyProviderAnnotatedConfig, DummyProviderIntegratedConfig> {

    @Override
    public DummyProviderIntegratedConfig integrateConfiguration(VolumeSnapshotConfig parent, DummyProviderAnnotatedConfig annotatedConfig) {
        return new DummyProviderIntegratedConfig() {
            @Override
            public boolean isAvailable() {
                return annotatedConfig.isAvailable();
            }

            @Override
            public Set<String> getSupportedVolumes() {
                return annotatedConfig.getSupportedVolumes();
            }

            @Override
            public String getRedirectRootPath() {
                return annotatedConfig.getRedirectRootPath();
            }

            @Override
            public boolean isEnabled() {
                return annotatedConfig.isEnabled();
            }
        };
    }

}
